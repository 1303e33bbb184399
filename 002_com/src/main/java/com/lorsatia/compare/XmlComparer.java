/*
 * Compares two XML element trees and writes their differences to a DiffSink. compareElements
 * writes one element's opening, its attributes and members through MemberComparator, then passes
 * the child content to ModelValidator.diffSequences. compareNodes decides for each pair whether to
 * recurse, write a text range or write a swap. compareSequences and compareAlignedSequences walk
 * two child lists in step, where entries of the second list carry marker names and match
 * attributes that mark them as first-side only, second-side only or paired. In both sequence
 * walks, each thrown exception is first handed to context.reporter.onError, and the work is
 * bracketed by enter/leave on both elements and openElement/closeElement on the sink. Element
 * names and attribute keys come from the class's string table, which decodeString builds when the
 * class loads.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.core.xml.TextNode;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ContentMismatchException;
import com.lorsatia.api.MatchEvent;
import com.lorsatia.api.UnexpectedChildException;
import com.lorsatia.api.UnmatchedNodeException;
import com.lorsatia.api.StructureException;
import com.lorsatia.api.ExtraNodeException;
import com.lorsatia.api.ValueMismatchException;

import java.util.Iterator;
import java.util.List;

/**
 * Comparison of element trees and their child sequences.
 */
public class XmlComparer {

  public static boolean strictMode = false;

  /**
   * Runs ModelValidator.validateNode on each direct child of elem, so an exception from any child
   * stops the loop. The cast assumes getChildren yields only ElementNode entries. With
   * CategorizedException.traceEnabled set, only the first child is validated.
   */
  public static void compareChildren(ComparisonContext context, ElementNode elem) throws CategorizedException {
    for (ElementNode child : (List<ElementNode>) elem.getChildren()) {
      ModelValidator.validateNode(context, child);
      if (CategorizedException.traceEnabled) {
        break;
      }
    }
  }

  /**
   * Writes one paired element into the sink: its name, a second element chosen by the whitespace
   * option, its member report, and then the diff of both child sequences. elem1 supplies the name
   * and the optional copied attribute, so it is treated as the output side.
   */
  public static void compareElements(ComparisonContext context, ElementNode elem1, ElementNode elem2, DiffSink sink)
      throws CategorizedException {

    sink.openElement(elem1.getName());
    // With whitespace retained, table entry 14 is opened, otherwise entry 15. Under traceEnabled,
    // both are opened in sequence.
    if (context.options.isRetainWhitespace()) {
      sink.openElement(encodedStrings[14]);
      if (CategorizedException.traceEnabled)
        sink.openElement(encodedStrings[15]);
    } else {
      sink.openElement(encodedStrings[15]);
    }
    // The labeled block lets simplified mode leave after reportFields has written elem1's fields,
    // skipping the attribute copy and diffMembers. When the members differ, the else branch
    // reports them through diffMembers for both elements.
    members: if (MemberComparator.sameMembers(false, false, elem1, elem2)) {
      if (context.options.isSimplified()) {
        MemberComparator.reportFields(elem1, sink);
        if (!CategorizedException.traceEnabled)
          break members;
      }

      // Copies elem1's table-entry-0 attribute into the current sink element when it exists. If it
      // is absent, nothing is added.
      Attribute attr = elem1.getAttributeNode(encodedStrings[0]);
      if (attr != null) {
        sink.addAttribute(attr.getName(), attr.getAttributeValue());
      }
      // report members
      if (CategorizedException.traceEnabled)
        MemberComparator.diffMembers(context, elem1, elem2, sink);
    } else {
      // members not identical so report them for both elements
      MemberComparator.diffMembers(context, elem1, elem2, sink);
    }

    // compare sequences

    ModelValidator.diffSequences(context, new NodeRange(elem1),new NodeRange(elem2),elem1,elem2,null,sink);
    
    // Closes the element opened with elem1's name once diffSequences has written the child content
    // between the opening and this close.
    sink.closeElement();
  }

  /**
   * Deep equality check. The members must match under sameMembers with skipId and sequenceOn. Then
   * the child lists from collectChildren(startTag) must have equal length and match pair by pair
   * through ModelValidator.nodesEqual, where sequenceOn is passed as false. For example, p with 3
   * children and q with 2 returns false at the size check without looking at any child.
   */
  public static boolean nodesEqual(boolean startTag, boolean skipId, boolean sequenceOn, ElementNode p, ElementNode q) {
    if (!MemberComparator.sameMembers(skipId, sequenceOn, p, q)) {
      return false;
    } else {
      List<Content> pcl = p.collectChildren(startTag);
      List<Content> qcl = q.collectChildren(startTag);
      if (pcl.size() != qcl.size()) {
        return false;
      }
      // Both iterators advance together. Because the sizes were checked equal, j.next() cannot run
      // past the end of qcl.
      Iterator<Content> i = pcl.iterator();
      Iterator<Content> j = qcl.iterator();
      while (i.hasNext()) {
        if (!ModelValidator.nodesEqual(startTag, skipId, false, i.next(), j.next())) {
          return false;
        }
        // Under traceEnabled, only the first child pair is compared, and the method returns true
        // if that pair matched.
        if (CategorizedException.traceEnabled) {
          break;
        }
      }
      return true;
    }
  }

  /**
   * Picks how a node pair is written. Differing names give writeSwap, and same-named leaves give
   * writeRange. Same-named elements must agree on the table-entry-0 attribute and then on the
   * entry-1 attribute before ModelValidator.compareNodes recurses into them. For example, if both
   * carry equal entry-0 attributes but differing entry-1 attributes, a MatchEvent warning is
   * reported and a swap is written.
   */
  public static void compareNodes(ComparisonContext context, Content node1, Content node2, DiffSink sink) throws CategorizedException {
    if (node1.hasSameName(node2)) {
      if (node1.isLeaf()) {
        // Assumes node2 is a TextNode whenever node1 is a leaf with the same name.
        sink.writeRange((TextNode) node1, (TextNode) node2);
      } else {
        ElementNode elem1 = (ElementNode)node1;
        ElementNode elem2 = (ElementNode)node2;
        Attribute attr1 = elem1.getAttributeNode(encodedStrings[0]);
        Attribute attr2 = elem2.getAttributeNode(encodedStrings[0]);
        boolean sameClass = false;
        // Attribute agreement rule: if attr1 is present, it must equal attr2; if attr1 is absent,
        // attr2 must also be absent. Any other case leaves sameClass false.
        if (attr1 != null) {
          sameClass = attr1.equals(attr2);
        } else if (attr2 == null) {
          sameClass = true;
        }

        if (sameClass == true) {
          attr1 = elem1.getAttributeNode(encodedStrings[1]);
          attr2 = elem2.getAttributeNode(encodedStrings[1]);
          sameClass = false;

          // For entry 1, a present attribute on elem1 leads either to recursion or to a warning
          // followed by a swap. An absent one falls to the branch at 133.
          if (attr1 != null) {
            sameClass = attr1.equals(attr2);
            if (sameClass == true) {
              ModelValidator.compareNodes(context, elem1, elem2, sink);
              if (CategorizedException.traceEnabled == true) {
                sink.writeSwap(node1, node2);
              }
            } else {
              // The MatchEvent is built and reported while both elements are entered, and both are
              // left again before the swap is written. The warning does not throw, so the
              // comparison continues.
              elem1.enter();
              elem2.enter();
              MatchEvent m = new MatchEvent(elem1, elem2);
              context.reporter.onWarning(m);
              elem1.leave();
              elem2.leave();
              sink.writeSwap(node1, node2);
            }
          } else {
            // Entry 1 counts as matching here only when both elements lack it. If only elem2 has
            // it, a swap is written.
            if (attr2 == null) {
              sameClass = true;
            }
            if (sameClass == true) {
              ModelValidator.compareNodes(context, elem1, elem2, sink);
            } else {
              sink.writeSwap(node1, node2);
            }
          }
        } else {
          sink.writeSwap(node1, node2);
        }
      }
    } else {
      sink.writeSwap(node1, node2);
    }
  }

  /**
   * Walks the content of contentOne (the first side) and contentTwo (the annotated second side)
   * with two indices: i over sequenceTwo and seqOnePos over sequenceOne. Each second-side entry
   * uses up zero or one first-side entry. reverse swaps which table entries count as the right and
   * left match values, so the same annotations can be read in either direction.
   */
  public static void compareSequences(ComparisonContext context, ElementNode contentOne, ElementNode contentTwo, boolean reverse, DiffSink sink) throws CategorizedException {
    contentOne.enter();
    contentTwo.enter();
    sink.openElement(contentOne.getName());
    // The supertype check runs only when either element reports a duplicate name.
    if (contentOne.hasDuplicateName() || contentTwo.hasDuplicateName()) {
      MemberComparator.checkSupertypes(context, contentOne, contentTwo, reverse, sink);
    }
    List<Content> sequenceOne = (List<Content>) contentOne.getContent();
    List<Content> sequenceTwo = (List<Content>) contentTwo.getContent();

    // the second sequence is empty
    if (sequenceTwo.size() == 0) {
      // emit Left
      for (int i = 0; i < sequenceOne.size(); i++) {
        sink.writeMovedAt(0, sequenceOne.get(i));
        if (CategorizedException.traceEnabled) {
          break;
        }
      }
    } else {
      int seqOnePos = 0;
      int i = 0;
      // The loop runs while both indices are in range. Leftovers on either side are handled after
      // it, and each continue outline advances i itself, skipping the increment at 293.
      outline: while (i < sequenceTwo.size() && seqOnePos < sequenceOne.size()) {
        Content contentTwoAtI = sequenceTwo.get(i);
        if (contentTwoAtI.isLeaf()) {
          // leaf match
          if (sequenceOne.get(seqOnePos).isLeaf()) {
            if (!sequenceOne.get(seqOnePos).equals(contentTwoAtI)) {
              ValueMismatchException e = new ValueMismatchException(sequenceOne.get(seqOnePos), contentTwoAtI);
              context.reporter.onError(e);
              throw e;
            }
            sink.writeNode((TextNode) sequenceOne.get(seqOnePos));
            seqOnePos++;
          } else {
            // a leaf can only be paired with a leaf
            StructureException e = new StructureException(StructureException.PAIR_MISMATCH, sequenceOne.get(seqOnePos), sequenceTwo.get(i));
            context.reporter.onError(e);
            throw (e);
          }
        } else {

          ElementNode elemTwoAtI = (ElementNode) contentTwoAtI;

          // Entry-9 marker: if isEmptyChild says it has no first-side part, emitSingle writes it
          // and only i advances. Otherwise matchRight pairs it with the current first-side entry,
          // and both indices advance.
          if (elemTwoAtI.getName().equals(encodedStrings[9])) {
            if (ModelValidator.isEmptyChild(elemTwoAtI, reverse)) {
              ModelValidator.emitSingle(elemTwoAtI, reverse, sink);
              if (!CategorizedException.traceEnabled) {
                i++;
                continue outline;
              }
            }
            ModelValidator.matchRight(context, sequenceOne.get(seqOnePos), elemTwoAtI, reverse, sink);
            seqOnePos++;
            if (!CategorizedException.traceEnabled) {
              i++;
              continue outline;
            }
          }
          // Entry-11 marker: matchLeft pairs it with the current first-side entry, and both
          // indices advance.
          if (elemTwoAtI.getName().equals(encodedStrings[11])) {
            ModelValidator.matchLeft(context, sequenceOne.get(seqOnePos), elemTwoAtI, reverse, sink);
            seqOnePos++;
            if (!CategorizedException.traceEnabled) {
              i++;
              continue outline;
            }
          }

          // determine if pair match / left / right
          String matchTwo = elemTwoAtI.getAttributeNode(encodedStrings[13]).getAttributeValue();
          // Normally entry 7 marks a second-side-only element, and entry 10 does when reverse is
          // set. Such an element is written as moved at position 1 without using up a first-side
          // entry.
          String rightStr = encodedStrings[7];
          if (reverse) {
            rightStr = encodedStrings[10];
          }

          if (matchTwo.equals(rightStr)) {
            sink.writeMovedAt(1, elemTwoAtI);
            if (!CategorizedException.traceEnabled) {
              i++;
              continue outline;
            }
          }

          // A second-side element that is not second-side only cannot face a first-side leaf, so
          // LEFT_UNMATCHED is thrown.
          if (sequenceOne.get(seqOnePos).isLeaf()) {
            StructureException e = new StructureException(StructureException.LEFT_UNMATCHED, sequenceOne.get(seqOnePos++), elemTwoAtI);
            context.reporter.onError(e);
            throw e;
          } else {
            if (elemTwoAtI.hasSameName(sequenceOne.get(seqOnePos))) {
              // match two sides
              String leftStr = encodedStrings[12];
              rightStr = encodedStrings[10];
              if (reverse) {
                rightStr = encodedStrings[7];
              }
              if (matchTwo.equals(leftStr)) {
                sink.writeMovedAt(0, sequenceOne.get(seqOnePos));
                if (!CategorizedException.traceEnabled) {
                  seqOnePos++;
                  i++;
                  continue outline;
                }
              } else {
                if (matchTwo.equals(rightStr)) {
                  // check equal
                  if (!nodesEqual(false, false, true, (ElementNode) sequenceOne.get(seqOnePos), elemTwoAtI)) {
                    ContentMismatchException e = new ContentMismatchException(sequenceOne.get(seqOnePos++), elemTwoAtI);
                    context.reporter.onError(e);
                    throw e;
                  }
                } else {

                  if (matchTwo.equals(encodedStrings[8])) {
                    TreeComparer.writeSequence(context, (ElementNode) sequenceOne.get(seqOnePos), elemTwoAtI, reverse, sink);
                    if (CategorizedException.traceEnabled) {
                      // nested comparision
                      ElementNode elem1 = (ElementNode) sequenceOne.get(seqOnePos);
                      compareSequences(context, elem1, elemTwoAtI, reverse, sink);
                    }
                  } else {
                    // call the sequence diff code for nested Sequences
                    ElementNode elem1 = (ElementNode) sequenceOne.get(seqOnePos);
                    compareSequences(context, elem1, elemTwoAtI, reverse, sink);
                  }
                }
                // Every same-named outcome that does not throw uses up exactly one entry from each
                // side.
                seqOnePos++;
                i++;
                continue outline;
              }
            }
            // A name mismatch is still allowed for an entry-11 marker, which matchLeft pairs.
            // Anything else throws RIGHT_UNMATCHED.
            if (elemTwoAtI.getName().equals(encodedStrings[11])) {
              ModelValidator.matchLeft(context, sequenceOne.get(seqOnePos++), elemTwoAtI, reverse, sink);
              if (!CategorizedException.traceEnabled) {
                i++;
                continue outline;
              }
            }
            StructureException e = new StructureException(StructureException.RIGHT_UNMATCHED, sequenceOne.get(seqOnePos++), elemTwoAtI);
            context.reporter.onError(e);
            throw e;
          }
        }
        i++;
      } // end outline
      // The second side is exhausted but the first is not, so the first leftover is reported as
      // extra. For example, with 3 first-side and 2 paired second-side entries, the loop ends with
      // seqOnePos 2 and i 2, and the third entry is thrown. The inner test repeats the outer one.
      if (seqOnePos < sequenceOne.size() && i == sequenceTwo.size()) {
        if (seqOnePos < sequenceOne.size()) {
          ExtraNodeException e = new ExtraNodeException(sequenceOne.get(seqOnePos));
          context.reporter.onError(e);
          throw e;
        }
      }
      // Every remaining second-side entry must be second-side only, or an entry-11 or entry-9
      // marker whose left part is empty. The cast assumes no leaves remain here.
      if (i < sequenceTwo.size()) {
        for (int j = i; j < sequenceTwo.size(); j++) {
          ElementNode contentTwoAtJ = (ElementNode) sequenceTwo.get(j);
          if (CategorizedException.traceEnabled) {
            contentTwoAtJ.leave();
            return;
          }
          String nodeName = contentTwoAtJ.getName();
          if (contentTwoAtJ.hasAttributeValue(encodedStrings[13], reverse ? encodedStrings[10] : encodedStrings[7])) {
            sink.writeMovedAt(1, contentTwoAtJ);
            if (!CategorizedException.traceEnabled)
              continue;
          }
          // The marker's grandchildren are read as index 1 for left and index 0 for right, swapped
          // when reverse is set. A left child with getEndOffset above 0 has content that no
          // first-side entry matched, so UnexpectedChildException is thrown after entering the
          // marker.
          if (nodeName.equals(encodedStrings[11]) || nodeName.equals(encodedStrings[9])) {
            List<ElementNode> grandChildList = (List<ElementNode>) contentTwoAtJ.getChildren();
            ElementNode leftChild = grandChildList.get(1);
            ElementNode rightChild = grandChildList.get(0);
            if (reverse) {
              leftChild = grandChildList.get(0);
              rightChild = grandChildList.get(1);
              if (CategorizedException.traceEnabled) {
                leftChild = grandChildList.get(1);
                rightChild = grandChildList.get(0);
              }
            }
            if (leftChild.getEndOffset() > 0) {
              contentTwoAtJ.enter();
              UnexpectedChildException e = new UnexpectedChildException(leftChild);
              context.reporter.onError(e);
              throw e;
            }
            // Writes the right child's first content item as moved at position 1, so the right
            // child must hold at least one item.
            sink.writeMovedAt(1, (Content) rightChild.getContent().get(0));
            if (!CategorizedException.traceEnabled)
              continue;
          }
          UnmatchedNodeException e = new UnmatchedNodeException(contentTwoAtJ);
          context.reporter.onError(e);
          throw e;
        }
      }

    }// end default checks

    // Closes the sink element and leaves both containers, pairing with the enter and openElement
    // calls at the start. Exceptions thrown above skip these calls.
    sink.closeElement();
    contentOne.leave();
    contentTwo.leave();

  }

  /**
   * Same two-index walk as compareSequences, with other table entries. Entry 3 is the marker
   * handled through hasEmptyText, emitSelected and matchKeyed. Elements named by entry 6 are
   * passed over without using up a first-side entry. The match attribute key is entry 2, and
   * nested pairs use writeOrderedSequence or recursion.
   */
  public static void compareAlignedSequences(ComparisonContext context, ElementNode contentOne, ElementNode contentTwo, boolean reverse, DiffSink sink) throws CategorizedException {
    contentOne.enter();
    contentTwo.enter();
    sink.openElement(contentOne.getName());
    // checkNestedEntries takes the place of checkSupertypes, again only when either element
    // reports a duplicate name.
    if (contentOne.hasDuplicateName() || contentTwo.hasDuplicateName()) {
      MemberComparator.checkNestedEntries(context, contentOne, contentTwo, reverse, sink);
    }
    List<Content> sequenceOne = (List<Content>) contentOne.getContent();
    List<Content> sequenceTwo = (List<Content>) contentTwo.getContent();

    // the second sequence is empty
    if (sequenceTwo.size() == 0) {
      // emit Left
      for (int i = 0; i < sequenceOne.size(); i++) {
        sink.writeMovedAt(0, sequenceOne.get(i));
        if (CategorizedException.traceEnabled) {
          break;
        }
      }
    } else {
      int seqOnePos = 0;
      int i = 0;
      outline: while (i < sequenceTwo.size() && seqOnePos < sequenceOne.size()) {
        Content contentTwoAtI = sequenceTwo.get(i);
        if (contentTwoAtI.isLeaf()) {
          // leaf match
          if (sequenceOne.get(seqOnePos).isLeaf()) {
            if (!sequenceOne.get(seqOnePos).equals(contentTwoAtI)) {
              ValueMismatchException e = new ValueMismatchException(sequenceOne.get(seqOnePos), contentTwoAtI);
              context.reporter.onError(e);
              throw e;
            }
            sink.writeNode((TextNode) sequenceOne.get(seqOnePos));
            seqOnePos++;
          } else {
            // a leaf can only be paired with a leaf
            StructureException e = new StructureException(StructureException.PAIR_MISMATCH, sequenceOne.get(seqOnePos), sequenceTwo.get(i));
            context.reporter.onError(e);
            throw e;
          }
        } else {

          ElementNode elemTwoAtI = (ElementNode) contentTwoAtI;

          // Entry-3 marker: with empty text, emitSelected writes it and only i advances. Otherwise
          // matchKeyed pairs it with the current first-side entry, and both indices advance.
          if (elemTwoAtI.getName().equals(encodedStrings[3])) {
            if (ModelValidator.hasEmptyText(elemTwoAtI, reverse)) {
              ModelValidator.emitSelected(elemTwoAtI, reverse, sink);
              if (!CategorizedException.traceEnabled) {
                i++;
                continue outline;
              }
            }
            ModelValidator.matchKeyed(context, sequenceOne.get(seqOnePos), elemTwoAtI, reverse, sink);
            seqOnePos++;
            if (!CategorizedException.traceEnabled) {
              i++;
              continue outline;
            }
          }

          // An element named by entry 6 skips this whole block and reaches i++ at 476, so
          // seqOnePos stays where it is.
          if (!elemTwoAtI.getName().equals(encodedStrings[6])) {

            // determine if pair match / left / right
            String matchTwo = elemTwoAtI.getAttributeNode(encodedStrings[2]).getAttributeValue();
            String rightStr = reverse ? "" : "";

            if (matchTwo.equals(rightStr)) {
              sink.writeMovedAt(1, elemTwoAtI);
              if (!CategorizedException.traceEnabled) {
                i++;
                continue outline;
              }
            }

            // A first-side leaf facing a second-side element that is not second-side only throws
            // LEFT_UNMATCHED.
            if (sequenceOne.get(seqOnePos).isLeaf()) {
              StructureException e = new StructureException(StructureException.LEFT_UNMATCHED, sequenceOne.get(seqOnePos++), elemTwoAtI);
              context.reporter.onError(e);
              throw e;
            } else {
              if (elemTwoAtI.hasSameName(sequenceOne.get(seqOnePos))) {
                // match two sides
                String leftStr = encodedStrings[5];
                rightStr = reverse ? "" : "";
                // Entry 5 marks a first-side-only pair member, which is written as moved at
                // position 0 and advances both indices.
                if (matchTwo.equals(leftStr)) {
                  sink.writeMovedAt(0, sequenceOne.get(seqOnePos));
                  if (!CategorizedException.traceEnabled) {
                    seqOnePos++;
                    i++;
                    continue outline;
                  }
                } else {
                  if (matchTwo.equals(rightStr)) {
                    // check equal
                    if (!nodesEqual(false, false, true, (ElementNode) sequenceOne.get(seqOnePos), elemTwoAtI)) {
                      ContentMismatchException e = new ContentMismatchException(sequenceOne.get(seqOnePos++), elemTwoAtI);
                      context.reporter.onError(e);
                      throw e;
                    }
                  } else {
                    // A nested pair whose entry-1 attribute equals entry 4 goes through
                    // TreeComparer.writeOrderedSequence. Any other nested pair recurses into
                    // compareAlignedSequences.
                    Attribute attr = elemTwoAtI.getAttributeNode(encodedStrings[1]);
                    if (attr != null && attr.getAttributeValue().equals(encodedStrings[4])) {
                      TreeComparer.writeOrderedSequence(context, (ElementNode) sequenceOne.get(seqOnePos), elemTwoAtI, reverse, sink);
                      if (CategorizedException.traceEnabled) {
                        // nested compare aligned sequences
                        ElementNode elem1 = (ElementNode) sequenceOne.get(seqOnePos);
                        compareAlignedSequences(context, elem1, elemTwoAtI, reverse, sink);
                      }
                    } else {
                      ElementNode elem1 = (ElementNode) sequenceOne.get(seqOnePos);
                      compareAlignedSequences(context, elem1, elemTwoAtI, reverse, sink);
                    }
                  }
                  // Each successful same-named pair uses up one entry from each side.
                  seqOnePos++;
                  i++;
                  continue outline;
                }
              }
              if (!elemTwoAtI.getName().equals(encodedStrings[6])) {
                StructureException e = new StructureException(StructureException.RIGHT_UNMATCHED, sequenceOne.get(seqOnePos++), elemTwoAtI);
                context.reporter.onError(e);
                throw e;
              }
            }
          }
        }
        i++;
      } // end outline
      // The first side has leftovers after the second is exhausted, so ExtraNodeException is
      // thrown for the first leftover.
      if (seqOnePos < sequenceOne.size() && i == sequenceTwo.size()) {
        if (seqOnePos < sequenceOne.size()) {
          ExtraNodeException e = new ExtraNodeException(sequenceOne.get(seqOnePos));
          context.reporter.onError(e);
          throw e;
        }
      }
      if (i < sequenceTwo.size()) {
        for (int j = i; j < sequenceTwo.size(); j++) {
          ElementNode contentTwoAtJ = (ElementNode) sequenceTwo.get(j);
          if (CategorizedException.traceEnabled) {
            contentTwoAtJ.leave();
            return;
          }
          String nodeName = contentTwoAtJ.getName();
          // This loop serves as a block: each path ends with break outer or a throw. Entries named
          // by entry 6 are passed over.
          outer: while (true) {
            if (nodeName.equals(encodedStrings[6]))
              break outer;

            // Scans the marker's grandchildren by their entry-2 attribute to find the left and
            // right child. A right child with getEndOffset above 0 throws
            // UnexpectedChildException. Otherwise the left child's first content item is written
            // as moved at position 1.
            if (contentTwoAtJ.getName().equals(encodedStrings[3])) {
              List<ElementNode> grandChildList = (List<ElementNode>) contentTwoAtJ.getChildren();
              ElementNode leftChild = null;
              ElementNode rightChild = null;
              for (ElementNode currElem : grandChildList) {
                nodeName = currElem.getAttributeNode(encodedStrings[2]).getAttributeValue();
                if (nodeName.equals(reverse ? "" : "")) {
                  leftChild = currElem;
                } else if (nodeName.equals(reverse ? "" : ""))
                  rightChild = currElem;
                if (CategorizedException.traceEnabled)
                  continue outer;
              }
              if (rightChild != null && rightChild.getEndOffset() > 0) {
                contentTwoAtJ.enter();
                UnexpectedChildException e = new UnexpectedChildException(rightChild);
                context.reporter.onError(e);
                throw e;
              }
              sink.writeMovedAt(1, (Content) leftChild.getContent().get(0));
              if (!CategorizedException.traceEnabled)
                break outer;
            }

            if (contentTwoAtJ.hasAttributeValue(encodedStrings[2], reverse ? "" : "")) {
              sink.writeMovedAt(1, contentTwoAtJ);
              if (!CategorizedException.traceEnabled)
                break outer;
            }
            // A leftover that is neither a marker nor second-side only has no counterpart on the
            // first side.
            UnmatchedNodeException e = new UnmatchedNodeException(contentTwoAtJ);
            context.reporter.onError(e);
            throw e;
          }

        }
      }

    }// end default checks

    // Pairs with the enter and openElement calls at the start. Thrown exceptions bypass this
    // cleanup.
    sink.closeElement();
    contentOne.leave();
    contentTwo.leave();
  }
  
  // read strings from their encoded forms
  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();

    if (chars.length == 1) {
      // single character strings carry an extra XOR mask
      chars[0] = (char) ((int) chars[0] ^ 0x77);
    }

    return chars;
  }

  /**
   * XORs each character in place with a key chosen by position modulo 5 and returns the interned
   * result. For example, position 7 gives 7 % 5 = 2, so key 0x36 is used. A one-character input
   * already masked by decodeChars is XORed again with 0x35 at position 0.
   */
  private static String decodeString(char[] chars) {

    for (int i = 0, n = chars.length; i < n; i++) {
      int k = 0;
      switch (i % 5) {
      case 0:
        k = 0x35;
        break;
      case 1:
        k = 0x2c;
        break;
      case 2:
        k = 0x36;
        break;
      case 3:
        k = 0x64;
        break;
      default:
        k = 0x77;
        break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }

    return new String(chars).intern();
  }

  // encoded string table, decoded when the class is loaded
  private static final String[] encodedStrings = { decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
  };
}
