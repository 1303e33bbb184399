/*
 * Describes one paragraph-level run of the character sequence: the half-open range from getStart
 * to getEnd, the element holding it, its list mode and style, indent, alignment and carried
 * formats. BlockquoteFormatter walks these ranges to reparent each CharacterNode and compares span
 * parents to decide how quotes unwrap.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens;

import java.util.Map;

public interface Span {
  
  /**
   * Tag sets for finding an enclosing list, or a list or table cell; BlockquoteFormatter searches
   * for the same ol/ul pair inline.
   */
  public static final String[] LIST_TAGS=new String[]{"ol", "ul"};
  public static final String[] LIST_AND_CELL_TAGS=new String[]{"ol", "ul", "td", "th"};

  public BlockList.ListType getMode();

  public void setMode(BlockList.ListType modeType);

  public boolean isInList();

  /**
   * A kind of 6 makes BlockquoteFormatter move the paragraph's content into a new quote rather
   * than wrapping its whole element.
   */
  public byte getKind();

  public void setKind(byte nodeKind);

  public int getStart();

  public void setStart(int start);

  public int getEnd();

  public void setEnd(int end);

  public int getDepth();

  public boolean isEmpty();

  public boolean isAdjacentTo(Span other);

  public int getIndent();

  public void setIndent(int indent);

  public int getLength();

  public void setLength(int length);

  public int getPriority();
  
  public void setPriority(int priority);
  
  public int getLevel();
  
  public void setLevel(int level);
  
  public int getOrder();

  public void setOrder(int order);

  public HtmlTokens.ListStyle getListStyle();

  public HtmlTokens.ListMarker getBulletStyle();

  public HtmlTokens.BlockStyle getElementType();

  public HtmlTokens.TextAlign getAlignment();

  public void setAlignment(HtmlTokens.TextAlign aligment);

  public TreeNode2 getParent();

  /**
   * This changes only the span. The CharacterNodes in its range keep their own parent and must be
   * updated separately, as replaceParent does.
   */
  public void setParent(TreeNode2 parent);
  
  public boolean covers(int pos);

  /**
   * The character formats (the model's format keys) that a caret on the empty paragraph takes up.
   */
  public Map getAttributes();

  public void setAttributes(Map formats);
}
