package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Edits the blockquote structure of the document tree and keeps the segment and token parents in
 * step with the nodes that are moved.
 */
class BlockquoteFormatter {

  BlockquoteFormatter(DocumentEditor doc) {
    model=doc;
  }

  /**
   * Unwraps all blockquotes whithin the given range
   */
  public void unwrapRange(int startAt, int endAt) {
    // An end of 0 is raised to 1 before the paragraphs are looked up.
    if (endAt==0) {
      endAt=1;
    }
    
    Span[] selected=model.blocks.getParagraphsInRange(startAt, endAt);
    // The quotes come back innermost first, so an inner quote is unwrapped before the quote around
    // it.
    List quotes=collectQuotes(selected);
    // Copied into an ArrayList because the list from Arrays.asList is fixed-size and removeAll on
    // it would throw UnsupportedOperationException.
    List unprocessed=new ArrayList(Arrays.asList(selected));

    List splittedBlocks=null;
    for(int i=0;i<quotes.size();i++) {
      // unwrap blockquotes of fully covered structures
      List split=unwrapElement((HtmlElement)quotes.get(i), quotes, startAt, endAt);
      if (split!=null) {
        unprocessed.removeAll(split);
      }
    }
    // process the remaining paragraphs one by one
    processBlocks(unprocessed);

    // The styles are applied again from the root once the tree has changed.
    DocumentUtils.applyStyleRecursive((HtmlElement)model.context.getRoot(), model.context.getIds(), model.context.getNames(), model.editor);
  }



  public void unwrapRangeAt(int startAt, int len, Map attributes) {
    // A zero length is treated as 1, so the block at startAt is still handled.
    if (len==0) {
      len=1;
    }
    unwrapBlocks(startAt, len, attributes);
  }

  void unwrapBlocks(int startAt, int len, Map attributes) {
    // unwrapBlocks can be called directly, so a zero length is mapped to 1 here as well.
    List blocks=collectBlocks(startAt, len!=0?len:1);

    for(int i=0;i<blocks.size();i++) {
      Object curBlock=blocks.get(i);
      // Only extendList adds Vectors: the list node at index 0, then its segments.
      if (curBlock instanceof Vector) {
        // a whole list: the list node followed by its segments
        unwrapGroup((Vector)curBlock, attributes);
      } else {
        unwrapBlock((Span)curBlock, attributes);
        DocumentUtils.splitListItemsWithTag(((Span)curBlock).getStart(), -1, model, false, "blockquote");
      }
    }
    DocumentUtils.applyStyleRecursive((HtmlElement)model.context.getRoot(), model.context.getIds(), model.context.getNames(), model.editor);
  }



  void unwrapGroup(Vector blocks, Map attributes) {
    // Removing index 0 changes the caller's vector, so only segments remain in it.
    HtmlElement quote=(HtmlElement)blocks.remove(0);

    if (quote.isList()) {
      Span first=(Span)blocks.firstElement();
      HtmlElement c2=(HtmlElement)first.getParent();
      TreeNode2 topNode=newQuote(attributes);
      if (first.isInList()) {
        HtmlElement ol=(HtmlElement)c2.findFirstByTags(new String[]{"ol", "ul"}, true);
        // The new blockquote is inserted while the list is still in place as the reference, and
        // only then is the list moved into it.
        ol.getParent().insertBefore(topNode, ol);
        // move the list into the new blockquote
        ol.getParent().removeNode(ol, false);
        topNode.appendChild(ol);
      }
    } else if (quote.getTagName().equals("li")) {
      Span first=(Span)blocks.firstElement();
      HtmlElement c2=(HtmlElement)first.getParent();
      StyledElement ol=(StyledElement)c2.findFirstByTags(new String[]{"ul", "ol"}, true);
      String type=ol.getAttributes().getProperty("type");

      // An item is not wrapped; its list type is set again using the type attribute of the
      // enclosing list.
      model.setListType(first.getMode(), first.getStart(), first.getEnd()-first.getStart(), true, type);
    }
  }



  /**
   * Creates a blockquote element holding the given attributes (cite, title, ...), if any.
   */
  HtmlElement newQuote(Map attributes) {
    HtmlElement quote=new StyledElement("blockquote");
    for (Iterator e=attributes==null?null:attributes.entrySet().iterator(); e!=null&&e.hasNext(); ) {
      Map.Entry entry=(Map.Entry)e.next();
      quote.getAttributes().setProperty((String)entry.getKey(), (String)entry.getValue());
    }
    return quote;
  }

  /**
   * Wraps the block holding the segment into a new blockquote element, or moves the segment's
   * content into one.
   */
  void unwrapBlock(Span first, Map attributes) {
    HtmlElement c2=(HtmlElement)first.getParent();
    HtmlElement topNode=newQuote(attributes);

    if (c2.hasAncestor("li")||"li".equals(c2.getTagName())) {
      HtmlElement cell=c2.findAncestor("li", null, true, null);
      TreeNode2 table=c2.findFirstByTags(new String[]{"ol", "ul"}, true);
      if (table.firstChild().equals(cell)) {
        if (c2.isDescendant(cell)) {
          moveContent(c2, topNode, first);
          moveNodeContent(cell, topNode, first);
        } else {
          // The new quote is put after c2, and then c2 is moved into it, so c2 ends up wrapped in
          // its old position.
          c2.getParent().insertBefore(topNode, c2.nextSibling());
          c2.getParent().removeNode(c2, false);
          topNode.appendChild(c2);
        }
      } else {
        if (first.getKind()==6) {
          moveContent(c2, topNode, first);
          moveNodeContent(c2, topNode, first);
        } else {
          c2.getParent().insertBefore(topNode, c2.nextSibling());
          c2.getParent().removeNode(c2, false);
          topNode.appendChild(c2);
        }
      }
    } else {
      if (!c2.isParagraphElement()) {
        // only wrap if no separator is needed
        if (!DocumentUtils.isBoundaryParagraph(model, first, 0)
            &&!DocumentUtils.isBoundaryParagraph(model, first, 1)
            &&!DocumentUtils.isBoundaryParagraph(model, first, 2)) {
          moveContent(c2, topNode, first);
          moveNodeContent(c2, topNode, first);
        }
      } else if(first.getKind()==6) {
        moveContent(c2, topNode, first);
        moveNodeContent(c2, topNode, first);
      } else {
        c2.getParent().insertBefore(topNode, c2.nextSibling());
        c2.getParent().removeNode(c2, false);
        topNode.appendChild(c2);
      }
    }
  }



  /**
   * Places newNode inside node, after the neighbour of the segment, or as the first child if there
   * is none.
   */
  void moveContent(HtmlElement node, HtmlElement newNode, Span first) {
    // the neighbour sibling that is left before the newly created node
    TreeNode2 neighbourNode=model.findInsertionNode(node, first);
    if (neighbourNode!=null) {
      // The neighbour's next sibling can serve as the insert position only if it is a direct child
      // of node.
      if (neighbourNode.nextSibling()!=null&&neighbourNode.nextSibling().getParent()==node) {
        node.insertBefore(newNode, neighbourNode.nextSibling());
      } else {
        node.appendChild(newNode);
      }
    } else {
      // An hr element cannot hold content, so it is wrapped by newNode instead.
      if (node.getTagName().equals("hr")) {
        node.getParent().insertBefore(newNode, node);
        // move the ruler into the new node
        node.getParent().removeNode(node, false);
        newNode.appendChild(node);
      } else {
        node.insertBefore(newNode, node.firstChild());
      }
    }
  }



  /**
   * Collect all top-level blocks that are within the given range. For a list whose
   * first segment is selected, a vector is added that holds the list node followed
   * by all of its segments.
   */
  List collectBlocks(int startAt, int len) {
    List r=new ArrayList();
    Span[] elements=model.blocks.getParagraphsInRange(startAt, len);
    for(int i=0;i<elements.length;i++) {
      Span c=elements[i];
      HtmlElement c2=(HtmlElement)c.getParent();
      if (c.isInList()) {
        TreeNode2 listNode=c2.findFirstByTags(new String[]{"ol", "ul"}, false);
        
        // If the segment's li is the first child of the list, the whole list is grouped; otherwise
        // only that list item.
        if (listNode.firstChild().equals(c2.findAncestor("li", null, true, null))) {
          int added;
          // The loop adds 1 itself, so i+=(added-1) skips exactly the added segments; with i=2 and
          // added=3, the next i is 5. The grouped segments must follow the current one in
          // elements.
          if ((added=extendList(r, listNode, elements[elements.length-1], elements[i]))!=0) {
            // skip the segments that were added with the list
            i+=(added-1);
            continue;
          }
        } else {
          int added;
          if ((added=extendList(r, c2.findAncestor("li", null, true, null), elements[elements.length-1], elements[i]))!=0) {
            // skip the segments that were added with the list item
            i+=(added-1);
            continue;
          }
        }
      }
      r.add(c);
    }
    return r;
  }

  /**
   * If the selection starts at the first segment of the list, the list node and all
   * of its segments are added to nodes as one vector and the number of segments is
   * returned, otherwise 0.
   */
  int extendList(List nodes, TreeNode2 listNode, Span endNode, Span selectedStart) {
    // Searches the whole document length, so all segments of listNode are found, not only the
    // selected ones.
    Vector all=model.collectNodes(listNode, 0, model.getSize(), true);
    // firstElement throws NoSuchElementException on an empty Vector, so listNode must hold at
    // least one segment.
    if (((Span)all.firstElement()).hashCode()==selectedStart.hashCode()) {
      Span lastSegment=(Span)all.lastElement();
      all.add(0, listNode);
      nodes.add(all);
      // The list node was inserted at index 0, so this is the number of segments; 3 segments give
      // a vector of size 4 and a return value of 3.
      return all.size()-1;
    }
    return 0;
  }


  /**
   * Collects the blockquotes of the given paragraphs, innermost first.
   */
  List collectQuotes(Span[] paragraphs) {
    List result=new ArrayList();

    HtmlElement last=null;
    for(int i=0;i<paragraphs.length;i++) {
      Span c=paragraphs[i];
      HtmlElement c2=(HtmlElement)c.getParent();

      // Only the nearest blockquote of each paragraph is collected, and each quote only once.
      HtmlElement quote=c2.findAncestor("blockquote", null, true, null);
      if (quote!=null) {
        if (!result.contains(quote)) {
          result.add(quote);
        }
      }
    }

    // sort them by nesting level, they are processed from inside to outside
    Collections.sort(result, new DepthComparator());

    return result;
  }

   
  /**
  * Removes the quotes of the given paragraphs. Paragraphs that were processed
  * are removed from the list.
  */
  void processBlocks(List blocks) {

    List toBeProcessed=null;

    int i=0;
    // i advances only if nothing was processed; otherwise the processed entries are removed from
    // blocks and the same index is looked at again.
    for(;i<blocks.size();) {
      Span first=(Span)blocks.get(i);
      HtmlElement c2=(HtmlElement)first.getParent();

      List processed=null;
      if (BlockList.matchesStyle(first, "list")) {
        processed=processListBlock(first);
      } else {
        processed=processNode(first);
      }
      // processed paragraphs are not visited again
      if (processed!=null&&processed.size()>0) {
        // Every processed segment gets its list type updated before it is dropped from blocks.
        unwrapList(processed);
        blocks.removeAll(processed);
      } else {
        // next iteration
        i++;
      }
    }
  }

  List processNode(Span segment) {
    HtmlElement element=(HtmlElement)segment.getParent();
    // A segment directly inside a quote splits or leaves that quote; a more deeply nested one is
    // handled by mergeQuote; without a quote, null lets the caller move on.
    if (element.getTagName().equals("blockquote")) {
      return processBlockquote(segment);
    }
    if (element.hasAncestor("blockquote")) {
      return mergeQuote(segment);
    }
    return null;
  }

  void unwrapList(List nodes) {
    for(int i=0;i<nodes.size();i++) {
      model.normalizeListType((Span)nodes.get(i));
    }

  }

  /**
   * Processes a paragraph inside a list item. If there is no blockquote inside the
   * item, the list type is reset and all segments of the item are returned.
   */
  List processListBlock(Span first) {
    HtmlElement c2=(HtmlElement)first.getParent();
    HtmlElement listItem=c2.findAncestor("li", null, true, null);
    if (listItem==null) {
      throw new IllegalArgumentException("list must have a list node");
    }
    // Only a blockquote found within the list item counts; otherwise the item's list type is reset
    // to NORMAL.
    if (c2.findAncestor("blockquote", null, true, listItem)==null) {
      Vector items=model.collectNodes(listItem, 0, model.getSize(), true);
      model.setListType(BlockList.ListType.NORMAL, first.getStart(), first.getEnd()-first.getStart(), true, null);
      // An empty result is reported as null, so processBlocks advances past the segment.
      return items.size()<1?null:items;
    }
    return processNode(first);
  }



  /**
   * If the element holding the given segment is the first or last child of its
   * blockquote, it is moved in front of or behind the quote. Otherwise the segment
   * is moved out of the quote.
   */
  List mergeQuote(Span segment) {
    HtmlElement parent=(HtmlElement)segment.getParent();
    HtmlElement ancestorQuote=parent.findAncestor("blockquote", null, true, null);
    HtmlElement touchedElement=(HtmlElement)TreeNode2.childTowards(ancestorQuote, parent);
    Vector childs=model.collectNodes(ancestorQuote, 0, model.getSize(), true);
    Span first=(Span)childs.firstElement();
    Span last=(Span)childs.lastElement();

    // The child is moved out in front only if it is the quote's first child and the quote's first
    // segment does not sit directly in the quote; the last-child case is the mirror image.
    if (ancestorQuote.firstChild().equals(touchedElement)&&!first.getParent().equals(ancestorQuote)) {
      ancestorQuote.getParent().insertBefore(ancestorQuote.removeNode(touchedElement, false), ancestorQuote);
    } else if (ancestorQuote.lastChild().equals(touchedElement)&&!last.getParent().equals(ancestorQuote)) {
      ancestorQuote.getParent().insertBefore(ancestorQuote.removeNode(touchedElement, false), ancestorQuote.nextSibling());
    } else {
      moveOutQuote(segment, ancestorQuote);
      List result=new ArrayList();
      result.add(segment);
      return result;
    }
    Vector vec=new Vector();
    vec.add(ancestorQuote);
    // The quote's segments are refreshed after its child has moved.
    DocumentUtils.pruneNodeList(vec, model);
    
    // All segments of the moved child count as processed.
    return model.collectNodes(touchedElement, 0, model.getSize(), true);
  }


  /**
   * Processes a paragraph that is a direct child of a blockquote. If it is the first
   * or last segment of the quote, it is moved out of it, otherwise the quote is split.
   */
  List processBlockquote(Span segment) {
    HtmlElement failedAncestor=((HtmlElement)segment.getParent()).findAncestor("blockquote", null, true, null);

    Vector blockquoteChilds=model.collectNodes(failedAncestor, 0, model.getSize(), true);
    if (segment.equals(blockquoteChilds.firstElement())) {
      Span next=model.getNextCell(segment);
      HtmlElement otherNeighbour=(next==null)?null:(HtmlElement)TreeNode2.childTowards(failedAncestor, next.getParent());
      // Only the segment itself and tokens whose parent is the quote are given the quote's parent.
      replaceParent(failedAncestor, failedAncestor.getParent(), segment);
      if (otherNeighbour==null) {
        DocumentUtils.insertChildrenAfter(failedAncestor, failedAncestor.getParent(), model);
      } else {
        if (otherNeighbour.previousSibling()!=null) {
          DocumentUtils.moveNodesBefore(otherNeighbour.previousSibling(), failedAncestor.getParent(), failedAncestor, model);
        }
      }
      ItemGroup selection=new ItemGroup(segment.getStart(), segment.getEnd()-segment.getStart(), new Span[]{segment}, ItemGroup.GROUP);
      // The model's helper (DocumentDeleter) is created on demand before the selection is applied.
      if (model.helper==null) model.helper=new DocumentDeleter(model);
      model.helper.joinAdjacentSpans(selection, null);
    } else if (segment.equals(blockquoteChilds.lastElement())) {
      Span prev=model.getPreviousCell(segment);
      HtmlElement otherNeighbour=(prev==null)?null:(HtmlElement)TreeNode2.childTowards(failedAncestor, prev.getParent());
      replaceParent(failedAncestor, failedAncestor.getParent(), segment);
      if (otherNeighbour==null) {
        DocumentUtils.appendChildrenOf(failedAncestor, failedAncestor.getParent(), model);
      } else {
        if (otherNeighbour.nextSibling()!=null) {
          DocumentUtils.moveNodesAppend(otherNeighbour.nextSibling(), failedAncestor.getParent(), model);
        }
      }
      ItemGroup selection=new ItemGroup(segment.getStart(), segment.getEnd()-segment.getStart(), new Span[]{segment}, ItemGroup.GROUP);
      if (model.helper==null) model.helper=new DocumentDeleter(model);
      model.helper.joinAdjacentSpans(selection, null);
    } else {
      nestInQuote(segment, failedAncestor);

      List result=new ArrayList();
      result.add(segment);
      return result;
    }
    // Only the segment moved out of the quote is returned; the remaining segments stay to be
    // processed.
    List moved=new ArrayList();
    moved.add(segment);
    return moved;
  }


  /**
   * Splits the quote behind the element holding the segment and moves that element
   * out between the two quotes.
   */
  void moveOutQuote(Span currentSegment, HtmlElement ancestorQuote) {
    HtmlElement parent=(HtmlElement)currentSegment.getParent();
    HtmlElement touchedElement=(HtmlElement)TreeNode2.childTowards(ancestorQuote, parent);
    
    // The clone has the tag and attributes of the quote but no children; it receives the content
    // after the touched element.
    HtmlElement improvQuote=cloneElement(ancestorQuote);

    // Read before anything moves, so this holds the quote's original segments.
    Vector keepInOldBlockquote=model.collectNodes(ancestorQuote, 0, model.getSize(), true);

    ancestorQuote.getParent().insertBefore(improvQuote, ancestorQuote.nextSibling());

    // copy content behind the touched element into the new element
    if (touchedElement.nextSibling()!=null) {
      DocumentUtils.moveNodesAppend(touchedElement.nextSibling(), improvQuote, model);
    }

    TreeNode2 runner=null;
    
    // segments from the current one on belong to the new quote
    int selStart=model.blocks.indexOf(currentSegment);
    for(int i=0;i<keepInOldBlockquote.size();i++) {
      Span oSeg=(Span)keepInOldBlockquote.get(i);
      // The current segment is included (>=), unlike in nestInQuote.
      if (model.blocks.indexOf(oSeg)>=selStart) {
        replaceParent(ancestorQuote, improvQuote, oSeg);
      }
    }

    // move the touched element in front of the new quote
    ancestorQuote.getParent().insertBefore(ancestorQuote.removeNode(touchedElement, false), improvQuote);
  }

  /**
   * Splits the quote at the given segment and moves the segment's content
   * into the quote's parent.
   */
  void nestInQuote(Span currentSegment, HtmlElement ancestorQuote) {
    HtmlElement parent=(HtmlElement)currentSegment.getParent();

    HtmlElement improvQuote=cloneElement(ancestorQuote);
    
    Vector childsInQuote=model.collectNodes(ancestorQuote, 0, model.getSize(), true);

    // the element of the quote that holds the following segment
    Span anchor=model.getNextCell(currentSegment);
    // For the last segment there is no following element, and nothing is moved into the new quote.
    HtmlElement quoteEnd=(anchor==null)?null:(HtmlElement)anchor.getParent();
    HtmlElement touchedElement=(quoteEnd==null)?null:(HtmlElement)TreeNode2.childTowards(ancestorQuote, quoteEnd);

    HtmlElement grandParent=(HtmlElement)ancestorQuote.getParent();

    grandParent.insertBefore(improvQuote, ancestorQuote.nextSibling());

    // move the touched element and its following siblings into the new element
    if (touchedElement!=null) {
      DocumentUtils.moveNodesAppend(touchedElement, improvQuote, model);
    }
    int selStart=model.blocks.indexOf(currentSegment);
    for(int i=0;i<childsInQuote.size();i++) {
      Span oSeg=(Span)childsInQuote.get(i);
      // Strictly after the current segment; the current one is moved into grandParent below.
      if (model.blocks.indexOf(oSeg)>selStart) {
        replaceParent(ancestorQuote, improvQuote, oSeg);
      }
    }

    moveNodeContent(ancestorQuote, grandParent, currentSegment);
  }
    

  /**
   * Creates an empty element with the same tag name and attributes as the source
   */
  HtmlElement cloneElement(HtmlElement source) {
    // Copies attributes only and no children.
    StyledElement dest=new StyledElement(source.getTagName());
    ((HtmlElement)dest).getAttributes().setAttributes(source.getAttributes().getMap());
    return (HtmlElement)dest;
  }

  /**
   * Reparents only direct children of oldParent over tokens [start, end); nodes nested deeper keep
   * their parents.
   */
  void replaceParent(TreeNode2 oldParent, TreeNode2 newParent, Span current) {

    if (current.getParent().equals(oldParent)) {
      current.setParent(newParent);
    }

    int startAt=current.getStart();
    int endAt=current.getEnd();
    CharacterNode curToken=null;
    for(int i=startAt;i<endAt;i++) {
      CharacterNode t=model.getChar(i);
      if (t.getParent().equals(oldParent)) {
        t.setParent(newParent);
      }
    }
  }

  void moveNodeContent(TreeNode2 oldParent, TreeNode2 newParent, Span current) {
    if (current.getParent().equals(oldParent)) {
      current.setParent(newParent);
    }

    int startAt=current.getStart();
    int endAt=current.getEnd();

    // The position is computed once, before any node moves; it is null if there is no next
    // segment.
    TreeNode2 insertBeforeSibling=(model.getNextCell(current)!=null)?HtmlElement.childTowards(newParent, model.getNextCell(current).getParent()):null;

    CharacterNode curToken=null;
    List removableNodes=new ArrayList();

    HtmlElement transitiveParent=null;
    for(int i=startAt;i<endAt;i++) {
      CharacterNode t=model.getChar(i);

      HtmlElement parentNode=(HtmlElement)t.getParent();
      // The tokens of an element already moved as a whole are skipped.
      if (transitiveParent!=null&&parentNode.isDescendant(transitiveParent)) {
        continue;
      }

      if (t.getParent().equals(oldParent)) {
        t.setParent(newParent);
      } else {
        // A token in a nested element causes its top element under oldParent to be moved in one
        // piece.
        transitiveParent=(HtmlElement)HtmlElement.childTowards(oldParent, (HtmlElement)t.getParent());
        newParent.insertBefore(oldParent.removeNode(transitiveParent, false), insertBeforeSibling);
      }
    }
  }


  /**
   * Unwraps the quote if all of its segments lie within the range. Returns the
   * unwrapped segments or null.
   */
  List unwrapElement(HtmlElement quote, List remove, int startAt, int len) {

    Vector childs=model.collectNodes(quote, startAt, len, true);

    if (childs.size()==0) {
      return null;
    }

    Span first=(Span)childs.firstElement();
    Span last=(Span)childs.lastElement();
    
    Span prev=model.getPreviousCell(first);
    if (prev!=null&&prev.getParent().isDescendant(quote)) {
      return null;
    }
    Span succ=model.getNextCell(last);
    if (succ!=null&&succ.getParent().isDescendant(quote)) {
      return null;
    }

    if (remove!=null) {
      // remove is the caller's list of quotes and is changed in place.
      removeNestedLists(quote, remove);
    }

    TreeNode2 newParent=quote.getParent();

    // repair the parents for all first level childs
    TreeNode2 sibling=null;
    for(int i=first.getStart();i<last.getEnd();i++) {
      CharacterNode t=model.getChar(i);
      if (t.getParent().equals(quote)) {
        t.setParent(newParent);
      }
    }

    for(int i=0;i<childs.size();i++) {
      Span curSeg=(Span)childs.get(i);
      if (curSeg.getParent().equals(quote)) {
        curSeg.setParent(newParent);
      }
    }
    // Children are moved while the quote is still attached and serves as the reference, and only
    // then is the quote detached.
    DocumentUtils.insertChildrenAfter(quote, newParent, model);
    
    newParent.removeNode(quote, false);
    return new ArrayList(childs);
  }

  /**
   * Removes the leading entries of the list that are ancestors of the quote
   */
  void removeNestedLists(HtmlElement quote, List remove) {
    TreeNode2 append=null;
    for(int i=0;i<remove.size();) {
      TreeNode2 toBeRemoved=(TreeNode2)remove.get(i);
      if (quote.isDescendant(toBeRemoved)) {
        remove.remove(toBeRemoved);
      } else if (toBeRemoved.equals(quote)) {
        i++;
      } else {
        break;
      }
    }
  }


  /**
   * After dispose, model is null, so no other method may be called.
   */
  void dispose() {
    model=null;
  }

  class DepthComparator implements Comparator, Serializable {
    /**
    * places nodes after their descendants
    */
    public int compare(Object o1, Object o2) {
      if (!(o1 instanceof TreeNode2)||!(o2 instanceof TreeNode2)) {
        throw new IllegalArgumentException();
      }
      TreeNode2 n1=(TreeNode2)o1;
      TreeNode2 n2=(TreeNode2)o2;
      // Deeper nodes sort first, so ancestors sort after their descendants.
      if (n1.equals(n2)) {
        return 0;
      }
      return depth(n2)-depth(n1);
    }

    private int depth(TreeNode2 node) {
      int d=0;
      for (TreeNode2 p=node.getParent(); p!=null; p=p.getParent()) {
        d++;
      }
      return d;
    }
  }


  private DocumentEditor model;
}
