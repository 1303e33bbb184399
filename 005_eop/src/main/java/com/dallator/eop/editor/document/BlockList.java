/*
 * Keeps the paragraph ranges of an HTML editing document as an ordered list of DefaultParagraph
 * objects. Each holds a half-open character range, a block kind byte, a ListType and the tree
 * element that owns it. Offset lookups go through findParagraphAt, which uses the list cursor as a
 * starting hint. Text edits change one paragraph's end, then updateOffsets shifts every following
 * paragraph so each starts where the previous one ends. splitParagraph cuts one range in two and
 * can first reshape the element tree: restructureParagraph clones the split point's ancestor chain
 * and hands it to a helper chosen by the owning tag, which inserts the clones, reparents
 * characters and detaches queued nodes.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditProcessor;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A paragraph manager for documents
 */
public class BlockList {

  /**
   * Paragraphs in document order. Every lookup casts entries to DefaultParagraph, so only that
   * type may be stored. The list's cursor is moved by findParagraphAt on a full-scan hit and is
   * read by findParagraphAt and getParagraphsInRange.
   */
  protected LinkedObjectList paragraphs = new LinkedObjectList();

  /**
   * find the segment at offset
   *
   * @param offset the offset to search for
   * @return a segment
   */
  public DefaultParagraph findParagraphAt(int offset) {
    // The last paragraph is checked first. An offset equal to its end resolves to it,
    // although covers() treats end as exclusive.
    DefaultParagraph curr = (DefaultParagraph) paragraphs.getLast();
    if (curr != null && curr.getEnd() == offset) {
      return curr;
    }
    // Cursor position from an earlier lookup, used as the start of a local search. An index
    // outside 0..size-1 skips straight to the full scan.
    int cidx = paragraphs.getCursorIndex();

    if (0 <= cidx && paragraphs.getSize() > cidx) {
      Object obj = paragraphs.get(cidx);

      if (null != obj && obj instanceof DefaultParagraph) {
        curr = (DefaultParagraph) obj;

        // The offset lies at or beyond the cursor paragraph, so scan forward and return the first
        // paragraph whose end exceeds it. Example with [0,10), [10,25), [25,40) and the cursor on
        // index 0: offset 30 skips index 1 (end 25) and returns [25,40). These local hits do not
        // move the cursor.
        if (offset >= curr.getEnd()) {
          int sz = paragraphs.getSize();

          for (int i = cidx + 1; i < sz; i++) {
            DefaultParagraph p = (DefaultParagraph) paragraphs.get(i);

            if (offset < p.getEnd()) {
              return p;
            }
          }
        } else if (offset >= curr.getStart()) {
          // The offset falls inside the cursor paragraph's half-open range.
          return curr;
        } else {
          // The offset lies before the cursor paragraph, so walk backward and return the first
          // paragraph starting at or before it. If a local scan finds nothing, control falls
          // through to the full scan.
          for (int i = cidx - 1; 0 <= i; i--) {
            DefaultParagraph p = (DefaultParagraph) paragraphs.get(i);

            if (offset >= p.getStart()) {
              return p;
            }
          }
        }
      }
    }
    // Full scan from the first paragraph. On a hit the list cursor moves to that paragraph, so the
    // next nearby lookup starts there. When no paragraph covers the offset, for example on an
    // empty list, null is returned.
    Enumeration e = paragraphs.elements();
    DefaultParagraph rtnVal = null;

    while (e.hasMoreElements()) {
      curr = (DefaultParagraph) e.nextElement();

      if (curr.covers(offset)) {
        rtnVal = curr;
        paragraphs.moveTo(e);

        break;
      }
    }
    return rtnVal;
  }

  /**
   * does the segment match the style?
   *
   * @param seg   a segment to check
   * @param style the style it should match
   * @return true if matches, false otherwise
   */

  public static boolean matchesStyle(Span seg, String style) {
    // Maps a style name, compared case-insensitively, onto a set of ListType constants. "list"
    // covers all three list modes, "orderedlist" covers numbered and alphabet, and "plain" covers
    // NORMAL or CODE. Any other name gives false. The == checks work because ListType only ever
    // has its five shared instances.
    boolean rslt = false;

    if (style.equalsIgnoreCase("list")) {
      if (seg.getMode() == BlockList.ListType.BULLET_LIST
          || seg.getMode() == BlockList.ListType.NUMBERED_LIST
          || seg.getMode() == BlockList.ListType.ALPHABET_LIST) {
        rslt = true;
      } else {
        rslt = false;
      }
    } else if (style.equalsIgnoreCase("unorderedlist")) {
      if (seg.getMode() == BlockList.ListType.BULLET_LIST) {
        rslt = true;
      } else {
        rslt = false;
      }
    } else if (style.equalsIgnoreCase("orderedlist")) {
      if (seg.getMode() == BlockList.ListType.NUMBERED_LIST
          || seg.getMode() == BlockList.ListType.ALPHABET_LIST) {
        rslt = true;
      } else {
        rslt = false;
      }
    } else if (style.equalsIgnoreCase("plain")) {
      if (seg.getMode() == BlockList.ListType.NORMAL
          || seg.getMode() == BlockList.ListType.CODE) {
        rslt = true;
      } else {
        rslt = false;
      }
    } else if (style.equalsIgnoreCase("normal")) {
      if (seg.getMode() == BlockList.ListType.NORMAL) {
        rslt = true;
      } else {
        rslt = false;
      }
    } else if (style.equalsIgnoreCase("code")) {
      if (seg.getMode() == BlockList.ListType.CODE) {
        rslt = true;
      } else {
        rslt = false;
      }
    }

    return rslt;
  }

  /**
   * True when both spans exist and are non-empty, and either they are the same object or a starts
   * strictly after b. Example: a [10,20) with b [5,8) gives true; a [5,8) with b [10,20) gives
   * false.
   */
  public boolean isAfter(Span a, Span b) {
    if (b != null && a != null && !b.isEmpty() && !a.isEmpty()) {
      if (b != a && a.getStart() <= b.getStart()) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * return the index of the segment
   *
   * @param p a segment
   * @return the index of the segment
   */
  public int indexOf(Span p) {
    // Position of p in the ordered list, as reported by LinkedObjectList.indexOf.
    return paragraphs.indexOf(p);
  }

  /**
   * return the segment at a position
   *
   * @param i the position
   * @return a segment or null
   */
  public Span paragraphAt(int i) {
    // An index equal to the size yields null, so callers can step one past the last paragraph.
    // Every other index is passed straight to the list.
    if (i == paragraphs.getSize()) {
      return null;
    } else {
      return (Span) paragraphs.get(i);
    }
  }

  /**
   * return the number of segments
   *
   * @return the number
   */
  public int size() {
    return paragraphs.getSize();
  }

  /**
   * return the segments in a region of the tree
   *
   * @param start the start offset
   * @param len   the length
   * @return an array of paragraphs/segments
   */
  public Span[] getParagraphsInRange(int start, int len) {
    // Collects paragraphs from the list cursor forward until len characters from start are used
    // up. After findParagraphAt the cursor index is read directly. Each paragraph reduces the
    // remaining length by the distance from the running offset to its end. Example with [10,15)
    // and [15,30): start 12, len 10 takes [10,15) leaving 7, then [15,30) leaving -8, and stops
    // with both.
    Span p = null;
    int startIdx = 0;
    int offset = start;
    int maxLen = len;
    Vector rslt = new Vector();

    // When no paragraph covers start, the result is an empty array.
    if (null != findParagraphAt(offset)) {
      int sz = paragraphs.getSize();
      int cidx = paragraphs.getCursorIndex();

      for (int i = cidx; i < sz && 0 < maxLen; i++) {
        p = (Span) paragraphs.get(i);
        rslt.addElement(p);

        int end = p.getEnd();
        maxLen -= end - offset;
        offset = end;
      }
    }
    Span[] toRtn = new Span[rslt.size()];
    rslt.copyInto(toRtn);

    return toRtn;
  }

  /**
   * return the first segment
   *
   * @return a segment or null
   */
  public Span getFirst() {
    return (Span) paragraphs.getFirst();
  }

  /**
   * return the last segment
   *
   * @return a segment or null
   */
  public Span getLast() {
    return (Span) paragraphs.getLast();
  }

  /**
   * return the next segment after seg
   *
   * @param seg the current segment
   * @return a segment or null
   */
  public Span getNext(Span seg) {
    // Identity check against the last paragraph. Otherwise the follower is found by index, so seg
    // must be in the list.
    if (seg != getLast()) {
      return (Span) paragraphs.get(paragraphs.indexOf(seg) + 1);
    } else {
      return null;
    }
  }

  /**
   * return the preceding segment
   *
   * @param seg the segment to be checked
   * @return a segment or null
   */
  public Span getPrevious(Span seg) {
    // Mirror of getNext: null for the first paragraph, else the entry one index earlier.
    if (seg != getFirst()) {
      return (Span) paragraphs.get(paragraphs.indexOf(seg) - 1);
    } else {
      return null;
    }
  }

  /**
   * copy a range
   *
   * @param seg the segment to be copied
   * @param lhs one border of the range
   * @param rhs another border of the range
   * @return a segment
   */
  public static Span copyWithRange(Span seg, int lhs, int rhs) {
    // Creates a new paragraph with seg's attributes over the range lhs to rhs and no owning
    // element. getIndent and getLength read the insets of seg's element when it is a
    // StyledElement, so the copy stores those insets rather than seg's own fields. The constructor
    // does not keep the alignment argument.
    return new DefaultParagraph(seg.getMode(), seg.getKind(), null, seg.getIndent(), seg.getPriority(), seg
        .getLength(), seg.getLevel(), seg.getOrder(), lhs, rhs);
  }

  /**
   * return a new segment from scratch for HTML
   *
   * @param listtype   type of list for the segment
   * @param alignment  the alignment
   * @param indent     the indention
   * @param priority   an element priority
   * @param length     the length of the paragraph
   * @param level      the level of the paragraph
   * @param lorder     the order of the list items
   * @param startIndex the starting index of the paragraph
   * @param endIndex   the ending index of the paragraph
   * @return a segment
   */
  public static Span createParagraph(ListType listtype, HtmlTokens.TextAlign alignment, int indent,
                                        int priority, int length, int level, int lorder, int startIndex, int endIndex) {
    // Kind 15 is the value getElementType maps to standardStyle, a plain paragraph.
    return createParagraph(listtype, (byte) 15, alignment, indent, priority, length, level, lorder,
        startIndex, endIndex);
  }

  /**
   * create a segment
   *
   * @param listType   the list type
   * @param tag        the tag of the segment
   * @param alignment  the alignment
   * @param indent     the indent of the segment
   * @param priority   the segments priority
   * @param length     the length
   * @param level      the level in the tree
   * @param lorder     the order of the element
   * @param start      the start index
   * @param end        the end index
   * @return a paragraph object
   */
  public static Span createParagraph(ListType listType, byte tag, HtmlTokens.TextAlign alignment,
                                        int indent, int priority, int length, int level, int lorder, int start, int end) {
    // alignment is accepted, but the DefaultParagraph constructor keeps no alignment; it is read
    // later from the owning element.
    return new DefaultParagraph(listType, tag, alignment, indent, priority, length, level, lorder, start, end);
  }

  /**
   * extend the paragraph at offset
   *
   * @param offset target offset
   * @param nchars the number of characters to extend
   */
  public void extendParagraphAt(int offset, int nchars) {
    // The offset must lie in a paragraph, otherwise p is null. An offset equal to the last
    // paragraph's end resolves to that paragraph, so growing at the very end works. Example: with
    // [0,10) and [10,20), extending at 5 by 3 gives [0,13), and updateOffsets moves the follower
    // to [13,23).
    DefaultParagraph p = findParagraphAt(offset);
    p.setEnd(p.getEnd() + nchars);
    updateOffsets(p);
  }

  /**
   * extend a paragraph
   *
   * @param p     the paragraph to be extended
   * @param nchar the number of characters to extend
   */
  public void extendParagraph(Span p, int nchar) {
    // Same as extendParagraphAt without the lookup. p must be a DefaultParagraph in this list for
    // updateOffsets to shift its followers.
    p.setEnd(p.getEnd() + nchar);
    updateOffsets((DefaultParagraph) p);
  }

  /**
   * make a restructuring of a paragraph
   *
   * @param offset    target offset
   * @param seg       the paragraph to be restructured
   * @param model     the DocumentModel
   * @param inBlockUp whether the moved content starts one character later
   * @return a node for re-layout
   */
  private TreeNode2 restructureParagraph(int offset, Span seg, DocumentContext model, boolean inBlockUp) {
    // The model must be a DocumentEditor; its characters, cells and context are used throughout.
    DocumentEditor doc = (DocumentEditor) model;
    int end = seg.getEnd();
    // parent is where the new ancestor chain goes by default. Later branches may point it inside
    // the segment element or further up.
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 parent = originalParent.getParent();
    TreeNode2 prevParent = null;
    TreeNode2 indexAt = null;

    // Unless the split is at the segment start, prevParent is the owner of the character two
    // positions back. The climbing loop compares each ancestor with it to decide what to detach.
    if (offset != seg.getStart()) {
      try {
        prevParent = doc.getChar(offset - 2).getParent();
      } catch (Exception e) {
        // prevParent stays null
      }
    }

    boolean isDiv = false;

    if (((HtmlElement) originalParent).isBlockElement()) {
      isDiv = true;
    }

    boolean atEnd = false;

    // atEnd means the split falls on the segment's last position, so the climb starts from the
    // segment element itself instead of from the character's owner.
    if (offset == seg.getEnd() - 1) {
      atEnd = true;
    }
    HtmlElement child = null;

    if (atEnd) {
      child = (HtmlElement) originalParent;
    } else {
      child = (HtmlElement) doc.getChar(offset).getParent();
    }

    // The climb fills both lists front-first. originalChain receives the real ancestors from the
    // segment element down to the character's owner. newChain receives the fresh elements that
    // mirror them.
    LinkedObjectList originalChain = new LinkedObjectList();
    LinkedObjectList newChain = new LinkedObjectList();
    Vector elementsToBeRemoved = new Vector();
    boolean isListElement = false;

    // Kinds 6 and 8 are the codes getElementType maps to listItemStyle and divStyle. Such segments
    // get a fresh p instead of a copy of their element.
    if (seg.getKind() == 6
        || seg.getKind() == 8) {
      isListElement = true;
    }
    boolean isLi = false;

    // Climbs from the character's owner toward the segment element. Each intermediate ancestor is
    // cloned onto newChain. Reaching the segment element finishes both chains and returns. The
    // owner must therefore lie under seg.getParent(), or the climb runs off the tree.
    while (true) {
      originalChain.insertAt(child, 0);

      if (child == originalParent) {
        // A pre element is never treated as list content, even with kind 6 or 8.
        if (child.getTagName().equals("pre")) {
          isListElement = false;
        }
        // For list-like kinds, the chain is placed inside the segment element unless the character
        // two back is an active marker. With such a marker and a text child, it is also placed
        // inside when the previous cell's element reports contains(seg.getParent()).
        if (isListElement) {
          if (!(offset - 2 >= 0) || !(doc.getChar(offset - 2) instanceof ElementItem) || !((ElementItem) doc
              .getChar(offset - 2)).isActive()) {
            parent = originalParent;
          } else if (DocumentUtils.hasTextChild(seg)) {
            if (doc.getPreviousCell(seg) != null && ((HtmlElement) doc.getPreviousCell(seg)
                .getParent()).contains(seg.getParent())) {
              parent = originalParent;
            }
          }
        }
        // makeLi means the segment element is itself an li. Otherwise list handling applies only
        // when the element's parent is an li.
        boolean makeLi = child.getTagName().equals("li");

        // Outside lists, or for block elements, a split at the end or in a list-like segment
        // starts a new p. A split elsewhere copies the segment element, so an h2 split mid-text
        // yields a second h2.
        if (!(makeLi || ((HtmlElement) child.getParent()).getTagName()
            .equals("li")) || isDiv) {
          // non-list elements
          if (atEnd || isListElement) {
            newChain.insertAt(new StyledElement("p"), 0);
          } else {
            newChain.insertAt(child.clone(), 0);
          }
        } else {
          // list elements
          isLi = true;

          // Inside a list, the copy of the segment element is kept only when it is neither the li
          // nor a block element. A fresh li is then put in front, so the chain reads li followed
          // by the copies.
          if (!makeLi && (child != originalParent || !((HtmlElement)
              originalParent).isBlockElement())) {
            newChain.insertAt(child.clone(), 0);
          }
          newChain.insertAt(new StyledElement("li"), 0);

          // The chain is inserted beside the li. It goes into the li's parent, or into the
          // grandparent of the segment element; in the second case the element's parent li is
          // added to the front of originalChain.
          if (makeLi) {
            parent = originalParent.getParent();
          } else {
            parent = originalParent.getParent().getParent();

            if (child != originalParent || !((HtmlElement) originalParent)
                .isBlockElement()) {
              originalChain.insertAt(originalParent.getParent(), 0);
            }
          }
        }
        HtmlElement target = null;
        HtmlElement curr = (HtmlElement) newChain.getFirst();
        HtmlElement prev = null;
        String elementToBeFixed = ((HtmlElement) seg.getParent()).getTagName();

        // Dispatch runs in a fixed order, and the first matching case builds and returns the node
        // itself. Floating blocks are tested before block elements because isFloatingBlock only
        // returns true for block elements. Only segments matching none of the cases continue
        // below.
        if (isFloatingBlock(doc, offset, seg)) {
          return restructureElement(originalChain, newChain, elementsToBeRemoved, offset, seg,
              doc);
        } else if (((HtmlElement) seg.getParent()).isBlockElement()) {
          return restructureBlockItem(originalChain, newChain, elementsToBeRemoved, offset, seg,
              doc);
        } else if (elementToBeFixed
            .equals("body")) {
          return restructureBody(originalChain, newChain, elementsToBeRemoved, offset, seg, doc,
              inBlockUp);
        } else if (elementToBeFixed.equals("td")
            || elementToBeFixed.equals("th")) {
          return restructureTableCell(originalChain, newChain, elementsToBeRemoved, offset, seg,
              doc, inBlockUp);
        } else if (elementToBeFixed.equals("li")) {
          return restructureListContent(originalChain, newChain, elementsToBeRemoved, offset, seg,
              doc);
        } else if (isLi) {
          return restructureListItem(originalChain, newChain, elementsToBeRemoved, offset, seg,
              doc, inBlockUp);
        } else if (elementToBeFixed.equals("div")) {
          return restructureDiv(originalChain, newChain, elementsToBeRemoved, offset, seg, doc);
        }
        // Style tables from the editor context, passed to applyStyles on each inserted element.
        Hashtable charattrs = doc.context.getIds();
        Hashtable paraattrs = doc.context.getNames();
        boolean processingNestedList = false;
        TreeNode2 indexAtProper = null;

        // indexAtProper is the node the new chain must follow; the chain is inserted before its
        // next sibling.
        if (isLi) {
          if (makeLi) {
            indexAtProper = originalParent;
          } else {
            indexAtProper = originalParent.getParent();
          }
        } else if (isListElement) {
          // For list-like kinds the anchor depends on the character two back. If it is not an
          // active non-opening marker, a div segment anchors on child and other segments ask
          // findInsertionNode. With such a marker, the anchor is child.
          if (!(offset - 2 >= 0) || !(doc.getChar(offset - 2) instanceof ElementItem) || !((ElementItem) doc
              .getChar(offset - 2)).isActive() || ((ElementItem) doc.
              getChar(offset - 2)).isOpeningTag()) {
            if (((HtmlElement) originalParent).getTagName().equals(
                "div")) {
              indexAtProper = child;
            } else {
              indexAtProper = doc.findInsertionNode(child, seg);
            }
          } else {
            indexAtProper = child;
          }
        } else {
          indexAtProper = originalParent;
        }

        // Without an anchor, and when parent has children, the chain goes before the child of
        // parent that leads toward the previous cell's element.
        if (indexAtProper != null) {
          indexAt = indexAtProper.nextSibling();
        } else if ((null == indexAt) && parent.hasChildren()) {
          if (doc.getPreviousCell(seg) != null) {
            indexAt = TreeNode2.childTowards(parent,
                doc
                    .getPreviousCell(seg).getParent());
          }
        }
        // The chain head is attached first, so the remaining copies nest under a node already in
        // the tree.
        parent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
        curr.applyStyles(charattrs, paraattrs, doc.editor);
        prev = curr;
        curr = null;
        int cnt = newChain.getSize();

        // child ends up as the innermost element of the new chain
        for (int i = 1; i <= cnt - 1; i++) {
          // Each copy becomes the child of the one before it: newChain [li, p, b] turns into li >
          // p > b.
          child = (HtmlElement) newChain.get(i);
          prev.appendChild(child);
          child.applyStyles(charattrs, paraattrs, doc.editor);
          prev = child;
        }

        // In a pre or div with text, this checks whether the following segment's element reports
        // contains(originalParent). If so, the walk below carries later segments along.
        if ((((HtmlElement) originalParent).getTagName().equals("pre")
            || ((HtmlElement) originalParent).getTagName().equals("div"))
            && DocumentUtils.hasTextChild(seg)) {
          Span nextSeg = getNext(seg);

          if (nextSeg != null && nextSeg.getParent().contains(originalParent)) {
            processingNestedList = true;
          }
        }

        TreeNode2 insertBefore = null;
        TreeNode2 relocated = null;

        // With inBlockUp the character at the split offset stays behind, and relocation starts one
        // position later.
        if (inBlockUp) {
          offset++;
        }

        // Walks the following segments. Those owned by the segment element are reassigned to the
        // chain head and extend end. Those whose element reports contains(originalParent) also
        // extend end. One-character ones (getDepth is end - start) also have their element, or the
        // table holding it, moved under the chain head. The walk stops at the first unrelated
        // segment.
        if (processingNestedList || isLi) {
          Span nextSeg = getNext(seg);

          // For an li case not of kind 6, originalParent is switched to its parent for the walk
          // and restored afterwards. The checks below then compare against the outer element.
          if (isLi && seg.getKind() != 6) {
            insertBefore = originalParent;
            originalParent = originalParent.getParent();
          }

          while (nextSeg != null) {
            if (nextSeg.getParent() == originalParent) {
              end = nextSeg.getEnd();
              nextSeg.setParent((HtmlElement) newChain.getFirst());
            } else if (nextSeg.getParent().contains(originalParent)) {
              end = nextSeg.getEnd();

              if (nextSeg.getDepth() == 1) {
                try {
                  if (((HtmlElement) nextSeg.getParent())
                      .hasAncestor("table")) {
                    TreeNode2 table = ((HtmlElement) nextSeg.getParent())
                        .findAncestor("table");

                    if (table.isDescendant(originalParent)) {
                      nextSeg.getParent().getParent().removeNode(
                          nextSeg.getParent(), false);
                      ((TreeNode2) newChain.getFirst())
                          .appendChild(nextSeg.getParent());
                    } else {
                      table.getParent().removeNode(table, false);
                      ((TreeNode2) newChain.getFirst()).appendChild(table);
                    }
                  } else {
                    nextSeg.getParent().getParent().removeNode(
                        nextSeg.getParent(), false);
                    ((TreeNode2) newChain.getFirst()).appendChild(nextSeg.getParent());
                  }
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            } else if (!nextSeg.getParent().contains(originalParent)) {
              break;
            }
            nextSeg = getNext(nextSeg);
          }

          if (insertBefore != null) {
            originalParent = insertBefore;
          }
        }

        // When shouldSplit agrees, the moved characters run from the end of the next cell up to
        // the split offset, instead of from the split offset to the segment end.
        if (shouldSplit(model, seg, offset)) {
          end = offset;
          offset = doc.getNextCell(seg).getEnd();
        }

        // Moves characters onto the new elements. Newlines owned directly by the segment element
        // are reparented to the chain head, or to its last child inside an li. Active markers that
        // are not opening tags stay put. Everything else goes through adjustNodeChain, whose
        // result is passed into the next call.
        for (int i = offset; i < end; i++) {
          CharacterNode obj = doc.getChar(i);

          if (obj.getChar() == '\n') {
            if (obj.getParent() == originalParent) {
              if (((HtmlElement) originalParent.getParent()).getTagName()
                  .equals("li")
                  && (child != originalParent || !((HtmlElement) originalParent)
                  .isBlockElement()) && !isDiv) {
                obj.setParent(((TreeNode2) newChain.getFirst()).lastChild());
              } else {
                obj.setParent((TreeNode2) newChain.getFirst());
              }
            }
          } else if (obj instanceof ElementItem && ((ElementItem) obj)
              .isActive() && !((ElementItem) obj).isOpeningTag()) {
            // opening markers are not relocated
          } else {
            relocated = DocumentUtils.adjustNodeChain(originalChain, newChain, obj,
                relocated, doc);
          }
        }
        // Queued ancestors are detached only after every character has been moved off them.
        detachNodes(elementsToBeRemoved);

        // The returned node becomes the parent of one split half. It is the chain head, or, for
        // list content that is not itself an li or block, the head's last child.
        if (makeLi || ((HtmlElement) originalParent.getParent()).getTagName()
            .equals("li")) {
          if (((HtmlElement) originalParent).getTagName().equals(
              "li") || (child == originalParent && ((HtmlElement)
              originalParent).isBlockElement()) || isDiv) {
            return (TreeNode2) newChain.getFirst();
          } else {
            return ((TreeNode2) newChain.getFirst()).lastChild();
          }
        } else {
          return (TreeNode2) newChain.getFirst();
        }
      }
      // For an ancestor below the segment element, a copy goes to the front of newChain, keeping
      // it in the same order as originalChain.
      newChain.insertAt(child.clone(), 0);

      // When the character two back is owned outside this ancestor, the ancestor is queued for
      // detachment. If the segment is a flag-2 boundary paragraph but not a flag-1 one, and the
      // split is away from its start, the ancestor's new copy is queued instead.
      if (prevParent != null) {
        if (prevParent != child && !prevParent.contains(child)) {
          if (!DocumentUtils.isBoundaryParagraph(doc, seg, 2)
              || offset == seg.getStart()
              || DocumentUtils.isBoundaryParagraph(doc, seg, 1)) {
            elementsToBeRemoved.addElement(child);
          } else {
            elementsToBeRemoved.addElement(newChain.getFirst());
          }
        }
      }
      // Climb one level. The loop ends only through the return above.
      child = (HtmlElement) child.getParent();
    }
  }

  /**
   * split a paragraph and restructure the tree
   *
   * @param offset splitpoint
   * @param seg    the Segment to be split
   * @param model  the model
   * @param inBlockUp whether the tree is restructured
   * @return a segment
   */
  public Span splitParagraph(int offset, Span seg, DocumentContext model, boolean inBlockUp) {
    // Delegates with tvv false, so the split happens exactly at offset.
    return splitParagraph(offset, seg, model, inBlockUp, false);
  }

  /**
   * Split a Segment
   * @param offset splitpoint
   * @param seg the segment to be split
   * @param model the Documentmodel
   * @param inBlockUp whether the tree is restructured
   * @param tvv whether the split point is moved before the preceding offset
   * @return a new Segment
   */
  public Span splitParagraph(int offset,
                                Span seg, DocumentContext model, boolean inBlockUp, boolean tvv) {
    DocumentEditor doc = ((DocumentEditor) model);
    TreeNode2 splitPos = null;
    int splitOffset = offset;
    int startOffset = offset;
    boolean isDiv = false;
    int restructureFlag = 0;

    // shouldSplit is evaluated before the tree changes. Its answer decides below whether the node
    // returned by restructuring owns the left or the right half.
    if (shouldSplit(model, seg, offset)) {
      restructureFlag = 1;
    }
    CharacterNode ch = doc.getChar(offset);

    // Splitting with inBlockUp right at an active, non-empty opening marker wraps the text before
    // it in a new p instead of restructuring.
    if (ch instanceof ElementItem && ((ElementItem) ch).isActive()
        && ((ElementItem) ch).isOpeningTag() && !((ElementItem) ch)
        .isEmptyTag() && inBlockUp) {
      return wrapInParagraph(offset, seg, doc);
    }

    // tvv moves the split back by countAndMoveMarkers(offset, true) positions. Restructuring starts one
    // token earlier still and is told the moved content begins one position later. Example: offset
    // 20 with countAndMoveMarkers 2 gives splitOffset 18 and startOffset 17.
    if (tvv) {
      splitOffset = offset - doc.countAndMoveMarkers(offset, true);
      startOffset = splitOffset - 1;
      isDiv = true;
    }

    // The tree is restructured only with inBlockUp. Otherwise only the ranges are split, and both
    // halves keep the same element.
    if (inBlockUp) {
      splitPos = restructureParagraph(startOffset, seg, model,
          isDiv);
    }
    DefaultParagraph lhs = (DefaultParagraph) seg;
    // Object.clone gives a shallow copy: rhs shares the formats map and the element reference with
    // lhs until one of them is reassigned.
    DefaultParagraph rhs = (DefaultParagraph) lhs.clone();

    // true when the split happens right before the last character of the paragraph
    boolean needsRemoval = false;

    if (offset == seg.getEnd() - 1) {
      needsRemoval = true;
    }
    // The halves are half-open: seg [10,30) split at 18 becomes lhs [10,18) and rhs [18,30). No
    // other paragraph moves.
    lhs.setEnd(splitOffset);
    rhs.setStart(splitOffset);

    if (inBlockUp) {
      // With restructureFlag the new node owns the left half; otherwise it owns the right half.
      if (restructureFlag != 0) {
        lhs.setParent(splitPos);
      } else {
        rhs.setParent(splitPos);
      }
      TreeNode2 parent = null;

      // Mode and kind are recomputed for a non-list left half when the split is at the end or the
      // kind is 6 or 8. A right half in an li becomes kind 6 with a mode taken from its list
      // ancestors. Any other right half takes its kind from its tag and mode NORMAL.
      if (!lhs.isInList()
          && (needsRemoval
              || lhs.getKind() == 6
              || lhs.getKind() == 8)) {

        if (((HtmlElement) rhs.getParent()).getTagName().equals("li")) {
          rhs.setKind((byte) 6);
          parent = rhs.getParent();

          // With both ul and ol ancestors, BULLET_LIST is chosen when the nearest ul reports
          // contains on the nearest ol, and NUMBERED_LIST otherwise.
          if (((HtmlElement) parent).hasAncestor("ul")
              && ((HtmlElement) parent).hasAncestor("ol")) {
            if (((HtmlElement) parent).findAncestor("ul").contains(
                (TreeNode2) ((HtmlElement) parent).findAncestor("ol"))) {
              rhs.setMode(BlockList.ListType.BULLET_LIST);
            } else {
              rhs.setMode(BlockList.ListType.NUMBERED_LIST);
            }
          } else if (((HtmlElement) parent).hasAncestor("ul")) {
            rhs.setMode(BlockList.ListType.BULLET_LIST);
          } else if (((HtmlElement) parent).hasAncestor("ol")) {
            rhs.setMode(BlockList.ListType.NUMBERED_LIST);
          }
        } else {
          // When the left half took the new node, both halves are re-kinded from their tags and
          // the left half's mode becomes NORMAL. Otherwise only the right half changes.
          if (restructureFlag != 0) {
            applyTagStyle(lhs);
            applyTagStyle(rhs);
            lhs.setMode(BlockList.ListType.NORMAL);
          } else {
            applyTagStyle(rhs);
            rhs.setMode(BlockList.ListType.NORMAL);
          }
        }
      } else if (StyledElement.isParagraphTag(((HtmlElement) rhs.getParent())
              .getTagName())) {
        applyTagStyle(rhs);
      }
    }
    // rhs goes right after lhs in the list. lhs stays where seg was, since it is the same object.
    insertAfter(lhs, rhs);

    return rhs;
  }

  /**
   * apply the style from the tag
   * @param seg a segment
   */
  private void applyTagStyle(Span seg) {
    // Kind codes by tag: p is 15, h1 to h6 are 0 to 5, div is 8, pre is 7, and any other block
    // element is 6. Non-block tags leave the kind unchanged. getElementType reads these codes
    // back.
    String name = ((HtmlElement) seg.getParent()).getTagName();

    if (name.equals("p")) {
      seg.setKind((byte) 15);
    } else if (name.equals("h1")) {
      seg.setKind((byte) 0);
    } else if (name.equals("h2")) {
      seg.setKind((byte) 1);
    } else if (name.equals("h3")) {
      seg.setKind((byte) 2);
    } else if (name.equals("h4")) {
      seg.setKind((byte) 3);
    } else if (name.equals("h5")) {
      seg.setKind((byte) 4);
    } else if (name.equals("h6")) {
      seg.setKind((byte) 5);
    } else if (name.equals("div")) {
      seg.setKind((byte) 8);
    } else if (name.equals("pre")) {
      seg.setKind((byte) 7);
    } else if (((HtmlElement) seg.getParent()).isBlockElement()) {
      seg.setKind((byte) 6);
    }
  }

  /**
   * wrap into a paragraph
   * @param offset offset
   * @param seg segment
   * @param doc the doc
   * @return the new segment
   */
  private Span wrapInParagraph(int offset, Span seg, DocumentEditor doc) {
    // A new p is inserted in front of the element owning the cell at offset, inside that element's
    // parent.
    StyledElement element = new StyledElement("p");
    TreeNode2 parent = doc.getCellAt(offset).getParent();
    parent.getParent().insertBefore(element, parent);
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();
    element.applyStyles(charattrs, paraattrs, doc.editor);
    // The segment itself becomes the left half [start, offset), owned by the p, with kind 15. A
    // shallow clone becomes the right half [offset, end), left on the old element as kind 6 with
    // mode NORMAL.
    DefaultParagraph lhs = (DefaultParagraph) seg;
    DefaultParagraph rhs = (DefaultParagraph) lhs.clone();
    lhs.setEnd(offset);
    rhs.setStart(offset);
    rhs.setParent(parent);
    lhs.setParent(element);
    lhs.setKind((byte) 15);
    rhs.setKind((byte) 6);
    rhs.setMode(BlockList.ListType.NORMAL);
    insertAfter(lhs, rhs);
    // Only the character just before the split, at offset - 1, is moved into the p, so offset must
    // be at least 1.
    doc.getChar(offset - 1).setParent(element);

    return rhs;
  }

  /**
   * check whether the paragraph can be split into two segments at all
   *
   * @param model the DocumentModel
   * @param seg the Segment to be split
   * @param offset the offset
   * @return true, if can be split
   */
  public boolean shouldSplit(DocumentContext model, Span seg, int offset) {
    // The checks run in order, so earlier ones win. A non-block element, no text child, no
    // adjacent paragraphs, or a split on the last position all give false.
    if (!((HtmlElement) seg.getParent()).isBlockElement()) {
      return false;
    }

    if (!DocumentUtils.hasTextChild(seg)) {
      return false;
    }

    DocumentEditor doc = (DocumentEditor) model;

    if (((HtmlElement) seg.getParent()).isBlockElement()
        && DocumentUtils.countAdjacentParagraphs(doc, seg) == 0) {
      return false;
    }

    if (seg.getEnd() - 1 == offset) {
      return false;
    }

    // A flag-2 boundary paragraph always splits.
    if (DocumentUtils.isBoundaryParagraph(doc, seg, 2)) {
      return true;
    }
    // Otherwise split when there is no previous cell, or when the segment element's next sibling
    // is the previous cell's element.
    Span prev = doc.getPreviousCell(seg);

    if (prev == null || ((HtmlElement) seg.getParent()).nextSibling() == prev
        .getParent()) {
      return true;
    }

    return false;
  }

  /**
   * Floating-block case: the new chain is appended as the last child of the segment element rather
   * than beside it, then its copies are nested and styled. Characters after start are moved onto
   * it. For block elements a newline and a second paragraph are then created at the end.
   */
  private TreeNode2 restructureElement(LinkedObjectList originalChain,
                                        LinkedObjectList newChain, Vector elementsToBeRemoved, int start,
                                        Span seg, DocumentEditor doc) {
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();

    TreeNode2 originalParent = seg.getParent();
    originalParent.appendChild((TreeNode2) newChain.getFirst());

    ((HtmlElement) newChain.getFirst()).applyStyles(charattrs, paraattrs, doc.editor);

    int cnt = newChain.getSize();
    HtmlElement curr = null;
    HtmlElement prev = (HtmlElement) newChain.getFirst();

    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
      curr = null;
    }
    // prevParent starts at the owner of the character before start, or at the segment element when
    // start is 0, and threads through adjustNodeChain.
    TreeNode2 prevParent = null;
    int end = seg.getEnd() - 1;

    if (start - 1 >= 0) {
      prevParent = doc.getChar((start) - 1).getParent();
    } else {
      prevParent = originalParent;
    }

    // Characters from start up to two before the segment end are moved; the segment's last
    // position is not visited.
    for (int i = start; i < end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          obj.setParent((TreeNode2) newChain.getFirst());
        }
      } else if (obj instanceof ElementItem && ((ElementItem) obj)
          .isActive() && !((ElementItem) obj).isOpeningTag()) {
        // opening markers are not relocated
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    // end now points at the second-to-last position of the segment, where the newline is inserted.
    end = seg.getEnd() - 2;

    if (!(doc.getChar(end) instanceof ElementItem)) {
    }
    // For a block element, a newline owned by the chain head is inserted into the character list
    // at end, and doc.blocks.deleteText shortens the paragraph holding end by one. The segment is
    // then split at end + 1; the right half keeps the old element and joins its table cell if
    // there is one. The view is refreshed over two characters from end. Any exception in this part
    // is ignored.
    if (((HtmlElement) originalParent).isBlockElement()) {
      CharacterNode nline = new CharacterNode('\n', (TreeNode2) newChain.getFirst());
      doc.characters.insert(end, nline);
      doc.blocks.deleteText(end, 1);

      try {
        DefaultParagraph lhs = (DefaultParagraph) seg;
        DefaultParagraph rhs = (DefaultParagraph) lhs.clone();
        seg.setEnd(end + 1);
        rhs.setStart(end + 1);
        insertAfter(lhs, rhs);
        rhs.setParent(originalParent);

        Span[] paraArray = getParagraphsInRange(end, 2);
        TableGrid table = doc.lookupRange(end);

        if (table != null && table.getCellAt(end) != null) {
          table.getCellAt(end).insertChild(rhs);
        }
        ItemGroup sr = new ItemGroup(end, 2, paraArray, ItemGroup.PRIMARY);
        doc.editor.getEditorView().setDocumentFull(sr, true, true, false);
      } catch (Exception ex) {
      }
    }
    detachNodes(elementsToBeRemoved);
    return (TreeNode2) newChain.getFirst();
  }

  /**
   * Div case: the chain is inserted inside the div itself, and characters from start up to but not
   * including the segment's last position are moved. Newlines and markers follow the same rules as
   * in restructureParagraph.
   */
  private TreeNode2 restructureDiv(LinkedObjectList originalChain,
                                     LinkedObjectList newChain, Vector elementsToBeRemoved, int start,
                                     Span seg, DocumentEditor doc) {
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 parent = originalParent;
    TreeNode2 indexAt = null;
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();

    HtmlElement curr = (HtmlElement) newChain.getFirst();
    HtmlElement prev = null;
    int end = seg.getEnd() - 1;
    Span previousSegment = doc.getPreviousCell(seg);

    // If the previous cell's element reports contains(originalParent), the chain goes before the
    // div child on its path. Otherwise indexAt stays null.
    if (previousSegment != null) {
      TreeNode2 prevParent = previousSegment.getParent();

      if (prevParent.contains(originalParent)) {
        // Climb until the direct child of the div is reached.
        while (prevParent.getParent() != originalParent) {
          prevParent = prevParent.getParent();
        }
        indexAt = prevParent;
      }
    }
    parent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    curr.applyStyles(charattrs, paraattrs, doc.editor);
    prev = curr;
    curr = null;

    int cnt = newChain.getSize();

    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
      curr = null;
    }
    TreeNode2 prevParent = null;

    for (int i = start; i < end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          obj.setParent((TreeNode2) newChain.getFirst());
        }
      } else if (obj instanceof ElementItem && ((ElementItem) obj)
          .isActive() && !((ElementItem) obj).isOpeningTag()) {
        // opening markers are not relocated
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    detachNodes(elementsToBeRemoved);

    return (TreeNode2) newChain.getFirst();
  }

  /**
   * restructure the body of the html page
   * @param originalChain the former ancestor chain of the split point
   * @param newChain the chain of new elements
   * @param elementsToBeRemoved elements to detach afterwards
   * @param start where the split starts
   * @param seg the segment
   * @param doc the document
   * @param inBlockUp whether the moved content starts one character later
   * @return the new parent node
   */
  private TreeNode2 restructureBody(LinkedObjectList originalChain,
                                          LinkedObjectList newChain, Vector elementsToBeRemoved, int start,
                                          Span seg, DocumentEditor doc, boolean inBlockUp) {
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();

    HtmlElement curr = (HtmlElement) newChain.getFirst();
    HtmlElement prev = null;
    int end = -1;
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 indexAt = null;

    // Unless the split is on the segment's last position, this searches start..end-1 for the first
    // character whose owner reports contains(seg.getParent()). That character's top-level body
    // child becomes the anchor. A hit at index 0 cannot be told apart from no hit.
    if (seg.getEnd() != start + 1) {
      end = seg.getEnd() - 1;

      int index = 0;
      TreeNode2 others = null;
      TreeNode2 indexElement = null;

      for (int i = start; i < end; i++) {
        if (doc.getChar(i).getParent().contains(seg.getParent())) {
          index = i;

          break;
        }
      }

      if (index != 0) {
        indexElement = (HtmlElement) doc.getChar(index).getParent();

        // Climbs until the parent is body, so the owner must have a body ancestor.
        while (!((HtmlElement) indexElement.getParent()).getTagName().equals("body")) {
          indexElement = (HtmlElement) indexElement.getParent();
        }
        indexAt = indexElement;
      }
    }

    // Without an anchor, fall back to the previous cell's element, climbed to its child of the
    // body.
    if (indexAt == null) {
      Span previousSegment = doc.getPreviousCell(seg);

      if (previousSegment != null) {
        TreeNode2 prevParent = previousSegment.getParent();

        if (prevParent.getParent() != originalParent) {
          while (!((HtmlElement) prevParent.getParent()).getTagName().equals("body")) {
            prevParent = prevParent.getParent();
          }
          indexAt = prevParent;
        } else {
          indexAt = previousSegment.getParent();
        }
      }
    } else {
      // When the split is not at the segment start, a found anchor is skipped by one sibling, so
      // the chain lands after it.
      if (start != seg.getStart()) {
        indexAt = indexAt.nextSibling();
      }
    }

    // inBlockUp leaves the character at start behind, as in restructureParagraph.
    if (inBlockUp) {
      start++;
    }
    originalParent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    curr.applyStyles(charattrs, paraattrs, doc.editor);
    prev = curr;
    curr = null;

    int cnt = newChain.getSize();
    // end is reset to the segment end, so every position up to the end is moved. No marker is
    // skipped: every non-newline character goes through adjustNodeChain.
    end = seg.getEnd();

    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
      curr = null;
    }
    TreeNode2 prevParent = null;

    for (int i = start; i < end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          obj.setParent((TreeNode2) newChain.getFirst());
        }
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    detachNodes(elementsToBeRemoved);

    return (TreeNode2) newChain.getFirst();
  }

  /**
   * restructure the content of a table cell
   */
  private TreeNode2 restructureTableCell(LinkedObjectList originalChain,
                                           LinkedObjectList newChain, Vector elementsToBeRemoved,
                                           int start, Span seg, DocumentEditor doc, boolean inBlockUp) {
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();

    HtmlElement curr = (HtmlElement) newChain.getFirst();
    HtmlElement prev = null;
    int end = -1;
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 indexAt = null;

    // start must fall inside a table cell; lookupRange and getCellAt are chained without null
    // checks.
    TableGrid.Cell cell = doc.lookupRange(start).getCellAt(start);

    // A split on the last position, or in the cell's last segment, leaves indexAt null. Otherwise
    // the same search as restructureBody runs, stopping at the direct child of the td or th.
    if (seg.getEnd() == (start + 1)) {
      indexAt = null;
    } else {
      if (cell.lastElement() != seg) {
        end = seg.getEnd() - 1;

        int index = 0;
        TreeNode2 others = null;
        TreeNode2 indexElement = null;

        for (int i = start; i < end; i++) {
          if (doc.getChar(i).getParent().contains(seg.getParent())) {
            index = i;

            break;
          }
        }

        if (index != 0) {
          indexElement = (HtmlElement) doc.getChar(index).getParent();

          // Climbs until the parent is a td or th.
          while (!((HtmlElement) indexElement.getParent()).getTagName()
              .equals("td")
              && !((HtmlElement) indexElement.getParent()).getTagName()
              .equals("th")) {
            indexElement = (HtmlElement) indexElement.getParent();
          }
          indexAt = indexElement;
        }
      }
    }

    // The fallback anchor is the previous cell's element, climbed to the direct child of the cell
    // element. It applies only when seg is not the cell's last segment.
    if (indexAt == null) {
      Span previousSegment = doc.getPreviousCell(seg);

      if (cell.lastElement() != seg && previousSegment != null) {
        TreeNode2 prevParent = previousSegment.getParent();

        while (prevParent.getParent() != originalParent) {
          prevParent = prevParent.getParent();
        }
        indexAt = prevParent;
      }
    } else {
      if (start != seg.getStart()) {
        indexAt = indexAt.nextSibling();
      }
    }

    // As in restructureBody, inBlockUp leaves the character at start in place.
    if (inBlockUp) {
      start++;
    }
    originalParent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    curr.applyStyles(charattrs, paraattrs, doc.editor);
    prev = curr;
    curr = null;

    int cnt = newChain.getSize();
    // As in restructureBody, the move covers every position to the segment end, and marker
    // characters are not skipped.
    end = seg.getEnd();

    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
      curr = null;
    }
    TreeNode2 prevParent = null;

    for (int i = start; i < end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          obj.setParent((TreeNode2) newChain.getFirst());
        }
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }

    detachNodes(elementsToBeRemoved);

    return (TreeNode2) newChain.getFirst();
  }

  /**
   * List-item case: the chain, headed by a fresh li, becomes the next item of the enclosing list.
   * The text after the split, along with the following segments inside the old item, is moved into
   * it.
   */
  private TreeNode2 restructureListItem(LinkedObjectList originalChain,
                                          LinkedObjectList newChain, Vector elementsToBeRemoved, int start,
                                          Span seg, DocumentEditor doc, boolean inBlockUp) {
    TreeNode2 originalParent = seg.getParent();

    // The list element is found by findFirstByTags with LIST_TAGS. An IllegalArgumentException is
    // thrown when none is found.
    TreeNode2 originalList = ((HtmlElement) originalParent).findFirstByTags(Span.LIST_TAGS, false);

    if (originalList == null) {
      throw new IllegalArgumentException("can't be null");
    }
    // The chain is inserted into that list right after the li enclosing the segment element.
    TreeNode2 indexAt = ((HtmlElement) originalParent)
        .findAncestor("li", null, true, null)
        .nextSibling();
    HtmlElement curr = (HtmlElement) newChain.getFirst();
    originalList.insertBefore((TreeNode2) newChain.getFirst(), indexAt);

    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();
    curr.applyStyles(charattrs, paraattrs, doc.editor);

    int cnt = newChain.getSize();
    HtmlElement prev = curr;

    curr = null;

    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
      curr = null;
    }
    int end = 0;
    // start2 is the first moved position, one later under inBlockUp.
    int start2 = start;
    if (inBlockUp) {
      start2++;
    }

    HtmlElement pre = ((HtmlElement) originalParent)
        .findAncestor("li", null, true, null);

    end = seg.getEnd();

    // Following segments inside the enclosing li extend the moved range. Those owned by the li
    // itself move to the new li. Those owned by the segment element move to the innermost copy,
    // prev.
    for (Span next = getNext(seg); next != null && (next.getParent() == pre
        || next.getParent().contains(pre)); next = getNext(next)) {
      if (next.getParent() == pre) { // same parent
        end = next.getEnd();
        next.setParent((HtmlElement) newChain.getFirst());
      } else if (next.getParent().contains(pre)) {
        if (next.getParent().equals(originalParent)) {
          next.setParent(prev);
        }
        end = next.getEnd();
      }
    }
    TreeNode2 prevParent = null;

    // Every character in the range except active non-opening markers goes through adjustNodeChain;
    // newlines get no special case here.
    for (int i = start2; i < end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj instanceof ElementItem && ((ElementItem) obj)
          .isActive() && !((ElementItem) obj).isOpeningTag()) {
        // opening markers are not relocated
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    detachNodes(elementsToBeRemoved);

    // Returns the head's last child rather than the new li itself.
    return ((TreeNode2) newChain.getFirst()).lastChild();
  }

  /**
   * Removes each queued node from its parent in queue order; restructureParagraph queues them from
   * the innermost outward while climbing. A failure on one node, such as a node with no parent, is
   * ignored, and the rest are still processed.
   */
  private void detachNodes(Vector elementsToBeRemoved) {
    if (elementsToBeRemoved.size() != 0) {
      for (int i = 0; i < elementsToBeRemoved.size(); i++) {
        TreeNode2 remove = (TreeNode2) elementsToBeRemoved.elementAt(i);

        try {
          remove.getParent().removeNode(remove, false);
        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Block-element case. An anchor is chosen, the chain is inserted and nested, and the characters
   * after the split are moved. When shouldSplit agrees, the characters moved are instead those
   * before it.
   */
  private TreeNode2 restructureBlockItem(LinkedObjectList originalChain, LinkedObjectList newChain, Vector elementsToBeRemoved,
                                           int start, Span seg, DocumentEditor doc) {
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 indexAt = null;
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();
    HtmlElement curr = (HtmlElement) newChain.getFirst();
    HtmlElement prev = null;
    int end = seg.getEnd() - 1;
    boolean appendToLastP = false;
    Span previousSegment = doc.getPreviousCell(seg);

    // Anchor choice runs in order. An active non-opening marker two positions before start puts
    // the chain in the segment element's parent, right after that element. A flag-2 boundary
    // paragraph puts it inside the element, after the next cell's element. Otherwise the chain
    // goes before the element's child on the path to the previous cell.
    if (start - 2 >= 0
        && doc.getChar(start - 2) instanceof ElementItem
        && ((ElementItem) doc.getChar(start - 2)).isActive()
        && !((ElementItem) doc.getChar(start - 2)).isOpeningTag()) {
      indexAt = originalParent.nextSibling();
      appendToLastP = true;
    } else if (DocumentUtils.isBoundaryParagraph(doc, seg, 2)) {
      Span nextSegment = doc.getNextCell(seg);

      if (nextSegment != null) {
        TreeNode2 nextParent = nextSegment.getParent();
        indexAt = nextParent.nextSibling();
      }
    } else if (previousSegment != null) {
      TreeNode2 prevParent = previousSegment.getParent();

      if (prevParent.contains(originalParent)) {
        while (prevParent.getParent() != originalParent) {
          prevParent = prevParent.getParent();
        }
        indexAt = prevParent;
      }
    }
    if (appendToLastP) {
      originalParent.getParent().insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    } else {
      originalParent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    }

    curr.applyStyles(charattrs, paraattrs, doc.editor);
    prev = curr;
    curr = null;

    int cnt = newChain.getSize();

    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
      curr = null;
    }

    boolean splitPrev = false;

    // When shouldSplit agrees, the moved range runs from the next cell's end up to start. After
    // detaching, the node following the innermost copy gets its styles reapplied.
    if (shouldSplit(doc, seg, start)) {
      splitPrev = true;
      end = start;
      start = doc.getNextCell(seg).getEnd();
    }
    TreeNode2 prevParent = null;

    // Moves start..end-1. By default end is the segment's last position, which is not moved.
    for (int i = start; i < end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          obj.setParent((TreeNode2) newChain.getFirst());
        }
      } else if (obj instanceof ElementItem && ((ElementItem) obj)
          .isActive() && !((ElementItem) obj).isOpeningTag()) {
        // opening markers are not relocated
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    detachNodes(elementsToBeRemoved);

    if (splitPrev && prev.getParent() != null && prev.nextSibling() != null) {
      ((HtmlElement) prev.nextSibling()).applyStyles(charattrs, paraattrs, doc.editor);
    }

    return (TreeNode2) newChain.getFirst();
  }

  /**
   * Nested-list variant. With a text child, the chain goes inside the segment element; otherwise
   * it goes into its parent, anchored before the child on the path to the previous cell's element
   * at that level. A leftover inline path at the split may then be removed, and characters from
   * start through end inclusive are moved.
   */
  private TreeNode2 restructureNestedList(LinkedObjectList originalChain, LinkedObjectList newChain, Vector elementsToBeRemoved,
                                            int start, Span seg, DocumentEditor doc) {
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 originalGrandParent = originalParent.getParent();
    TreeNode2 indexAt = null;
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();
    HtmlElement curr = (HtmlElement) newChain.getFirst();
    HtmlElement prev = null;
    int end = seg.getEnd() - 1;
    boolean lastIndex = start == end;
    Span previousSegment = doc.getPreviousCell(seg);

    if (previousSegment != null) {
      TreeNode2 prevParent = previousSegment.getParent();

      if (prevParent.contains(originalParent)) {
        while (prevParent.getParent() != originalParent) {
          prevParent = prevParent.getParent();
        }
        indexAt = prevParent;
      } else if (prevParent.contains(originalGrandParent)
          && !DocumentUtils.hasTextChild(seg)) {
        while (prevParent.getParent() != originalGrandParent) {
          prevParent = prevParent.getParent();
        }
        indexAt = prevParent;
      }
    }
    if (DocumentUtils.hasTextChild(seg)) {
      originalParent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    } else {
      originalGrandParent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);
    }
    curr.applyStyles(charattrs, paraattrs, doc.editor);
    prev = curr;
    curr = null;

    int cnt = newChain.getSize();

    // curr ends up as the last element of the new chain, or null
    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
    }

    // Duplicate-tail check, run when the owner of the character at start is unrelated to the owner
    // two positions back. The start owner is climbed until its parent is the earlier owner or the
    // segment element. That node is removed when the segment element is removable. The removal is
    // cancelled if the climb meets a node reporting contains(earlierOwner) or the segment element
    // itself. Exceptions cancel the check.
    try {
      TreeNode2 startOwner = (HtmlElement) doc.getChar(start).getParent();
      TreeNode2 earlierOwner = null;

      if (start - 2 >= 0) {
        earlierOwner = doc.getChar((start) - 2).getParent();
      } else {
        earlierOwner = originalParent;
      }
      boolean removeTail = false;
      TreeNode2 duplicateTail = null;

      if (earlierOwner != startOwner && !earlierOwner.contains(startOwner)) {
        removeTail = true;
        duplicateTail = startOwner;

        if (earlierOwner != startOwner) {
          // Climbs the earlier owner to li level, stopping at an li or at a direct child of an li.
          while (!((HtmlElement) earlierOwner.getParent()).getTagName()
              .equals("li")
              && !((HtmlElement) earlierOwner).getTagName().equals("li")) {
            earlierOwner = earlierOwner.getParent();
          }
        }
        while (duplicateTail.getParent() != earlierOwner
            && duplicateTail.getParent() != seg.getParent()) {
          if (duplicateTail.contains(earlierOwner) || duplicateTail == seg.getParent()) {
            removeTail = false;

            break;
          }
          duplicateTail = duplicateTail.getParent();
        }
      }

      if (((HtmlElement) originalParent).isRemovable() && removeTail) {
        // delete duplicate tail
        duplicateTail.getParent().removeNode(duplicateTail, false);
      }
    } catch (Exception ex) {}
    TreeNode2 prevParent = null;

    // The bound is inclusive: the segment's last position is moved too, unlike in restructureDiv.
    for (int i = start; i <= end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          if (((HtmlElement) originalGrandParent).getTagName()
              .equals("li")
              && (curr != originalParent || !((HtmlElement) originalParent)
              .isBlockElement())) {
            obj.setParent(((TreeNode2) newChain.getFirst()).lastChild());
          } else {
            obj.setParent((TreeNode2) newChain.getFirst());
          }
        }
      } else if (obj instanceof ElementItem && ((ElementItem) obj)
          .isActive() && !((ElementItem) obj).isOpeningTag()) {
        // opening markers are not relocated
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    detachNodes(elementsToBeRemoved);

    // Returns the chain head when the segment element is an li or the innermost copy is that
    // element; otherwise returns the head's last child.
    if (((HtmlElement) originalParent).getTagName().equals("li")
        || (curr == originalParent && ((HtmlElement) originalParent).isBlockElement())) {
      return (TreeNode2) newChain.getFirst();
    } else {
      return ((TreeNode2) newChain.getFirst()).lastChild();
    }
  }

  /**
   * restructure the content of a list item
   */
  private TreeNode2 restructureListContent(LinkedObjectList originalChain, LinkedObjectList newChain, Vector elementsToBeRemoved,
                                             int start, Span seg, DocumentEditor doc) {
    TreeNode2 originalParent = seg.getParent();
    TreeNode2 originalGrandParent = originalParent.getParent();
    TreeNode2 indexAt = null;
    Hashtable charattrs = doc.context.getIds();
    Hashtable paraattrs = doc.context.getNames();
    HtmlElement curr = (HtmlElement) newChain.getFirst();
    HtmlElement prev = null;
    int end = seg.getEnd() - 1;
    boolean lastIndex = start == end;

    // The chain goes into the li's parent right after the li, so the new item becomes its next
    // sibling.
    indexAt = originalParent.nextSibling();
    originalGrandParent.insertBefore((TreeNode2) newChain.getFirst(), indexAt);

    curr.applyStyles(charattrs, paraattrs, doc.editor);
    prev = curr;
    curr = null;

    int cnt = newChain.getSize();

    // curr ends up as the last element of the new chain, or null
    for (int i = 1; i <= cnt - 1; i++) {
      curr = (HtmlElement) newChain.get(i);
      prev.appendChild(curr);
      curr.applyStyles(charattrs, paraattrs, doc.editor);
      prev = curr;
    }

    // Following segments inside the li are carried along. end grows to one before each such
    // segment's end, and segments owned by the li itself move to the new head.
    Span pointer = getNext(seg);

    while (pointer != null && (pointer.getParent() == originalParent
        || pointer.getParent().contains(originalParent))) {
      if (pointer.getParent() == originalParent) { // same parent
        end = pointer.getEnd() - 1;
        pointer.setParent((HtmlElement) newChain.getFirst());
      } else if (pointer.getParent().contains(originalParent)) {
        end = pointer.getEnd() - 1;
      }
      pointer = getNext(pointer);
    }

    // Same duplicate-tail check as in restructureNestedList.
    try {
      TreeNode2 startOwner = (HtmlElement) doc.getChar(start).getParent();
      TreeNode2 earlierOwner = null;

      if (start - 2 >= 0) {
        earlierOwner = doc.getChar((start) - 2).getParent();
      } else {
        earlierOwner = originalParent;
      }
      boolean removeTail = false;
      TreeNode2 duplicateTail = null;

      if (earlierOwner != startOwner && !earlierOwner.contains(startOwner)) {
        removeTail = true;
        duplicateTail = startOwner;

        if (earlierOwner != startOwner) {
          while (!((HtmlElement) earlierOwner.getParent()).getTagName()
              .equals("li")
              && !((HtmlElement) earlierOwner).getTagName().equals("li")) {
            earlierOwner = earlierOwner.getParent();
          }
        }
        while (duplicateTail.getParent() != earlierOwner
            && duplicateTail.getParent() != seg.getParent()) {
          if (duplicateTail.contains(earlierOwner) || duplicateTail == seg.getParent()) {
            removeTail = false;

            break;
          }
          duplicateTail = duplicateTail.getParent();
        }
      }

      if (((HtmlElement) originalParent).isRemovable() && removeTail) {
        // delete duplicate tail
        duplicateTail.getParent().removeNode(duplicateTail, false);
      }
    } catch (Exception ex) {}
    TreeNode2 prevParent = null;

    // The bound is inclusive up to end, which is one before the last carried segment's end.
    for (int i = start; i <= end; i++) {
      CharacterNode obj = doc.getChar(i);

      if (obj.getChar() == '\n') {
        if (obj.getParent() == originalParent) {
          if (((HtmlElement) originalGrandParent).getTagName()
              .equals("li")
              && (curr != originalParent || !((HtmlElement) originalParent)
              .isBlockElement())) {
            obj.setParent(((TreeNode2) newChain.getFirst()).lastChild());
          } else {
            obj.setParent((TreeNode2) newChain.getFirst());
          }
        }
      } else if (obj instanceof ElementItem && ((ElementItem) obj)
          .isActive() && !((ElementItem) obj).isOpeningTag()) {
        // opening markers are not relocated
      } else {
        prevParent = DocumentUtils.adjustNodeChain(originalChain, newChain, obj, prevParent,
            doc);
      }
    }
    detachNodes(elementsToBeRemoved);

    return (TreeNode2) newChain.getFirst();
  }

  /**
   * True only for a split strictly inside the segment, neither at its start nor on its last
   * position, whose element is a block with no adjacent paragraphs. Example: seg [10,20) split at
   * 15 qualifies if the block test passes; at 10 or 19 it never does.
   */
  private boolean isFloatingBlock(DocumentEditor doc, int offset, Span seg) {
    if (seg.getStart() != offset && seg.getEnd() - 1 != offset) {
      if (((HtmlElement) seg.getParent()).isBlockElement() && DocumentUtils
          .countAdjacentParagraphs(doc, seg) == 0) {
        return true;
      }
      return false;
    }

    return false;
  }

  /**
   * Paragraph iterator
   * @return an enumeration of the paragraphs
   */
  public Enumeration elements() {
    return paragraphs.elements();
  }

  /**
   * Appends p at the end of the list. Lookups assume offset order, so paragraphs must be added in
   * document order.
   */
  public void addParagraph(Span p, int length, int pos) {
    paragraphs.append(p);
  }

  /**
   * Shrinks only the paragraph covering start. Every follower is then shifted to start at its
   * predecessor's new end, and empty paragraphs are dropped. Example: [0,10), [10,20), [20,30)
   * with deleteText(12, 10) shrinks [10,20) to [10,10), shifts [20,30) to [10,20), then removes
   * [10,10). start must lie in a paragraph.
   */
  public void deleteText(int start, int length) {
    DefaultParagraph p = findParagraphAt(start);
    p.setEnd(p.getEnd() - length);
    updateOffsets(p);

    Enumeration e = paragraphs.elements();

    while (e.hasMoreElements()) {
      DefaultParagraph tmp = (DefaultParagraph) e.nextElement();

      if (tmp.isEmpty()) {
        paragraphs.remove(tmp);
      }
    }
  }

  /**
   * The range is collapsed to 0..0 before removal. Neighbouring paragraphs are not shifted.
   */
  public void removeParagraph(Span p) {
    DefaultParagraph dp = (DefaultParagraph) p;
    dp.setRange(0, 0);
    paragraphs.remove(dp);
  }

  public void joinParagraphs(Span p, Span lastInSelection) {
    DefaultParagraph lhs = (DefaultParagraph) p;
    DefaultParagraph rhs = (DefaultParagraph) lastInSelection;

    // Adds the length of lastInSelection to p: [0,10) joined with [10,15) becomes [0,15).
    // lastInSelection stays in the list and followers are not shifted, so callers must handle
    // both.
    lhs.setEnd(lhs.getEnd() + rhs.getEnd() - rhs.getStart());
  }

  public void copyAttributes(Span original, Span p) {
    DefaultParagraph dp = (DefaultParagraph) p;
    // Copies list type, kind and the stored numbers. The range, element and formats map stay as
    // they were.
    dp.copyFrom((DefaultParagraph) original);
  }

  /**
   * replace a segment at offset
   *
   * @param offset the offset
   * @param seg    the segment to be replaced
   */
  public void replaceParagraph(int offset, Span seg) {
    DefaultParagraph dp = (DefaultParagraph) seg;
    // The attributes of seg are copied onto the paragraph covering offset, which keeps its own
    // range and element. offset must be covered.
    findParagraphAt(offset).copyFrom(dp);
  }

  /**
   * update the offset of several paragraphs after a child has
   * changed its offset
   *
   * @param paragraph the first paragraph for which siblings will be changed
   */
  public void updateOffsets(DefaultParagraph paragraph) {
    try {
      Enumeration en = paragraphs.elements();
      DefaultParagraph prev = null;

      prev = null;

      // Finds paragraph and takes its follower. If paragraph is last, nextElement throws
      // NoSuchElementException, which is caught, and nothing moves.
      while (en.hasMoreElements()) {
        Object obj = en.nextElement();

        if (obj == paragraph) {
          prev = (DefaultParagraph) en.nextElement();

          break;
        }
      }

      DefaultParagraph curr = paragraph;

      // Each follower is shifted so its start equals the end of the one before it; the shift is
      // recomputed per pair. The variable prev holds the follower. Example: [0,13), [10,20),
      // [20,30) shifts the second by 3 to [13,23) and the third by 3 to [23,33).
      while (true) {
        int shift = curr.getEnd() - prev.getStart();
        prev.shift(shift);

        if (!en.hasMoreElements()) {
          break;
        }
        curr = prev;
        prev = (DefaultParagraph) en.nextElement();
      }
    } catch (NoSuchElementException nse) { // the paragraph was the last one
    }
  }

  protected void insertBefore(DefaultParagraph ref, DefaultParagraph p) {
    try {
      // Inserts p at ref's index, pushing ref one position later. An IllegalArgumentException from
      // the list is ignored.
      int idx = paragraphs.indexOf(ref);
      paragraphs.insertAt(p, idx);
    } catch (IllegalArgumentException iae) {
    }
  }

  protected void insertAfter(DefaultParagraph ref, DefaultParagraph p) {
    try {
      // Inserts p at the index after ref. An IllegalArgumentException from the list is ignored.
      int idx = paragraphs.indexOf(ref) + 1;
      paragraphs.insertAt(p, idx);
    } catch (IllegalArgumentException iae) {
    }
  }

  public Span createBlock(int kind, int priority, CharacterList buf) {
    return null;
  }

  /**
   * A paragraph range [start, end) plus its formatting and owning element. It is Cloneable, so
   * splits can duplicate it with all attributes.
   */
  protected static class DefaultParagraph
      implements Span, EditProcessor, Cloneable {

    /**
     * start is inclusive; covers and isEmpty rely on that.
     */
    protected int start = 0;
    /**
     * end is exclusive, so an empty paragraph has start equal to end.
     */
    protected int end = 0;
    protected ListType listType = null;
    /**
     * Kind code; 15 maps to standardStyle in getElementType.
     */
    protected byte tag = 15;
    protected int leftIndent = 0;
    protected int rightIndent = 0;
    protected int flags = 0;
    protected int bottomMargin = 0;
    protected int topMargin = 0;
    /**
     * Owning tree node. getAlignment and getBulletStyle cast it to StyledElement; getIndent and
     * getLength test it first.
     */
    protected TreeNode2 element;
    /**
     * Attribute map; clones share the same map instance.
     */
    protected Map formats = new HashMap();

    /**
     * Parameters go into fields with other names: indent to leftIndent, priority to bottomMargin,
     * length to rightIndent, level to topMargin and lorder to flags. The getters and setters
     * follow the same mapping. alignment is not stored.
     */
    private DefaultParagraph(ListType listType, byte tag, HtmlTokens.TextAlign alignment, int indent, int priority, int length, int level, int lorder, int start, int end) {
      this.listType = listType;
      this.tag = tag;
      this.leftIndent = indent;
      this.bottomMargin = priority;
      this.rightIndent = length;
      this.topMargin = level;
      this.flags = lorder;
      this.start = start;
      this.end = end;
    }

    public boolean isAdjacentTo(Span peer) {
      // Equal formatting means the same alignment from the elements and equal values in every
      // stored attribute field. Ranges and elements themselves are not compared. peer must be a
      // DefaultParagraph.
      DefaultParagraph p = (DefaultParagraph) peer;

      if (p.getAlignment() != getAlignment()) {
        return false;
      }

      if (p.tag != tag) {
        return false;
      }

      if (p.listType != listType) {
        return false;
      }

      if (p.leftIndent != leftIndent) {
        return false;
      }

      if (p.bottomMargin != bottomMargin) {
        return false;
      }

      if (p.rightIndent != rightIndent) {
        return false;
      }

      if (p.topMargin != topMargin) {
        return false;
      }

      if (p.flags != flags) {
        return false;
      }

      return true;
    }

    public Object clone() {
      try {
        // Shallow copy via Object.clone; element and formats are shared with the original.
        return super.clone();
      } catch (CloneNotSupportedException cnse) {
        return null;
      }
    }

    public BlockList.ListType getMode() {
      return listType;
    }

    public HtmlTokens.ListStyle getListStyle() {
      // Groups the five modes into list styles: numbered and alphabet both give orderedList, and a
      // null mode gives null.
      if ((listType == BlockList.ListType.NORMAL)) {
        return HtmlTokens.ListStyle.normal;
      }

      if ((listType == BlockList.ListType.ALPHABET_LIST)
          || (listType == BlockList.ListType.NUMBERED_LIST)) {
        return HtmlTokens.ListStyle.orderedList;
      }

      if (listType == BlockList.ListType.BULLET_LIST) {
        return HtmlTokens.ListStyle.unorderedList;
      }

      if (listType == BlockList.ListType.CODE) {
        return HtmlTokens.ListStyle.codeList;
      }

      return null;
    }

    public HtmlTokens.ListMarker getBulletStyle() {
      // Looks up the nearest ol or ul ancestor of the element, matching the list style, and maps
      // its list-style-type keyword to a ListMarker. Non-list styles, a missing ancestor, a
      // missing type or an unknown keyword give null.
      StyledElement owner = null;

      if (getListStyle().equals(HtmlTokens.ListStyle.orderedList)) {
        owner = (StyledElement) ((StyledElement) element).findAncestor("ol");
      } else if (getListStyle().equals(HtmlTokens.ListStyle.unorderedList)) {
        owner = (StyledElement) ((StyledElement) element).findAncestor("ul");
      } else {
        return null;
      }
      if (owner == null) {
        return null;
      }
      String lsType = owner.getListStyleType();

      if (lsType == null) {
        return null;
      }

      if (lsType.equals("disc")) {
        return HtmlTokens.ListMarker.disc;
      } else if (lsType.equals("circle")) {
        return HtmlTokens.ListMarker.circle;
      } else if (lsType.equals("square")) {
        return HtmlTokens.ListMarker.square;
      } else if (lsType.equals("decimal")) {
        return HtmlTokens.ListMarker.decimal;
      } else if (lsType.equals("lower-alpha")) {
        return HtmlTokens.ListMarker.lowerAlpha;
      } else if (lsType.equals("upper-alpha")) {
        return HtmlTokens.ListMarker.upperAlpha;
      } else if (lsType.equals("lower-roman")) {
        return HtmlTokens.ListMarker.lowerRoman;
      } else if (lsType.equals("upper-roman")) {
        return HtmlTokens.ListMarker.upperRoman;
      } else {
        return null;
      }
    }

    public void setMode(BlockList.ListType lt) {
      listType = lt;
    }

    public boolean isInList() {
      // Anything other than NORMAL or CODE counts as a list, including a null mode.
      if ((listType == BlockList.ListType.NORMAL)
          || (listType == BlockList.ListType.CODE)) {
        return false;
      } else {
        return true;
      }
    }

    public byte getKind() {
      return tag;
    }

    public HtmlTokens.BlockStyle getElementType() {
      // Inverse of applyTagStyle's codes: 0 to 5 are headings, 6 is list item, 8 is div, 7 is pre
      // and 15 is standard. Any other code gives null.
      if (tag == 0) {
        return HtmlTokens.BlockStyle.heading1;
      } else if (tag == 1) {
        return HtmlTokens.BlockStyle.heading2;
      } else if (tag == 2) {
        return HtmlTokens.BlockStyle.heading3;
      } else if (tag == 3) {
        return HtmlTokens.BlockStyle.heading4;
      } else if (tag == 4) {
        return HtmlTokens.BlockStyle.heading5;
      } else if (tag == 5) {
        return HtmlTokens.BlockStyle.heading6;
      } else if (tag == 6) {
        return HtmlTokens.BlockStyle.listItemStyle;
      } else if (tag == 8) {
        return HtmlTokens.BlockStyle.divStyle;
      } else if (tag == 7) {
        return HtmlTokens.BlockStyle.preformattedStyle;
      } else if (tag == 15) {
        return HtmlTokens.BlockStyle.standardStyle;
      } else {
        return null;
      }
    }

    public void setKind(byte tag) {
      this.tag = tag;
    }

    protected void copyFrom(DefaultParagraph p) {
      // Copies formatting only; start, end, element and formats are left alone.
      listType = p.listType;
      tag = p.tag;
      leftIndent = p.leftIndent;
      bottomMargin = p.bottomMargin;
      rightIndent = p.rightIndent;
      topMargin = p.topMargin;
      flags = p.flags;
    }

    public int getDepth() {
      // Returns the number of positions covered, end - start.
      return end - start;
    }

    public int getIndent() {
      // Reads the element's left inset when it is a StyledElement, else 0. leftIndent, written by
      // setIndent, feeds isAdjacentTo and copyFrom instead.
      if (element instanceof StyledElement) {
        return ((StyledElement) element).getLeftInset();
      }
      return 0;
    }

    public void setIndent(int value) {
      leftIndent = value;
    }

    public int getLength() {
      // Reads the element's right inset when it is a StyledElement, else 0. rightIndent, written
      // by setLength, is only compared and copied.
      if (element instanceof StyledElement) {
        return ((StyledElement) element).getRightInset();
      }
      return 0;
    }

    public void setLength(int value) {
      rightIndent = value;
    }

    public void setPriority(int value) {
      bottomMargin = value;
    }

    public int getPriority() {
      return bottomMargin;
    }

    public void setLevel(int value) {
      topMargin = value;
    }

    public int getLevel() {
      return topMargin;
    }

    public int getOrder() {
      return flags;
    }

    public void setOrder(int value) {
      flags = value;
    }

    public HtmlTokens.TextAlign getAlignment() {
      // Alignment always comes from the element; it is none when there is no element.
      return element != null ? ((StyledElement) element).getTextAlign() : HtmlTokens.TextAlign.none;
    }

    public void setAlignment(HtmlTokens.TextAlign alignment) {

    }

    public boolean isEmpty() {
      return (start == end);
    }

    public boolean covers(int offset) {
      // Half-open test: [10,20) covers 10 through 19 but not 20.
      return (start <= offset && offset < end);
    }

    public int getStart() {
      return start;
    }

    public void setStart(int off) {
      start = off;
    }

    public int getEnd() {
      return end;
    }

    public void setEnd(int off) {
      end = off;
    }

    protected void setRange(int start, int end) {
      this.start = start;
      this.end = end;
    }

    protected void shift(int length) {
      // Moves both ends by length, which may be negative, keeping the size unchanged.
      start += length;
      end += length;
    }

    public boolean processEdit(int pos, int len, CharacterList buffer) {
      return false;
    }

    public TreeNode2 getParent() {
      return element;
    }

    public Map getAttributes() {
      // Returns the live map, not a copy.
      return formats;
    }

    public void setAttributes(Map formats) {
      this.formats = formats;
    }

    public void setParent(TreeNode2 element) {
      this.element = element;
    }

    public String toString() {
      return "Paragraph@" + hashCode() + " : " + start + " - " + end + " : " +
          element;
    }

  }

  /**
   * Closed set of paragraph modes. The private constructor means only these five instances exist,
   * so modes are compared with ==.
   */
  public static class ListType {

    /**
     * Display text given at construction, returned by getLabel.
     */
    private String label = null;

    public static final ListType NORMAL = new ListType("Normal");
    public static final ListType BULLET_LIST = new ListType("Bullet list");
    public static final ListType NUMBERED_LIST = new ListType("Numbered list");
    public static final ListType ALPHABET_LIST = new ListType("Alphabet list");
    public static final ListType CODE = new ListType("Code");

    private ListType(String value) {
      label = value;
    }

    public String getLabel() {
      return label;
    }

  }

}
