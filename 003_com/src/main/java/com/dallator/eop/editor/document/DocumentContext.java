package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.editor.ViewSettings;
import com.dallator.eop.editor.document.nodes.Element2;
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

    public Span getSpan();
    public int getSize();
    public int getFirstIndex();
    public ItemGroup deleteChars(int pos, int count);
    public boolean hasRange(int pos);
    public int getCaretOffset();
    public int getSelectionStart();
    public int indexOf(CharacterNode node);
    public int findOffset(CharacterNode node, int offset, boolean keepSelection);
    public DocumentEditor.HeaderStatus getHeaderStatus();
    public void setNodeText(Element2 element, String source);
    public boolean isEmpty();
    /**
     * The fully qualified name is the same CharacterNode type used by indexOfNode, since both are
     * in this package.
     */
    public int indexOfCharacter(com.dallator.eop.editor.document.CharacterNode node);
    public char charAt(int offset);
    /**
     * Fully qualified because java.net.URL is not imported in this file.
     */
    public java.net.URL getUrlAt(int offset);
    public String getAltTextAt(int offset);
    public Image getImageAt(int offset);
    public NodeKind getNodeKindAt(int offset);
    /**
     * Vector, Hashtable and Enumeration are the synchronized legacy collections. They are used raw
     * here, so element types are not checked at compile time and callers must cast.
     */
    public Vector getAttributeValues(String name);
    public Vector getStyleValues(String name);
   
    public void removeStyle(String styleName);

    public String getTextRange(int offset, int length);
    public String getPlainText();
    public JwDocumentSelection getSelection(int offset, int length);

    public int countChars(int offset,int flag);
    public boolean isEditableRange(int start,int end);
    public boolean canEditRange(int start,int end, boolean b);
    public boolean hasContentRange(int i1,int i2);
    public boolean isSplitAllowed(int offset,int length);
    public TreeNode2 findNodeAt(int offset, boolean upssearch);
    /**
     * Methods declaring Exception give no narrower type, so callers must catch or declare
     * Exception itself. Hashtable rejects null keys and values, so attribute tables here cannot
     * carry null entries.
     */
    public ItemGroup insertTable(int offset, int rows, Hashtable tableAtt,Hashtable font, int i3, int colcount, String width, String height) throws Exception;
    public ItemGroup insertRowsAt(int offset, TableGrid grid, ArrayList items) throws Exception;
    public ItemGroup appendRows(int offset, TableGrid grid, ArrayList items) throws Exception;
    public ItemGroup undoEdit(int offset) throws Exception;
    public void setTable(TableGrid table);
    public int measureSpans(Span[] spans);
    public void refreshLayout();
    public int getLineIndex(int offset);
    public TableGrid lookupRange(int pos);
    public ArrayList getListItems(int offset) throws Exception;
    /**
     * buf is both a parameter and the return type. As a raw ArrayList, its element type is
     * unchecked.
     */
    public ArrayList collectNodes(TreeNode2 start,TreeNode2 end,ArrayList buf) throws Exception;
    public TableGrid findTable(ArrayList items,Object o) throws Exception;
    public Object resolveOwner(TreeNode2 node, Object o,TreeNode2 root, ArrayList prevStates) throws Exception;
    public TableGrid getTableOf(TreeNode2 node);
    public TableGrid getNestedTable(int offset);
    public boolean isTableBoundary(int s);
    public ItemGroup selectRange(int i1,int chars,boolean text, boolean b) throws Exception;
    public ItemGroup extendRange(int i1,int dist,boolean text) throws Exception;
    public HtmlDocument getDocumentTree();
    /**
     * Two overloads share this name with different parameter lists. Argument types alone choose
     * between them, so changing a parameter type can silently move callers to the other overload.
     */
    public ItemGroup insertImageTag(int i,String src,int chars,int text,String width, int height);
     public ItemGroup insertImageTag(int offset,String src,int width, int height,String float_,int border,String align);
    /**
     * The same applies to these two insertImage overloads.
     */
    public ItemGroup insertImage(int pos,Image img,String src,int width,int height,String atts,int margin);
      public ItemGroup insertImage(int dist,Image i, String float_, int offset,int height,String atts,int margin,String w);
    public ItemGroup setAttributesAt(int offset,Hashtable style);
    public ItemGroup insertLinkTag(String str,String url,String title,int begin);
    public ItemGroup insertLinkAt(int offset,int length,String url,String name);
    public void insertTextNode(String str,TreeNode2 node,int begin);
    public void setTextAt(int offset, String text);
    public String getAttributeAt(int offset);
    public void setAttributeAt(int offset,String atts);
    public String getClassName(int offset);
    public ItemGroup getItemAt(int offset);
    public ItemGroup wrapInNode(int offset,TreeNode2 char_);
    public ItemGroup insertCharInSpan(int begin,char nameSpan,Span span);
    public ItemGroup insertString(int offset, String title);
    public ItemGroup insertStringIn(int begin,String str,TreeNode2 node);
    public ItemGroup insertChars(int start, char[] nodes, TreeNode2 parent);
    public ItemGroup insertStringInSpan(int offset, String format, TreeNode2 parent, Span span);

    public ItemGroup insertCharsInSpan(int offset, char[] chars, TreeNode2 parent, Span span);
    public ItemGroup insertNodes(int text, CharacterNode[] name, Span[] range);
    public ItemGroup applyTagAt(int beginIndex,int endIndex,String tagName,String att, String value);
    public ItemGroup insertCharFlag(int index,char tags, boolean text);
    public boolean canDeleteRange(int chars,int scroll, int i3);
    public ItemGroup removeChars(int beginIndex, int endIndex);
    public ItemGroup applyCell(TableGrid grid, TableGrid.Cell att,boolean style);
    public ItemGroup deleteRange(int offset,int length, boolean connections);
    public ItemGroup deleteRangeWithOptions(int start,int end,boolean dontdelete, boolean flag);
    public ItemGroup extendSelection(int beginIndex,int endIndex);
    public ItemGroup setOption(String cols,String rows,boolean text,int button,int pos, Object type);
    public Font getFont(int offset);
    public FontMetrics getFontMetrics(int offset);
    public Color getTextColor();
    public TextAttributes getTextAttributes(int offset);
    public ItemGroup applyAttributes(int begin,int end,TextAttributes style,TextAttributes att);
    public ItemGroup applyElement(int beginIndex,int l,Element2 v,boolean proceed);
    public void setElementAt(int begin,Element2 node,boolean caret);
    public void setListType(BlockList.ListType offset,int length,int param3,boolean a,String b);
    public void setTextAlign(HtmlTokens.TextAlign align,int i2,int i3);
    public ItemGroup applyStyleRange(String s,int i1,int i2);
    public void clearRange(int chars,int scroll);
    public void updateRange(int offset, int length);
    public void setStyleSheets(Vector vector);
    /**
     * Both parameters are reference types, so null is a possible argument for each.
     */
    public void setFormat(Integer i1,Object i);
    public ItemGroup selectSpan(Span from, int to, int by);
    public ItemGroup selectSpanFlag(Span remove, int dy, int dx, boolean insert);
    public ItemGroup selectSpanFlags(Span remove,int dy,int dx, boolean insert,boolean line);
    public ItemGroup selectSpanFlags4(Span get, int param2,int param3,boolean endIndex,boolean b, boolean node, boolean value);
    public ItemGroup collectSpan(Span from, int index, int param3);
    public ItemGroup setByteValue(int i, int offset,byte value);
    public ItemGroup applyTextAttributes(int offset,int length,TextAttributes style);
    public ItemGroup applyListStyle(int start, int end, Vector systemId, BlockList.ListType prefixName);
    public void shiftRange(int param1,int param2);
    public ItemGroup applyVectors(int offset,int length,Vector[] numberingList);
    public ItemGroup applyTextAligns(int offset,int length,HtmlTokens.TextAlign[] aligns);
    public ItemGroup applyListTypes(int i1,int i2,BlockList.ListType[] list,String s);
    public ItemGroup mergeRange(int offset,int length);
    public void commitPending();
    public void flushPending();
    public ViewSettings getViewSettings(int aOffset);
    public Span getCellAt(int offset);
    public Span getLastSpan();
    public Span getNextSpan(Span span);
    public Span getPreviousSpan(Span span);
    public int indexOfSpan(Span span);
    public Span getSpanByIndex(int index);
    public int getSpanCount();
    public Span[] getSpansInRange(int offset,int length);
    public List filterSpans(Collection selection);
    public boolean areAdjacent(Span begin,Span end);
    public Enumeration getSpanEnumeration();
    public Enumeration getEnumeration();
    public Color getBackgroundColor();
    public Image getBackgroundImage();
    public String getTitle();
    public String getDocumentName();
    /**
     * BlockContext is nested in BlockHandler and is named in full because it is not imported.
     */
    public ItemGroup applyBlockContext(String name,int offset,com.dallator.eop.editor.BlockHandler.BlockContext flags) throws Exception;
    public ItemGroup insertAt(String url,int offset) throws Exception;
    public ItemGroup loadFromParent(int offset,ActionInfo atts) throws Exception;
        public String buildMarkup(boolean indent,Point pos,long dtm,boolean xmlFormat,String style, String nameSpace, String silent);
        public ActionInfo getSelectionInfo(Point point);
         public String getEncoding();
         public void resetSelection();
    public boolean isBlank();
        public int findIndex(int offset,String buf,TreeNode2 text,boolean before);
        /**
         * src is a java.net.URL, unlike the String sources taken by the insertImageTag and
         * insertImage methods.
         */
        public ImageElement createImageElement(int offset,Image img,
                        TreeNode2 block,java.net.URL src,
                        String altText,int w,int h,String style,int type);
        public Object getActionData(int offset);
        public Object getAttributeValue(TextAttributes atts);
        public void setCharacter(int offset,CharacterNode cn);
        public void insertCharacter(int i,CharacterNode ch);
        public CharacterNode getChar(int pos);
        public void setSpan(int offset,Span span);
        public void insertSpan(int offset,Span span);
        public int getLineStart(int offset);
        public int getLineEnd(int offset);
        public HtmlTokens.TextAlign getTextAlign(int offset);
        public BlockList.ListType getBlockListType(int offset);
        public ItemGroup getCurrentGroup();
        public ItemGroup getGroup(int index, int length);
        public ItemGroup[] getGroups(int basePos,int cp,boolean bounds,Map type);
        public ItemGroup[] findGroups(int base,int empty,boolean group);
        public ItemGroup findGroup(int offset,int flag,String red);
        public ItemGroup[] getGroupsByAlign(int offset,int flag,HtmlTokens.TextAlign align, boolean b);
        public ItemGroup[] getGroupsByByte(int offset,int flag,byte b,String ignore,boolean b2);
        public ItemGroup[] getGroupsByListStyle(int offset,int flag,HtmlTokens.ListStyle type,String ignore, boolean b);
        public ItemGroup createGroup(String r, String imports,TextAttributes style);
        public ItemGroup createGroupFlag(String resources,boolean exclude, TextAttributes atts);
        public ItemGroup createGroupWithData(String name,String dirtySpans,TextAttributes atts,Object ns);
        public Hashtable getAttributesAt(int pos);
        public ItemGroup applyAttributesAt(int offset,Hashtable style);
        public Hashtable getStyleAttributes(int offset);

        public Hashtable getFontAttributes(int offset);
        public void updateAttributes(int offset,Hashtable attributes);
        public Hashtable getBlockAttributes(int offset);

        public ItemGroup applyBlockAttributes(int beginIndex,Hashtable endIndex);
        public Hashtable getTableAttributes(int offset);
        public Hashtable getCellAttributes(int offset);
        public ItemGroup applyCellAttributes(int offset,Hashtable style);
        public Hashtable getRowAttributes(int offset);
        public ItemGroup applyRowAttributes(int offset,Hashtable style);
        public ArrayList getNodesRange(int offset, int highIndex);
        public Hashtable getTableAttributesOf(TableGrid table);
        public ItemGroup applyTableAttributes(TableGrid grid,int i,Vector offset,Hashtable style);
        public Hashtable getCellAttributesOf(TableGrid grid,int cell);
        public ItemGroup applyColumnAttributes(TableGrid grid,int i,Hashtable style);
        public Hashtable getColumnAttributes(TableGrid grid,int column);
        public ItemGroup applyRowGroupAttributes(TableGrid grid,int row,Hashtable style);
        public Hashtable getCaptionAttributes(TableGrid grid);
        public Hashtable getSpanAttributesOf(TableGrid s);
        public ItemGroup applyCaptionAttributes(TableGrid grid,int offset,Hashtable style);
        public ItemGroup applyBorderAttributes(TableGrid grid,int i,Hashtable borderStyle);
        public ItemGroup getItemsInRange(int cstart,int cend,boolean auto);
        public ItemGroup getNodeGroup(int index);
        public ItemGroup deleteGroupAt(int offset);
        public Vector getLinksAt(int offset);
        public Vector getLinks(int index,boolean copyLines,boolean newline);
        public String getHref(int offset);
        public ItemGroup[] getGroupsWithAttributes(int offset,int flag,Hashtable attrs, boolean mixed);
        public ItemGroup getGroupWithAttributes(int offset,int flag,Hashtable table,boolean wrap);
        public void clearSelectionState();
        public ItemGroup findGroupByName(int offset,String name);
        public ItemGroup insertGroup(int beginIndex,String str,TreeNode2 parent);
        public ItemGroup insertGroupFlag(int beginIndex,String str,TreeNode2 parent,boolean from);
        public String getStyleSheetValue(String a);
        public void setSource(String url);
        public boolean isLoaded();
        public Hashtable getDocumentAttributes();
        public EditorSettings getSettings();
     public ElementItem[] getElementItems(Span start, Span end);
     public ItemGroup getDefaultGroup();
     public ItemGroup getGroupByName(String name) throws Exception;
     /**
      * The boxed Boolean return can be null, so callers that unbox it must check for null first.
      */
     public Boolean getBooleanValue(String route);
     public int getNodeDepth(int offset);
     public List getListValues(String name);
     public void setView(EditorView2 view);
         public boolean isDirtyAt(int offset);
         public ItemGroup getGroupFor(int i1);
         public ItemGroup findGroupAt(int pos);
        public ItemGroup createTableGroup(TableGrid grid ) throws Exception;
         public ItemGroup createGroupFromAttributes(Hashtable attributes);
                public ItemGroup createGroupFromStyle(Hashtable style);
                public ItemGroup getRowGroup(TableGrid grid,int offset);
                public ItemGroup insertFragment(boolean repaint,String str,String results,boolean append) throws Exception;
                public String getStyleValue(String name);
                /**
                 * A raw Map, so key and value types are unchecked on both the read and apply side.
                 */
                public Map getStyleMap();
                public ItemGroup applyStyleMap(Map i1);
                public DocumentEditor.HeaderIndex getHeaderIndex();
                public DiffTracker getDiffTracker();
                public ItemGroup setNodeRange(TreeNode2 element,int selectionEnd,int scroll);
                public ItemGroup getGroupOf(Span node);
                public ItemGroup getGroupRange(int cs, int ce);
                public ItemGroup getGroupByIndex(int i);
                public ItemGroup applyTable(TableGrid table);
                public Element2 getElementAt(int valueAt,int textAlign);
                public String getElementText(Element2 element);
                public ItemGroup applyStyled(StyledElement styled);
                public ItemGroup getGroupSpan(int begin, int length);
}
