package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.format.ParagraphFormat;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Applies block styles, indentation and list types to ranges of the document's content.
 */
public class DocumentEditor implements DocumentContext {
  protected boolean modified = false;

  protected EditorSettings editor;
  protected HtmlDocument context;
  protected BlockList blocks;

  protected TextAttributes builder;
  protected DocumentEditor2 helper;
  protected ListFormatter caret;
  protected BlockquoteFormatter positionIndex;
  public static final Integer ZERO = new Integer(0);
  UndoStack undoStack;

  protected String title;

  public boolean changed = false;

  List fontCommands = new ArrayList();

  /**
   * Applies the given block style to the range indicated by index and length and returns an array
   * holding the resulting ItemGroup, or null if the range can't be changed.
   */
  public ItemGroup[] applyBlockStyle(int index, int length, byte style, String href, boolean undoable) {
    if (!canRemove(index, length, false))
      return null;

    ItemGroup s = null;
    boolean wrappingList = false;
    BlockCell parentCell = getCellAt(index);
    // The new cell copies the position, indents and spacing of the cell at index. Style 15 is the
    // value setHeadingLevel maps to "p".
    BlockCell item = BlockList.createCell(parentCell.getListType(), (byte) 15, parentCell.getAlignment(), parentCell.getLeftIndent(), parentCell.getFirstLineIndent(),
                                      parentCell.getRightIndent(), parentCell.getSpaceBefore(), parentCell.getSpaceAfter(),
                                        parentCell.getStart(), parentCell.getEnd());

    item.setStyle(style);

    BlockCell refCell = getCellAt(index);
    if (refCell.getStyle() != style) {
      // With length 0 the cell at index still counts, so a caret position can be styled.
      BlockCell[] items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
      // the range needs at least one cell that is neither a rule nor a list item
      boolean valid = false;
      for (int ii = items.length - 1; ii >= 0; ii--) {
        BlockCell pi = items[ii];
        if (!"hr".equals(((Element2)pi.getNode()).getTagName())
         && !(pi.getLength() == 2 && getChar(pi.getStart()) instanceof ElementItem)) {
          valid = true;
          break;
        }
      }
      if (!valid) {
        return null;
      }
      Point p = computeRange(items[0].getStart(), items[items.length - 1].getEnd(),
                                                     items[0],                        items[items.length - 1]);
      int startPos = p.x;
      int endPos = p.y;

      Selectable deleteCommand = null;
      if (undoable) {
        // The undo command is registered before any change, with a provisional range. Its start
        // and length are corrected once the final range is known. Its length is clamped to at
        // least 1.
        deleteCommand = EditOps.createCommand(6, 0, editor,
                                                startPos, (endPos - startPos) > 0 ? (endPos - startPos) : 1, null);
        editor.getView().getUndoManager().addEdit(deleteCommand);
      }

      for (int ii = 0; ii < items.length; ii++) {
        BlockCell pi = items[ii];
        if (isHeadingCandidate(pi, style))
          setHeadingLevel(pi, style, true);
      }


      Vector v = wrapElements(items, index);
      // When wrapping added anything, the result group is set to null at the end.
      wrappingList = ((Integer)v.elementAt(0)).intValue() > 0;
      // wrapElements reports two integers: element 0 is a count added by wrapping, element 1 is
      // the new start index. The range end moves by that count. For example, index 10, length 5,
      // count 2 and new start 8 give length 5 + 2 - (8 - 10) = 9, so the end goes from 15 to 17.
      length += ((Integer)v.elementAt(0)).intValue() - (((Integer)v.elementAt(1)).intValue() - index);
      index = ((Integer)v.elementAt(1)).intValue();
      applyBlockFormat(style, href, index, length, true);

      // Heading cells and single-character rule cells keep their style here. Headings take style 6
      // only through the check below.
      if (!((Element2)refCell.getNode()).isHeading() && !(refCell.getLength() == 1 && ((Element2)getChar(refCell.getStart()).getElement()).getTagName().equals("hr"))) {
        refCell.setStyle(style);
      }
      /* A heading block takes style 6 on its cell */
      if (((Element2)refCell.getNode()).isHeading() && style == 6) {
        refCell.setStyle(style);
      }
      if (refCell.getStyle() == 6) {
        item.setStyle((byte) 6);
      }
      items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
      // The cells are fetched again because wrapping and restyling changed the structure. The new
      // range never starts after or ends before the range recorded for undo.
      p = computeRange(startPos < items[0].getStart() ? startPos : items[0].getStart(), endPos > items[items.length -1].getEnd() ? endPos:items[items.length -1].getEnd(), items[0], items[items.length -1]);
      startPos = p.x;
      endPos = p.y;

      if (deleteCommand != null) {
        ((EditOps.RangeMoveCommand)deleteCommand).setStart(startPos);
        ((EditOps.RangeMoveCommand)deleteCommand).setLength((endPos - startPos) > 0 ? (endPos - startPos) : 1);
      }

      setBlockStyle(index, length, style);
      ItemGroup newSection = new ItemGroup(startPos, (endPos - startPos) > 0 ? (endPos - startPos) : 1,
                                           getCellRange(startPos, (endPos - startPos) > 0 ? (endPos - startPos) : 1), ItemGroup.INTERMEDIATE);

      if (helper == null) {
        helper = new DocumentEditor2(this);
      }
      int[] flag = new int[] {0, 0};
      s = helper.normalize(newSection, flag);
      // normalize reports in flag[0] how far it shortened the range. The undo length is reduced by
      // that amount and is still kept at least 1.
      if (flag[0] != 0 && deleteCommand != null) {
        int newEndPos = endPos - flag[0];
        ((EditOps.RangeMoveCommand)deleteCommand).setLength((newEndPos - startPos) > 0 ? (newEndPos - startPos) : 1);
      }
    }
    if (wrappingList) {
      s = null;
    }
    // The array always has one element, which may be null.
    ItemGroup[] groups = new ItemGroup[1];
    groups[0] = s;
    return groups;
  }

  /**
   * Only styles 0 to 5 and 15 qualify; these are the ones setHeadingLevel maps to tags. A div
   * qualifies only when neither the following nor the preceding cell lies inside it.
   */
  boolean isHeadingCandidate(BlockCell cell, byte newStyle) {
    if (newStyle != 0
      && newStyle != 1
      && newStyle != 2
      && newStyle != 3
      && newStyle != 4
      && newStyle != 5
      && newStyle != 15)
      return false;
    Element2 e = (Element2)cell.getNode();
    if (!e.getTagName().equalsIgnoreCase("div"))
      return false;
    BlockCell prev = getNextCell(cell);
    BlockCell old = getPreviousCell(cell);
    Element2 prevelem = prev != null ? (Element2)prev.getNode() : null;
    Element2 oldelem = old != null ? (Element2)old.getNode() : null;
    if ((prevelem != null && prevelem.isDescendantOf((TreeNode2)e))
      || (oldelem != null && oldelem.isDescendantOf((TreeNode2)e)))
      return false;
    else
      return true;
  }

  void setHeadingLevel(BlockCell cell, byte newStyle, boolean clear) {
    Element2 e = (Element2)cell.getNode();
    if (!e.getTagName().equalsIgnoreCase("div"))
      throw new IllegalArgumentException("wrong usage of this method");
    String title = null;
    if (newStyle == 15)
      title = "p";
    else if (newStyle == 0)
      title = "h1";
    else if (newStyle == 1)
      title = "h2";
    else if (newStyle == 2)
      title = "h3";
    else if (newStyle == 3)
      title = "h4";
    else if (newStyle == 4)
      title = "h5";
    else if (newStyle == 5)
      title = "h6";
    else
      throw new IllegalArgumentException("wrong usage of this method");
    // The class attribute is removed only when clear is set and the tag actually changes.
    if (clear && !title.equals(e.getTagName()))
      e.getAttributes().removeAttribute("class");
    e.setTagName(title);
    cell.setStyle(newStyle);
    // Styles are applied again after the rename so that rules for the new tag take effect.
    e.applyStyles(context.getStyleSheet(), context.getStyleContext(), editor);
  }

  public ItemGroup[] indentRange(int index, int length, boolean undoable, Map attributes) {
    // Each indent step adds 40 to the indent.
    return changeIndent(index, length, 40, undoable, attributes);
  }

  public ItemGroup[] outdentRange(int index, int length, boolean undoable) {
    // Each outdent step subtracts 40 and passes no attributes.
    return changeIndent(index, length, -40, undoable, null);
  }

  private ItemGroup[] changeIndent(int index, int length, int offset, boolean undoable, Map attributes) {
    // The list type is read before any change so that changed can be set if it differs afterwards.
    BlockList.ListType parentType = getCellAt(index).getListType();
    if (!canRemove(index, length, false))
      return null;
    BlockCell[] items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
    // widen the range to the whole div that holds the indentation
    for(int i = 0; i < items.length; i++){
      TreeNode2 node = items[i].getNode();
      boolean blockquoteNode = false;
      // On outdent, a cell inside a blockquote that sits within the topmost div is handled through
      // that whole div.
      if(offset < 0){
        Element2 e = (Element2)items[i].getNode();
        if(e.findAncestor("blockquote") != null && e.findAncestor("div") != null && e.findTopAncestor("div") != null && e.findTopAncestor("div").contains((TreeNode2)e.findTopAncestor("blockquote"))){
          blockquoteNode = true;
          node = e.findTopAncestor("div");
        }
      }
      // Style 8 cells, and the blockquote case above, widen index and length to the cells
      // collected under the div.
      if(items[i].getStyle() == 8 || blockquoteNode){
        if(items[i].getStyle() == 8 && !((Element2)node).getTagName().equals("div")){
          node =  ((Element2)node).findAncestor("div");
        }
        Vector collectedNodes = collectNodes(node, items[0].getStart(), items[items.length-1].getEnd(), true);
        int startPos = collectedNodes.isEmpty() ? index : ((BlockCell)collectedNodes.firstElement()).getStart();
        int endPos = collectedNodes.isEmpty() ? index + length : ((BlockCell)collectedNodes.lastElement()).getEnd();
        if(startPos < index){
            index = startPos;
        }
        if(endPos > index + length){
            length = (endPos-startPos) - 1;
        }
      }
    }
    items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);

    // a single list item is not indented
    if (items.length == 1 && items[0].getLength() == 2 && getChar(items[0].getStart()) instanceof ElementItem)
    {
	     return null;
  	}


    boolean isOffsetLessThanZero = offset < 0;
    Point p = computeRangeWithFlag(items[0].getStart(), items[items.length - 1].getEnd(), items[0], items[items.length - 1], isOffsetLessThanZero);
    int delStartPos = p.x;
    int delEndPos = p.y;

    // when outdenting content of a list item, the range is widened to the whole list item
    int startPos = delStartPos;
    int endPos = delEndPos;
    int blockquoteStart = index;
    int blockquoteEnd = index + length;
    boolean isLiNode = false;
    // isLiNode is set when an enclosing li has a StyledElement child and the cell is not in a
    // blockquote that contains that li.
    for (int i = 0; i < items.length; i++) {
        Element2 ee = ((Element2)(items[i].getNode())).findAncestor("li");
        if(ee != null && ee.hasChildren()){
          Enumeration allChildren = ee.getChildren().elements();
          while(allChildren.hasMoreElements()){
              Element2 n = (Element2)allChildren.nextElement();
              if(n instanceof StyledElement){
                  Element2 ed = (Element2)items[i].getNode();
                  boolean isLi = ed.getTagName().equals("blockquote") || ed.hasAncestor("blockquote") ? ed.findAncestor("blockquote").contains((TreeNode2)ee) : false;
                  if(!isLi){
                     isLiNode = true;
                     break;
                  }
              }
          }
          if(isOffsetLessThanZero && isLiNode){
               Element2 startNode = ((Element2)(getCellAt(index).getNode())).findTopAncestor("li");
               Element2 endNode = ((Element2)(getCellAt(index + length).getNode())).findTopAncestor("li");

               boolean isStartEndPosInSameLi = (startNode != null && endNode != null) && (startNode == endNode);
               if(isStartEndPosInSameLi){
                   startPos = index;
                   blockquoteStart = index;
                   endPos = index + length;
                   blockquoteEnd = index + length;
               }

               // Walks forward past the cells inside the li and then steps back one. If the walk
               // runs past the last cell, the first cell is used instead.
               BlockCell prevItem = getNextCell(items[i]);
               while(prevItem != null && prevItem.getNode().isDescendantOf(ee)){
                   prevItem = getNextCell(prevItem);
               }
               prevItem = prevItem == null ? blocks.getFirstCell() : getPreviousCell(prevItem);
               if(prevItem != null && prevItem.getStart() < startPos){
                  startPos =  prevItem.getStart();
                  blockquoteStart = prevItem.getStart();
               }
               // Mirror of the walk above: backward past the li's cells, then forward one. If the
               // walk runs past the first cell, the last cell is used.
               BlockCell nextItem = getPreviousCell(items[i]);
               while(nextItem != null &&  nextItem.getNode().isDescendantOf(ee)){
                   nextItem = getPreviousCell(nextItem);
               }
               nextItem = nextItem == null ? blocks.getLastCell() : getNextCell(nextItem);
               if(nextItem != null && nextItem.getEnd() > endPos){
                  endPos = nextItem.getEnd();
                  blockquoteEnd = nextItem.getEnd();
               }
          }
        }
    }
    int minStart = Math.min(startPos, delStartPos);
    int maxEnd = Math.max(endPos, delEndPos);

    Selectable moveCommand = null;
    if (undoable) {
      moveCommand = EditOps.createCommand(7, 0,
                                            editor, minStart, (maxEnd - minStart) > 0 ? (maxEnd - minStart) : 1, null);
      editor.getView().getUndoManager().addEdit(moveCommand);
    }

    // For outdent inside a list item, the working range grows to the widened li bounds before
    // wrapping.
    if(isOffsetLessThanZero && isLiNode){
        if(blockquoteStart < index){
            index = blockquoteStart;
        }

        if(blockquoteEnd > index + length){
            length = blockquoteEnd - blockquoteStart;
        }
    }


    Vector v = wrapElementsWithFlag(items, index, true);
    boolean notDelete = ((Integer)v.elementAt(0)).intValue() > 0;
    // The same adjustment as in applyBlockStyle: the end moves by element 0 and the start becomes
    // element 1.
    length += ((Integer)v.elementAt(0)).intValue() - (((Integer)v.elementAt(1)).intValue() - index);
    index = ((Integer)v.elementAt(1)).intValue();
    getCellRange(index, length == 0 ? 1 : length);

    if (positionIndex == null)
      positionIndex = new BlockquoteFormatter(this);
    // change paragraph indentation
    boolean discardGroups;
    if (offset < 0) {
      discardGroups = true;
      positionIndex.outdent(index, length);
    } else {
      discardGroups = true;
      positionIndex.indent(index, length, attributes);
    }

    BlockCell[] indented = getCellRange(index, length == 0 ? 1 : length);
    for(int i = 0; i < indented.length; i++){
        normalizeListType(indented[i]);
    }


    items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
    p = computeRangeWithFlag(minStart < items[0].getStart() ? minStart : items[0].getStart(), maxEnd > items[items.length -1].getEnd() ? maxEnd:items[items.length -1].getEnd(), items[0], items[items.length -1], isOffsetLessThanZero);
    delStartPos = p.x;
    delEndPos = p.y;
    if (moveCommand != null) {
      ((EditOps.RangeDeleteCommand)moveCommand).setStart(delStartPos);
      ((EditOps.RangeDeleteCommand)moveCommand).setLength((delEndPos - delStartPos) > 0 ? (delEndPos - delStartPos) : 1);
    }

    ItemGroup[] groups = new ItemGroup[indented.length];
    for(int i = 0; i < indented.length; i++){
        boolean insertNeeded = true;
        // A heading with a locked indent is not replaced, and its slot in groups stays null.
        if(((Element2)indented[i].getNode()).isHeading() && DocumentUtils.hasLockedIndent(this, indented[i], 0)){
            insertNeeded = false;
        }
        if(insertNeeded){
         BlockCell newcell = BlockList.copyCell(indented[i], indented[i].getStart(), indented[i].getEnd());
         // An indent is applied only if the result stays non-negative. Left and justified cells
         // check the left indent, right-aligned cells the right indent, and list cells the left
         // indent. For example, left indent 20 with offset -40 gives -20, so the cell is left
         // unchanged.
         if((indented[i].getAlignment().equals(ParagraphFormat.Alignment.LEFT) || indented[i].getAlignment().equals(ParagraphFormat.Alignment.JUSTIFY))
           && (indented[i].getLeftIndent() + offset >= 0)
           || (indented[i].getAlignment().equals(ParagraphFormat.Alignment.RIGHT) && indented[i].getRightIndent() + offset >= 0)
           || (BlockList.isOfType(indented[i], "list") && indented[i].getLeftIndent() + offset >= 0)){
            if(indented[i].getListType() == BlockList.ListType.NONE){
               // Cells outside a list move both indents by the offset.
               newcell.setLeftIndent(indented[i].getLeftIndent() + offset);
               newcell.setRightIndent(indented[i].getRightIndent() + offset);
            } else {
               newcell.setLeftIndent(indented[i].getLeftIndent() + offset);
               if(!BlockList.isOfType(indented[i], "list")){
                if(indented[i].getAlignment().equals(ParagraphFormat.Alignment.RIGHT)){
                  newcell.setRightIndent(indented[i].getRightIndent() + offset);
                }
              }
              // A cell with no enclosing block element loses its list type unless that type is
              // FIXED, and it takes the editor's paragraph defaults.
              if(null == ((Element2)indented[i].getNode()).findAncestorOfType(null, BlockCell.BLOCK_TAGS, false, null)){
                    if(!newcell.getListType().equals(BlockList.ListType.FIXED)){
                        newcell.setListType(BlockList.ListType.NONE);
                    }
                    newcell.setParagraphDefaults(editor.getParagraphDefaults());
              }
            }
            if(null == ((Element2)indented[i].getNode()).findAncestor("li")){
                newcell.setParagraphDefaults(editor.getParagraphDefaults());
            }
            groups[i] = replaceCell(newcell, indented[i].getStart(), indented[i].getLength(), true);
         }
      }
    }
    if(!parentType.equals(getCellAt(index).getListType())){
        changed = true;
    }
    // discardGroups is set on both paths, so an empty array is returned. The replaceCell calls
    // above have already changed the cells.
    if(discardGroups){
        groups = new ItemGroup[0];
    }
    return groups;
  }

  public final Element2 getBlockElement(TreeNode2 node){
    return ((Element2)node).findAncestorOfType(null, BlockCell.BLOCK_TAGS, false, null);
  }

  /**
   * Sets the cell's list type from the nearest enclosing list element.
   */
  public void normalizeListType(BlockCell cell) {
    // The search for a list ancestor stops at the document root.
    Element2 listElement = ((Element2)cell.getNode()).findAncestorOfType(                                            null, BlockCell.LIST_TAGS, true, context.getRoot());
    if(listElement == null){
       if(BlockList.isOfType(cell, "list")){
            cell.setListType(BlockList.ListType.NONE);
       }
      return;
    }
    if(listElement.getTagName().equals("ul")){
        cell.setListType(BlockList.ListType.BULLET);
    } else if(listElement.getTagName().equals("ol")){
        // An ol with type "a" becomes ALPHA and any other ol becomes NUMBERED. Another list tag
        // clears the type only when the cell is already a list cell.
        if(listElement.getAttributes().getAttribute("type") != null && listElement.getAttributes().getAttribute("type").equals("a")){
            cell.setListType(BlockList.ListType.ALPHA);
        } else {
            cell.setListType(BlockList.ListType.NUMBERED);
        }
    } else if(BlockList.isOfType(cell, "list")){
        cell.setListType(BlockList.ListType.NONE);
    }

  }

  /**
   * Sets the list type of the given range; a non-empty attr is passed on as the list's type attribute.
   */
  public void setListType(BlockList.ListType type, int index, int length, boolean undoable, String attr) {
    // A null or empty attr passes no attribute map rather than an empty type.
    applyListType(type, index, length, undoable, null != attr && 0 < attr.length() ? Collections.singletonMap("type", attr) : null);
  }
}
