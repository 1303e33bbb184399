/*
 * Inserts a horizontal-rule block into an HtmlDocument at a character index, keeping three things
 * in step: the element tree, the character token stream and the paragraph segments. insertBlock
 * classifies the index against its segment and dispatches to insertAtEdge, addListItem,
 * appendListItem, insertRule or insertListBlock. appendListItem and insertListBlock first add a
 * newline paragraph and then call addListItem further on. Each path places an hr element in the
 * tree, gives it a space token and a segment of its own, and returns a PAGE selection over the
 * affected paragraphs. getListParent and findDivContent pick the sibling the rule is inserted
 * before.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.ParagraphManager.DefaultParagraph;
import com.dallator.eop.editor.document.ParagraphManager.ListType;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;

public class BlockInserter
{
   /**
    * Every insertion edits this document's element tree, characters and paragraph list, and
    * attaches new elements to its caret.
    */
   private final HtmlDocument document;

   BlockInserter(HtmlDocument document)
   {
      this.document = document;
   }

   /**
    * @param index where the block is to be inserted
    */
   public Selection insertBlock(int index, Node2 element)
   {
      // Returns null when the one-character range at index is not editable. Otherwise a boundary
      // of a block segment that needs a separator goes to insertAtEdge, and the segment start or
      // document start inserts before the content. The segment's last position inserts after it,
      // or goes through appendListItem when no next segment follows or a separator is needed. Any
      // inner position goes through appendListItem.
      Segment segment = document.segmentAt(index);

      Selection result = null;

      // check whether selection range is editable
      if(!document.isRangeEditable(index, 1, false))
      {
         result = null;
      }
      else
      {
         if(((Element2)segment.getParent()).isBlock()
            &&
            isBoundary(index, segment))
         {
            result = insertAtEdge(index, segment);
         }
         else
         {
            // index == 0 sends the very first document position down the insert-before path even
            // when it is not the segment start.
            if(segment.getStart() == index || index == 0)
            {
               result = addListItem(index, true);
            }
            else
            {
               // getEnd() is exclusive, so getEnd() - 1 is the segment's last character; a segment
               // spanning 10 to 15 ends at index 14.
               if(segment.getEnd() - 1 == index)
               {
                  if(document.elements.getNext(segment) != null &&
                     !DocumentOps.needsSeparator(document, segment, 2))
                  {
                     result = addListItem(index, false);
                  }
                  else
                  {
                     result = appendListItem(index, true);
                  }
               }
               else
               {
                  result = appendListItem(index, false);
               }
            }
         }
      }
      return result;
   }

   //List Processing Methods
   //--------------------------------------------------------------------------------------------------

   private Selection appendListItem(int index, boolean first)
   {
      // When first is true and the parent holds a ul or ol, the rule goes after the whole list via
      // insertRule. A nonzero list depth goes to insertListBlock. At depth 0 a newline paragraph
      // is inserted at index and the rule follows at index + 1.
      Segment segment = document.segmentAt(index);
      if(first)
      {
         if(((Element2)segment.getParent()).findChild("ul") != null ||
            ((Element2)segment.getParent()).findChild("ol") !=
            null) //This is the end of a list then add an hr tag after the list not after just the item.
         {
            return insertRule(index);
         }
      }

      int depth = document.listDepthAt(index, true);
      if(depth != 0)
      {
         return insertListBlock(index, depth, segment);
      }

      // One newline token owned by the segment's parent, paired with a one-character copy of the
      // segment, so insertTokens adds a new paragraph at index.
      Token[] tokens = new Token[1];
      tokens[0] = new Token('\n', segment.getParent());
      Segment seg = ParagraphManager.copyWithRange(segment, 0, 1);
      Segment[] segs = new Segment[1];
      segs[0] = seg;

      document.insertTokens(index, tokens, segs);

      // The new paragraph shifts the old content one place right, so the rule is inserted at index
      // + 1; addListItem's own selection is discarded and rebuilt below.
      addListItem(index + 1, true);
      // Two positions are selected, the newline and the rule's space, over the three paragraphs
      // touched from index on.
      int len = 2;

      segs = document.elements.getParagraphsInRange(index, 3);
      return new Selection(index, len, segs, Selection.PAGE);
   }

   private Selection addListItem(int index, boolean first)
   {
      Selection result;
      // With first false the rule goes after the content at index: a space is added at index + 1
      // and the segment split off there becomes the rule's paragraph. With first true the rule
      // goes before: the space is added at index, the existing segment is reassigned to the rule,
      // and the split-off part keeps the original text.
      Segment segment = document.segmentAt(index);
      Segment newseg = null;
      int startIndex = index;
      int len = 0;
      HtmlElement newel = new HtmlElement("hr");

      // Marks the rule as a block, so the isBlock test in insertBlock reports true for it.
      newel.setBlock(true);

      Node2 element = null;
      // One space token owned by the hr gives the rule a position in the character stream.
      SpaceToken ch = new SpaceToken(' ', newel);

      element = segment.getParent();

      if(!first)
      {
         // For an LI segment (kind 6) the rule follows an anchor if one is found. In body or a td
         // it is appended when the segment is the container's last paragraph, and otherwise goes
         // before the container's direct child that holds the segment's block. In an li it goes
         // before the sibling getListParent returns.
         if(segment.getKind() == 6)
         {
            Element2 anchor = document.findAnchor((Element2)segment.getParent(),segment);

            if(anchor != null)
            {
               anchor.getParent().insertChild(newel, anchor.getNextSibling());
            }
            else if(((Element2)element).getTagName().equals("body"))
            {
               if(document.elements.getNext(segment) == null)
               {
                  element.appendChild(newel);
               }
               else
               {
                  // Climbs from the block's parent to the direct child of body containing it,
                  // which becomes the reference node.
                  Node2 e = document.blockOf(segment).getParent();
                  while(e.getParent() != element)
                  {
                     e = e.getParent();
                  }
                  element.insertChild(newel, e);
               }
            }
            else if(((Element2)element).getTagName().equals("td"))
            {
               if(segment == document.getTableOf(index).getCell(index).lastParagraph())
               {
                  element.appendChild(newel);
               }
               else
               {
                  Node2 e = document.blockOf(segment).getParent();
                  while(e.getParent() != element)
                  {
                     e = e.getParent();
                  }
                  element.insertChild(newel, e);
               }
            }
            else if(((Element2)element).getTagName().equals("li"))
            {
               element.insertChild(newel, getListParent(index));
            }
            else
            {
               element.insertChild(newel, segment.getParent().getFirstChild());
            }
         }
         else
         {
            // Any other segment kind puts the rule right after the segment's parent element.
            element.getParent().insertChild(newel, segment.getParent().getNextSibling());
         }
         newel.attachCaret(document.caret.getNode(), document.caret.isPrimary(), document.editor);

         // The space goes after index; extending the segment by one keeps it covering the new
         // character so the split can cut it off. A segment 10..15 with index 14 becomes 10..15
         // plus a new segment 15..16 holding the rule.
         document.characters.insertAt(index + 1, ch);
         document.elements.extendParagraph(segment, 1);
         newseg = document.elements.splitParagraph(index + 1, segment, document, false, false);
         newseg.setParent(newel);
         newseg.setKind((byte)6);
         // Alignment follows the list tags hasTag reports for the rule. With both, a ul below an
         // ol gives BULLET_LIST, otherwise NUMBERED_LIST; with one tag, that list type; with
         // neither, NORMAL. The first-true branch and insertRule repeat this.
         if(newel.hasTag("ul") && newel.hasTag("ol"))
         {
            if(newel.getTag("ul").isDescendantOf((Node2)newel.getTag("ol")))
            {
               newseg.setAlignment(ListType.BULLET_LIST);
            }
            else
            {
               newseg.setAlignment(ListType.NUMBERED_LIST);
            }
         }
         else
         {
            if(newel.hasTag("ul"))
            {
               newseg.setAlignment(ListType.BULLET_LIST);
            }

            if(newel.hasTag("ol"))
            {
               newseg.setAlignment(ListType.NUMBERED_LIST);
            }

            if(!newel.hasTag("ul") && !newel.hasTag("ol"))
            {
               newseg.setAlignment(ListType.NORMAL);
            }
         }
      }
      else
      {
         // The rule goes before the segment's parent when that parent is an hr, an empty block, or
         // a block needing a separator; && binds tighter than ||, so each isBlock test pairs with
         // the check after it.
         if(((Element2)element).getTagName().equals("hr") ||
            (((Element2)element).isBlock()) &&
            ((Element2)element).isEmptyElement() ||
            (((Element2)element).isBlock()) &&
            DocumentOps.needsSeparator(document, segment, 1))
         {
            element.getParent().insertChild(newel, segment.getParent());
         }
         else
         {
            // Otherwise the rule goes inside the content: after an anchor, before the div child
            // from findDivContent (kind 8), before the li's first child (kind 6), or as the first
            // child of the parent's parent.
            Element2 anchor = document.findAnchor((Element2)segment.getParent(),segment);
            if(anchor != null)
            {
               anchor.getParent().insertChild(newel, anchor.getNextSibling());
            }
            else if(segment.getKind() == 8) //DIV
            {
               element.insertChild(newel, (Element2)findDivContent(index));
            }
            else if(segment.getKind() == 6) //LI
            {
               element.insertChild(newel, ((Element2)element).getFirstChild());
            }
            else
            {
               element.getParent().insertChild(newel, ((Element2)element.getParent()).getFirstChild());
            }
         }

         newel.attachCaret(document.caret.getNode(), document.caret.isPrimary(), document.editor);
         // Inserting at index pushes the original text one place right, so splitting at index + 1
         // leaves the old segment holding only the space and the new segment holding the text.
         document.insertCharacterAt(index, ch);

         newseg = document.elements.splitParagraph(index + 1, segment, document, false, false);

         // The original segment now stands for the rule, so it takes the list kind and, below, the
         // rule as parent.
         segment.setKind((byte)6);

         if(newel.hasTag("ul") && newel.hasTag("ol"))
         {
            if(newel.getTag("ul").isDescendantOf((Node2)newel.getTag("ol")))
            {
               segment.setAlignment(ListType.BULLET_LIST);
            }
            else
            {
               segment.setAlignment(ListType.NUMBERED_LIST);
            }
         }
         else
         {
            if(newel.hasTag("ul"))
            {
               segment.setAlignment(ListType.BULLET_LIST);
            }

            if(newel.hasTag("ol"))
            {
               segment.setAlignment(ListType.NUMBERED_LIST);
            }
            if(!newel.hasTag("ul") && !newel.hasTag("ol"))
            {
               segment.setAlignment(ListType.NORMAL);
            }
         }

         segment.setParent(newel);
      }

      Segment[] segs = null;
      // Default result: one inserted character and the two paragraphs starting at startIndex.
      TableLayout table = document.getTableOf(index);

      len = 1;
      segs = document.elements.getParagraphsInRange(startIndex, 2);

      if(table != null)
      {
         TableLayout.Cell cell = table.getCell(index);

         // When the rule was placed after content at the end of a table cell, a p is appended to
         // the cell with its own newline token at index + 2 and its own segment. The selection
         // then grows to two characters, read from one paragraph later.
         if(!first && cell.endOffset() <= index + 1)
         {
            // End of cell - insert a blank paragraph after the rule
            cell.findInsertIndex(newseg);

            HtmlElement para = new HtmlElement("p");
            cell.getContainer().appendChild((Node2)para);

            para.attachCaret(document.caret.getNode(), document.caret.isPrimary(), document.editor);
            document.characters.insertAt(index + 2, new Token('\n', para));

            document.elements.extendParagraph(newseg, 1);
            newseg = document.elements.splitParagraph(index + 2, newseg, document, false, false);
            newseg.setParent(para);
            newseg.setKind((byte)15);
            newseg.setAlignment(ListType.NORMAL);
            len = 2;
            segs = document.elements.getParagraphsInRange(startIndex + 1, (len));

         }

         cell.findInsertIndex(newseg);

      }
      result = new Selection(startIndex, len, segs, Selection.PAGE);
      return result;
   }

   /*
   * Inserts a horizontal rule followed by an empty paragraph at the end of a list.
   */
   private Selection insertRule(int index)
   {
      // Adds psb at index + 1 for the rule and paraSeg at index + 2 for a new p, copied from seg
      // and from the document's current element. updateOffsets then renumbers from seg. The tree
      // gets the hr inside the list or beside the segment's parent, and the p appended to the
      // caret's paragraph.
      HtmlElement rule = new HtmlElement("hr");
      HtmlElement ht = new HtmlElement("p");
      Segment seg = document.segmentAt(index);
      Segment psb = ParagraphManager.copyWithRange(seg, index + 1, index + 2);
      psb.setKind((byte)6);
      document.elements.insertAfter((DefaultParagraph)seg, (DefaultParagraph)psb);
      Segment paraSeg = ParagraphManager.copyWithRange(document.currentElement, index + 2, index + 3);
      document.elements.insertAfter((DefaultParagraph)psb, (DefaultParagraph)paraSeg);

      document.elements.updateOffsets((DefaultParagraph)seg);
      rule.setBlock(true);
      if(seg.getKind() == 6)
      {
         // The li is the character's parent or else the li tag found from it; the rule goes before
         // the sibling getListParent returns.
         Node2 e = document.charAt(index).getParent();
         if(!((Element2)e).getTagName().equals("li"))
         {
            e = ((Element2)document.charAt(index).getParent()).getTag("li");
         }

         if(e != null)
         {
            e.insertChild(rule, getListParent(index));
         }
         else
         {
            Element2 anchor = document.findAnchor((Element2)seg.getParent(),seg);
            if(anchor != null)
            {
               anchor.getParent().insertChild(rule, anchor.getNextSibling());
            }
            else
            {
               seg.getParent().insertChild(rule, seg.getParent().getFirstChild());
            }
         }
      }
      else
      {
         seg.getParent().getParent().insertChild(rule, seg.getParent().getNextSibling());
      }

      rule.attachCaret(document.caret.getNode(), document.caret.isPrimary(), document.editor);
      document.caret.getParagraph().appendChild(ht);
      ht.attachCaret(document.caret.getNode(), document.caret.isPrimary(), document.editor);

      if(rule.hasTag("ul") && rule.hasTag("ol"))
      {
         if(rule.getTag("ul").isDescendantOf((Node2)rule.getTag("ol")))
         {
            psb.setAlignment(ListType.BULLET_LIST);
         }
         else
         {
            psb.setAlignment(ListType.NUMBERED_LIST);
         }
      }
      else
      {
         if(rule.hasTag("ul"))
         {
            psb.setAlignment(ListType.BULLET_LIST);
         }

         if(rule.hasTag("ol"))
         {
            psb.setAlignment(ListType.NUMBERED_LIST);
         }
         if(!rule.hasTag("ul") && !rule.hasTag("ol"))
         {
            psb.setAlignment(ListType.NORMAL);
         }
      }

      psb.setParent(rule);
      paraSeg.setParent(ht);

      // A newline at index and the rule's space at index + 1 are the two new positions, hence a
      // selection length of 2.
      Token ch = new Token('\n', seg.getParent());

      document.characters.insertAt(index, ch);

      Token space = new SpaceToken(' ', rule);

      document.characters.insertAt(index + 1, space);
      // The document's final character is reassigned to the new p.
      document.characters.last().setParent(ht);

      int len = 2;
      Segment[] segs = document.elements.getParagraphsInRange(index, 3);
      return new Selection(index, len, segs, Selection.PAGE);
   }

   private Selection insertListBlock(int index, int depth, Segment seg)
   {
      // Same newline insertion as appendListItem, but the rule goes in at index + depth + 1 and
      // the selection counts two positions per level. For depth 2 the rule is added at index + 3,
      // the length is 6 and paragraphs are read from index + 2.
      Token[] tokens = new Token[1];

      tokens[0] = new Token('\n', seg.getParent());

      Segment seg2 = ParagraphManager.copyWithRange(seg, 0, 1);

      Segment[] segs = new Segment[1];

      segs[0] = seg2;
      document.insertTokens(index, tokens, segs);
      addListItem(index + depth + 1, true);
      int len = 2 + (2 * depth);
      Segment[] segs2 = document.elements.getParagraphsInRange(index + depth, 3);

      return new Selection(index, len, segs2, Selection.PAGE);
   }

   private Selection insertAtEdge(int index, Segment segment)
   {
      Selection result;

      // Only the segment's first or last position is handled; any other index returns null. At the
      // last position, a segment with no enclosing block goes through appendListItem; otherwise
      // the rule is inserted before the content at index + 1.
      if(index == segment.getStart())
      {
         result = addListItem(index, true);
      }
      else
      {
         if(index == segment.getEnd() - 1)
         {
            if(document.blockOf(segment) == null)
            {
               result = appendListItem(index, true);
            }
            else
            {
               result = addListItem(index + 1, true);
            }
         }
         else
         {
            result = null;
         }
      }
      return result;
   }

   private boolean isBoundary(int index, Segment seg)
   {
      // True when index is the segment's first position and needsSeparator answers yes for
      // argument 1, or its last position and it answers yes for argument 2.
      if(index == seg.getStart() &&
         DocumentOps.needsSeparator(document, seg, 1))
      {
         return true;
      }

      if(index == seg.getEnd() - 1 &&
         DocumentOps.needsSeparator(document, seg, 2))
      {
         return true;
      }

      return false;
   }

   private Node2 findDivContent(int idx)
   {
      // Scans forward from idx, skipping characters owned directly by the div. A character in a
      // nested element yields that element's ancestor that is a direct child of the div; a
      // character outside the div yields the div's first child. Returns null when there is no div
      // or every remaining character belongs directly to it.
      Node2 div = ((Element2)document.charAt(idx).getParent()).findChild("div");
      if(div == null)
      {
         return null;
      }

      Node2 result = null;
      Node2 e = null;
      int last = document.getLength() - 1;

      for(int i = idx; i <= last; i++)
      {
         e = document.charAt(i).getParent();
         if(e == div)
         {
            continue;
         }

         if(!e.isDescendantOf(div))
         {
            return div.getFirstChild();
         }

         if(e.isDescendantOf(div))
         {
            while(e.getParent() != div)
            {
               e = e.getParent();
            }
            return e;
         }
      }
      return result;
   }

   private Node2 getListParent(int idx)
   {
      // Scans backward from idx for the nearest character below the li and returns the next
      // sibling of the li's direct child that holds it, so a rule inserted before the result lands
      // after that content. Meeting a character outside the li first, or none at all, gives the
      // li's first child; no li gives null.
      Element2 li = ((Element2)document.charAt(idx).getParent()).findChild("li");
      if(li == null)
      {
         return null;
      }

      Node2 result = null;
      Node2 e = null;

      for(int i = idx; i >= 0; i--)
      {
         e = document.charAt(i).getParent();
         if(e == li)
         {
            continue;
         }

         if(!e.isDescendantOf(li))
         {
            return li.getFirstChild();
         }

         if(e.isDescendantOf(li))
         {
            while(e.getParent() != li)
            {
               e = e.getParent();
            }
            result = e;
            break;
         }
      }
      return (result == null ? li.getFirstChild() : result.getNextSibling());
   }
   //--------------------------------------------------------------------------------------------------
}
