/*
 * Keeps the ordered list of paragraph entries for an HTML-backed editor document. Each entry is a
 * half-open character range [start, end) plus a list type, a tag code, margins, spacing and the
 * tree node that owns it. Range edits (extend, delete, split, merge) change one entry, and
 * shiftFollowing then moves each later entry so it starts where the one before it ends. An Enter
 * split goes from splitParagraphAt through adjustListItem, which clones the element chain above
 * the split point. A wrap method then inserts the clones into the tree and re-points the
 * document's tokens to them, and the split entries get tag codes and list types taken from the new
 * element.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.ViewState;
import com.dallator.eop.editor.document.html.BlockElement;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.for_.EditorConstants;
import com.dallator.eop.editor.util.ElementList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Entries live in the paragraphs list in document order; the range methods rely on neighbouring
 * entries touching, which shiftFollowing restores after any length change.
 */
public class ParagraphList
{
  /**
   * Fixed set of paragraph kinds with a private constructor; every comparison in this file uses
   * ==, so only these five constants are expected, plus null for an entry whose type was never
   * set.
   */
  public static class ListType
  {
    public static final ListType NORMAL = new ListType("Normal");
    public static final ListType BULLET_LIST = new ListType("Bullet list");
    public static final ListType NUMBERED_LIST = new ListType("Numbered list");
    public static final ListType ALPHABET_LIST = new ListType("Alphabet list");
    public static final ListType CODE = new ListType("Code");

    /**
     * Display text only; nothing in this file compares labels.
     */
    private String label = null;

    private ListType (String label)
    {
      this.label = label;
    }

    public String getLabel ()
    {
      return label;
    }
  }

  //---------------------------------------------------

  protected ElementList paragraphs = new ElementList();

  /**
   * Linear search for the entry whose range holds offset. Ranges are half-open, so an offset equal
   * to the last entry's end (the caret after the final character) would match nothing; the last
   * entry's end is raised by one for the search and lowered again afterwards. Example: with
   * entries [0,5) and [5,9), offset 9 finds the second entry and offset 10 returns null.
   */
  public ParagraphImpl findParagraph (int offset)
  {
    Enumeration keymapEnum = paragraphs.elements();
    ParagraphImpl item = null;
    ParagraphImpl lastItem = (ParagraphImpl) paragraphs.last();
    if (lastItem != null)
      lastItem.setEnd(lastItem.getEnd() + 1);
    while (keymapEnum.hasMoreElements()) {
      item = (ParagraphImpl) keymapEnum.nextElement();
      if (item.containsOffset(offset)) break;
      item = null;
    }
    if (lastItem != null)
      lastItem.setEnd(lastItem.getEnd() - 1);
    return item;
  }

  //---------------------------------------------------

  public static boolean matchesType (LineEntry paragraph, String type)
  {
    // Maps a category name, compared ignoring case, onto groups of list types: list is bullet,
    // numbered or alphabet; unorderedlist is bullet only; orderedlist is numbered or alphabet;
    // plain is normal or code; normal and code match only themselves. Any other name leaves match
    // false. Example: ORDEREDLIST with an alphabet paragraph returns true.
    boolean match = false;

    if (type.equalsIgnoreCase("list")) {
      if (paragraph.getListType() == ListType.BULLET_LIST || paragraph.getListType() == ListType.NUMBERED_LIST || paragraph.getListType() == ListType.ALPHABET_LIST)
        match = true;
      else
        match = false;
    } else if (type.equalsIgnoreCase("unorderedlist")) {
      if (paragraph.getListType() == ListType.BULLET_LIST)
        match = true;
      else
        match = false;
    } else if (type.equalsIgnoreCase("orderedlist")) {
      if (paragraph.getListType() == ListType.NUMBERED_LIST || paragraph.getListType() == ListType.ALPHABET_LIST)
        match = true;
      else
        match = false;
    } else if (type.equalsIgnoreCase("plain")) {
      if (paragraph.getListType() == ListType.NORMAL || paragraph.getListType() == ListType.CODE)
        match = true;
      else
        match = false;
    } else if (type.equalsIgnoreCase("normal")) {
      if (paragraph.getListType() == ListType.NORMAL)
        match = true;
      else
        match = false;
    } else if (type.equalsIgnoreCase("code")) {
      if (paragraph.getListType() == ListType.CODE)
        match = true;
      else
        match = false;
    }

    return match;
  }

  //---------------------------------------------------

  public boolean precedes (LineEntry a, LineEntry b)
  {
    // Null or empty entries never compare. Otherwise the result is true when both arguments are
    // the same entry or when a starts at a larger offset than b: a at 12 and b at 4 gives true, a
    // at 4 and b at 12 gives false.
    if (b == null || a == null || b.isEmpty() || a.isEmpty())
      return false;
    if (b == a || a.getStart() > b.getStart()) return true;
    return false;
  }

  //---------------------------------------------------

  public int indexOf (LineEntry paragraph)
  {
    return paragraphs.indexOf(paragraph);
  }

  //---------------------------------------------------

  public LineEntry getParagraph (int index)
  {
    // An index equal to the size yields null instead of a lookup, so a caller can step one past
    // the last entry; any other index goes straight to the list.
    if (index == paragraphs.size())
      return null;

    return (LineEntry) paragraphs.get(index);
  }

  //---------------------------------------------------

  public int size ()
  {
    return paragraphs.size();
  }

  //---------------------------------------------------

  public LineEntry[] getParagraphs (int offset, int length)
  {
    // Collects the entries touched by [offset, offset + length). After each entry the remaining
    // length drops by the part that entry covered, and the search resumes at its end. Example with
    // [0,5), [5,12), [12,20), offset 3 and length 6: [0,5) is taken and 6 - (5 - 3) leaves 4 from
    // offset 5; [5,12) is taken and 5 + 4 < 12 stops the walk, giving two entries. A zero or
    // negative length returns an empty array.
    int start = offset;
    LineEntry paragraph = null;
    int paragraphEnd = 0;

    // This local vector shadows the field of the same name; findParagraph still searches the
    // field.
    Vector paragraphs = new Vector();
    int paraLength = length;

    while (paraLength > 0 && (paragraph = findParagraph(start)) != null) {
      // Stops if the lookup hands back an entry already collected, so the walk cannot repeat one
      // entry.
      if (paragraphs.contains(paragraph)) break;
      paragraphs.addElement(paragraph);
      paragraphEnd = paragraph.getEnd();
      // If the range ends inside this entry, no later entry can be touched. If it ends exactly at
      // the entry's end, the walk goes on, but the remaining length becomes zero and the loop
      // condition ends it.
      if (start + paraLength < paragraphEnd) break;
      paraLength -= paragraphEnd - start;
      start = paragraphEnd;
    }

    LineEntry[] result = new LineEntry[paragraphs.size()];
    int n = 0;
    Enumeration iterator = paragraphs.elements();
    while (iterator.hasMoreElements()) {
      result[n++] = (LineEntry) iterator.nextElement();
    }

    return result;
  }

  //---------------------------------------------------

  public LineEntry getFirst ()
  {
    return (LineEntry) paragraphs.first();
  }

  //---------------------------------------------------

  public LineEntry getLast ()
  {
    return (LineEntry) paragraphs.last();
  }

  //---------------------------------------------------

  public LineEntry getNext (LineEntry paragraph)
  {
    // The last entry is found by identity; any other entry gets the one at the next index.
    if (paragraph == getLast()) return null;
    return (LineEntry) paragraphs.get(paragraphs.indexOf(paragraph) + 1);
  }

  //---------------------------------------------------

  public LineEntry getPrevious (LineEntry paragraph)
  {
    // Mirror of getNext: the first entry, by identity, has no predecessor.
    if (paragraph == getFirst()) return null;
    return (LineEntry) paragraphs.get(paragraphs.indexOf(paragraph) - 1);
  }

  //---------------------------------------------------

  public static LineEntry copyWithRange (LineEntry original, int start, int end)
  {
    // New entry with the same list type, tag, margins and spacing but a new range. The element is
    // not carried over and stays null until setElement. The null alignment makes no difference,
    // because the constructor does not store alignment; it is read from the element.
    return new ParagraphImpl(original.getListType(), original.getTag(), null,
        original.getLeftMargin(), original.getFirstLineIndent(), original.getRightMargin(),
        original.getTopSpacing(), original.getBottomSpacing(), start, end);
  }

  //---------------------------------------------------

  public static LineEntry newParagraph (ListType listType, EditorConstants.Alignment align, int leftMargin,
                                        int firstLineIndent, int rightMargin, int topSpacing,
                                        int bottomSpacing, int start, int end)
  {
    // Tag code 15 is the code applyTagType gives p elements and getTagLevel reports as STANDARD.
    return newParagraphWithTag(listType, (byte) 15, align, leftMargin, firstLineIndent, rightMargin, topSpacing, bottomSpacing, start, end);
  }

  //---------------------------------------------------

  public static LineEntry newParagraphWithTag (ListType listType, byte tag, EditorConstants.Alignment align, int leftMargin,
                                               int firstLineIndent, int rightMargin, int topSpacing,
                                               int bottomSpacing, int start, int end)
  {
    // Only creates the entry; it is not added to this list here.
    return new ParagraphImpl(listType, tag, align, leftMargin, firstLineIndent, rightMargin, topSpacing, bottomSpacing, start, end);
  }

  //---------------------------------------------------

  public void extendParagraphAt (int position, int length)
  {
    // Grows the entry containing position by length characters and shifts every later entry by the
    // same amount. Example: with [0,5) and [5,9), position 2 and length 3 give [0,8) and [8,12).
    ParagraphImpl paragraph = findParagraph(position);
    paragraph.setEnd(paragraph.getEnd() + length);
    shiftFollowing(paragraph);
  }

  //---------------------------------------------------

  public void extendParagraph (LineEntry paragraph, int length)
  {
    // Same as extendParagraphAt but for a known entry, which has to be a ParagraphImpl held in
    // this list for the shift to reach the later entries.
    paragraph.setEnd(paragraph.getEnd() + length);
    shiftFollowing((ParagraphImpl) paragraph);
  }

  //---------------------------------------------------

  private Node adjustListItem (int offset, LineEntry paragraph, Model model, boolean enterFirst)
  {
    // Builds the tree nodes for the part of a paragraph that starts at offset when Enter splits
    // it. It walks up from the node owning the character at offset, or from the paragraph element
    // itself at the last position, to the paragraph element. On the way it records each original
    // node in topNodes and a clone in addedNodes, both outermost first. At the paragraph element
    // it picks the first new block and either hands over to a wrap method or inserts the clones
    // itself. It then moves the trailing characters into them and returns the node the new
    // paragraph should own.
    DocumentEditor documentModel = (DocumentEditor) model;
    int paraEnd = paragraph.getEnd();
    Node textRef = paragraph.getElement();

    Node parent = textRef.getParent();
    Node previousText = null;
    if (offset != paragraph.getStart()) {
      try {
        // The character two positions back stands for the near side of the split; if the lookup
        // throws, previousText stays null and nothing is queued in pendingElements.
        Token t = documentModel.charAt(offset - 2);
        previousText = t.getAttributes();
      } catch (Exception ex) {
      }
    }

    boolean childIsBlock = false;
    if (((HtmlElement) textRef).isBlockLike())
      childIsBlock = true;

    boolean insideLi = false;

    boolean oneTextNode = false;
    // True when the split sits at the paragraph's final position, where the paragraph element
    // itself is the starting node rather than the node of the character at offset.
    if (offset == paragraph.getEnd()-1)
      oneTextNode = true;


    HtmlElement current;
    if (oneTextNode) {
      current = (HtmlElement) textRef;
    } else {
      Token text = documentModel.charAt(offset);
      current = (HtmlElement) text.getAttributes();
    }

    ElementList topNodes = new ElementList();
    ElementList addedNodes = new ElementList();
    Vector pendingElements = new Vector();
    boolean preserveTextBlock = false;

    // Tag codes 6 and 8 are the generic-block and div codes set by applyTagType; such paragraphs
    // keep their text block unless the element turns out to be a pre.
    if (paragraph.getTag() == 6 || paragraph.getTag() == 8)
      preserveTextBlock = true;

    boolean nestedListItem = false;
    while (true) {
      // Front insertion keeps the lists outermost first, because the walk climbs from the
      // innermost node upwards.
      topNodes.insertAt(current, 0);
      if (current == textRef) {
        // A pre cancels preservation, so except at the last position the pre is cloned rather than
        // replaced by a fresh p.
        if (current.getTagName().equals("pre"))
          preserveTextBlock = false;
        if (preserveTextBlock) {
          // After a dirty CharNode two back, the new nodes go inside the paragraph element only if
          // the paragraph holds a text node and the next paragraph's element passes
          // isDescendantOrSelf against this paragraph's element. Otherwise parent keeps its
          // earlier value.
          if (offset - 2 >= 0 && documentModel.charAt(offset - 2) instanceof CharNode && ((CharNode) documentModel.charAt(offset - 2)).isDirty()) {
            if (DocumentEditor.Helper.containsTextNode(paragraph)) {
              if (documentModel.getNextParagraph(paragraph) != null) {
                if (((HtmlElement) documentModel.getNextParagraph(paragraph).getElement()).isDescendantOrSelf(paragraph.getElement())) {
                  parent = textRef;
                }
              }
            }
          } else {
            // Without such a dirty character, a preserved text block puts the new nodes directly
            // inside the paragraph element.
            parent = textRef;
          }
        }

        boolean isListItem = current.getTagName().equals("li");
        // && binds tighter than ||, so this reads as (neither the node nor its parent is an li) or
        // the child is block-like. In that case the first new node is a clone of the paragraph
        // element. At the last position, or when the text block is preserved, it is a fresh p
        // instead.
        if (!isListItem && !((HtmlElement) current.getParent()).getTagName().equals("li") || childIsBlock) {
          if (!oneTextNode && !preserveTextBlock)
            addedNodes.insertAt(current.clone(), 0);
          else
            addedNodes.insertAt(new BlockElement("p"), 0);
        } else {
          // Nested list item: the new content becomes a p when the paragraph holds a text node and
          // a new li otherwise. parent moves up to the list so the new node lands beside the
          // current item.
          nestedListItem = true;
          if (!isListItem && (current != textRef || !((HtmlElement) textRef).isBlock()))
            addedNodes.insertAt(current.clone(), 0);
          if (DocumentEditor.Helper.containsTextNode(paragraph))
            addedNodes.insertAt(new BlockElement("p"), 0);
          else
            addedNodes.insertAt(new BlockElement("li"), 0);

          if (isListItem)
            parent = textRef.getParent();
          else {
            parent = textRef.getParent().getParent();
            if (current != textRef || !((HtmlElement) textRef).isBlock())
              topNodes.insertAt(textRef.getParent(), 0);
          }
        }

        String currentAlign = null;
        // The node's align attribute is copied onto the first new block so both halves keep the
        // same alignment; preserved text blocks skip this.
        if (!preserveTextBlock) {
          currentAlign = current.getAttributes().getAttribute("align");
          if (currentAlign != null) {
            BlockElement first = (BlockElement) addedNodes.first();
            first.getAttributes().setAttribute("align", currentAlign);
          }
        }

        //now apply changes to view
        Hashtable styles = documentModel.formatter.getStyles();
        Hashtable fonts = documentModel.formatter.getFonts();
        HtmlElement firstAdd = (HtmlElement) addedNodes.first();
        String paragraphTagName = ((HtmlElement) paragraph.getElement()).getTagName();

        // Checked in this order and the first match returns: needsWrapper, then any block element,
        // then body, td, li and div by tag name. Only elements that match none of these fall
        // through to the generic insertion below.
        if (needsWrapper(documentModel, offset, paragraph)) {
          return wrapContent(topNodes, addedNodes, pendingElements, offset, paragraph, documentModel);
        } else if (((HtmlElement) paragraph.getElement()).isBlock()) {
          return wrapListItems(topNodes, addedNodes, pendingElements, offset, paragraph, documentModel);
        } else if (paragraphTagName.equals("body")) {
          return wrapBody(topNodes, addedNodes, pendingElements, offset, paragraph, documentModel, enterFirst);
        } else if (paragraphTagName.equals("td")) {
          return wrapCell(topNodes, addedNodes, pendingElements, offset, paragraph, documentModel, enterFirst);
        } else if (paragraphTagName.equals("li")) {
          return wrapListItem(topNodes, addedNodes, pendingElements, offset, paragraph, documentModel);
        } else if (paragraphTagName.equals("div")) {
          return wrapDiv(topNodes, addedNodes, pendingElements, offset, paragraph, documentModel);
        }



        // refNode is the node the new chain is inserted after. For nested lists it is the list
        // item; for preserved text blocks it is the walked node or the one found by
        // findParentNode; otherwise it is the paragraph element.
        Node refNode = null;
        if (nestedListItem) {
          if (isListItem) {
            refNode = textRef;
          } else {
            refNode = textRef.getParent();
          }
        } else if (preserveTextBlock) {
          if (offset - 2 >= 0 && documentModel.charAt(offset - 2) instanceof CharNode && ((CharNode) documentModel.charAt(offset - 2)).isDirty() && !((CharNode) documentModel.charAt(offset - 2)).isVisible()) {
            refNode = current;
          } else if (((HtmlElement) textRef).getTagName().equals("div")) {
            refNode = current;
          } else {
            refNode = documentModel.findParentNode(current, paragraph);
          }


        } else {
          refNode = textRef;
        }



        Node refParentFirstAdd = null;
        if (refNode != null) {
          refParentFirstAdd = refNode.getNextSibling();
        } else if (refNode == null) {
          if (parent.hasChildren()) {
            if (documentModel.getNextParagraph(paragraph) != null)
              refParentFirstAdd = Node.findChildContaining(parent, documentModel.getNextParagraph(paragraph).getElement());
          }
        }

        // Only the outermost clone is attached to the tree directly; each further clone becomes
        // the child of the one before it, so the chain mirrors the original nesting. Styles are
        // resolved as each node is attached.
        parent.insertBefore((Node) addedNodes.first(), refParentFirstAdd);
        firstAdd.resolveStyle(styles, fonts, documentModel.editor);

        int size = addedNodes.size();
        // After this loop current and firstAdd both hold the innermost new node, and the later
        // current != textRef tests compare against that node.
        for (int n = 1; n <= size - 1; n++) {
          current = (HtmlElement) addedNodes.get(n);
          firstAdd.appendChild(current);
          current.resolveStyle(styles, fonts, documentModel.editor);
          firstAdd = current;
        }

        // A pre or div holding text whose next paragraph lies inside it is treated like a list
        // item below, so those following paragraphs are re-pointed too.
        if (((HtmlElement) textRef).getTagName().equals("pre") || ((HtmlElement) textRef).getTagName().equals("div")) {
          if (DocumentEditor.Helper.containsTextNode(paragraph)) {
            LineEntry next = getNext(paragraph);
            if (next != null && next.getElement().isDescendantOf(textRef))
              insideLi = true;
          }
        }

        Node topNode = null;
        Node child1Current = null;
        // With enterFirst, relocation below starts one position later, leaving the character at
        // offset where it is.
        if (enterFirst)
          offset++;

        // Walks the following paragraphs while their element is, or lies inside, the old element.
        // An entry owning the old element itself is re-pointed to the new chain. A one-character
        // entry inside it is moved under the first new node, or the table from findSelfOrSibling
        // is moved when a table is an ancestor. The walk stops at the first paragraph outside, and
        // paraEnd grows to cover each visited entry.
        if (insideLi || nestedListItem) {
          LineEntry next = getNext(paragraph);
          // For nested items whose tag is not 6, textRef points at the list during the walk so the
          // test covers all its items; it is restored after the walk.
          if (nestedListItem && paragraph.getTag() != 6) {
            topNode = textRef;
            textRef = textRef.getParent();
          }
          while (next != null) {
            if (next.getElement() == textRef) {
              paraEnd = next.getEnd();
              if (topNode != null)
                next.setElement(firstAdd.getParent());
              else
                next.setElement(firstAdd);
            } else if (next.getElement().isDescendantOf(textRef)) {
              paraEnd = next.getEnd();
              if (next.getLength() == 1) {
                try {
                  if (((HtmlElement) next.getElement()).hasAncestor("table")) {
                    Node foundTable = ((HtmlElement) next.getElement()).findSelfOrSibling("table");
                    if (textRef.isDescendantOrSelf(foundTable)) {
                      next.getElement().getParent().removeChild(next.getElement(), false);
                      ((Node) addedNodes.first()).appendChild(next.getElement());
                    } else {
                      foundTable.getParent().removeChild(foundTable, false);
                      ((Node) addedNodes.first()).appendChild(foundTable);
                    }
                  } else {
                    next.getElement().getParent().removeChild(next.getElement(), false);
                    ((Node) addedNodes.first()).appendChild(next.getElement());
                  }
                } catch (Exception ex) {
                  ex.printStackTrace();
                }
              }
            } else if (!next.getElement().isDescendantOf(textRef)) {
              break;
            }
            next = getNext(next);
          }

          if (topNode != null)
            textRef = topNode;
        }

        // For a wrapped block the moved span becomes the characters from the previous paragraph's
        // end up to offset instead of those after offset.
        if (isWrappedBlock(model, paragraph, offset)) {
          paraEnd = offset;
          offset = documentModel.getPreviousParagraph(paragraph).getEnd();
        }

        // Each non-newline character, except dirty invisible CharNodes, is passed to relocateNode
        // together with the node returned for the previous character. Newlines owned by the old
        // element are re-pointed to the new chain, or to its first child under an li.
        for (int n = offset; n < paraEnd; n++) {
          Token t = documentModel.charAt(n);
          if (t.getChar() != '\n') {
            if (!(t instanceof CharNode) || !((CharNode) t).isDirty() || ((CharNode) t).isVisible()) {
              child1Current = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, t, child1Current, documentModel);
            }
          } else if (t.getAttributes() == textRef) {
            HtmlElement dstentNode = (HtmlElement) textRef.getParent();
            if (dstentNode.getTagName().equals("li") && (current != textRef || !((HtmlElement) textRef).isBlock()) && !childIsBlock) {
              t.setAttributes(((Node) addedNodes.first()).getFirstChild());
            } else {
              t.setAttributes((Node) addedNodes.first());
            }
          }
        }

        // Queued elements are detached only after all characters have moved; a failure on one is
        // ignored and the rest are still tried.
        if (pendingElements.size() != 0) {
          for (int n = 0; n < pendingElements.size(); n++) {
            Node pendingElementsNode = (Node) pendingElements.elementAt(n);
            try {
              pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
            } catch (Exception ignored) {
            }
          }
        }

        // Non-list paragraphs get the outer new node. A nested item other than the li itself gets
        // that node's first child, which the chain loop attached as the clone of the paragraph
        // element.
        if (!isListItem && !((HtmlElement) textRef.getParent()).getTagName().equals("li") || childIsBlock) {
          return (Node) addedNodes.first();
        }
        if (!((HtmlElement) textRef).getTagName().equals("li") && (current != textRef || !((HtmlElement) textRef).isBlock())) {
          return ((Node) addedNodes.first()).getFirstChild();
        }
        return (Node) addedNodes.first();
      } else {
        // Below the paragraph element: clone the node. When the character two back lies outside
        // it, queue a node for detaching: the clone if shouldWrap holds with 2 but not with 1 and
        // the split is not at the start, otherwise the original.
        addedNodes.insertAt(current.clone(), 0);
        if (previousText != null && previousText != current && !previousText.isDescendantOf(current)) {
          if (DocumentEditor.Helper.shouldWrap(documentModel, paragraph, 2) && offset != paragraph.getStart() && !DocumentEditor.Helper.shouldWrap(documentModel, paragraph, 1)) {
            pendingElements.addElement(addedNodes.first());
          } else {
            pendingElements.addElement(current);
          }
        }
        current = (HtmlElement) current.getParent();
      }
    }

  }

  //---------------------------------------------------

  public LineEntry splitParagraph (int offset, LineEntry paragraph, Model model, boolean enterKey)
  {
    // Split without unwrapping tags first.
    return splitParagraphAt(offset, paragraph, model, enterKey, false);
  }

  /**
   * Splits paragraph at offset into two touching entries: the original object keeps [start,
   * split), and a clone takes [split, end), is inserted right after it and returned. With enterKey
   * the tree is rebuilt by adjustListItem and one half gets the new node; without it both halves
   * keep the same element. Unwrapping example: offset 10 with unwrapTags returning 3 puts the
   * split at 7. adjustListItem is then called at 6 with enterFirst set, which its generic, body
   * and cell paths turn back into 7.
   */
  public LineEntry splitParagraphAt (int offset, LineEntry paragraph, Model model, boolean enterKey, boolean unwrapping)
  {
    DocumentEditor document = (DocumentEditor) model;
    Node liNode = null;
    int startOffset = offset;
    int reCalculateOffset = offset;
    boolean unwrapped = false;

    boolean sourceWrapped = false;
    // Computed before any change, since adjustListItem inserts nodes into the tree whose siblings
    // isWrappedBlock inspects.
    if (isWrappedBlock(model, paragraph, offset)) {
      sourceWrapped = true;
    }
    Token currentToken = document.charAt(offset);
    if (currentToken instanceof CharNode && ((CharNode) currentToken).isDirty() && ((CharNode) currentToken).isVisible()) {
      // a dirty, visible and unlocked character gets a new paragraph of its own
      if (!((CharNode) currentToken).isLocked() && enterKey)
        return splitWithNewParagraph(offset, paragraph, document);
    }

    if (unwrapping) {
      int withoutTags = offset - document.unwrapTags(offset, true);
      reCalculateOffset = withoutTags;
      startOffset = withoutTags - 1;
      unwrapped = true;
    }

    if (enterKey)
      liNode = adjustListItem(startOffset, paragraph, model, unwrapped);

    ParagraphImpl paragraph1 = (ParagraphImpl) paragraph;
    ParagraphImpl paragraph2 = (ParagraphImpl) paragraph1.clone();

    boolean oneTextNode = false;
    // Measured against the original end, before setEnd shortens the first half.
    if (offset == paragraph.getEnd() - 1)
      oneTextNode = true;

    paragraph1.setEnd(reCalculateOffset);
    paragraph2.setStart(reCalculateOffset);
    if (enterKey) {
      // A wrapped source gives the new node to the first half and leaves the second with the old
      // element; otherwise the second half owns the new node.
      if (sourceWrapped) {
        paragraph1.setElement(liNode);
      } else {
        paragraph2.setElement(liNode);
      }

      // Tag and list type are recomputed only when the first half is not a list and the split was
      // at the last position or the paragraph had tag 6 or 8. A second half owning an li gets tag
      // 6 and a list type from its ul or ol ancestors. Otherwise whichever half got the new node
      // takes its tag from the element name and the NORMAL type.
      if (!paragraph1.isList() && (oneTextNode || paragraph1.getTag() == 6 || paragraph1.getTag() == 8)) {
        if (((HtmlElement) paragraph2.getElement()).getTagName().equals("li")) {
          paragraph2.setTag((byte) 6);
          Node listNode = paragraph2.getElement();
          // With both ul and ol ancestors, the choice rests on whether the ul found by
          // findNextSibling reports containsSibling for the ol; true gives bullets.
          if (((HtmlElement) listNode).hasAncestor("ul") && ((HtmlElement) listNode).hasAncestor("ol")) {
            HtmlElement parent1 = (HtmlElement) ((HtmlElement) listNode).findNextSibling("ul");
            HtmlElement parent2 = (HtmlElement) ((HtmlElement) listNode).findNextSibling("ol");
            if (parent1.containsSibling(parent2))
              paragraph2.applyStyle(ListType.BULLET_LIST);
            else
              paragraph2.applyStyle(ListType.NUMBERED_LIST);
          } else if (((HtmlElement) listNode).hasAncestor("ul")) {
            paragraph2.applyStyle(ListType.BULLET_LIST);
          } else if (((HtmlElement) listNode).hasAncestor("ol")) {
            paragraph2.applyStyle(ListType.NUMBERED_LIST);
          }
        } else {
          if (sourceWrapped) {
            applyTagType(paragraph1);
            paragraph1.applyStyle(ListType.NORMAL);
          } else {
            applyTagType(paragraph2);
            paragraph2.applyStyle(ListType.NORMAL);
          }
        }
      } else if (BlockElement.isTextBlockTag(((HtmlElement) paragraph2.getElement()).getTagName())) {
        applyTagType(paragraph2);
      }
    }


    // The ranges already touch (first ends where the clone starts, clone ends at the old end), so
    // no shift is needed.
    insertAfter(paragraph1, paragraph2);
    return paragraph2;
  }

  //---------------------------------------------------

  private void applyTagType (LineEntry paragraph)
  {
    // Maps the element's tag name to the tag code read back by getTagLevel: p 15, h1 to h6 0 to 5,
    // div 8, pre 7, any other block 6. Other elements leave the tag unchanged.
    String name = ((HtmlElement) paragraph.getElement()).getTagName();
    if (name.equals("p"))
      paragraph.setTag((byte) 15);
    else if (name.equals("h1"))
      paragraph.setTag((byte) 0);
    else if (name.equals("h2"))
      paragraph.setTag((byte) 1);
    else if (name.equals("h3"))
      paragraph.setTag((byte) 2);
    else if (name.equals("h4"))
      paragraph.setTag((byte) 3);
    else if (name.equals("h5"))
      paragraph.setTag((byte) 4);
    else if (name.equals("h6"))
      paragraph.setTag((byte) 5);
    else if (name.equals("div"))
      paragraph.setTag((byte) 8);
    else if (name.equals("pre"))
      paragraph.setTag((byte) 7);
    else if (((HtmlElement) paragraph.getElement()).isBlock())
      paragraph.setTag((byte) 6);
  }

  //---------------------------------------------------

  private LineEntry splitWithNewParagraph (int offset, LineEntry paragraph, DocumentEditor document)
  {
    // Splits by placing a new empty p before the element of the paragraph at offset and giving it
    // to the first half. The second half keeps the old element with tag 6 and the NORMAL type.
    // Only the character before offset, the last of the first half, is re-pointed to the new p; no
    // characters move. Example: [10,20) split at 14 gives [10,14) owning the new p and [14,20)
    // owning the old element.
    BlockElement newLiNode = new BlockElement("p");
    Node liNode = document.findParagraph(offset).getElement();

    liNode.getParent().insertBefore(newLiNode, liNode);
    Hashtable styles = document.formatter.getStyles();
    Hashtable fonts = document.formatter.getFonts();
    newLiNode.resolveStyle(styles, fonts, document.editor);
    ParagraphImpl paragraph1 = (ParagraphImpl) paragraph;
    ParagraphImpl paragraph2 = (ParagraphImpl) paragraph1.clone();
    paragraph1.setEnd(offset);
    paragraph2.setStart(offset);

    paragraph1.setElement(newLiNode);
    paragraph2.setElement(liNode);

    paragraph1.setTag((byte) 15);
    paragraph2.setTag((byte) 6);
    paragraph2.applyStyle(ListType.NORMAL);
    insertAfter(paragraph1, paragraph2);
    document.charAt(offset - 1).setAttributes(newLiNode);
    return paragraph2;
  }

  //---------------------------------------------------

  public boolean isWrappedBlock (Model model, LineEntry paragraph, int offset)
  {
    // Decides in order. False for a non-div non-block element, for a paragraph with no text node,
    // for a block-like element where countSiblings gives zero, or for a split at the last
    // position. True when shouldWrap holds with 2. Otherwise true unless a next paragraph exists
    // whose element is not this element's next sibling.
    if (!(((HtmlElement) paragraph.getElement()).getTagName().equals("div") || ((HtmlElement) paragraph.getElement()).isBlock())) {
      return false;
    }
    if (!DocumentEditor.Helper.containsTextNode(paragraph))
      return false;

    DocumentEditor document = (DocumentEditor) model;
    if (((HtmlElement) paragraph.getElement()).isBlockLike() && DocumentEditor.Helper.countSiblings(document, paragraph) == 0) {
      return false;
    }
    if (paragraph.getEnd() - 1 == offset)
      return false;

    if (DocumentEditor.Helper.shouldWrap(document, paragraph, 2)) {
      return true;
    }
    LineEntry nextParagraph = document.getNextParagraph(paragraph);

    if (nextParagraph != null) {
      if (((HtmlElement) paragraph.getElement()).getNextSibling() != nextParagraph.getElement()) {
        return false;
      }
    }
    return true;
  }

  //---------------------------------------------------

  private Node wrapContent (ElementList topNodes, ElementList addedNodes, Vector pendingElements,
                            int offset, LineEntry paragraph, DocumentEditor documentEditor)
  {
    // Used for a block where countSiblings gives zero, split in its middle. The new chain is
    // appended as the last child of the paragraph element, and characters from offset up to, but
    // not including, the last position move into it. For a block element a newline owned by the
    // new chain is then inserted two before the end, and the entry is cut after it; the second
    // part keeps the old element and is redrawn through applySegment.
    Hashtable styles = documentEditor.formatter.getStyles();
    Hashtable fonts = documentEditor.formatter.getFonts();
    Node textRef = paragraph.getElement();
    HtmlElement child;

    textRef.appendChild((Node) addedNodes.first());
    ((HtmlElement) addedNodes.first()).resolveStyle(styles, fonts, documentEditor.editor);
    int size = addedNodes.size();
    Node firstChild = (Node) addedNodes.first();
    for (int n = 1; n <= size - 1; n++) {
      child = (HtmlElement) addedNodes.get(n);
      firstChild.appendChild(child);
      child.resolveStyle(styles, fonts, documentEditor.editor);
      firstChild = child;
    }

    int paraEnd = paragraph.getEnd() - 1;
    Token charAt;

    Node previousText;
    // Seeds relocateNode with the node of the character before offset, or with the paragraph
    // element at offset 0.
    if (offset - 1 >= 0)
      previousText = documentEditor.charAt(offset - 1).getAttributes();
    else
      previousText = textRef;

    for (int n = offset; n < paraEnd; n++) {
      charAt = documentEditor.charAt(n);
      if (!(charAt.getChar() == '\n')) {
        if (!(charAt instanceof CharNode) || !((CharNode) charAt).isDirty() || ((CharNode) charAt).isVisible()) {
          previousText = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, charAt, previousText, documentEditor);
        }
      } else if (charAt.getAttributes() == textRef) {
        charAt.setAttributes((Node) addedNodes.first());
      }
    }

    // Example: for [10,20) paraEnd is 18 and the new newline goes at 18. If extendParagraphAt
    // grows this entry to [10,21), the original is cut to [10,19) and the clone taken after the
    // extension gets [19,21).
    paraEnd = paragraph.getEnd() - 2;
    charAt = documentEditor.charAt(paraEnd);

    if (!(charAt instanceof CharNode)) {
    }

    if (((HtmlElement) textRef).isBlock()) {
      Token charToAppend = new Token('\n', (Node) addedNodes.first());
      documentEditor.elements.insertAt(charToAppend, paraEnd);
      documentEditor.paragraphs.extendParagraphAt(paraEnd, 1);

      // Exceptions in this block are swallowed, so the inserted newline and the extended range
      // stay even if the cut stops partway.
      try {
        ParagraphImpl paragraph1 = (ParagraphImpl) paragraph;
        ParagraphImpl paragraph2 = (ParagraphImpl) paragraph1.clone();
        paragraph1.setEnd(paraEnd + 1);
        paragraph2.setStart(paraEnd + 1);
        insertAfter(paragraph1, paragraph2);
        paragraph2.setElement(textRef);
        LineEntry[] paragraphs = getParagraphs(paraEnd, 2);
        // if paragraph is inside a table, set it in the table as well
        TableModel tableModel = documentEditor.getElementAt(paraEnd);
        if (tableModel != null) {
          if (tableModel.getCellAt(paraEnd) != null)
            tableModel.getCellAt(paraEnd).addParagraph(paragraph2);
        }
        // The segment covers the two positions from paraEnd together with the entries found there,
        // so the view is updated over both halves.
        TextNode textNode = new TextNode(paraEnd, 2, paragraphs, TextNode.NODE_NORMAL);
        documentEditor.editor.getComponent().applySegment(textNode, true, true, false);
      } catch (Exception ignored) {
      }
    }

    if (addedNodes.size() != 0) {
      for (int n = 0; n < pendingElements.size(); n++) {
        Node pendingElementsNode = (Node) pendingElements.elementAt(n);
        try {
          pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
        } catch (Exception ignored) {
        }
      }
    }

    return (Node) addedNodes.first();
  }

  /**
   * Places the new chain inside the div paragraph element, before the div's child that holds the
   * next paragraph's element, or with a null reference when the next paragraph lies elsewhere or
   * there is none. It then moves the characters from offset up to the position before the last
   * into the chain and detaches queued elements.
   */
  private Node wrapDiv (ElementList topNodes, ElementList addedNodes, Vector pendingElements,
                        int offset, LineEntry paragraph, DocumentEditor documentModel)
  {
    Node textRef = paragraph.getElement();
    Node child1Previous = null;
    Node child1Current;
    Hashtable styles = documentModel.formatter.getStyles();
    Hashtable fonts = documentModel.formatter.getFonts();
    HtmlElement current = (HtmlElement) addedNodes.first();
    HtmlElement t = null;
    int paraEnd = paragraph.getEnd() - 1;
    LineEntry nextParagraph = documentModel.getNextParagraph(paragraph);
    Node targetChild = null;
    if (nextParagraph != null) {
      Node added1Next = nextParagraph.getElement();
      if (added1Next.isDescendantOf(textRef)) {
        Node tNext = added1Next;
        // Climbs from the next paragraph's element to the div's direct child, so the insertion
        // reference is a real child of the div.
        while (tNext.getParent() != textRef) {
          tNext = tNext.getParent();
        }
        targetChild = tNext;
      } else {
        targetChild = null;
      }
    } else {
      targetChild = null;
    }

    textRef.insertBefore((Node) addedNodes.first(), targetChild);
    current.resolveStyle(styles, fonts, documentModel.editor);
    int size = addedNodes.size();
    for (int n = 1; n <= size - 1; n++) {
      t = (HtmlElement) addedNodes.get(n);
      current.appendChild(t);
      t.resolveStyle(styles, fonts, documentModel.editor);
      current = t;
    }

    child1Current = null;
    // The last position is not moved and stays with the old element.
    for (int n = offset; n < paraEnd; n++) {
      Token charAt = documentModel.charAt(n);
      if (charAt.getChar() != '\n') {
        if (!(charAt instanceof CharNode) || !((CharNode) charAt).isDirty() || ((CharNode) charAt).isVisible()) {
          child1Previous = child1Current;
          child1Current = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, charAt, child1Previous, documentModel);
        }
      } else if (charAt.getAttributes() == textRef) {
        charAt.setAttributes((Node) addedNodes.first());
      }
    }

    if (pendingElements.size() != 0) {
      for (int n = 0; n < pendingElements.size(); n++) {
        Node pendingElementsNode = (Node) pendingElements.elementAt(n);
        try {
          pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
        } catch (Exception ignored) {
        }
      }
    }

    return (Node) addedNodes.first();
  }

  /**
   * Inserts the new chain into the li paragraph element when the paragraph holds a text node,
   * otherwise into its parent, before the child that holds the next paragraph. When the element
   * contains list items, the siblings after the split point move under the first new node until
   * the next li. That li's children are merged in by moveAllChildren unless it owns the paragraph
   * at offset or already holds the new node. Characters from offset through the last position are
   * then relocated.
   */
  private Node wrapListItem (ElementList topNodes, ElementList addedNodes, Vector pendingElements,
                             int offset, LineEntry paragraph, DocumentEditor documentModel)
  {
    Node textRef = paragraph.getElement();
    Node parentRef = textRef.getParent();
    Node child1Previous = null;
    Node child1Current;
    Hashtable styles = documentModel.formatter.getStyles();
    Hashtable fonts = documentModel.formatter.getFonts();
    HtmlElement current = (HtmlElement) addedNodes.first();
    HtmlElement t = null;
    int paraEnd = paragraph.getEnd() - 1;

    boolean oneTextNode = false;
    if (offset == paraEnd)
      oneTextNode = true;

    Node liNode;
    LineEntry nextParagraph = documentModel.getNextParagraph(paragraph);
    Node targetChild = null;
    if (nextParagraph != null) {
      Node added1Next = nextParagraph.getElement();
      if (added1Next.isDescendantOf(textRef)) {
        Node tNext = added1Next;
        while (tNext.getParent() != textRef) {
          tNext = tNext.getParent();
        }
        targetChild = tNext;
      } else if (added1Next.isDescendantOf(parentRef) && !DocumentEditor.Helper.containsTextNode(paragraph)) {
        Node tNext = added1Next;
        while (tNext.getParent() != parentRef) {
          tNext = tNext.getParent();
        }
        targetChild = tNext;
      } else {
        targetChild = null;
      }
    } else {
      targetChild = null;
    }

    if (DocumentEditor.Helper.containsTextNode(paragraph)) {
      liNode = textRef;
    } else {
      liNode = parentRef;
    }

    liNode.insertBefore((Node) addedNodes.first(), targetChild);
    current.resolveStyle(styles, fonts, documentModel.editor);
    int size = addedNodes.size();
    for (int n = 1; n <= size - 1; n++) {
      t = (HtmlElement) addedNodes.get(n);
      current.appendChild(t);
      t.resolveStyle(styles, fonts, documentModel.editor);
      current = t;
    }

    //now check Tokens in new paragraph
    try {
      HtmlElement charAtPosition = (HtmlElement) documentModel.charAt(offset).getAttributes();
      Node top = null;
      if (offset - 2 >= 0) {
        top = documentModel.charAt(offset - 2).getAttributes();
      } else {
        top = textRef;
      }

      Node insertPath = null;
      boolean nestedBlock = false;
      // When the character two back is not inside the node at offset, the split crosses a nested
      // block. top climbs to the node directly under an li, and insertPath climbs from the node at
      // offset to just below top. If insertPath turns out to lie in top or reaches the paragraph
      // element, the nested case is dropped; a kept insertPath is detached after the moves.
      if (!(top == charAtPosition || top.isDescendantOf(charAtPosition))) {
        nestedBlock = true;
        insertPath = charAtPosition;
        if (top != charAtPosition) {
          while (!((HtmlElement) top.getParent()).getTagName().equals("li") && !((HtmlElement) top).getTagName().equals("li")) {
            top = top.getParent();
          }
        }
        while (insertPath.getParent() != top && insertPath.getParent() != textRef) {
          if (insertPath.isDescendantOf(top) || insertPath == textRef) {
            nestedBlock = false;
            break;
          }
          insertPath = insertPath.getParent();
        }
      }


      if (((HtmlElement) textRef).containsListItem()) {
        if (charAtPosition.getTagName().equals("li") || ((HtmlElement) charAtPosition.getParent()).getTagName().equals("li")) {
        } else {
          // Climbs to the li or to the node directly under one, so the moves below work on whole
          // items.
          while (true) {
            charAtPosition = (HtmlElement) charAtPosition.getParent();
            if (((HtmlElement) charAtPosition.getParent()).getTagName().equals("li")) break;
            if (charAtPosition.getTagName().equals("li")) break;
          }
        }
        Node top1 = (Node) addedNodes.first();
        Node child2 = charAtPosition;
        Node child2Next = null;
        if (((HtmlElement) child2).getTagName().equals("li")) {
          // At the last position the search runs backwards for the first character owned by
          // another node and starts from the sibling after its item-level node. Elsewhere it runs
          // forwards and starts from that node itself.
          if (oneTextNode) {
            for (int j = offset; j >= paragraph.getStart(); j--) {
              Node tokenNode = documentModel.charAt(j).getAttributes();
              if (tokenNode != child2) {
                while (!((HtmlElement) tokenNode).getTagName().equals("li") && !((HtmlElement) tokenNode.getParent()).getTagName().equals("li")) {
                  tokenNode = tokenNode.getParent();
                }
                child2 = tokenNode.getNextSibling();
                break;
              }
            }
          } else {
            for (int j = offset; j < paraEnd; j++) {
              Node tokenNode = documentModel.charAt(j).getAttributes();
              if (tokenNode != child2) {
                while (!((HtmlElement) tokenNode).getTagName().equals("li") && !((HtmlElement) tokenNode.getParent()).getTagName().equals("li")) {
                  tokenNode = tokenNode.getParent();
                }
                child2 = tokenNode;
                break;
              }
            }
          }
        } else {
          child2 = ((HtmlElement) child2).getNextSibling();
        }

        // child2Next is read before child2 is moved, so the walk continues from the old position.
        do {
          if (child2Next != null)
            child2 = child2Next;
          if (child2 == null)
            break;
          if (((HtmlElement) child2).getTagName().equals("li")) {
            if (documentModel.getParagraphAt(offset).getElement() != child2) {
              if (!top1.isDescendantOf(child2))
                DocumentEditor.Helper.moveAllChildren(child2, top1, documentModel);
            }
            break;
          } else {
            child2Next = child2.getNextSibling();
            top1.appendChild(child2.getParent().removeChild(child2, false));
            DocumentEditor.Helper.applyStylesInRange((HtmlElement) child2, documentModel.getRange().getStart(), documentModel.getRange().getEnd(), documentModel.getEditor());
          }
        }
        while (child2Next != null);
        if (nestedBlock) {
          insertPath.getParent().removeChild(insertPath, false);
        }
      }
    } catch (Exception ignored) {
    }

    // Exceptions from the rearranging above are ignored, so relocation below still runs on a
    // partly rearranged tree.
    child1Previous = null;
    child1Current = null;

    // Unlike the other wrap methods, this loop includes the last position.
    for (int n = offset; n <= paraEnd; n++) {
      Token charAt = documentModel.charAt(n);
      if (charAt.getChar() != '\n') {
        if (!(charAt instanceof CharNode) || !((CharNode) charAt).isDirty() || ((CharNode) charAt).isVisible()) {
          child1Previous = child1Current;
          child1Current = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, charAt, child1Previous, documentModel);
        }
      } else if (charAt.getAttributes() == textRef) {
        HtmlElement dstentNode = (HtmlElement) textRef.getParent();
        // t is the innermost new node here, or null when the chain has a single node.
        if (dstentNode.getTagName().equals("li") && (t != textRef || !((HtmlElement) textRef).isBlock())) {
          charAt.setAttributes(((Node) addedNodes.first()).getFirstChild());
        } else {
          charAt.setAttributes((Node) addedNodes.first());
        }
      }
    }

    if (pendingElements.size() != 0) {
      for (int n = 0; n < pendingElements.size(); n++) {
        Node pendingElementsNode = (Node) pendingElements.elementAt(n);
        try {
          pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
        } catch (Exception ignored) {
        }
      }
    }

    if (((HtmlElement) textRef).getTagName().equals("li") || (t == textRef && ((HtmlElement) textRef).isBlock())) {
      return (Node) addedNodes.first();
    }

    return ((Node) addedNodes.first()).getFirstChild();
  }

  /**
   * Inserts the new chain into the td paragraph element. The reference comes from the first
   * character from offset on inside the paragraph element, climbed to the cell's direct child and
   * then stepped to its next sibling unless the split is at the start. Failing that, and only when
   * this is not the cell's last paragraph, it comes from the next paragraph's element climbed to
   * the td's child. Characters up to the end move without the dirty CharNode filter.
   */
  private Node wrapCell (ElementList topNodes, ElementList addedNodes, Vector pendingElements,
                         int offset, LineEntry paragraph, DocumentEditor documentModel, boolean enterKey)
  {
    Hashtable styles = documentModel.formatter.getStyles();
    Hashtable fonts = documentModel.formatter.getFonts();
    Node child1Previous = null;
    HtmlElement current = (HtmlElement) addedNodes.first();
    HtmlElement t = null;

    Node textRef = paragraph.getElement();

    TableModel tableModel = documentModel.getElementAt(offset);
    TableModel.TableCell tableCell = tableModel.getCellAt(offset);

    Node targetChild = null;
    if (paragraph.getEnd() == offset + 1) {
      targetChild = null;
    } else if (tableCell.lastParagraph() != paragraph) {
      int paraEnd = paragraph.getEnd() - 1;
      Token charAt = null;
      int newOffset = 0;
      for (int n = offset; n < paraEnd; n++) {
        charAt = documentModel.charAt(n);
        if (charAt.getAttributes().isDescendantOf(paragraph.getElement())) {
          newOffset = n;
          break;
        }
      }

      // Zero serves as the not-found marker for newOffset.
      if (newOffset != 0) {
        HtmlElement t1 = (HtmlElement) documentModel.charAt(newOffset).getAttributes();
        while (!((HtmlElement) t1.getParent()).getTagName().equals("td")) {
          t1 = (HtmlElement) t1.getParent();
        }
        targetChild = t1;
      } else {
        targetChild = null;
      }

    } else {
      targetChild = null;
    }

    if (targetChild == null) {
      LineEntry nextParagraph = documentModel.getNextParagraph(paragraph);
      if (tableCell.lastParagraph() != paragraph && nextParagraph != null) {
        Node t2 = nextParagraph.getElement();
        if (t2.getParent() != textRef) {
          while (t2.getParent() != textRef) {
            t2 = t2.getParent();
          }
          targetChild = t2;
        } else {
          targetChild = nextParagraph.getElement();
        }
      }
    } else {
      if (offset != paragraph.getStart())
        targetChild = targetChild.getNextSibling();
    }

    // Incremented after the reference is chosen, so the search above still starts at the original
    // offset.
    if (enterKey) offset++;
    textRef.insertBefore((Node) addedNodes.first(), targetChild);
    current.resolveStyle(styles, fonts, documentModel.editor);
    int size = addedNodes.size();
    int paraEnd = paragraph.getEnd();
    for (int n = 1; n <= size - 1; n++) {
      t = (HtmlElement) addedNodes.get(n);
      current.appendChild(t);
      t.resolveStyle(styles, fonts, documentModel.editor);
      current = t;
    }

    Node child1Current = null;
    for (int n = offset; n < paraEnd; n++) {
      Token charAt = documentModel.charAt(n);
      if (charAt.getChar() != '\n') {
        child1Previous = child1Current;
        child1Current = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, charAt, child1Previous, documentModel);
      } else if (charAt.getAttributes() == textRef) {
        charAt.setAttributes((Node) addedNodes.first());
      }
    }

    if (pendingElements.size() != 0) {
      for (int n = 0; n < pendingElements.size(); n++) {
        Node pendingElementsNode = (Node) pendingElements.elementAt(n);
        try {
          pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
        } catch (Exception ignored) {
        }
      }
    }

    return (Node) addedNodes.first();
  }

  /**
   * Same placement scheme as wrapCell, with body as the container and no last-paragraph limit. The
   * reference is found from the first character inside the paragraph element or from the next
   * paragraph, in each case climbed to a direct child of body. Characters from offset, or offset +
   * 1 with enterKey, up to the end are relocated without the dirty CharNode filter.
   */
  private Node wrapBody (ElementList topNodes, ElementList addedNodes, Vector pendingElements,
                         int offset, LineEntry paragraph, DocumentEditor documentModel, boolean enterKey)
  {
    Hashtable styles = documentModel.formatter.getStyles();
    Hashtable fonts = documentModel.formatter.getFonts();
    HtmlElement current = (HtmlElement) addedNodes.first();
    HtmlElement t = null;

    Node textRef = paragraph.getElement();
    Node targetNode = null;

    if (paragraph.getEnd() != offset + 1) {
      Token charAt = null;
      int paraEnd = paragraph.getEnd() - 1;

      int newOffset = 0;
      for (int n = offset; n < paraEnd; n++) {
        charAt = documentModel.charAt(n);
        if (charAt.getAttributes().isDescendantOf(paragraph.getElement())) {
          newOffset = n;
          break;
        }
      }

      if (newOffset != 0) {
        HtmlElement t1 = (HtmlElement) documentModel.charAt(newOffset).getAttributes();
        while (!((HtmlElement) t1.getParent()).getTagName().equals("body")) {
          t1 = (HtmlElement) t1.getParent();
        }
        targetNode = t1;
      } else {
        targetNode = null;
      }

    } else {
      targetNode = null;
    }

    if (targetNode == null) {
      LineEntry nextParagraph = documentModel.getNextParagraph(paragraph);
      if (nextParagraph != null) {
        Node t2 = nextParagraph.getElement();
        if (t2.getParent() != textRef) {
          // Climbs until the parent is body, so the reference is the body child holding the next
          // paragraph.
          while (true) {
            if (((HtmlElement) t2.getParent()).getTagName().equals("body")) break;
            t2 = t2.getParent();
          }
          targetNode = t2;
        } else {
          targetNode = nextParagraph.getElement();
        }
      }
    } else {
      if (offset != paragraph.getStart())
        targetNode = targetNode.getNextSibling();
    }

    if (enterKey) offset++;
    textRef.insertBefore((Node) addedNodes.first(), targetNode);
    current.resolveStyle(styles, fonts, documentModel.editor);
    int size = addedNodes.size();
    int paraEnd = paragraph.getEnd();
    for (int n = 1; n <= size - 1; n++) {
      t = (HtmlElement) addedNodes.get(n);
      current.appendChild(t);
      t.resolveStyle(styles, fonts, documentModel.editor);
      current = t;
    }

    Node child1Previous = null;
    Node child1Current = null;
    for (int n = offset; n < paraEnd; n++) {
      Token charAt = documentModel.charAt(n);
      if (charAt.getChar() != '\n') {
        child1Previous = child1Current;
        child1Current = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, charAt, child1Previous, documentModel);
      } else if (charAt.getAttributes() == textRef) {
        charAt.setAttributes((Node) addedNodes.first());
      }
    }

    if (pendingElements.size() != 0) {
      for (int n = 0; n < pendingElements.size(); n++) {
        Node pendingElementsNode = (Node) pendingElements.elementAt(n);
        try {
          pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
        } catch (Exception ignored) {
        }
      }
    }

    return (Node) addedNodes.first();
  }

  /**
   * Places the new chain for a block paragraph element in one of three ways, then relocates
   * characters and detaches queued elements as the other wrap methods do.
   */
  private Node wrapListItems (ElementList topNodes, ElementList addedNodes, Vector pendingElements,
                              int offset, LineEntry paragraph, DocumentEditor documentModel)
  {

    Node textRef = paragraph.getElement();
    Node parentRef = textRef;
    Hashtable styles = documentModel.formatter.getStyles();
    Hashtable fonts = documentModel.formatter.getFonts();
    Node child1Previous = null;
    Node child1Current = null;

    HtmlElement current = (HtmlElement) addedNodes.first();
    HtmlElement t = null;
    int paraEnd = paragraph.getEnd() - 1;

    Node targetChild = null;
    boolean currentInserted = false;
    LineEntry nextParagraph = documentModel.getNextParagraph(paragraph);

    // After a dirty invisible CharNode two back, the chain goes into the element's parent right
    // after the element. When shouldWrap holds with 2, it goes inside the element before the node
    // following the previous paragraph's element. Otherwise it goes before the element's child
    // holding the next paragraph.
    if (offset - 2 >= 0 && documentModel.charAt(offset - 2) instanceof CharNode && ((CharNode) documentModel.charAt(offset - 2)).isDirty() && !((CharNode) documentModel.charAt(offset - 2)).isVisible()) {
      targetChild = textRef.getNextSibling();
      currentInserted = true;
    } else if (DocumentEditor.Helper.shouldWrap(documentModel, paragraph, 2)) {
      LineEntry previous = documentModel.getPreviousParagraph(paragraph);
      if (previous != null)
        targetChild = previous.getElement().getNextSibling();
    } else if (nextParagraph != null) {
      Node added1Next = nextParagraph.getElement();
      if (added1Next.isDescendantOf(textRef)) {
        Node tNext = added1Next;
        while (tNext.getParent() != textRef) {
          tNext = tNext.getParent();
        }
        targetChild = tNext;
      } else {
        targetChild = null;
      }
    } else {
      targetChild = null;
    }

    if (currentInserted)
      parentRef.getParent().insertBefore((Node) addedNodes.first(), targetChild);
    else
      parentRef.insertBefore((Node) addedNodes.first(), targetChild);
    current.resolveStyle(styles, fonts, documentModel.editor);
    int size = addedNodes.size();
    for (int n = 1; n <= size - 1; n++) {
      t = (HtmlElement) addedNodes.get(n);
      current.appendChild(t);
      t.resolveStyle(styles, fonts, documentModel.editor);
      current = t;
    }

    boolean insertLast = false;

    // A wrapped block moves the text before the split instead, from the previous paragraph's end
    // to offset, and then restyles the node that follows the chain.
    if (isWrappedBlock(documentModel, paragraph, offset)) {
      paraEnd = offset;
      offset = documentModel.getPreviousParagraph(paragraph).getEnd();
      insertLast = true;
    }

    child1Current = null;

    for (int n = offset; n < paraEnd; n++) {
      Token charAt = documentModel.charAt(n);
      if (charAt.getChar() != '\n') {
        if (!(charAt instanceof CharNode) || !((CharNode) charAt).isDirty() || ((CharNode) charAt).isVisible()) {
          child1Previous = child1Current;
          child1Current = DocumentEditor.Helper.relocateNode(topNodes, addedNodes, charAt, child1Previous, documentModel);
        }
      } else if (charAt.getAttributes() == textRef) {
        charAt.setAttributes((Node) addedNodes.first());
      }
    }

    if (pendingElements.size() != 0) {
      for (int n = 0; n < pendingElements.size(); n++) {
        Node pendingElementsNode = (Node) pendingElements.elementAt(n);
        try {
          pendingElementsNode.getParent().removeChild(pendingElementsNode, false);
        } catch (Exception ignored) {
        }
      }
    }

    // current is the innermost new node here; its next sibling is restyled only when the node is
    // attached and has one.
    if (insertLast && !(current.getParent() == null || current.getNextSibling() == null)) {
      ((HtmlElement) current.getNextSibling()).resolveStyle(styles, fonts, documentModel.editor);
    }
    return (Node) addedNodes.first();
  }

  /**
   * True only for a split strictly inside a block element where countSiblings gives zero; the
   * first and last positions never take this path.
   */
  private boolean needsWrapper (DocumentEditor documentModel, int offset, LineEntry paragraph)
  {
    if (paragraph.getStart() == offset || paragraph.getEnd() - 1 == offset)
      return false;
    if (((HtmlElement) paragraph.getElement()).isBlock() && DocumentEditor.Helper.countSiblings(documentModel, paragraph) == 0)
      return true;

    return false;
  }


  public Enumeration elements ()
  {
    return paragraphs.elements();
  }

  //---------------------------------------------------

  public void appendParagraph (LineEntry paragraph, int offset, int length)
  {
    // Adds the entry at the end without touching any range, so neighbouring ranges are not
    // adjusted here.
    paragraphs.append(paragraph);
  }

  //---------------------------------------------------

  public void deleteChars (int offset, int length)
  {
    // Shrinks only the entry containing offset by length and shifts the later ones back, then
    // drops every entry left empty. Example: with [0,5) and [5,9), deleting 2 at offset 6 makes
    // the second entry [5,7).
    ParagraphImpl paragraph = findParagraph(offset);
    paragraph.setEnd(paragraph.getEnd() - length);
    shiftFollowing(paragraph);

    Enumeration keymapEnum = paragraphs.elements();
    while (keymapEnum.hasMoreElements()) {
      ParagraphImpl item = (ParagraphImpl) keymapEnum.nextElement();
      if (item.isEmpty())
        paragraphs.remove(item);
    }
  }

  //---------------------------------------------------

  public void removeParagraph (LineEntry paragraph)
  {
    // The range is zeroed before removal, so anything still holding this object sees it as empty
    // and precedes returns false for it.
    ParagraphImpl oldParagraph = (ParagraphImpl) paragraph;
    oldParagraph.setRange(0, 0);
    paragraphs.remove(oldParagraph);
  }

  //---------------------------------------------------

  public void mergeEnd (LineEntry paragraph1, LineEntry paragraph2)
  {
    // Grows paragraph1 by paragraph2's length only; paragraph2 is not removed and no later entry
    // is shifted here. Example: [0,5) and [5,9) make the first [0,9).
    ParagraphImpl pa = (ParagraphImpl) paragraph1;
    ParagraphImpl pb = (ParagraphImpl) paragraph2;

    pa.setEnd(pa.getEnd() + pb.getEnd() - pb.getStart());
  }

  //---------------------------------------------------

  public void copyFormat (LineEntry sourceParagraph,
      LineEntry targetParagraph)
  {
    ((ParagraphImpl) targetParagraph).copyFrom((ParagraphImpl) sourceParagraph);
  }

  /**
   * Copies list type, tag, margins and spacing from the given entry onto the entry at offset; that
   * entry keeps its own range and element.
   */
  public void replaceParagraph (int offset, LineEntry paragraph)
  {
    ParagraphImpl newParagraph = (ParagraphImpl) paragraph;
    findParagraph(offset).copyFrom(newParagraph);
  }

  /**
   * Moves each entry after the given one so it starts where its predecessor ends, keeping its
   * length. Example: [0,7), [5,9), [9,12) after the first grew by 2 become [0,7), [7,11), [11,14).
   */
  public void shiftFollowing (ParagraphImpl paragraph)
  {
    try {
      Enumeration keymapEnum = paragraphs.elements();
      ParagraphImpl next = null;

      while (keymapEnum.hasMoreElements()) {
        if (keymapEnum.nextElement() == paragraph) {
          // No hasMoreElements check here; when the given entry is last, the Enumeration contract
          // has nextElement throw NoSuchElementException, which the catch treats as nothing to
          // shift.
          next = (ParagraphImpl) keymapEnum.nextElement();
          break;
        }
      }

      ParagraphImpl previous = paragraph;
      while (true) {
        next.shift(previous.getEnd() - next.getStart());
        previous = next;

        if (!keymapEnum.hasMoreElements())
          return;
        next = (ParagraphImpl) keymapEnum.nextElement();
      }

    } catch (NoSuchElementException e) {
      // no problem... no more elements left.
    }
  }

  //---------------------------------------------------

  protected void insertBefore (ParagraphImpl a, ParagraphImpl b)
  {
    // Inserts b at a's index, so b ends up directly before a; an IllegalArgumentException from the
    // list is ignored.
    try {
      int index = paragraphs.indexOf(a);
      paragraphs.insertAt(b, index);
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Inserts b at the index after a, so b directly follows a; an IllegalArgumentException from the
   * list is ignored.
   */
  protected void insertAfter (ParagraphImpl a, ParagraphImpl b)
  {
    try {
      int index = paragraphs.indexOf(a) + 1;
      paragraphs.insertAt(b, index);
    } catch (IllegalArgumentException e) {
    }
  }

  //---------------------------------------------------

  protected static class ParagraphImpl
      implements LineEntry, ViewState, Cloneable
  {
    /**
     * With end, a half-open range [start, end); the entry is empty when the two are equal.
     */
    protected int start = 0;
    protected int end = 0;
    protected ListType listType = null;
    /**
     * Tag code, 15 by default; getTagLevel lists the codes in use.
     */
    protected byte tag = 15;
    protected int leftMargin = 0;
    protected int rightMargin = 0;
    protected int bottomSpacing = 0;
    protected int firstLineIndent = 0;
    protected int topSpacing = 0;
    /**
     * Tree node that owns this paragraph; getListStyle reads the alignment from it.
     */
    protected Node element;


    /**
     * listStyle is not stored and element stays null; the alignment is read from the element once
     * one is set.
     */
    private ParagraphImpl (ListType listType, byte tag,
                           EditorConstants.Alignment listStyle,
                           int leftMargin, int firstLineIndent, int rightMargin,
                           int topSpacing, int bottomSpacing, int start, int end)
    {
      this.listType = listType;
      this.tag = tag;
      this.leftMargin = leftMargin;
      this.firstLineIndent = firstLineIndent;
      this.rightMargin = rightMargin;
      this.topSpacing = topSpacing;
      this.bottomSpacing = bottomSpacing;
      this.start = start;
      this.end = end;
    }

    //-------------------------------------------------

    public boolean isSameFormat (LineEntry comparee)
    {
      // Compares format only: alignment from the element, tag, list type, margins and spacing,
      // with list type and alignment compared by identity. Ranges and element identity are
      // ignored. The argument must be a ParagraphImpl.
      ParagraphImpl pa = (ParagraphImpl) comparee;
      if (pa.getListStyle() != getListStyle())
        return false;
      if (pa.tag != tag)
        return false;
      if (pa.listType != listType)
        return false;
      if (pa.leftMargin != leftMargin)
        return false;
      if (pa.firstLineIndent != firstLineIndent)
        return false;
      if (pa.rightMargin != rightMargin)
        return false;
      if (pa.topSpacing != topSpacing)
        return false;
      if (pa.bottomSpacing != bottomSpacing)
        return false;
      return true;
    }

    //-------------------------------------------------

    public Object clone ()
    {
      // Field-by-field copy from Object.clone, so the copy shares the element node until
      // setElement replaces it; the class implements Cloneable, so the catch is not reached.
      try {
        return super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }

    //-------------------------------------------------
    public ParagraphList.ListType getListType ()
    {
      return listType;
    }

    //-------------------------------------------------

    public EditorConstants.ListKind getBlockStyle ()
    {
      // Alphabet and numbered both map to ORDERED_LIST; a null list type gives null.
      if (listType == ParagraphList.ListType.NORMAL)
        return EditorConstants.ListKind.NORMAL;
      else if (listType == ParagraphList.ListType.ALPHABET_LIST || listType == ParagraphList.ListType.NUMBERED_LIST)
        return EditorConstants.ListKind.ORDERED_LIST;
      else if (listType == ParagraphList.ListType.BULLET_LIST)
        return EditorConstants.ListKind.UNORDERED_LIST;
      else if (listType == ParagraphList.ListType.CODE)
        return EditorConstants.ListKind.CODE;

      return null;
    }

    //-------------------------------------------------
    public void applyStyle (ParagraphList.ListType style)
    {
      listType = style;
    }

    //-------------------------------------------------

    public boolean isList ()
    {
      // Anything other than NORMAL or CODE counts as a list, including a null list type.
      if (listType == ParagraphList.ListType.NORMAL || listType == ParagraphList.ListType.CODE)
        return false;
      return true;
    }

    //-------------------------------------------------

    public byte getTag ()
    {
      return tag;
    }


    /**
     * Inverse of applyTagType's codes; 9 to 14 and any other unlisted value return null.
     */
    public EditorConstants.HeadingStyle getTagLevel ()
    {
      if (tag == 0)
        return EditorConstants.HeadingStyle.HEADING_1;
      else if (tag == 1)
        return EditorConstants.HeadingStyle.HEADING_2;
      else if (tag == 2)
        return EditorConstants.HeadingStyle.HEADING_3;
      else if (tag == 3)
        return EditorConstants.HeadingStyle.HEADING_4;
      else if (tag == 4)
        return EditorConstants.HeadingStyle.HEADING_5;
      else if (tag == 5)
        return EditorConstants.HeadingStyle.HEADING_6;
      else if (tag == 6)
        return EditorConstants.HeadingStyle.NONE;
      else if (tag == 8)
        return EditorConstants.HeadingStyle.DIV;
      else if (tag == 7)
        return EditorConstants.HeadingStyle.PREFORMATTED;
      else if (tag == 15)
        return EditorConstants.HeadingStyle.STANDARD;

      return null;
    }
    //-------------------------------------------------

    public void setTag (byte tag)
    {
      this.tag = tag;
    }
    //-------------------------------------------------

    protected void copyFrom (ParagraphList.ParagraphImpl paragraph)
    {
      listType = paragraph.listType;
      tag = paragraph.tag;
      leftMargin = paragraph.leftMargin;
      firstLineIndent = paragraph.firstLineIndent;
      rightMargin = paragraph.rightMargin;
      topSpacing = paragraph.topSpacing;
      bottomSpacing = paragraph.bottomSpacing;
    }

    //-------------------------------------------------

    public int getLength ()
    {
      return end - start;
    }

    public int getLeftMargin ()
    {
      return leftMargin;
    }

    public void setLeftMargin (int leftMargin)
    {
      this.leftMargin = leftMargin;
    }

    public int getRightMargin ()
    {
      return rightMargin;
    }

    public void setRightMargin (int rightMargin)
    {
      this.rightMargin = rightMargin;
    }

    public void setFirstLineIndent (int firstLineIndent)
    {
      this.firstLineIndent = firstLineIndent;
    }

    public int getFirstLineIndent ()
    {
      return firstLineIndent;
    }

    public void setTopSpacing (int topSpacing)
    {
      this.topSpacing = topSpacing;
    }

    public int getTopSpacing ()
    {
      return topSpacing;
    }

    public int getBottomSpacing ()
    {
      return bottomSpacing;
    }

    public void setBottomSpacing (int bottomSpacing)
    {
      this.bottomSpacing = bottomSpacing;
    }


    /**
     * Casts the element to BlockElement; NONE when no element is set.
     */
    public EditorConstants.Alignment getListStyle ()
    {
      return (element != null) ? ((BlockElement) element).getTextAlign() : EditorConstants.Alignment.NONE;
    }

    public void applyStyle (EditorConstants.Alignment alignment)
    {
    }

    //-------------------------------------------------

    public boolean isEmpty ()
    {
      return start == end;
    }

    //-------------------------------------------------

    protected boolean containsOffset (int offset)
    {
      // Half-open test: [5,9) holds 5 to 8 but not 9, which is why findParagraph widens the last
      // entry to catch the end offset.
      return start <= offset && offset < end;
    }

    public int getStart ()
    {
      return start;
    }

    public void setStart (int start)
    {
      this.start = start;
    }

    //-------------------------------------------------

    public int getEnd ()
    {
      return end;
    }

    public void setEnd (int end)
    {
      this.end = end;
    }

    //-------------------------------------------------

    protected void setRange (int start, int end)
    {
      // Sets both bounds without moving neighbours; removeParagraph uses it to empty an entry.
      this.start = start;
      this.end = end;
    }
//-------------------------------------------------

    protected void shift (int change)
    {
      // Moves both bounds by change and keeps the length; a negative change moves the entry back.
      start += change;
      end += change;
    }


    public Node getElement ()
    {
      return element;
    }

    public void setElement (Node element)
    {
      this.element = element;
    }

  }

  //---------------------------------------------------

}
