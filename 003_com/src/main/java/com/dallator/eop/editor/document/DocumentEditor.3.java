package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Editable document: holds the characters, the block list and the element
 * tree, and performs list restructuring and text edits on them.
 */
public class DocumentEditor implements DocumentContext {

  static final boolean DEBUG = false;

  protected boolean modified = false;

  protected com.dallator.eop.editor.EditorSettings editor;
  protected HtmlDocument context;

  protected CharacterList text2;

  /**
   * Block list.
   */
  protected BlockList blocks;

  protected java.util.Hashtable attributeCache;

  protected java.util.Hashtable defaults;

  protected TextAttributes builder;

  protected java.util.Hashtable attributes = new java.util.Hashtable();
  protected DocumentEditor2 helper;
  protected ListFormatter caret;

  public static final Integer ZERO = new Integer(0);
  public static final Integer CODE_TWO = new Integer(2);
  public static final Integer CODE_EIGHT = new Integer(8);

  /**
   * When set, {@link #outdentItem} uses {@link #outdentItemSimple}.
   */
  boolean enabled = true;

  public Element2 rootNode = null;
  private HeaderIndex cursor;

  private HeaderStatus formatter;
  protected com.dallator.eop.editor.html.HtmlParser parser;

  protected String text = new String();

  protected String title;
  public boolean changed = false;




  /**
   * Checks whether the block at pos is a list item that stands alone in
   * its list structure.
   */
  public boolean isSingleListItem(
          int pos) {
    Span cell = getCellAt(pos);
    if (!(cell.getType() == 1 && cell.isListItem())) {
      return false;
    }

    Element2 child = (Element2) cell.getElement();
    Element2 parent = (Element2) cell.getElement().getParentNode();
    boolean // whether the element itself is a list item
            inlistItem = child.getTagName().equals("li");

    // A missing parent is an error here, not a false result.
    if (parent == null) {
      throw new IllegalArgumentException("Node can't be null");
    } else if (!inlistItem && !parent.getTagName().equals("li")) {
      return false;
    } else if (!inlistItem) {
      // A wrapper inside an li with other children shares its item with them.
      if (parent.getChildCount() > 1) {
        return false;
      }
      /* the neighbouring blocks must not belong to the same list item */
      Span previous = getPreviousCell(cell);
      Span next = getNextCell(cell);
      TreeNode2 li = child.getParentNode();
      if (previous != null
              && previous.getElement().equals(li)) {
        return false;
      }
      if (next != null && next.getElement().equals(li)) {
        return false;
      }
    }

    // If the element has any StyledElement child, the result depends on whether an li precedes it.
    // Otherwise it is true.
    boolean multi = child.getPreviousSibling() != null
            ? ((Element2) child.getPreviousSibling()).getTagName().equals("li")
            : false;
    com.dallator.eop.editor.util.LinkedObjectList elements = child.getChildren();
    if (elements != null) {
      int count = elements.size();
      for (int i = 0; i < count; i++) {
        Object o = elements.get(i);
        if (o instanceof StyledElement) {
          return multi;
        }
      }
    }
    return true;
  }



  /**
   * The block's element must be an li with a preceding li. Otherwise this throws. The item is
   * turned into a paragraph inside the preceding item, and the emptied li is removed.
   */
  private ItemGroup splitParagraph(int pos, Span cell) {
    // obtain the list item:
    Element2 child = (Element2) cell.getElement();
    if (!child.getTagName().equals("li")) {
      throw new IllegalArgumentException(
              "Error when spliting paragraph");
    }
    Element2 node = (Element2) child.getPreviousSibling();
    if (node == null || !node.getTagName().equals("li")) {
      throw new IllegalArgumentException(
              "Error when spliting paragraph");
    }
    // create new paragraph inside the preceding list item:
    Element2 paragraph = new StyledElement("p");
    cell.setElement(paragraph);
    node.appendChild((TreeNode2) paragraph);
    paragraph.applyStyles(context.getAttributeCache(),
            context.getDefaults(), getEditor());
    // Now the characters of the block have to be associated with the
    // paragraph:
    for (int i = cell.getStart(); i <= cell.getEnd(); i++) {
      CharacterNode ch = getChar(i);
      if (ch.getElement().equals(child)) {
        ch.setElement(paragraph);
      }
    }
    // Move the children of the item to the preceding item:
    DocumentUtils.appendChildrenOf(
            child, node, this);
    // remove the emptied list item:
    child.getParentNode().removeChild(child, true);
    // Create the return structure:
    return new ItemGroup(cell.getStart(), 1,
            (pos == getFirstIndex())
            ? new Span[]{cell, getNextCell(cell)}
            : new Span[]{getPreviousCell(cell), cell, getNextCell(cell)},
            ItemGroup.INTERMEDIATE);
  }

  /**
   * Outdents a paragraph (normally a list item) by one level. Can be used
   * to turn a list item into a paragraph.
   */
  public ItemGroup outdentItem(int pos) {
    // enabled is true from the start, so the tree-walking version below runs only after it is
    // cleared.
    if (enabled) {
      return outdentItemSimple(pos);
    }
    Span cell = getCellAt(pos);
    if (!cell.isListItem()) {
      throw new IllegalArgumentException("Paragraph must be list");
    }
    Element2 child = (Element2) cell.getElement();
    Element2 sibling = null;
    // The following item is read before the path is detached, because the loop below removes the
    // item from the tree.
    if (!child.getTagName().equals("li")) {
      if (!((Element2) child.getParentNode()).getTagName().equals("li")) {
        throw new RuntimeException(
                "Operation can't be performed");
      }
      sibling = (Element2) child.getParentNode().getNextSibling();
    } else {
      sibling = (Element2) child.getNextSibling();
    }

    /* find the list node: */

    Element2 next = child;
    while (!next.getTagName().equals("ol") && !next.getTagName().equals("ul")) {
      next = (Element2) next.getParentNode();
      next.removeChild(child, true);
      child = next;
    }

    /* next is the list element, now we have to add a new paragraph
    * after it: */

    StyledElement paragraph = new StyledElement("p");

    if (sibling == null) {
      // There is nothing to adjust
      next.getParentNode().insertBefore(paragraph, next.getNextSibling());
      if (next.getChildCount() == 0) {
        next.getParentNode().removeChild(next, true);
      }
    } else {
      // move the following items into a copy of the list:
      Element2 cn = (Element2) next.clone();
      Element2 last = null;
      while (sibling != null) {
        // The next sibling is read before removal, since removing a node unlinks it from its
        // siblings.
        last = (Element2) sibling.getNextSibling();
        next.removeChild(sibling, false);
        cn.appendChild((TreeNode2) sibling);
        sibling = last;
      }
      // Add element to document:
      next.getParentNode().insertBefore(cn, next.getNextSibling());
      next.getParentNode().insertBefore(paragraph, cn);
      DocumentUtils.applyStyleRecursive(
              cn, context.getAttributeCache(),
              context.getDefaults(), editor);
    }
    // update the block
    cell.setElement(paragraph);
    cell.setFlags((byte) 15);
    // The block stays a list block when the list is nested inside an li.
    if (next.getParentNode() == null || !((Element2) next.getParentNode()).getTagName().equals("li")) {
      cell.setListType(BlockList.ListType.NONE);
    }
    paragraph.applyStyles(context.getAttributeCache(),
            context.getDefaults(), editor);
    getChar(pos).setElement(paragraph);

    return new ItemGroup(cell.getStart(), 1,
            (pos == getFirstIndex())
            ? new Span[]{cell}
            : new Span[]{getPreviousCell(cell), cell},
            ItemGroup.INTERMEDIATE);
  }


  /**
   * Outdents the list item at pos by moving it out of its list structure
   * as a new paragraph. If the following block shares the list, the list
   * is split after the item.
   */
  ItemGroup outdentItemSimple(int pos) {
    Span cell = getCellAt(pos);
    Span nextCell = getNextCell(cell);
    // obtain paragraph:
    Element2 paragraph = (Element2) cell.getElement();
    Element2 nextElement = nextCell == null
            ? null
            : (Element2) nextCell.getElement();
    // common ancestor of the item and the following block:
    Element2 parent = nextElement == null
            ? null
            : (Element2) paragraph.getCommonAncestor(nextElement);
    Element2 container = context.getContainer(paragraph);
    // The new paragraph node the block is related to later
    Element2 obj = new StyledElement("p");

    // With no following block there is no list to split. The new paragraph is appended after the
    // outermost list below the container. The block's element must lie inside an ol or ul, or the
    // walk below runs off the tree.
    if (parent == null) {
      Element2 p = paragraph;
      while (!p.getTagName().equals("ol")
              && !p.getTagName().equals("ul")) {
        p = (Element2) p.getParentNode();
      }
      attachToListAncestor(p, obj, parent);
    } else {
      // canAppendTo decides between the two cases. Splitting copies the tail of the list after the
      // new paragraph, and this branch returns its own group. Otherwise the paragraph is only
      // placed after the item's ancestor.
      if (canAppendTo(parent, container)) {
        return splitListAt(parent, container,
                paragraph, nextElement, obj, cell, pos);
      } else {
        relinkNode(paragraph, nextElement,
                parent, container, obj);
      }
    }
    // remove the paragraph and its emptied ancestors up to the list:
    Element2 n = paragraph;

    // Same detaching walk as in splitListAt: every node between the paragraph and its nearest list
    // is removed from its parent.
    while (!n.isList()) {
      n = (Element2) n.getParentNode();
      n.removeChild(paragraph, true);
      paragraph = n;
    }
    // remove the list if it is now empty:
    if (!n.hasChildren()) {
      n.getParentNode().removeChild(n, true);
    }

    // Now just update the block:
    cell.setElement(obj);
    cell.setFlags((byte) 15);
    cell.setListType(BlockList.ListType.NONE);

    obj.applyStyles(context.getAttributeCache(),
            context.getDefaults(), editor);
    getChar(pos).setElement(obj);

    return new ItemGroup(cell.getStart(), 1,
            (pos == getFirstIndex())
            ? new Span[]{cell}
            : new Span[]{getPreviousCell(cell), cell},
            ItemGroup.INTERMEDIATE);
  }

  void attachToListAncestor(
          Element2 ancestor,
          TreeNode2 obj,
          Element2 parent) {
    // append the object after the outermost list below the container
    Element2 container = context.getContainer(ancestor);
    Element2 node = ancestor;
    Element2 outerList = ancestor;
    // Climbs to the child of the container and remembers the last list seen. The object lands
    // after that outermost list, not after the nested one.
    while (!node.getParentNode().equals(container)) {
      node = (Element2) node.getParentNode();
      if (node.isList()) {
        outerList = node;
      }
    }
    outerList.getParentNode().appendChild(obj);
  }

  ItemGroup splitListAt(
          Element2 ancestor,
          Element2 container,
          Element2 paragraph,
          Element2 nextElement, Element2 obj, Span cell,
          int pos) {
    /* We are in the middle of a list, now modify the list structure.
    * The part of the tree that holds the following block is copied up
    * to the container and placed after the new paragraph:
    *
    *  <ol>
    *     <li>I'm</li>
    *     <li>a list</li>
    *  </ol>
    *
    * outdenting the first item gives
    *
    *  <p>I'm</p>
    *  <ol>
    *     <li>a list</li>
    *  </ol>
    */

    TreeNode2 currentRow = nextElement;

    TreeNode2 lastCopy = null;
    TreeNode2 clonedNode = null;

    boolean cloned = false;
    TreeNode2 nextRow = null;

    int count = 0;

    Element2 matched = null;

    // If a StyledElement is found from the common ancestor towards the container, the copy stops
    // there instead of at the container returned by getContainer.
    if ((matched = ancestor.findAncestor(container)) != null) {
      if (matched != null
              && matched instanceof StyledElement) {
        container = matched;
      }
    }

    TreeNode2 lastRow = currentRow;

    List objs = new ArrayList();

    // The walk climbs from the following block to the container. Nothing is copied until the node
    // just below the common ancestor is met, at line 409. From then on, each ancestor is cloned,
    // the previous copy is nested inside the clone, and that level's following siblings move into
    // the clone. The result is one copy of the path that holds the following block and everything
    // after it.
    while (!currentRow.equals(container)) {
      if (lastCopy != null) {
        clonedNode = (TreeNode2) ((Element2) currentRow).clone();

        // Only the first copied node is detached from the original tree; the higher levels are new
        // clones, so their originals stay in place.
        if (!cloned) {
          // unlink the first copied node from its current position
          lastCopy.getParentNode().removeChild(lastCopy, false);
          cloned = true;
        }

        // Each copied li needs its own block. A newline character is inserted after pos, and a new
        // block starting at pos + 1 is given the item's properties and flags. count tracks these
        // blocks for the range returned below.
        if (
                ((Element2) clonedNode).getTagName().equals("li")) {
          /* every copied list item gets its own block and newline
          * character */

          CharacterNode newChar
                  = new CharacterNode('\n', null);
          blocks.insertChars(pos, 1);
          text2.insert(pos + 1, newChar);

          Span currentCell = blocks.createCell(pos + 1,
                  cell, this, false, false);
          currentCell.setElement(clonedNode);
          currentCell.setProperties(cell.getProperties());
          currentCell.setFlags(cell.getFlags());
          newChar.setElement(clonedNode);
          count ++;
          objs.add(currentCell);
        }
        clonedNode.appendChild(lastCopy);
        lastCopy = clonedNode;

        if (nextRow != null) {
          DocumentUtils.moveNodesAppend(
                  nextRow,
                  clonedNode, this);
        }
      }

      if (currentRow.getParentNode().equals(ancestor)) {
        lastCopy = currentRow;
      }

      nextRow = currentRow.getNextSibling();
      lastRow = currentRow;
      currentRow = currentRow.getParentNode();
    }

    // The topmost copy goes right after lastRow, the node on the path directly below the
    // container. The new paragraph is then put in front of it, so the order is paragraph, then the
    // copied list.
    container.insertBefore(clonedNode,
            lastRow.getNextSibling());

    DocumentUtils.applyStyleRecursive(
            (Element2) clonedNode, context.getAttributeCache(),
            context.getDefaults(), editor);
    container.insertBefore(obj, clonedNode);

    getChar(pos).setElement(obj);
    Element2 n = paragraph;

    // removes the paragraph and its emptied ancestors up to the list:
    while (!n.isList()) {
      n = (Element2) n.getParentNode();
      n.removeChild(paragraph, true);
      paragraph = n;
    }
    // remove the list if it is now empty:
    if (!n.hasChildren()) {
      n.getParentNode().removeChild(n, true);
    }

    /* we can simply update the respective block: */
    cell.setElement(obj);
    cell.setFlags((byte) 15);
    cell.setListType(BlockList.ListType.NONE);

    obj.applyStyles(context.getAttributeCache(), context.getDefaults(), editor);

    // The range covers the outdented block and the count blocks created for the copied list items.
    Span[] list = getCellRange(pos, count + 1);
    Span item = null;

    /* align the list type of the new blocks with their list element: */
    for (int i = 0; i < objs.size(); i++) {
      item = (Span) objs.get(i);
      Element2 listNode = (Element2) item.getElement();
      if (BlockList.hasProperty(item, "list")) {
        Element2 pe = listNode.findEnclosing(null,
                Span.LIST_SCOPE, false, null);
        if (pe.getTagName().equals("ol")
                && BlockList.hasProperty(item, "unorderedlist")) {
          item.setListType(BlockList.ListType.ORDERED);
        } else if (pe.getTagName().equals("ul")
                && BlockList.hasProperty(item, "orderedList")) {
          item.setListType(BlockList.ListType.UNORDERED);
        }
      }
    }

    ItemGroup ret = null;
    // With no copied li there are no new blocks, and the result has the same shape as the other
    // outdent paths.
    if (count != 0) {
      ret = new ItemGroup(pos, count, list,
              ItemGroup.PRIMARY);
    } else {
      ret = new ItemGroup(cell.getStart(), 1,
              (pos == getFirstIndex())
              ? new Span[]{cell}
              : new Span[]{getPreviousCell(cell), cell},
              ItemGroup.INTERMEDIATE);
    }
    return ret;
  }

  void relinkNode(Element2 paragraph,
          Element2 nextElement, Element2 ancestor,
          Element2 container, Element2 obj) {
    /* insert obj after the ancestor of the paragraph that sits directly
    * below the common ancestor or the container
    */
    TreeNode2 currentRow = paragraph;

    // Stops at the first ancestor whose parent is either the common ancestor or the container, and
    // inserts obj directly after it.
    while (!currentRow.getParentNode().equals(ancestor)
            && !currentRow.getParentNode().equals(
            container)) {
      currentRow = currentRow.getParentNode();
    }
    TreeNode2 nextRow = currentRow.getNextSibling();
    currentRow.getParentNode().insertBefore(obj, nextRow);
  }

  /**
   * Rules: a list node always allows the split. A node that contains the container never does. An
   * li allows it only when it is not below the container. Any other node allows it if an li lies
   * on its parent chain before an element that contains the container.
   */
  boolean canAppendTo(Element2 node, Element2 parent) {
    if (node.isList()) {
      return true;
    } else if (node.containsElement(parent)) {
      return false;
    } else if (node.getTagName().equals("li")) {
      return !parent.hasDescendant((TreeNode2) node);
    } else if (parent.hasDescendant((TreeNode2) node)) {
      return false;
    } else {
      Element2 mn2 = node;
      while (!mn2.containsElement(parent)) {
        if (mn2.getTagName().equals("li")) {
          /* only check whether we are adding to li elements */
          return true;
        }
        mn2 = (Element2) mn2.getParent();
      }
      return false;
    }
  }



  /**
   * A merge is blocked in these cases: the block is the current cell; it starts a table cell; the
   * previous block lies in a table the block does not share; or its flags equal 6. It is also
   * blocked if the previous element has a restricted ancestor, or, in restricted mode, is outside
   * the root element. The previous block must exist.
   */
  private boolean isMergeBlocked(Span cell) {
    if (blocks.getCurrentCell() == cell) {
      return true;
    }
    // table boundaries:
    int pos = cell.getStart();
    TableGrid table = lookupRange(pos);
    TableGrid.Entry entry = null;
    if (table != null) {
      entry = table.getEntry(pos);
      if (entry.getCell() == cell) {
        return true;
      }
    }
    Span previous = this.getPreviousCell(cell);
    pos = previous.getStart();
    TableGrid table1 = this.lookupRange(pos);
    if (table1 != null) {
      if (entry == null) {
        return true;
      } else if (table1.getEntry(pos) != entry) {
        return true;
      }
    }
    if (previous.getFlags() == 6) {
      return true;
    }
    int last = previous.getEnd() - 1;
    Element2 src = (Element2) previous.getElement();
    if (
            null == src.findRestrictedAncestor(true, editor)
            && (!editor.isRestricted()
            || null != src.findAncestor((Element2) context.getRootElement()))) {
      return false;
    }
    return true;
  }

  /**
   * Returns whether a newline character typed inside the block gets
   * special treatment.
   *
   * @param pos position where to insert the character.
   * @param cell the block cell at which the insert occurs.
   * @param newlineChar the character which is inserted.
   * @return whether the newline character is "valid" at this place.
   */
  public boolean isNewlineAllowed(
          int pos, Span cell, char newlineChar) {
    // Allowed only strictly inside the block, not at its start or at the position before its end,
    // and only for '\n' in an inline element with no open markers.
    if (cell.getStart() != pos
            && cell.getEnd() - 1 != pos) {
      Element2 node = (Element2) cell.getElement();
      if (node.isInline()
              && DocumentUtils.countOpenMarkers(
              this, cell) == 0
              && newlineChar == '\n') {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the markers enclosing the character at offset around it and
   * returns their number.
   */
  public int moveMarkers(int offset) {
    return countAndMoveMarkers(offset, false);
  }

  /**
   * Counts the markers of the inline elements enclosing the character at
   * offset and, unless countOnly is set, moves them around it.
   */
  public int countAndMoveMarkers(int offset, boolean countOnly) {
    Element2 el = (Element2) getChar(offset).getElement();
    int count = 0;
    Element2 mostMinimalParent =
            (Element2) getChar(
            offset).getElement();
    CharacterNode cn
            = getChar(offset);
    // Counts the inline elements from the character's element up to the first StyledElement.
    // Formula characters are never counted. For the innermost element, a start marker character is
    // counted only if its element is empty.
    while (!(el instanceof StyledElement)) {
      if (el.isInline()) {
        if (!(cn instanceof FormulaNode)) {
          if (mostMinimalParent != el) {
            // Then this is a parent, we will move this element
            count++;
          } else {
            if (cn instanceof EditSurface
                    && ((EditSurface) cn).isStart()) {
              if (cn instanceof ElementNode
                      && ((ElementNode) cn).isEmptyElement()) {
                count++;
              }
            } else {
              count++;
            }
          }
        }
      }
      el = (Element2) el.getParentNode();
      if (el == null) {
        break;
      }
    }
    int lastCount = count;
    if (countOnly || lastCount == 0) {
      return count;
    }

    // collect the start markers before and the end markers after offset:
    Vector firstPath = new Vector();
    Vector secondPath = new Vector();
    int swapPos1 = offset;
    int swapPos2 = offset;
    CharacterNode swapCell = getChar(swapPos1);
    // Scans backwards from offset for exactly count open start markers enclosed by the character's
    // element, and then forwards for as many end markers. Collapsed markers are skipped. The scans
    // do not stop on their own, so that many markers of each kind must exist.
    while (lastCount != 0) {
      swapCell = getChar(swapPos1);
      if (
              swapCell instanceof EditSurface
              && ((EditSurface) swapCell).isStart()
              && !((EditSurface) swapCell).isCollapsed()
              && mostMinimalParent.encloses(swapCell.getElement())) {
        firstPath.addElement(new Integer(swapPos1));
        lastCount--;
      }
      swapPos1--;
    }
    swapCell = getChar(swapPos2);
    lastCount = count;
    while (lastCount != 0) {
      swapCell = getChar(swapPos2);
      if (
              swapCell instanceof EditSurface
              && !((EditSurface) swapCell).isStart()
              && !((EditSurface) swapCell).isCollapsed()
              && mostMinimalParent.encloses(
              swapCell.getElement())) {
        secondPath.addElement(new Integer(swapPos2));
        lastCount--;
      }
      swapPos2++;
    }
    // .. and swap them now:
    swapMarkers(offset, firstPath, secondPath);
    return count;
  }

  /**
   * Inserts copies of the given start and end markers at lastChar and
   * rebuilds the element path of the following characters of the block.
   */
  public void swapMarkers(int lastChar, Vector first, Vector second) {
    int count = first.size();
    com.dallator.eop.editor.util.LinkedObjectList fp = new com.dallator.eop.editor.util.LinkedObjectList();
    com.dallator.eop.editor.util.LinkedObjectList lp = new com.dallator.eop.editor.util.LinkedObjectList();
    /* element path of the character, original and copied: */
    Element2 el2 = (Element2) getChar(
            lastChar).getElement();
    while (!(el2 instanceof StyledElement)) {
      fp.insertAt(
              el2, 0);
      lp.insertAt(
              el2.clone(), 0);
      el2 = (Element2) el2.getParentNode();
    }
    // copies of the start markers:
    CharacterNode cell = null;
    // Each clone is inserted at lastChar, in front of the clones already inserted. The clone of a
    // start marker takes over the original end marker as its partner.
    for (int i = 0; i < count; i++) {
      cell = getChar(((Integer) first.elementAt(i)).intValue());
      if (cell instanceof ElementNode) {
        ElementNode cur1 = (ElementNode) cell;
        ElementNode partner = cur1.getPartner();
        cur1 = (ElementNode) cur1.clone();
        text2.insert(lastChar, cur1);
        partner.setPartner(cur1);
        cur1.setPartner(partner);
      } else {
        ElementItem ei = ((ElementItem) cell).getPartner();
        ElementItem ei2 = (ElementItem) ((ElementItem) cell).clone();
        text2.insert(lastChar, ei2);
        ei.setPartner(ei2);
        ei2.setPartner(ei);
      }
      blocks.insertChars(lastChar, 1);
    }
    CharacterNode cell3 = null;

    // copies of the end markers, paired with the start markers:
    int offset = count;
    // The count start clones inserted at lastChar shift every end position by count, and each
    // further insertion shifts them by one more. The end clones close the original start markers.
    // Result: original starts, end clones, start clones, rest of the text, then the original ends,
    // which now close the start clones.
    for (int y = count - 1; y >= 0; y--) {
      cell3 = getChar(((Integer) second.elementAt(y)).intValue() + offset);
      int firstPos = ((Integer) first.elementAt(y)).intValue();
      if (cell3 instanceof ElementNode) {
        cell = (ElementNode) getChar(firstPos);
        ElementNode cur1 = (ElementNode) cell3.clone();
        text2.insert(lastChar, cur1);
        ((ElementNode) cell).setPartner(cur1);
        cur1.setPartner((ElementNode) cell);
      } else {
        cell = (ElementItem) getChar(firstPos);
        ElementItem ei2 = (ElementItem) cell3.clone();
        text2.insert(
                lastChar, ei2);
        ((ElementItem) cell).setPartner(ei2);
        ei2.setPartner((ElementItem) cell);
      }
      blocks.insertChars(lastChar, 1);
      offset++;
    }

    // insert the copied path next to the original one:
    Element2 fe = (Element2) lp.getFirst();
    Element2 le = (Element2) fp.getFirst();
    if (le.getNextSibling() != null) {
      le.getParentNode().insertBefore(fe, le.getNextSibling());
    } else {
      le.getParentNode().appendChild(fe);
    }
    fe.applyStyles(attributeCache, defaults, editor);

    int max = lp.size();

    Element2 ele = null;
    for (int i = 1; i <= max - 1; i++) {
      ele = (Element2) lp.get(i);
      fe.appendChild(
              (TreeNode2) ele);
      ele.applyStyles(attributeCache, defaults, editor);
      fe = ele;
    }

    // Now re-link the remaining characters of the block to the copied path
    int start = lastChar + count;
    int end = getCellAt(lastChar).getEnd();
    TreeNode2 node = null;
    for (int i = start; i < end; i++) {
      node = DocumentUtils.adjustNodeChain(
              fp, lp, getChar(i), node, this);
    }
  }

  /**
   * Overwrites the characters from pos with the replacement text.
   *
   * @param pos position.
   * @param count number of characters to overwrite.
   * @param replacement the new text. Characters beyond <code>count</code>
   * are inserted; if it is shorter than <code>count</code>, the remaining
   * characters are deleted.
   * @param anchorName passed on to inserted anchor characters.
   * @param id passed on to inserted anchor characters.
   * @return ItemGroup.
   */
  public ItemGroup replaceText(int pos, int count, String replacement,
          String anchorName, String id) {
    // Undo operation:
    editor.getUndoManager().addEdit(EditOps.createCommand(3,
            0, editor, pos, count, replacement));

    // Overwrites min(count, replacement length) characters. For example, with count 3 and "abcde",
    // three characters are overwritten and "de" is inserted at pos + 3 and pos + 4. With count 3
    // and "a", one is overwritten and deleteChars(pos + 1, 2) follows.
    int max = replacement.length() > count
            ? count : replacement.length();

    CharacterNode lastOne = null;

    for (int i = 0; i < max; i++) {
      lastOne = getChar(pos + i);
      lastOne.setValue(replacement.charAt(i));
    }

    // Create the item structure which is the same for all options:
    ItemGroup struct = new ItemGroup(pos, max,
            new Span[]{blocks.getCell(pos)},
            ItemGroup.INTERMEDIATE);
    if (replacement.length() > count) {
      com.dallator.eop.editor.ScrollControl ctrl
              = editor.getView().getScrollControl();
      // Scrolling is locked and the view is updated for the overwritten part before characters are
      // inserted or deleted.
      if (ctrl != null) {
        ctrl.setLocked(true);
      }
      editor.getView().update(
              struct, true, true, false);

      // the remaining characters are inserted after the overwritten ones,
      // continuing an anchor if the last overwritten character is one
      AnchorNode node = null;
      AnchorNode last = null;

      // If the last overwritten character is an anchor, the inserted characters extend that anchor
      // chain. Otherwise they take its element, so at least one character must have been
      // overwritten.
      if (lastOne instanceof AnchorNode) {
        last = (AnchorNode) lastOne;
      }
      BlockList.Cell obj = blocks.getCell(pos);

      CharacterNode sng = null;
      for (int i = count; i < replacement.length(); i++) {
        if (last != null) {
          node = new AnchorNode(replacement.charAt(i),
                  last.getElement(), anchorName, id, last, null);
          last = node;
          sng = (CharacterNode) node;
        } else {
          sng = new CharacterNode(replacement.charAt(i),
                  lastOne.getElement());
        }
        text2.insert(pos + i, sng);
        blocks.insertChars(pos + i, 1);
      }
      struct = new ItemGroup(
              pos + count, replacement.length() - count,
              new Span[]{obj}, ItemGroup.PRIMARY);
    } else if (replacement.length() < count) {
      com.dallator.eop.editor.ScrollControl ctrl
              = editor.getView().getScrollControl();
      if (ctrl != null) {
        ctrl.setLocked(true);
      }
      editor.getView().update(
              struct, true, true, false);
      struct = deleteChars(pos + max, count - max);
    }
    return struct;
  }

  /**
   * Overwrites one character in the document. Markers, page settings and
   * linked images are deleted and the character is inserted instead.
   *
   * @param pos the position of the character.
   * @param ch the new character.
   * @param checkCase unused.
   * @return ItemGroup result.
   */
  public ItemGroup overwriteChar(int pos, char ch,
          boolean checkCase) {
    // Returns null without changes when the position may not be modified.
    if (!canModify(pos, 1, false, true)) {
      return null;
    }
    CharacterNode current = getChar(pos);

    boolean replaced = true;

    ItemGroup struct = null;
    // Markers, page settings and linked images cannot take a character value. They are deleted,
    // and ch is inserted at the same position.
    if (current instanceof EditSurface
            || current instanceof PageSettings
            || (current instanceof ImageElement2)) {
      struct = deleteChars(pos, 1);
      editor.getView().update(
              struct, true, true, false);
      replaced = false;
    } else {
      CharacterNode node = text2.get(pos);
      node.setValue(ch);
      Span[] s = blocks.getCells(pos, 1);
      struct = new ItemGroup(pos, 1, s,
              ItemGroup.INTERMEDIATE);
    }

    if (!replaced) {
      struct = insertChar(pos, ch,
              blocks.getCell(pos));
    }
    return struct;
  }

  /**
   * Deletes characters from the document.
   */
  public ItemGroup deleteChars(int pos, int count) {
    return deleteRange(pos, count, false);
  }

  /**
   * Deletes a range.
   */
  public ItemGroup deleteRange(int pos, int count, boolean cut) {
    // return null only if there is nothing to delete
    if (count == 0) {
      return null;
    }
    if (helper == null) {
      helper = new DocumentEditor2(this);
    }
    return helper.delete(pos, count, cut, null, true);
  }

  /**
   *
   * @param pos int pos
   * @param count int count
   * @param cut boolean cut
   * @param notifyChange boolean notifyChange
   * @return ItemGroup
   */
  public ItemGroup deleteRangeNotifying(int pos, int count,
          boolean cut, boolean notifyChange) {
    // return null only if there is nothing to delete
    if (count == 0) {
      return null;
    }
    if (helper == null) {
      helper = new DocumentEditor2(this);
    }
    return helper.delete(pos, count, cut, null, notifyChange);
  }

  public ItemGroup extractRange(int pos, int count) {
    // return null only if there is nothing to extract
    if (count == 0) {
      return null;
    }
    if (helper == null) {
      helper = new DocumentEditor2(this);
    }
    return helper.extract(pos, count);
  }

  public ItemGroup applyAttributes(TableGrid table,
          TableGrid.Entry parent, boolean inYFilter) {
    if (helper == null) {
      helper = new DocumentEditor2(this);
    }
    return helper.apply(table, parent, inYFilter);
  }

  /**
   * Replaces the linked text and image characters of the range with plain
   * ones bound to the elements produced by a {@link RangeRewriter}.
   */
  public ItemGroup cloneRange(int pos, int count) {
    StyledElement newParent = new StyledElement("a");
    RangeRewriter rr = new RangeRewriter(this, newParent, false);

    rr.begin(pos);

    // Only linked text and linked image characters are replaced. rr.begin and rr.finish bracket
    // the whole range, so the rewriter sees every position in order.
    for (int i = pos; i < pos + count; i++) {
      if (getKind(i) == NodeKind.LINK_TEXT) {
        CharacterNode cn = getChar(i);
        Element2 el = rr.rewrite(i, cn);
        CharacterNode te = new CharacterNode(cn.getValue(), el);
        text2.set(i, te);
      } else if (getKind(i) == NodeKind.LINK_IMAGE) {
        ImageElement2 cn = (ImageElement2) getChar(i);
        char val = cn.getValue();
        Element2 el = rr.rewrite(i, cn);

        ImageElement ie = new ImageElement(cn.getImage(), el);
        ie.setUrl(cn.getUrl());
        ie.setSize(cn.getSize());
        ie.setProperties(cn.getProperties());
        text2.set(i, ie);
        ie.setValue(val);
      }
    }
    rr.finish(pos + count);
    Span[] affected = blocks.getCells(pos, count);
    return new ItemGroup(pos, count,
            affected, ItemGroup.INTERMEDIATE);
  }

  public int indexOf(CharacterNode o) {
    int index = -1;
    // Any exception becomes -1.
    try {
      index = text2.indexOf(o);
    } catch (Exception ex) {
    }
    return index;
  }

  public char charAt(int pos) {
    char ch = '\0';
    // Only an index out of range is caught. It returns '\0'.
    try {
      ch = text2.get(pos).getValue();
    } catch (ArrayIndexOutOfBoundsException ex) {
      // out of range: '\0' is returned
    }
    return ch;
  }

  public Image getImage(int pos) {
    NodeKind ei = getKind(pos);
    // Unsupported tags are stored as ImageElement too, so they report an image.
    if (ei == NodeKind.IMAGE || ei == NodeKind.UNSUPPORTED_TAG) {
      return ((ImageElement) text2.get(pos)).getImage();
    }
    if (ei == NodeKind.LINK_IMAGE) {
      return ((ImageElement2) text2.get(pos)).getImage();
    }
    return null;
  }

  public URL getUrl(int pos) {
    NodeKind ei = getKind(pos);
    if (ei == NodeKind.IMAGE) {
      return ((ImageElement)
             text2.get(pos)).getUrl();
    }
    if (ei == NodeKind.LINK_IMAGE) {
      return ((ImageElement2)
             text2.get(pos)).getUrl();
    }
    return null;
  }

  public String getAltText(int pos) {
    NodeKind ei = getKind(pos);
    if (ei == NodeKind.IMAGE) {
      return ((ImageElement)
             text2.get(pos)).getAltText();
    }
    if (ei == NodeKind.LINK_IMAGE) {
      return ((ImageElement2)
             text2.get(pos)).getAltText();
    }
    return null;
  }

  public NodeKind getKind(int pos) {
    return text2.get(pos).getKind();
  }

  public String getText(int pos, int length) {
    char str[] = new char[length];
    for (int i = 0; i < length; i++) {
      str[i] = text2.get(pos + i).getValue();
    }
    return String.valueOf(str);
  }

  public void copyTextInto(int offset, int length, StringBuffer sb) {
    copyTextIntoFiltered(offset, length, sb, false);
  }

  /**
   * Copies the text into sb; with filter set, soft hyphens are left out.
   */
  public void copyTextIntoFiltered(int offset, int length, StringBuffer sb, boolean filter) {
    // sb is cleared first, so it holds only this range afterwards.
    sb.setLength(0);
    char chars[] = new char[length];
    for (int i = 0; i < length; i++) {
      if (filter) {
        char ch = text2.get(offset + i).getValue();
        if (ch != '\u00AD') {
          sb.append(ch);
        }
      } else {
        sb.append(text2.get(offset + i).getValue());
      }
    }
  }
}
