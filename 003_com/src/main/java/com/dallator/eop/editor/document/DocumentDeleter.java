package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * This class contains methods for deleting contents from the document.
 */
class DocumentDeleter {
	/**
	 * The document whose leaf list, span list, element tree and tables every method edits; dispose
	 * sets it to null, after which any further call fails on it.
	 */
	private DocumentEditor document;
	/**
	 * Number of pending ElementItem leaves that collectMarkers found in the range;
	 * removeMarkerLeaves uses it to correct the indices of points after the range, because pending
	 * leaves are stepped over by delete and stay in the document.
	 */
	private int deletedCount;
	/**
	 * Copy of delete's keepSelection argument for the helpers: when true, the pending-item checks
	 * in canRemoveLeaf and collectMarkers are skipped, removeRun does not regroup div leaves, and
	 * unwrapListItem runs at the end of delete.
	 */
	private boolean keepSelection;
	/**
	 * Index of the leaf delete is about to remove. Removing a leaf shifts its successor into the
	 * same index, so the loop reads getChar(startOffset) on each pass and only increments it to
	 * step over a leaf that stays; applyCellRun, removeCellEnd and removeTables also read it as
	 * the range start.
	 */
	private int startOffset;
	/**
	 * Length of the range being deleted. removeTables scans from startOffset over this many
	 * leaves, removeRun stops deleting consecutive rules once changeCount exceeds it, and
	 * clearBody recomputes it.
	 */
	private int rangeLength;
	/**
	 * Leaves removed so far by the current delete call, including those removed inside helpers
	 * such as removeRun and removeCellEnd; it becomes the length of the returned ItemGroup and the
	 * length passed to removeMarkerLeaves.
	 */
	private int changeCount;
	/**
	 * Group built by collectMarkers when the range holds unpaired or pending marker leaves, null
	 * otherwise; when present, delete returns it after joinSpans instead of building a plain
	 * group.
	 */
	private ItemGroup pendingResult;
	/**
	 * Grows inside delete to take in the span before the range, a whole table, or the span holding
	 * a list item's partner, and is then passed to convertEmptyDivs and into the returned group.
	 */
	private Span[] pendingRuns; // The set of runs affected by the deletion
	private int pendingIndex;
	private int lastIndex;
	private Point[] removedPoints;
	/**
	 * Index of the first pending ElementItem that canRemoveLeaf left in place, or -1; when set,
	 * delete reports its result and runs the marker cleanup from this index instead of the final
	 * startOffset.
	 */
	private int firstLeafIndex;
	/**
	 * Signals an irregular step to delete's loop. canRemoveLeaf sets it to keep a pending item,
	 * which makes delete step over that leaf, and removeRun sets it after deleting rules, which
	 * makes delete add skippedCount to its counter; delete clears it after reading.
	 */
	private boolean needsRetry = false;
	/**
	 * Number of horizontal-rule leaves removeRun deleted after the current leaf; delete adds it to
	 * its loop counter, or, when needsRetry is already clear, shortens the length by one instead.
	 */
	private int skippedCount = 0;
	/**
	 * Amount subtracted from startOffset by removeRun when it picks the spans to join and by
	 * delete after each run is handled; delete sets it back to zero once it has been applied.
	 */
	private int offsetShift = 0;
	/**
	 * Set by removeRun when a div leaf's element is blank text and nothing was merged; delete then
	 * steps past the leaf without removing it and clears the flag.
	 */
	private boolean endOfTree = false;
	/**
	 * Counts marker leaves removed before the range start, list items moved by moveItemToEnd and
	 * joined newlines lying before startOffset; delete resets it on entry and stores a non-zero
	 * value as the tag of the returned group.
	 */
	private int fixedCount = 0;
	private final boolean debugFlag = false;
	/**
	 * Change group shared by every mark made during one tracked deletion; -1 means no group has
	 * been taken yet, nextChangeIndex fetches one from the DiffTracker and resetGroup sets it back
	 * to -1.
	 */
	private long changeGroup = -1L;
	/**
	 * Whether nextChangeIndex has already drawn a new index for the current group; later marks
	 * reuse the tracker's current index, so all marks of one tracked deletion share a single
	 * index.
	 */
	private boolean dirty = false;

	DocumentDeleter(DocumentEditor document) {
		this.document = document;
	}

	// Merges the run that follows the removed index into the given run
	private void mergeSiblingRun(int lastRemovedIndex, int nextIndex, Span firstRun) {
		// Joins the paragraph holding nextIndex into firstRun's element so that, once the spans
		// are joined, every leaf's parent still lies in the right block. The branch depends on
		// whether firstRun is a single leaf, whether secondElem is a list, and whether each run
		// has block kind 6 or 8. Leaves are re-parented one by one because each CharacterNode
		// stores its own parent apart from the tree, so moving a tree node alone would leave
		// leaves pointing at secondElem.
		Span secondRun = document.getCellAt(nextIndex);
		TreeNode2 firstElem = firstRun.getParent();
		TreeNode2 secondElem = secondRun.getParent();
		TreeNode2 lastElement = null;
		boolean listMerged = false;
		boolean skipMerge = false;
		// lastElement is the element of the span after secondRun and serves as the reference node
		// for the final adopt; it is looked up only when secondRun does not reach the end of the
		// document.
		if (document.getSize() > secondRun.getEnd() && document.getNextCell(secondRun) != null) {
			lastElement = document.getNextCell(secondRun).getParent();
		}
		// Kinds 6 and 8 count as block kinds in this method; the branches below are chosen by
		// which of the two runs has one of them.
		boolean secondIsBlock = secondRun.getKind() == 6 || secondRun.getKind() == 8;
		boolean firstIsBlock = firstRun.getKind() == 6 || firstRun.getKind() == 8;

		// When span length is 1, take over the properties of the second run instead of merging.
		if (firstRun.getDepth() == 1) {
			// A single-leaf firstRun takes every setting and the element of secondRun, except when
			// it is an li with text whose secondRun is also one leaf long and not nested inside
			// it. In both cases secondElem then adopts firstElem and the method returns without
			// any further merging.
			if (!((HtmlElement) firstElem).getTagName().equals("li") || secondRun.getDepth() != 1
					|| secondElem.isDescendant(firstElem) || !DocumentUtils.hasTextChild(firstRun)) {
				firstRun.setPriority(secondRun.getPriority());
				firstRun.setLevel(secondRun.getLevel());
				firstRun.setOrder(secondRun.getOrder());
				firstRun.setIndent(secondRun.getIndent());
				firstRun.setAlignment(secondRun.getAlignment());
				firstRun.setLength(secondRun.getLength());
				firstRun.setKind(secondRun.getKind());
				firstRun.setMode(secondRun.getMode());
				firstRun.setParent(secondElem);
			}
			TreeNode2 lastNodeFirstRun = null;
			// The element of the leaf just before the removed index is the reference node for that
			// adopt; at index 0 no such leaf exists and null is passed.
			if (0 < lastRemovedIndex) {
				lastNodeFirstRun = document.getCellAt(lastRemovedIndex - 1).getParent();
			}
			secondElem.adopt(firstElem, lastNodeFirstRun);
			return;
		}

		// When secondElem is a list, mergeList decides how its items join firstRun; the adopt at
		// the end of this method still runs afterwards.
		if (((HtmlElement) secondElem).isList()) {
			mergeList(lastRemovedIndex, firstRun, secondRun);
		} else if (firstIsBlock && secondIsBlock) {
			// Both runs are blocks; when they already share an element nothing is moved here and
			// only the final adopt runs.
			if (secondElem != firstElem) {
				int spanEnd = secondRun.getEnd();
				// lastRunEmpty also decides below whether moved subtrees are inserted at a
				// computed reference or appended, and whether subtrees lying outside firstElem are
				// pulled in.
				boolean lastRunEmpty = firstRun.isEmpty();
				if (lastRunEmpty) {
					TreeNode2 listElem = secondRun.getParent();
					Span nextSpan = secondRun;
					int end = spanEnd;
					// An empty firstRun whose element contains a container secondElem widens the
					// range over all following spans that stay inside secondElem, re-parenting
					// those owned directly by it; for example spans inside it ending at 12, 15 and
					// 18 raise spanEnd from 12 to 18.
					if (((HtmlElement) listElem).isContainer() && secondElem.isDescendant(firstElem)) {
						while (true) {
							nextSpan = document.getNextCell(nextSpan);
							if (nextSpan == null
									|| !nextSpan.getParent().isDescendant(listElem) && nextSpan.getParent() != secondElem) {
								break;
							}
							end = nextSpan.getEnd();
							if (nextSpan.getParent() == secondElem) {
								nextSpan.setParent(firstElem);
							}
						}
						spanEnd = end;
					}
				}
				// Walks every leaf of secondRun, or of the widened range: leaves owned directly by
				// secondElem change parent, while a leaf inside inline markup moves the whole
				// inline subtree that hangs under a StyledElement. A detached node met on the way
				// makes the method return at once, skipping the final adopt.
				for (int i = secondRun.getStart(); i < spanEnd; i++) {
					CharacterNode leafNode = document.getChar(i);
					TreeNode2 node = leafNode.getParent();
					if (node == secondElem) {
						leafNode.setParent(firstElem);
					} else {
						if (node == null || node.getParent() == null) {
							return;
						}
						// Get the node directly under a styled parent
						while (!(node.getParent() instanceof StyledElement)) {
							// Climbs to the outermost inline node, the one whose parent is a
							// StyledElement; reaching a node without a parent ends the merge.
							node = node.getParent();
							if (node == null || node.getParent() == null) {
								return;
							}
						}
						// Only subtrees hanging directly from secondElem are moved; the leaves
						// inside them keep their own parents, since the subtree travels with them.
						if (node.getParent() == secondElem) {
							if (firstIsBlock && !lastRunEmpty) {
								TreeNode2 insertBefore;
								// Outside body, td and th the reference node comes from
								// childTowards and is advanced to its next sibling; directly under
								// body, td or th it comes from findInsertPoint.
								if (!((HtmlElement) firstElem).getTagName().equals("body")
										&& !((HtmlElement) firstElem).getTagName().equals("td")
										&& !((HtmlElement) firstElem).getTagName().equals("th")) {
									insertBefore = firstRun.getParent().equals(firstElem) ? null
											: TreeNode2.childTowards(firstElem, firstRun.getParent());
									if (insertBefore != null) {
										insertBefore = insertBefore.nextSibling();
									}
								} else {
									insertBefore = findInsertPoint(lastRemovedIndex, firstRun);
								}
								// A failed insert is printed and the walk continues with the next
								// leaf.
								try {
									firstElem.insertBefore(secondElem.removeNode(node, false), insertBefore);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								firstElem.appendChild(secondElem.removeNode(node, false));
							}
						} else if (!node.isDescendant(firstElem) && lastRunEmpty) {
							// With an empty firstRun, a subtree lying outside firstElem is climbed
							// up to the node directly under secondElem and appended to firstElem.
							while (node != null && node.getParent() != null && node.getParent() != secondElem) {
								node = node.getParent();
							}
							firstElem.appendChild(secondElem.removeNode(node, false));
						}
					}
				}
			}
		} else if (!firstIsBlock && !secondIsBlock) {
			// Don't merge the block when chars are deleted before and after a horizontal rule
			if (!(document.getChar(secondRun.getStart()) instanceof HorizontalRuleElement)
					&& !firstElem.isDescendant(secondElem)) {
				// Neither run is a block: unless secondRun starts with a horizontal rule or
				// firstElem sits inside secondElem, all of secondElem's children are appended to
				// firstElem, and then every leaf of secondRun still owned by secondElem is pointed
				// at firstElem.
				DocumentUtils.appendChildrenOf(secondElem, firstElem, document);
			}
			int spanEnd = secondRun.getEnd();
			for (int i = secondRun.getStart(); i < spanEnd; i++) {
				CharacterNode leafNode = document.getChar(i);
				if (leafNode.getParent() == secondElem) {
					leafNode.setParent(firstElem);
				}
			}
		} else {
			// Exactly one run is a block. The leaf right after the removed index picks the
			// sub-case; when it is detached the method returns without merging.
			CharacterNode leafNode = document.getChar(lastRemovedIndex + 1);
			if (leafNode.getParent() == null) {
				return;
			}
			TreeNode2 nextSibling = null;
			TreeNode2 parentElem = firstElem.getParent();
			int spanEnd;
			// An active closing ElementItem there makes the span holding its partner bound the
			// work: secondElem's children go into firstElem's parent, appended or inserted
			// depending on whether that span's element has a next sibling, secondElem leaves the
			// tree, and skipMerge turns off the leaf loop and the final adopt below.
			if (leafNode instanceof ElementItem && ((ElementItem) leafNode).isActive()
					&& !((ElementItem) leafNode).isOpeningTag()) {
				ElementItem listItem = ((ElementItem) leafNode).getParentItem();
				int lastListItemIndex = document.indexOf(listItem);
				spanEnd = document.getCellAt(lastListItemIndex).getEnd();
				nextSibling = document.getCellAt(lastListItemIndex).getParent().nextSibling();
				// listMerged records whether the leaf's element has any StyledElement child; it is
				// read when placing moved nodes and when deciding whether lastElement is dropped.
				LinkedObjectList children = ((HtmlElement) leafNode.getParent()).getChildren();
				if (children != null) {
					Enumeration enumeration = children.elements();
					while (enumeration.hasMoreElements()) {
						if (enumeration.nextElement() instanceof StyledElement) {
							listMerged = true;
							break;
						}
					}
				}
				skipMerge = true;
				if (nextSibling == null) {
					DocumentUtils.appendChildrenOf(secondElem, parentElem, document.editor.getContext());
				} else {
					DocumentUtils.insertChildrenAfter(secondElem, parentElem, document.editor.getContext());
				}
				parentElem.removeNode(secondElem, false);
				// Leaves from after the removed index up to spanEnd that still point at secondElem
				// are redirected: newlines to parentElem, active closing items detached together
				// with their partners, and every other leaf to firstElem.
				for (int i = lastRemovedIndex + 1; i < spanEnd; i++) {
					if (document.getChar(i).getParent() == secondElem) {
						if (document.getChar(i).getChar() == '\n') {
							document.getChar(i).setParent(parentElem);
						} else if (document.getChar(i) instanceof ElementItem
								&& ((ElementItem) document.getChar(i)).isActive()
								&& !((ElementItem) document.getChar(i)).isOpeningTag()) {
							document.getChar(i).setParent(null);
							((ElementItem) document.getChar(i)).getParentItem().setParent((TreeNode2) null);
						} else {
							document.getChar(i).setParent(firstElem);
						}
					}
				}
				// The last leaf of that range, when it is a CharNode, also moves to parentElem.
				if (document.getChar(spanEnd - 1) instanceof CharNode) {
					document.getChar(spanEnd - 1).setParent(parentElem);
				}
			} else {
				spanEnd = secondRun.getEnd();
			}
			// When spanEnd equals the context's size it is reduced by one, so the loop below stops
			// one leaf short of that size.
			if (spanEnd == document.editor.getContext().getSize()) {
				spanEnd--;
			}

			// Reference node for inserting moved subtrees into a non-list block firstElem that has
			// content; null when none applies.
			TreeNode2 insertBefore = null;
			if (firstIsBlock && !firstRun.isEmpty() && !((HtmlElement) firstElem).isList()) {
				if (!((HtmlElement) firstElem).getTagName().equals("body") && !((HtmlElement) firstElem).getTagName().equals("td")
						&& !((HtmlElement) firstElem).getTagName().equals("th")) {
					insertBefore = TreeNode2.childTowards(firstElem, firstRun.getParent());
					if (insertBefore != null) {
						insertBefore = insertBefore.nextSibling();
					}
				} else {
					// start looking for the destination node right after the last deleted item
					insertBefore = findInsertPoint(lastRemovedIndex, firstRun);
				}
			} else if (firstIsBlock && firstRun.isEmpty() && DocumentUtils.hasTextChild(firstRun)) {
				// An empty first block that has a text child takes the subtrees before its child
				// leading towards secondElem.
				insertBefore = HtmlElement.childTowards(firstElem, secondElem);
			}

			// Same leaf walk as in the block case, except that active ElementItem leaves owned by
			// secondElem are left alone and every moved subtree is restyled with
			// applyStyleRecursive after it reaches its new parent.
			for (int i = secondRun.getStart(); i < spanEnd; i++) {
				if (!skipMerge) {
					CharacterNode leaf = document.getChar(i);
					TreeNode2 node = leaf.getParent();
					if (!(leaf instanceof ElementItem) || !((ElementItem) leaf).isActive() || node != secondElem) {
						// Direct leaves of secondElem move to firstElem; horizontal rules are
						// handled in the branch below instead.
						if (node == secondElem && !(leaf instanceof HorizontalRuleElement)) {
							leaf.setParent(firstElem);
						} else if (node != null) {
							// A leaf nested deeper climbs to its outermost inline node or to body;
							// only a node directly under secondElem is moved, and the loop then
							// goes on with the next leaf.
							if (node.getParent() != secondElem) {
								while (!(node.getParent() instanceof StyledElement)
										&& !((HtmlElement) node).getTagName().equals("body")) {
									node = node.getParent();
									if (node == null) {
										break;
									}
								}
								if (node != null && node.getParent() == secondElem) {
									if (firstIsBlock) {
										firstElem.insertBefore(secondElem.removeNode(node, false), insertBefore);
									} else {
										firstElem.appendChild(secondElem.removeNode(node, false));
									}
									DocumentUtils.applyStyleRecursive((HtmlElement) node, document.context.getIds(),
											document.context.getNames(), document.editor);
								}
								continue;
							}
							// A node directly under secondElem: block targets insert it at the
							// reference, a horizontal rule removes firstElem itself from its
							// parent, a merged list places it in parentElem before nextSibling,
							// and otherwise it is appended to firstElem.
							if (firstIsBlock) {
								firstElem.insertBefore(secondElem.removeNode(node, false), insertBefore);
							} else if (leaf instanceof HorizontalRuleElement) {
								firstElem.getParent().removeNode(firstElem, true);
							} else if (listMerged) {
								parentElem.insertBefore(secondElem.removeNode(node, false), nextSibling);
							} else {
								firstElem.appendChild(secondElem.removeNode(node, false));
							}
							DocumentUtils.applyStyleRecursive((HtmlElement) node, document.context.getIds(),
									document.context.getNames(), document.editor);
						}
					}
				}
			}
		}

		// For blocks other than td, body and th, a lastElement lying inside secondElem is dropped
		// when a list was merged, so the adopt below gets a null reference.
		String secondTagName = ((HtmlElement) secondElem).getTagName();
		// If the following block is nested in the merged block, it must stay separate for undo
		if (!secondTagName.equals("td") && !secondTagName.equals("body") && !secondTagName.equals("th")
				&& lastElement != null && listMerged && lastElement.isDescendant(secondElem)) {
			lastElement = null;
		}
		// The final adopt hands what remains of secondElem to firstElem, placed relative to
		// lastElement; it is skipped when the mixed branch has already taken secondElem out of the
		// tree.
		if (!skipMerge) {
			firstElem.adopt(secondElem, lastElement);
		}
	}

	/**
	 * Handles a newline, rule or div leaf met by delete outside a table. If the leaf after it
	 * starts a table range, the paragraphs on both sides are joined across the table boundary here
	 * and a group is returned, which delete returns at once. Otherwise removeRun merges the next
	 * paragraph when the index equals its run's end, the next leaf starts a run, or the leaf is a
	 * div leaf. removeRun returns null on every path, so this method then returns null and delete
	 * goes on to remove the leaf.
	 */
	private ItemGroup collectRun(CharacterNode leaf, int position, int leafIndex) {
		ItemGroup result = null;
		Span runSpan = document.blocks.findParagraphAt(leafIndex);
		TableGrid containing;
		// Try to merge the paragraphs separated by a table
		if ((containing = document.lookupRange(leafIndex + 1)) != null) {
			// Only a one-leaf run is joined with the first paragraph of the table cell: spans[1]
			// leaves the cell, spans[0] takes its element and attributes and enters the cell in
			// its place, and the removed leaf is counted in changeCount.
			if (runSpan.getDepth() == 1) {
				TableGrid.Cell containingCell = containing.getCellAt(leafIndex + 1);
				Span[] spans = document.blocks.getParagraphsInRange(leafIndex, 2);
				document.blocks.joinParagraphs(spans[0], spans[1]);
				containingCell.removeChild(spans[1]);
				document.blocks.removeParagraph(spans[1]);
				// Removes spans[0]'s element and then its ancestors, one level at a time, until
				// reaching the common ancestor with the previous leaf's element or an element that
				// contains the cell paragraph's element; no common ancestor at all raises an
				// IllegalArgumentException.
				TreeNode2 elemToRemove = spans[0].getParent();
				TreeNode2 firstNode = leafIndex > 0 ? document.getChar(leafIndex - 1).getParent() : document.context.getRoot();
				TreeNode2 secondBlock = spans[1].getParent();
				TreeNode2 ancestor = elemToRemove.commonAncestor(firstNode);
				if (ancestor == null) {
					throw new IllegalArgumentException("Fatal Error in delete document");
				}
				TreeNode2 parent;
				for (; elemToRemove != ancestor && !secondBlock.isDescendant(elemToRemove); elemToRemove = parent) {
					parent = elemToRemove.getParent();
					parent.removeNode(elemToRemove, true);
				}
				spans[0].setParent(spans[1].getParent());
				document.blocks.copyAttributes(spans[1], spans[0]);
				containingCell.insertChild(spans[0]);
				document.characters.get(leafIndex);
				document.characters.removeAt(leafIndex);
				document.blocks.deleteText(leafIndex, 1);
				changeCount++;
			}
			// With recorded markers, the marker leaves outside the range are removed and the
			// marker group is returned; otherwise a final group starts at the leaf with the count
			// so far.
			if (pendingResult != null) {
				removeMarkers(leafIndex, changeCount, pendingResult.getPoints());
				return pendingResult;
			}
			return new ItemGroup(leafIndex, changeCount, pendingRuns, ItemGroup.FINAL);
		}

		if (leafIndex == runSpan.getEnd() || leafIndex + 1 == document.getCellAt(leafIndex + 1).getStart()) {
			result = removeRun(leafIndex, false);
		} else if (isDivLeaf(leaf)) {
			result = removeRun(leafIndex, false);
		}
		if (result == null) {
			return null;
		}
		return result;
	}

	/**
	 * Merges the paragraph ending at index first with the paragraph after it, in the element tree
	 * and in the span list; delete removes the leaf at first afterwards. Three cases reach
	 * mergeSiblingRun: a plain next paragraph, one or more rules or div leaves after the leaf, and
	 * an empty block before a rule. When the leaf itself is a rule or div leaf, its element is
	 * detached and the run takes over the settings of the next span or of the enclosing div. Every
	 * path returns null.
	 */
	private ItemGroup removeRun(int first, boolean inTable) {
		CharacterNode tempNode = document.getChar(first);
		// hr is true for rule leaves and for div leaves, so both take the second branch below.
		boolean hr = tempNode instanceof HorizontalRuleElement || isDivLeaf(tempNode);
		boolean copySpan = false;
		Span firstRun = document.blocks.findParagraphAt(first);
		Span[] runs = null;
		boolean isDiv = isDivLeaf(tempNode);
		TableGrid firstTable = document.lookupRange(first);

		if (!hr) {
			if (!(document.getChar(first + 1) instanceof HorizontalRuleElement) && !isDivLeaf(document.getChar(first + 1))) {
				// An EditSurface leaf at first skips the tree merge; the spans are still joined
				// further down.
				if (!(document.getChar(first) instanceof EditSurface)) {
					mergeSiblingRun(first, first + 1, firstRun);
				}
			} else if (first != document.getCellAt(first).getStart()) {
				// Deletes the rules that follow the leaf one by one, taking each rule's element
				// out of the tree and the leaf out of both lists, until the next leaf is not a
				// rule or changeCount passes rangeLength. Each removal counts in changeCount and
				// skippedCount, and needsRetry lets delete skip those iterations.
				while (changeCount <= rangeLength) {
					TreeNode2 parentElem = document.getChar(first).getParent();
					// Inside a table, the span holding the rule also leaves its cell before the
					// leaf is removed.
					if (inTable) {
						Span nextRun = document.getCellAt(first + 1);
						document.lookupRange(first + 1).getCellAt(first + 1).removeChild(nextRun);
					}
					tempNode = document.characters.get(first + 1);
					tempNode.getParent().getParent().removeNode(tempNode.getParent(), false);
					boolean wasDiv = isDivLeaf(tempNode);
					tempNode.reset();
					document.characters.removeAt(first + 1);
					document.blocks.deleteText(first + 1, 1);
					skippedCount++;
					changeCount++;
					// This is for keeping the pointer to empty blank divs containing HR
					if (wasDiv) {
						document.getChar(first + 1).setParent(parentElem);
					}
					needsRetry = true;
					// to delete more than one horizontal rule available consecutively
					if (!(document.getChar(first + 1) instanceof HorizontalRuleElement)) {
						break;
					}
				}
				mergeSiblingRun(first, first + 1, firstRun);
			} else {
				// empty block before a horizontal rule
				copySpan = true;
				// copySpan makes the end of this method give runs[0] the element of the following
				// run and restyle that element.
				mergeSiblingRun(first, first + 1, firstRun);
			}
		} else {
			TreeNode2 node = document.getChar(first).getParent();
			Span hrSpan = document.blocks.findParagraphAt(first + 1);
			if (inTable) {
				firstTable = document.lookupRange(first);
			}
			// A div leaf, unless keepSelection is set: a blank-text element stops here with
			// endOfTree set; otherwise the leaf's element leaves the tree and firstRun with all
			// its leaves moves into the enclosing element, taking kind 8 for div, 7 for pre and 6
			// for anything else.
			if (isDiv && !keepSelection) {
				if (((HtmlElement) node).isBlankText()) {
					endOfTree = true;
					return null;
				}
				HtmlElement divElem = (HtmlElement) node.getParent();
				node.getParent().removeNode(node, false);
				firstRun.setParent(divElem);
				if (divElem.getTagName().equals("div")) {
					firstRun.setKind((byte) 8);
				} else if (divElem.getTagName().equals("pre")) {
					firstRun.setKind((byte) 7);
				} else {
					firstRun.setKind((byte) 6);
				}
				for (int j = firstRun.getStart(); j < firstRun.getEnd(); j++) {
					document.getChar(j).setParent(divElem);
				}
			} else {
				// A rule leaf, or a div leaf under keepSelection: the leaf's element is detached,
				// firstRun copies every setting of the span after the leaf, and its leaves point
				// at the detached element's former parent.
				HtmlElement firstRunTagElem = (HtmlElement) node.getParent();
				if (node.getParent() != null) {
					node.getParent().removeNode(node, false);
				}
				firstRun.setParent(hrSpan.getParent());
				firstRun.setKind(hrSpan.getKind());
				firstRun.setMode(hrSpan.getMode());
				firstRun.setPriority(hrSpan.getPriority());
				firstRun.setLevel(hrSpan.getLevel());
				firstRun.setOrder(hrSpan.getOrder());
				firstRun.setIndent(hrSpan.getIndent());
				firstRun.setAlignment(hrSpan.getAlignment());
				firstRun.setLength(hrSpan.getLength());
				for (int j = firstRun.getStart(); j < firstRun.getEnd(); j++) {
					document.getChar(j).setParent(firstRunTagElem);
				}
			}
		}

		// The spans are joined at the leaf first, shifted back by offsetShift when set; a div leaf
		// skips the join because its run was regrouped above.
		int tmpFirst = first;
		if (offsetShift != 0) {
			tmpFirst -= offsetShift;
		}
		if (!isDiv) {
			runs = document.blocks.getParagraphsInRange(tmpFirst, 2);
			boolean removeAdvancedTableFlag;
			// A failed table lookup for the second span counts as no table.
			try {
				removeAdvancedTableFlag = runs.length >= 2 && document.lookupRange(runs[1].getStart()) != null;
			} catch (Exception e) {
				removeAdvancedTableFlag = false;
			}
			// Reset reference of both the cell start run and the cell run
			if (firstTable != null) {
				applyCellRun(runs[0], runs[1], firstTable);
			} else if (removeAdvancedTableFlag) {
				TableGrid.Cell lastCellFound = document.lookupRange(runs[1].getStart()).getCellAt(runs[1].getStart());
				lastCellFound.removeChild(runs[1]);
				lastCellFound.insertChild(runs[0]);
			}
			// The joined span keeps runs[0]; runs[1] is dropped from the span list.
			document.blocks.joinParagraphs(runs[0], runs[1]);
			document.blocks.removeParagraph(runs[1]);
		}

		// copySpan is only set when the leaf is neither a rule nor a div leaf, so runs was filled
		// above.
		if (copySpan) {
			TreeNode2 div = runs[1].getParent();
			runs[0].setParent(div);
			((HtmlElement) div).applyStyles(document.context.getIds(), document.context.getNames(), document.editor);
		}
		return null;
	}

	/**
	 * Keeps the cells' child lists right when span runs0, lying in firstTable, absorbs runs1. The
	 * cell of runs1 is looked up directly, or through a TableGrid built from runs1's element when
	 * no range covers it; the cell of runs0 is taken at startOffset. Lookup failures are swallowed
	 * and leave that cell null. Without a second cell runs0 leaves its cell; within one cell only
	 * runs1 leaves; across two cells runs0 moves into the second cell in place of runs1.
	 */
	void applyCellRun(Span runs0, Span runs1, TableGrid firstTable) {
		TableGrid.Cell lastCellFound = null;
		TableGrid.Cell firstCellFound = null;
		try {
			TableGrid lastTableFound = document.lookupRange(runs1.getStart());
			if (lastTableFound == null) {
				lastTableFound = buildTable(runs1.getParent());
			}
			lastCellFound = lastTableFound != null ? lastTableFound.getCellAt(runs1.getStart()) : null;
		} catch (Exception ex) {
		}
		try {
			firstCellFound = firstTable.getCellAt(startOffset);
		} catch (Exception ex) {
		}
		if (lastCellFound == null) {
			firstCellFound.removeChild(runs0);
		} else if (lastCellFound.equals(firstCellFound)) {
			firstCellFound.removeChild(runs1);
		} else {
			firstCellFound.removeChild(runs0);
			lastCellFound.removeChild(runs1);
			lastCellFound.insertChild(runs0);
		}
	}

	/**
	 * Builds a TableGrid from the nodes under tag with collectNodes and resolveTableRange. An
	 * IndexOutOfBoundsException gives null, which applyCellRun treats as no table; any other
	 * failure is rethrown wrapped in a RuntimeException. The collected list is cleared on every
	 * path that created one.
	 */
	TableGrid buildTable(TreeNode2 tag) {
		ArrayList cells = null;
		TableGrid table;
		try {
			cells = document.collectNodes(tag, null, null);
			table = document.resolveTableRange(cells, null);
		} catch (IndexOutOfBoundsException ex) {
			return null;
		} catch (Exception ex) {
			if (null != cells) {
				cells.clear();
			}
			throw new RuntimeException(ex);
		}
		if (null != cells) {
			cells.clear();
		}
		return table;
	}

	/**
	 * Prepares the element tree before delete removes a leaf that is not a newline, rule or div
	 * leaf, and says whether deletion may go on; false ends delete's loop. Leaves without a parent
	 * or grandparent need nothing and give true. Plain leaves go to linkLeaf. EditSurface tags
	 * unlink or unwrap their element so its content joins the neighbouring elements, re-parenting
	 * the leaves between the tag and its partner. CharNode leaves and indices past the leaf list
	 * go to clearBody.
	 */
	private boolean canRemoveLeaf(CharacterNode leaf, int count, int leafIndex) {
		TreeNode2 leafParent = leaf.getParent();
		if (leafParent != null && leafParent.getParent() != null) {
			if (!(leaf instanceof CharNode) && leafIndex < document.characters.size()) {
				Span runContainingLeaf = document.getCellAt(leafIndex);
				if (!(leaf instanceof EditSurface)) {
					linkLeaf(leaf, leafIndex, leafParent, runContainingLeaf);
				} else {
					TreeNode2 listParent = null;
					TreeNode2 listElem = leaf.getParent();
					EditSurface surface = (EditSurface) leaf;
					boolean backwardDeleting = false;
					boolean forwardDeleting = false;
					boolean isStartOfList = false;
					boolean isTopLevelList = false;
					TreeNode2 partnerNext = null;
					// A pending item is kept while keepSelection is off: its index is remembered
					// in firstLeafIndex, and needsRetry makes delete step over it.
					if (leaf instanceof ElementItem && ((ElementItem) leaf).isPending() && !keepSelection) {
						if (firstLeafIndex == -1) {
							firstLeafIndex = leafIndex;
						}
						needsRetry = true;
						return true;
					}
					// An empty ElementNode is taken out of the tree with its wrappers: starting at
					// its element, each level is unlinked while neither neighbouring leaf's
					// element lies inside it, stopping at a StyledElement. At the run's edges the
					// run's element stands in for the neighbour.
					if (leaf instanceof ElementNode && ((ElementNode) leaf).isEmptyTag()) {
						TreeNode2 startNext;
						if (leafIndex == document.getCellAt(leafIndex).getStart()) {
							startNext = document.getCellAt(leafIndex).getParent();
						} else {
							startNext = document.getChar(leafIndex - 1).getParent();
						}
						TreeNode2 endNext;
						if (leafIndex == document.getCellAt(leafIndex).getEnd() - 1) {
							endNext = document.getCellAt(leafIndex).getParent();
						} else {
							endNext = document.getChar(leafIndex + 1).getParent();
						}
						if (listElem != null && endNext != null && startNext != null) {
							TreeNode2 parent = listElem.getParent();
							while (endNext != listElem && !endNext.isDescendant(listElem) && startNext != listElem
									&& !startNext.isDescendant(listElem)) {
								// unlink the nested node and make it a sibling
								parent.removeNode(listElem, false);
								if (parent instanceof StyledElement) {
									break;
								}
								listElem = parent;
								if (listElem instanceof StyledElement) {
									break;
								}
								parent = parent.getParent();
							}
							return true;
						}
						return true;
					}
					if (leaf.getParent() == null || leaf.getParent().getParent() == null) {
						return true;
					}
					if (listElem != null) {
						listParent = listElem.getParent();
					}
					// An empty-tag surface only strips its wrappers up to the neighbouring
					// elements; see unwrapLeaf.
					if (surface.isEmptyTag()) {
						return unwrapLeaf(leafIndex, leaf);
					}

					// prevElem is the element before the tag: at the document's first leaf and run
					// start it is the run's element, or that element's parent for an active item;
					// after a detached tag leaf it is taken one leaf further back, and when that
					// would be index -1 the missing element ends the call with true.
					TreeNode2 prevElem;
					if (leafIndex == document.getFirstIndex() && leafIndex == runContainingLeaf.getStart()) {
						if (document.getChar(leafIndex) instanceof ElementItem
								&& ((ElementItem) document.getChar(leafIndex)).isActive()) {
							prevElem = runContainingLeaf.getParent().getParent();
						} else {
							prevElem = runContainingLeaf.getParent();
						}
						isStartOfList = true;
					} else {
						CharacterNode prevNode = document.getChar(leafIndex - 1);
						if (prevNode instanceof EditSurface) {
							if (prevNode.getParent() != null) {
								prevElem = prevNode.getParent();
							} else if (leafIndex != document.getFirstIndex() && leafIndex != runContainingLeaf.getStart()) {
								if (leafIndex - 2 < 0) {
									prevElem = document.getChar(leafIndex - 1).getParent();
									if (prevElem == null) {
										return true;
									}
								} else {
									prevElem = document.getChar(leafIndex - 2).getParent();
								}
							} else {
								prevElem = runContainingLeaf.getParent();
							}
						} else {
							prevElem = prevNode.getParent();
						}
					}

					// nextElem is the element after the tag; when the next leaf is the document's
					// last, listElem stands in and isTopLevelList blocks the forward newline test.
					TreeNode2 nextElem;
					if (leafIndex + 1 != document.getSize() - 1) {
						nextElem = document.getChar(leafIndex + 1).getParent();
					} else {
						nextElem = listElem;
						isTopLevelList = true;
					}

					// A closing tag followed by a newline is handled by the forward walk, an
					// opening tag after a newline by the backward walk; deletingNewline marks an
					// active closing item followed by a newline, which forces the forward walk.
					boolean endOfElement = !surface.isOpeningTag();
					boolean deletingNewline = false;
					if (!isTopLevelList && endOfElement && document.getChar(leafIndex + 1).getChar() == '\n') {
						forwardDeleting = true;
					} else if (!isStartOfList && !endOfElement && document.getChar(leafIndex - 1).getChar() == '\n') {
						backwardDeleting = true;
					}
					if (document.getChar(leafIndex) instanceof ElementItem && endOfElement
							&& ((ElementItem) surface).isActive() && document.getChar(leafIndex + 1).getChar() == '\n') {
						deletingNewline = true;
					}

					// Case where the target parent is the immediate parent of the leaf
					if (listElem == prevElem && listElem == nextElem && surface instanceof ElementItem
							&& ((ElementItem) surface).isActive() && !((ElementItem) surface).isOpeningTag()) {
						((ElementItem) surface).getParentItem().setParent((TreeNode2) null);
						// After the partner is detached, the document's final leaf joins listElem
						// when it lies in the same span as the tag.
						int findListToEnd = document.characters.size() - 1;
						if (document.getCellAt(findListToEnd) == document.getCellAt(leafIndex)) {
							document.getChar(findListToEnd).setParent(listElem);
						}
						return true;
					}

					// For an item whose element is read-only or not a StyledElement, partnerNext
					// becomes the element after the partner and later bounds how many ancestors
					// are removed. A distant partner in an editable element leaves it null, so
					// only listElem itself goes.
					if (!(leaf instanceof ElementNode) && ((ElementItem) leaf).getParentItem() != null
							&& (((HtmlElement) listElem).isReadOnly() || !(listElem instanceof StyledElement))) {
						ElementItem partner = ((ElementItem) leaf).getParentItem();
						int partnerIndex = document.indexOf(partner);
						if (Math.abs(partnerIndex - leafIndex) > 1 && !((HtmlElement) listElem).isReadOnly()) {
							partnerNext = null;
						} else if (!surface.isOpeningTag()) {
							int index = document.indexOf(partner);
							if (index + 1 != document.getSize() - 1) {
								partnerNext = document.getChar(index + 1).getParent();
							}
							if (index + 1 == document.getCellAt(index).getEnd() - 1) {
								partnerNext = document.getCellAt(index).getParent();
							}
						} else {
							partnerNext = nextElem;
						}
					}

					// Backward walk: from the leaf before the tag leftwards, leaves owned by
					// listElem move to listParent while their element is missing or contains
					// listElem; carriage returns are skipped, some tag leaves owned by listElem
					// are detached instead, which ends the walk, and reaching index 0 also ends
					// it.
					if ((prevElem.contains(listElem) || listElem != null && backwardDeleting) && !deletingNewline) {
						int findListToStart = leafIndex - 1;
						if (document.getChar(findListToStart).getChar() == '\n') {
							if (document.getChar(findListToStart).getParent() == listElem) {
								document.getChar(findListToStart).setParent(listParent);
							}
							findListToStart--;
						}
						TreeNode2 topNode = document.getChar(findListToStart).getParent();
						while (topNode == null || topNode.contains(listElem)) {
							CharacterNode lf = document.getChar(findListToStart);
							if (lf.getChar() == '\r') {
								findListToStart--;
								continue;
							}
							if (lf.getParent() == listElem) {
								if (lf instanceof EditSurface && !lf.getParent().isDescendant(listElem)
										&& (!(lf instanceof ElementNode) || !((ElementNode) lf).isEmptyTag())) {
									lf.setParent(null);
									break;
								}
								lf.setParent(listParent);
							}
							findListToStart--;
							topNode = document.getChar(findListToStart).getParent();
							if (findListToStart == 0) {
								break;
							}
						}
					} else if (nextElem.contains(listElem) || listElem != null && forwardDeleting || deletingNewline) {
						// Forward walk, the mirror of the one above, running up to the partner's
						// index or, for an active item, to the end of the partner's span: newlines
						// and most leaves owned by listElem go to listParent, leaves of an active
						// item may go to their span's element, and the walk stops before the
						// document's last leaf. The partner is detached afterwards.
						int findListToEnd = leafIndex + 1;
						if (document.getChar(findListToEnd).getChar() == '\n') {
							if (document.getChar(findListToEnd).getParent() == listElem) {
								document.getChar(findListToEnd).setParent(listParent);
							}
							findListToEnd++;
						}
						CharacterNode partnerLeaf;
						if (leaf instanceof ElementItem) {
							partnerLeaf = ((ElementItem) leaf).getParentItem();
						} else {
							partnerLeaf = ((ElementNode) leaf).getMatch();
						}
						// insertIndex locates the partner, searching forwards from leafIndex.
						int endIndex = document.insertIndex(partnerLeaf, leafIndex, true);
						if (leaf instanceof ElementItem && ((ElementItem) leaf).isActive()) {
							endIndex = document.getCellAt(endIndex).getEnd();
						}
						while (findListToEnd <= endIndex) {
							CharacterNode lf = document.getChar(findListToEnd);
							if (lf.getChar() == '\r') {
								findListToEnd++;
								continue;
							}
							if (lf.getParent() == listElem) {
								if (lf instanceof EditSurface && !lf.getParent().isDescendant(listElem)
										&& (!(lf instanceof ElementNode) || !((ElementNode) lf).isEmptyTag())) {
									lf.setParent(null);
									if (!(surface instanceof ElementItem) || !((ElementItem) surface).isActive()) {
										break;
									}
								} else if (lf.getChar() == '\n' && lf.getParent() == listElem) {
									lf.setParent(listParent);
								} else if (leaf instanceof ElementItem && ((ElementItem) leaf).isActive()
										&& document.getCellAt(findListToEnd).getParent() != listElem) {
									lf.setParent(document.getCellAt(findListToEnd).getParent());
								} else {
									lf.setParent(listParent);
								}
							}
							findListToEnd++;
							if (findListToEnd == document.characters.size() - 1) {
								break;
							}
						}
						if (partnerLeaf.getParent() != null) {
							partnerLeaf.setParent(null);
						}
					}

					// For an active item, spans between it and its partner that belong to listElem
					// move to listParent, as do the document's final leaf and the newline closing
					// the item's span when they belong to the item's element.
					if (surface instanceof ElementItem && ((ElementItem) surface).isActive()) {
						int deletedRunCount = document.characters.size() - 1;
						int startSpan = document.indexOf((ElementItem) surface);
						int endSpan = document.indexOf(((ElementItem) surface).getParentItem());
						Span[] listSpans;
						if (startSpan <= endSpan) {
							listSpans = document.getCellRange(startSpan, endSpan + 1);
						} else {
							listSpans = document.getCellRange(endSpan, startSpan + 1);
						}
						for (int i = 0; i < listSpans.length; i++) {
							if (listSpans[i].getParent() == listElem) {
								listSpans[i].setParent(listParent);
							}
						}
						int nodeIndex = document.getCellAt(startSpan).getEnd() - 1;
						if (document.getChar(deletedRunCount).getParent() == ((ElementItem) surface).getParent()) {
							document.getChar(deletedRunCount).setParent(listParent);
						}
						if (document.getChar(nodeIndex).getChar() == '\n'
								&& document.getChar(nodeIndex).getParent() == ((ElementItem) surface).getParent()) {
							document.getChar(nodeIndex).setParent(listParent);
						}
					}

					// listElem's children then go into listParent. With no partnerNext listElem is
					// removed at once; otherwise it and its ancestors are removed while neither
					// partnerNext nor prevElem lies inside them, stopping at a StyledElement.
					if (listElem != null) {
						if (listElem.nextSibling() == null) {
							DocumentUtils.appendChildrenOf(listElem, listParent, document.editor.getContext());
						} else {
							DocumentUtils.insertChildrenAfter(listElem, listParent, document.editor.getContext());
						}
						if (partnerNext == null) {
							listParent.removeNode(listElem, false);
							return true;
						}
						while (partnerNext != listElem && !partnerNext.isDescendant(listElem) && prevElem != listElem
								&& !prevElem.isDescendant(listElem)) {
							listParent.removeNode(listElem, false);
							listElem = listParent;
							if (listElem instanceof StyledElement) {
								return true;
							}
							listParent = listParent.getParent();
						}
						return true;
					}
				}
				return true;
			}
			// CharNode leaves, and indices past the leaf list, end the deletion through clearBody.
			return clearBody(count, leafIndex);
		}
		return true;
	}

	/**
	 * Before a plain leaf is removed, the element of the preceding leaf, or the run's element at
	 * the run start, adopts the leaf's element with leavesNext as reference. leavesNext is the
	 * element of the next leaf; detached EditSurface leaves after it are skipped up to the run's
	 * end, and it stays null at the run's last leaf or when the next leaf is the document's last.
	 * Example: a leaf at 10, detached tags at 11 and 12 and a leaf of element B at 13 give B.
	 */
	private void linkLeaf(CharacterNode leaf, int leafIndex, TreeNode2 leafParent, Span runContainingLeaf) {
		TreeNode2 leavesNext = null;
		// if the next leaf is a dangling pointer, use the first owned leaf after it
		if (leafIndex + 1 != document.getSize() - 1) {
			if (document.getChar(leafIndex + 1) instanceof EditSurface && document.getChar(leafIndex + 1).getParent() == null) {
				if (leafIndex != runContainingLeaf.getEnd() - 1) {
					int endI = leafIndex + 1;
					int endB = runContainingLeaf.getEnd();
					for (; endI <= endB; endI++) {
						CharacterNode endLeaf = document.getChar(endI);
						if (!(endLeaf instanceof EditSurface) || endLeaf.getParent() != null) {
							break;
						}
					}
					leavesNext = document.getChar(endI).getParent();
				} else {
					leavesNext = null;
				}
			} else {
				leavesNext = document.getChar(leafIndex + 1).getParent();
			}
		}

		TreeNode2 target;
		if (leafIndex == runContainingLeaf.getStart()) {
			target = (HtmlElement) runContainingLeaf.getParent();
		} else {
			CharacterNode prevNode = document.getChar(leafIndex - 1);
			target = (HtmlElement) prevNode.getParent();
		}
		target.adopt(leafParent, leavesNext);
	}

	/**
	 * Ends delete's loop by returning false after reshaping the body. rangeLength is first
	 * recomputed from runIndex and the loop count; then, when the first span's element has a body
	 * ancestor, updateChildNodes runs on the body, that first element is appended to it, and
	 * rangeLength becomes the number of leaves after runIndex up to the last one.
	 */
	private boolean clearBody(int first, int runIndex) {
		rangeLength = runIndex + rangeLength - first;
		HtmlElement firstElement = (HtmlElement) document.blocks.getFirst().getParent();
		HtmlElement elem = firstElement;
		HtmlElement temp = firstElement.findAncestor("body");
		if (temp != null) {
			DocumentUtils.updateChildNodes(temp, true, true);
			// adjust range length to the remaining leaves
			rangeLength = document.characters.size() - 1 - runIndex;
			temp.appendChild((TreeNode2) elem);
		}
		return false;
	}

	// Removes the wrappers of a leaf up to the neighbouring nodes or the block element
	private boolean unwrapLeaf(int leafIndex, CharacterNode leaf) {
		// The neighbours are the elements of the adjacent leaves, with the span's element standing
		// in at the span start and when the leaf is the one before the span's final leaf. Starting
		// at the leaf's own element, each node is removed from its parent and the walk climbs,
		// stopping once it reaches a neighbour's element or the block. The result is true, so
		// delete continues.
		Span span = document.getCellAt(leafIndex);
		int spanStart = span.getStart();
		int spanLast = span.getEnd() - 1;
		TreeNode2 block = span.getParent();
		TreeNode2 before;
		if (spanStart == leafIndex) {
			before = span.getParent();
		} else {
			before = document.getChar(leafIndex - 1).getParent();
		}
		TreeNode2 after;
		if (spanLast - 1 == leafIndex) {
			after = span.getParent();
		} else {
			after = document.getChar(leafIndex + 1).getParent();
		}
		TreeNode2 node = leaf.getParent();
		TreeNode2 parent = node.getParent();
		do {
			parent.removeNode(node, true);
			node = parent;
			parent = node.getParent();
		} while (node != before && node != after && node != block);
		return true;
	}

	/**
	 * Deletes the whole content of a table cell: as tracked changes when change tracking is on,
	 * otherwise through delete with the table passed in and the protection checks active.
	 */
	ItemGroup deleteCell(TableGrid table, TableGrid.Cell cell, boolean skipDivCheck) {
		if (document.getSettings().isChangeTracking()) {
			return trackDelete(cell.getStartPosition(), cell.getSpanLength());
		}
		return delete(cell.getStartPosition(), cell.getSpanLength(), false, table, skipDivCheck);
	}

	/**
	 * Removes length leaves from start and returns a group describing the change, or null when
	 * protection or locks refuse it. The range is adjusted, the spans it touches are gathered in
	 * pendingRuns, unpaired markers are recorded and wholly covered tables removed; the remaining
	 * leaves are then removed one at a time at startOffset, with helpers joining paragraphs at
	 * each newline, rule or div leaf. Leftover markers, list ends and spans sharing an element are
	 * tidied before the group is built from startOffset and changeCount.
	 */
	public ItemGroup delete(int start, int length, boolean keepSelection, TableGrid table, boolean skipDivCheck) {
		// Checks run only while keepSelection is off; a range the diff tracker reports as busy
		// switches to keepSelection instead of being refused.
		if (!keepSelection) {
			DiffTracker tracker;
			if (null != (tracker = document.getDiffTracker()) && tracker.isBusy(start, length, true, null)) {
				keepSelection = true;
			} else if (!document.canModify(start, length, false, true)) {
				return null;
			}
		}
		startOffset = start;
		// A length of -1 is treated as zero.
		if (length == -1) {
			length = 0;
		}
		fixedCount = 0;
		// With a modified model, its anchor moves to the start of the deletion.
		if (null != document.editor.getModel() && document.editor.getModel().isModified()) {
			document.editor.getModel().setAnchor(start);
		}
		this.rangeLength = length;
		changeCount = 0;
		this.keepSelection = keepSelection;
		pendingResult = null;
		pendingRuns = null;
		lastIndex = -1;
		pendingIndex = 0;
		firstLeafIndex = -1;
		pendingResult = null;
		// startSpan is read before the range is adjusted; it is used later to prepend the previous
		// span, for the list-join test and for moveListEnd.
		Span startSpan = document.getCellAt(start);
		// adjustRange returns null when neither end is read-only, a y of -1 to refuse, or a
		// widened start and length.
		Point range = adjustRange(start, length);
		if (range != null) {
			if (range.y == -1) {
				return null;
			}
			startOffset = range.x;
			length = range.y;
			this.rangeLength = length;
		}
		boolean lastIsDiv = false;
		CharacterNode lastLeaf;
		// lastLeaf is the final leaf of the range; for an empty range at index 0 under
		// keepSelection it is the leaf at the start.
		if (startOffset + length == 0 && keepSelection) {
			lastLeaf = document.getChar(startOffset);
		} else {
			lastLeaf = document.getChar(startOffset + length - 1);
		}
		if (isDivLeaf(lastLeaf)) {
			lastIsDiv = true;
		}
		// The spans touched include one extra leaf when the range ends on a newline, rule or div
		// leaf, so the following paragraph, which will be joined, is included; for example start 5
		// and length 3 ending on a newline cover leaves 5 to 8.
		pendingRuns = document.blocks.getParagraphsInRange(startOffset,
				lastLeaf.getChar() != '\n' && !(lastLeaf instanceof HorizontalRuleElement) && !lastIsDiv ? length : length + 1);
		// checkProtected returns -1 to refuse and 0 to begin one leaf later; from here on start
		// follows startOffset.
		if (!keepSelection) {
			int check = checkProtected(pendingRuns, length);
			if (check == -1) {
				return null;
			}
			if (check == 0) {
				startOffset++;
			}
			start = startOffset;
		}
		// The span before the start is prepended when it does not begin a cell, so redraws and
		// later joins include it.
		Span previousSpan = document.getPreviousCell(startSpan);
		if (previousSpan != null && !document.isCellStart(previousSpan.getStart())) {
			Span[] spans = new Span[pendingRuns.length + 1];
			spans[0] = previousSpan;
			System.arraycopy(pendingRuns, 0, spans, 1, pendingRuns.length);
			pendingRuns = spans;
		}
		// Refuses ranges inside a span that sit next to div leaves or rules, as decided by
		// canJoin.
		if (!keepSelection && !canJoin(start, length)) {
			return null;
		}
		// table may come from the caller, such as deleteCell or trackTable; otherwise the range
		// start is looked up.
		if (table == null) {
			table = document.lookupRange(startOffset);
		}
		// A range ending on the last position of a table row: a rule there goes through
		// deleteAfterRule, a join with a nested table's last paragraph is tried, and otherwise
		// pendingRuns covers the whole table plus the span before it; a table from 20 to 40 gives
		// spans from 19 over 22 leaves.
		if (table != null && table.isLastInRow(start + length - 1) && !keepSelection) {
			if (document.getChar(start + length - 1) instanceof HorizontalRuleElement) {
				return deleteAfterRule(start, start + length - 1, length, skipDivCheck);
			}
			ItemGroup merged = mergeIntoPreviousCell(start, length);
			if (merged != null) {
				return merged;
			}
			int max = Math.max(table.getTopOffset() - 1, 0);
			pendingRuns = document.getCellRange(max, -max + table.getBottomOffset() + 1);
		}
		// countAndMoveMarkers yields an offset that is subtracted from the start when list items
		// are split on the marker path.
		int offset = document.countAndMoveMarkers(start, true);
		// Deleting the single leaf just before a rule, not at a span start, widens the spans by
		// two leaves and counts one change ahead of time.
		if (start != document.getCellAt(start).getStart() && start + 2 < document.getSize()
				&& document.getChar(start + 1) instanceof HorizontalRuleElement && length == 1) {
			pendingRuns = document.blocks.getParagraphsInRange(start, length + 2);
			changeCount++;
		} else {
			Span lastRun = pendingRuns[pendingRuns.length - 1];
			// When the range stops short of a last span that is a boundary paragraph, and ends
			// exactly where the span before it ends inside a nested span, pendingRuns extends to
			// the partner of that span's first item and length grows by one.
			if (DocumentUtils.isBoundaryParagraph(document, lastRun, 1) && start + length <= lastRun.getStart()) {
				Span beforeLast = document.getPreviousCell(lastRun);
				if (beforeLast != null && document.getCellAt(start).getDepth() != 1 && beforeLast.getEnd() == start + length
						&& document.getCellAt(start).getStart() != start) {
					ElementItem partner = ((ElementItem) document.getChar(lastRun.getStart())).getParentItem();
					int partnerIndex = document.characters.indexOf(partner);
					pendingRuns = document.blocks.getParagraphsInRange(startOffset, partnerIndex - startOffset + 1);
					length++;
				}
			} else if (document.getNextCell(startSpan) != null && ((HtmlElement) document.getNextCell(startSpan).getParent()).isList()
					&& ((HtmlElement) startSpan.getParent()).isList()
					&& startSpan.getParent().isDescendant(document.getNextCell(startSpan).getParent())
					&& start == startSpan.getEnd() - 1 && length == 1) {
				// Deleting the newline ending a list span nested in the next span's list moves the
				// start one leaf back and grows length by one; when the last span starts with an
				// item, the spans extend to its partner.
				if (document.getChar(lastRun.getStart()) instanceof ElementItem) {
					ElementItem partner = ((ElementItem) document.getChar(lastRun.getStart())).getParentItem();
					int partnerIndex = document.characters.indexOf(partner);
					pendingRuns = document.blocks.getParagraphsInRange(startOffset, partnerIndex - startOffset + 1);
					length++;
					startOffset--;
				} else {
					startOffset--;
					pendingRuns = document.blocks.getParagraphsInRange(startOffset, length + 1);
					length++;
				}
			}
		}
		// Marker collection failures are ignored and leave pendingResult null.
		try {
			pendingResult = collectMarkers(startOffset, length);
		} catch (Exception e) {
		}
		// Whole tables are removed before the leaf loop; their leaves count as changes and shorten
		// the loop, and -1 means a table could not be removed.
		int removedTables = removeTables(keepSelection);
		if (removedTables < 0) {
			return null;
		}
		changeCount += removedTables;
		// Each pass handles the leaf at startOffset; because removal shifts the next leaf into
		// place, startOffset only advances when a leaf is kept.
		for (int i = 0; i < length - removedTables; i++) {
			String[] names = null;
			CharacterNode leaf = document.getChar(startOffset);
			HtmlElement target;
			// An anchor's name and id are read now, while its element is still reachable, so they
			// can be unregistered after removal.
			if (leaf instanceof AnchorNode && null != (target = ((AnchorNode) leaf).getAnchorElement())) {
				names = new String[]{target.getAttributes().getProperty("name"), target.getAttributes().getProperty("id")};
			}
			// The loop stops at the first CharNode leaf, which is never removed here.
			if (leaf instanceof CharNode) {
				break;
			}
			// Leaves other than newlines, rules and div leaves: canRemoveLeaf reshapes the tree or
			// ends the loop, and a leaf it keeps is stepped over without being removed.
			if (leaf.getChar() != '\n' && !(leaf instanceof HorizontalRuleElement) && !isDivLeaf(leaf)) {
				if (!canRemoveLeaf(leaf, i, startOffset)) {
					break;
				}
				if (needsRetry) {
					startOffset++;
					needsRetry = false;
					continue;
				}
			} else {
				// Newline, rule or div leaf, with the table looked up at the original start: at
				// the end of a table row removeCellEnd handles it and the loop stops; elsewhere
				// removeRun inside a table, or collectRun outside one, joins the paragraphs before
				// the leaf is removed below.
				TableGrid startTable = document.lookupRange(start);
				if (startTable != null && startTable.isLastInRow(startOffset)) {
					changeCount += removeCellEnd(startOffset);
					break;
				}
				ItemGroup result;
				if (startTable != null) {
					result = removeRun(startOffset, true);
				} else {
					result = collectRun(leaf, i, startOffset);
				}
				// endOfTree means removeRun kept the leaf, so it is skipped.
				if (endOfTree) {
					startOffset++;
					endOfTree = false;
					continue;
				}
				// Rules removed inside removeRun advance the counter by their number; a leftover
				// skippedCount without needsRetry shortens the range by one instead.
				if (needsRetry) {
					i += skippedCount;
					skippedCount = 0;
					needsRetry = false;
				} else if (!needsRetry && skippedCount != 0) {
					length--;
					skippedCount = 0;
				}
				if (offsetShift != 0) {
					startOffset -= offsetShift;
					offsetShift = 0;
				}
				// Only collectRun's table join returns a group here, and it becomes the whole
				// result.
				if (result != null) {
					return result;
				}
			}
			// Names are unregistered only when the anchor's element has become detached, that is
			// its parent has no parent, as checked after the tree work above.
			CharacterNode removed;
			// unregister the names of embedded objects that are gone
			if (names != null && (removed = document.characters.get(startOffset)) instanceof AnchorNode
					&& ((AnchorNode) removed).getParent().getParent() == null) {
				for (int k = names.length - 1; k >= 0; k--) {
					document.getUndoManager().lookupElement(names[k], false, false);
				}
			}
			// The leaf leaves both the leaf list and the span list, keeping their indices aligned.
			document.characters.removeAt(startOffset);
			document.blocks.deleteText(startOffset, 1);
			changeCount++;
		}
		// Single-leaf div elements emptied by the deletion become paragraphs unless skipDivCheck
		// is set.
		if (!skipDivCheck) {
			convertEmptyDivs(pendingRuns);
		}
		// Nothing requested and nothing removed gives an empty intermediate group.
		if (length == 0 && changeCount == 0) {
			return new ItemGroup(start, 0, pendingRuns, ItemGroup.INTERMEDIATE);
		}
		// The boundary is refreshed at the leaf before the new position, except for a deletion
		// starting at index 0.
		if (start != 0) {
			document.updateBoundary(startOffset - 1);
		}
		// A kept pending item moves the reported start back to it.
		if (firstLeafIndex != -1) {
			startOffset = firstLeafIndex;
		}
		// Marker path: marker leaves outside the range go first, then list items are split at the
		// start shifted by the marker offset with failures ignored, list ends are regrouped, and
		// spans sharing an element are joined.
		if (pendingResult != null) {
			removeMarkerLeaves(startOffset, changeCount, pendingResult.getPoints(), pendingResult);
			try {
				DocumentUtils.splitListItemsAt(startOffset - offset, document.getCellAt(startOffset).getStart(), document);
			} catch (Exception e) {
			}
			moveListEnd(startSpan);
			ItemGroup result = joinSpans(pendingResult);
			pendingResult = null;
			pendingRuns = null;
			removedPoints = null;
			if (fixedCount != 0) {
				result.setTag(new Integer(fixedCount));
			}
			return result;
		}
		moveListEnd(startSpan);
		DocumentUtils.splitListItemsAt(startOffset, document.getCellAt(startOffset).getStart(), document);
		// Under keepSelection, an emptied single list item may turn back into a paragraph.
		if (this.keepSelection) {
			unwrapListItem(startOffset);
		}
		ItemGroup result = joinSpans(new ItemGroup(startOffset, changeCount, pendingRuns, ItemGroup.FINAL));
		pendingResult = null;
		pendingRuns = null;
		removedPoints = null;
		if (fixedCount != 0) {
			result.setTag(new Integer(fixedCount));
		}
		return result;
	}

	/**
	 * Regroups the paragraph holding a CharNode leaf at index; other leaves change nothing. When
	 * the paragraph is the first, its element's outermost ancestor below the enclosing cell
	 * element is removed, the span becomes a plain kind-6 span of that cell element and the leaf
	 * moves there. Otherwise the span is joined into the previous one, the same ancestor is
	 * removed when it lies inside the cell element, and the leaf moves to the previous span's
	 * element.
	 */
	void fixEndBlock(int index) {
		CharacterNode leaf = document.getChar(index);
		if (!(leaf instanceof CharNode)) {
			return;
		}
		Span span = document.getCellAt(index);
		Span previous = document.getPreviousCell(span);
		if (null == previous) {
			TreeNode2 elem = span.getParent();
			HtmlElement container = document.context.findEnclosingCellFrom((HtmlElement) elem);
			if (elem.equals(container)) {
				return;
			}
			TreeNode2 child;
			// The empty loop climbs to the child of container on the path from elem.
			for (child = elem; child.getParent() != container; child = child.getParent()) {
			}
			child.getParent().removeNode(child, true);
			span.setParent(container);
			span.setLevel(0);
			span.setIndent(0);
			span.setKind((byte) 6);
			span.setMode(BlockList.ListType.NORMAL);
			leaf.setParent(container);
		} else {
			TreeNode2 elem = span.getParent();
			TreeNode2 previousElem = previous.getParent();
			document.blocks.joinParagraphs(previous, span);
			document.blocks.removeParagraph(span);
			HtmlElement container = document.context.findEnclosingCellFrom((HtmlElement) elem);
			TreeNode2 child = elem;
			if (child.isDescendant(container)) {
				for (; child.getParent() != container; child = child.getParent()) {
				}
				child.getParent().removeNode(child, true);
				leaf.setParent(previousElem);
			}
		}
	}

	/**
	 * Handles a newline at the end of a table row and returns how many leaves it removed, 0 or 1.
	 * With a previous span in the same cell, the span is joined into it and the leaf at
	 * startOffset removed unless canSplit holds, in which case the span only moves to the cell
	 * element; either way that element adopts elem with previousElem as reference and the leaf
	 * points at previousElem. Without one, the span becomes a plain kind-6 span of the cell
	 * element.
	 */
	int removeCellEnd(int index) {
		CharacterNode leaf = document.getChar(index);
		TableGrid table = document.lookupRange(index);
		if (table == null) {
			return 0;
		}
		TableGrid.Cell cell = table.getCellAt(index);
		if (cell == null) {
			return 0;
		}
		Span span = document.getCellAt(index);
		Span previous = document.getPreviousCell(span);
		int removed = 0;
		if (null != previous && cell.containsPosition(previous.getStart())) {
			TreeNode2 elem = span.getParent();
			TreeNode2 previousElem = previous.getParent();
			HtmlElement container = document.context.findEnclosingCellFrom((HtmlElement) elem);
			if (!canSplit(span)) {
				cell.removeChild(span);
				document.blocks.joinParagraphs(previous, span);
				document.blocks.removeParagraph(span);
				document.blocks.deleteText(startOffset, 1);
				document.characters.removeAt(startOffset);
				removed = 1;
			} else {
				span.setParent(container);
			}
			container.adopt(elem, previousElem);
			leaf.setParent(previousElem);
		} else {
			TreeNode2 elem = span.getParent();
			HtmlElement container = document.context.findEnclosingCellFrom((HtmlElement) elem);
			if (elem.equals(container)) {
				return 0;
			}
			span.setParent(container);
			span.setLevel(0);
			span.setIndent(0);
			span.setKind((byte) 6);
			span.setMode(BlockList.ListType.NORMAL);
			container.adopt(elem, null);
			leaf.setParent(container);
		}
		return removed;
	}

	// Turns a single emptied list item back into a paragraph
	private void unwrapListItem(int index) {
		// Acts only on a non-CharNode leaf inside an li whose span is that single leaf. The li, or
		// the span element's parent when the element is not an li, must have no children and no
		// siblings; it is then removed, and when no li remains the enclosing ol or ul is replaced
		// by a new p placed after it, which receives the list's children and the span's leaves,
		// while the span becomes a kind-15 normal paragraph at level 0.
		HtmlElement owner = (HtmlElement) document.getChar(index).getParent();
		if (document.getChar(index) instanceof CharNode) {
			return;
		}
		if (null != owner.findAncestor("li")) {
			boolean hasOtherItems = false;
			if (index == document.getCellAt(index).getStart() && index + 1 == document.getCellAt(index).getEnd()) {
				Span span = document.getCellAt(index);
				HtmlElement item = (HtmlElement) span.getParent();
				boolean manyChildren = false;
				if (!item.getTagName().equals("li")) {
					item = (HtmlElement) item.getParent();
				}
				LinkedObjectList siblings = item.getParent().getChildren();
				if (siblings != null && siblings.getSize() > 1) {
					manyChildren = true;
				}
				if (!item.hasChildren() && !manyChildren) {
					LinkedObjectList children = item.getParent().getChildren();
					TreeNode2 parent = item.getParent();
					parent.removeNode(item, false);
					HtmlElement list = (HtmlElement) parent;
					Enumeration enumeration = children.elements();
					while (enumeration.hasMoreElements()) {
						if (((HtmlElement) enumeration.nextElement()).getTagName().equals("li")) {
							hasOtherItems = true;
							break;
						}
					}
					if (!hasOtherItems) {
						// Climbs from the former li parent to the nearest ol or ul.
						for (; !list.getTagName().equals("ol") && !list.getTagName().equals("ul"); list = (HtmlElement) list.getParent()) {
						}
						StyledElement paragraph = new StyledElement("p");
						TreeNode2 next;
						if ((next = list.nextSibling()) != null) {
							list.getParent().insertBefore(paragraph, next);
						} else {
							list.getParent().appendChild(paragraph);
						}
						DocumentUtils.appendChildrenOf(list, paragraph, document);
						for (int i = span.getStart(); i < span.getEnd(); i++) {
							document.getChar(i).setParent(paragraph);
						}
						list.getParent().removeNode(list, false);
						span.setParent(paragraph);
						span.setMode(BlockList.ListType.NORMAL);
						span.setKind((byte) 15);
						span.setLevel(0);
						((HtmlElement) paragraph).applyStyles(document.context.getIds(), document.context.getNames(), document.editor);
					}
					return;
				}
			}
		}
	}

	/**
	 * Removes the marker leaves outside a range without passing a group; collectRun uses it before
	 * returning the marker group from a table join.
	 */
	private void removeMarkers(int start, int length, Point[] points) {
		removeMarkerLeaves(start, length, points, null);
	}

	// Removes the marker leaves recorded outside of the deleted range
	private void removeMarkerLeaves(int start, int length, Point[] points, ItemGroup group) {
		// Each point's x is a marker index recorded before deletion. Points inside the range are
		// already gone; a point after it shifts back by length minus the pending leaves that
		// stayed, and one before it keeps its index. Example: start 10, length 5 and one pending
		// leaf map point 20 to 16. Points run from last to first, so removing a later leaf keeps
		// earlier indices valid. Only non-pending EditSurface leaves are removed, those before
		// start counting in fixedCount; any exception is printed and ends the pass.
		try {
			int pending = deletedCount;
			for (int i = points.length - 1; i >= 0; i--) {
				// A one-leaf deletion whose point has length 0, the shape collectMarkers gives a
				// lone pending leaf, stops the pass at once.
				if (length == 1 && points[i].y == 0) {
					return;
				}
				if (points[i].x >= start + length || points[i].x < start) {
					int shift = points[i].x >= start + length ? length : 0;
					if (shift == 0) {
						pending = 0;
					}
					int index = points[i].x - (shift - pending);
					if (index >= 0 && index < document.getSize()) {
						CharacterNode leaf = document.getChar(index);
						boolean isPending;
						try {
							isPending = leaf instanceof ElementItem && ((ElementItem) leaf).isPending();
						} catch (Exception e) {
							isPending = false;
						}
						if (leaf instanceof EditSurface && !isPending) {
							document.characters.removeAt(index);
							document.blocks.deleteText(index, 1);
							if (index < start) {
								fixedCount++;
							}
						}
					}
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Scans the range for tag leaves whose partner lies elsewhere. CUSTOM_TAG items and
	 * UNSUPPORTED_TAG nodes are paired within the range, both partners getting a null value;
	 * pending items, while keepSelection is off, are listed separately. With nothing unpaired or
	 * pending it returns null. Otherwise it builds points of index and length, the stretches
	 * between pending leaves plus one point of length 1 at each unpaired leaf's partner, kept
	 * sorted by index, and returns them with every span the points touch.
	 */
	private ItemGroup collectMarkers(int start, int length) {
		Vector unmatched = new Vector<>();
		int index = 0;
		Vector pending = new Vector<>();
		for (int i = 0; i < length; i++) {
			CharacterNode leaf = document.characters.get(start + i);
			if (leaf.getNodeKind() == NodeKind.CUSTOM_TAG) {
				ElementItem partner = ((ElementItem) leaf).getParentItem();
				if (((ElementItem) leaf).isPending() && !keepSelection) {
					pending.addElement(leaf);
				} else if (partner != null && (index = unmatched.indexOf(partner)) != -1) {
					((ElementItem) unmatched.elementAt(index)).setValue((Object) null);
					unmatched.removeElementAt(index);
					((ElementItem) leaf).setValue((Object) null);
				} else if (partner != null) {
					unmatched.addElement(leaf);
				}
			} else if (leaf.getNodeKind() == NodeKind.UNSUPPORTED_TAG) {
				ElementNode match = ((ElementNode) leaf).getMatch();
				if (match != null && (index = unmatched.indexOf(match)) != -1) {
					((ElementNode) unmatched.elementAt(index)).setValue((Object) null);
					unmatched.removeElementAt(index);
					((ElementNode) leaf).setValue((Object) null);
				} else if (match != null) {
					unmatched.addElement(leaf);
				}
			}
		}
		// deletedCount keeps the number of pending leaves for removeMarkerLeaves.
		deletedCount = pending.size();
		if (unmatched.size() == 0 && pending.size() == 0) {
			return null;
		}
		Vector ranges = new Vector<>();
		if (pending.size() == 0) {
			ranges.addElement(new Point(start, length));
		} else {
			// Stretches between pending leaves; for example start 10, length 6 and a pending leaf
			// at 12 give the points (10,2) and (13,3).
			int rangeStart = start;
			for (int i = 0; i < pending.size(); i++) {
				CharacterNode leaf = (CharacterNode) pending.elementAt(i);
				int leafIndex = document.indexOf(leaf);
				int rangeLength = leafIndex - rangeStart;
				Point point;
				// A lone pending leaf in a one-leaf deletion gets length 0, which
				// removeMarkerLeaves takes as its stop signal.
				if (length == 1 && deletedCount == 1 && unmatched.size() == 0) {
					point = new Point(rangeStart, 0);
				} else {
					point = new Point(rangeStart, rangeLength);
				}
				ranges.addElement(point);
				rangeStart = leafIndex + 1;
			}
			if (start + length != rangeStart) {
				ranges.addElement(new Point(rangeStart, start + length - rangeStart));
			}
		}
		for (int i = 0; i < unmatched.size(); i++) {
			Object item = unmatched.elementAt(i);
			if (item instanceof ElementItem) {
				ElementItem elementItem = (ElementItem) item;
				// The partner is searched after the range for a closing leaf and before it for an
				// opening leaf; failures are ignored and leave index at its previous value.
				try {
					index = !elementItem.isOpeningTag() ? document.insertIndex(elementItem.getParentItem(), start + length, true)
							: document.insertIndex(elementItem.getParentItem(), start, false);
					elementItem.setValue((Object) null);
					((ElementItem) document.characters.get(index)).setValue((Object) null);
				} catch (Exception e) {
				}
			} else if (item instanceof ElementNode) {
				ElementNode elementNode = (ElementNode) item;
				try {
					index = !elementNode.isOpeningTag() ? document.insertIndex(elementNode.getMatch(), start + length, true)
							: document.insertIndex(elementNode.getMatch(), start, false);
					elementNode.setValue((Object) null);
					((ElementNode) document.characters.get(index)).setValue((Object) null);
				} catch (Exception e) {
				}
			}
			Point point = new Point(index, 1);
			int size = ranges.size();
			// Inserts the point before the first point with a larger index, or appends it after
			// the last.
			for (int k = 0; k < size; k++) {
				if (((Point) ranges.elementAt(k)).x > point.x) {
					ranges.insertElementAt(point, k);
					break;
				}
				if (k == size - 1) {
					ranges.addElement(point);
					break;
				}
			}
		}
		Point[] points = new Point[ranges.size()];
		ranges.copyInto(points);
		int size = ranges.size();
		Vector affected = new Vector<>();
		for (int i = 0; i < size; i++) {
			Point point = (Point) ranges.elementAt(i);
			// Each point's spans include the next paragraph when its stretch ends on a newline; a
			// length of 0 counts as 1.
			int rangeLength = point.y;
			if (rangeLength == 0) {
				rangeLength = 1;
			}
			Span[] spans = document.blocks.getParagraphsInRange(point.x,
					document.charAt(point.x + rangeLength - 1) == '\n' ? rangeLength + 1 : rangeLength);
			if (spans != null) {
				for (int k = 0; k < spans.length; k++) {
					if (!affected.contains(spans[k])) {
						affected.addElement(spans[k]);
					}
				}
			}
		}
		Span[] spans = new Span[affected.size()];
		affected.copyInto(spans);
		return new ItemGroup(start, points, spans);
	}

	/**
	 * Finds the outermost tables lying wholly within startOffset over rangeLength leaves and
	 * removes them, returning the number of leaves removed or -1 when one cannot be removed. The
	 * permission check runs for every table before any removal, so a refusal changes nothing, and
	 * the scan jumps past each table it takes.
	 */
	public int removeTables(boolean keepSelection) {
		int start = startOffset;
		int index = start;
		int end = startOffset + rangeLength;
		ArrayList tables = new ArrayList<>();
		while (index < end) {
			TableGrid table;
			// use the outermost table that lies inside the range
			for (table = document.lookupRange(index); table != null && table.getNestedTable() != null
					&& table.getNestedTable().getTopOffset() >= start && table.getNestedTable().getBottomOffset() <= end; table = table.getNestedTable()) {
			}
			// No table at this index, or only one crossing the range edge, moves the scan on by
			// one leaf.
			if (table == null) {
				index++;
				continue;
			}
			int tableStart = table.getTopOffset();
			int tableEnd = table.getBottomOffset();
			if (tableStart >= start && tableEnd <= end) {
				if (!keepSelection && !document.canRemove(tableStart, tableEnd - tableStart, false)) {
					return -1;
				}
				tables.add(table);
				index = tableEnd;
				continue;
			}
			index++;
		}
		int size = tables.size();
		int removed = 0;
		for (int i = 0; i < size; i++) {
			removed += removeTable((TableGrid) tables.get(i));
		}
		return removed;
	}

	/**
	 * Removes a nested table from its enclosing cell's children; a table without an enclosing cell
	 * raises an IllegalArgumentException.
	 */
	public void detachTable(TableGrid table) {
		TableGrid.Cell cell = table.getNestedCell();
		if (cell == null) {
			throw new IllegalArgumentException("cell Element is null");
		}
		cell.removeAt(cell.indexOfChild(table));
	}

	/**
	 * Removes a table completely: it leaves its enclosing cell, or the document's entries for a
	 * top-level table, is marked removed, has its element taken out of the tree, and then has its
	 * spans merged and its leaves deleted. The enclosing cell and table are read before detaching,
	 * and the count of removed leaves is returned.
	 */
	int removeTable(TableGrid table) {
		TableGrid.Cell cell = table.getNestedCell();
		TableGrid parentTable = table.getNestedTable();
		if (cell != null) {
			detachTable(table);
		} else {
			document.entries.remove(table);
		}
		table.setRemoved(true);
		unwrapTable(table);
		return removeTableSpans(table, cell, parentTable);
	}

	/**
	 * Takes the table's element out of the tree together with wrapper ancestors. Climbing from the
	 * table element, it stops at the first node that a neighbouring leaf's element contains or
	 * that is a list, or when the parent reaches body, td or th, and removes the subtree there;
	 * the spans just before and after the table are pointed at the remaining parent when their
	 * element was inside the removed subtree.
	 */
	private void unwrapTable(TableGrid table) {
		int tableStart = table.getTopOffset();
		int tableEnd = table.getBottomOffset();
		TreeNode2 node = table.getTableNode();
		boolean atStart = false;
		boolean atEnd = false;
		Span previous = document.getPreviousCell(document.getCellAt(tableStart));
		Span next = document.getNextCell(document.getCellAt(tableEnd - 1));
		if (tableStart == document.getFirstIndex()) {
			atStart = true;
		}
		if (tableEnd - 1 == document.getSize() - 1) {
			atEnd = true;
		}
		TreeNode2 before = null;
		if (!atStart) {
			before = document.getChar(tableStart - 1).getParent();
		}
		TreeNode2 after = null;
		if (!atEnd) {
			after = document.getChar(tableEnd).getParent();
		}
		TreeNode2 parent = node;
		do {
			if (!atStart && before.contains(parent) || !atEnd && after.contains(parent) || ((HtmlElement) parent).isList()) {
				parent.removeNode(node, true);
				if (previous != null && previous.getParent().isDescendant(node)) {
					previous.setParent(parent);
				}
				if (next != null && next.getParent().isDescendant(node)) {
					next.setParent(parent);
				}
				return;
			}
			node = parent;
			parent = node.getParent();
		} while (!((HtmlElement) parent).getTagName().equals("body") && !((HtmlElement) parent).getTagName().equals("td")
				&& !((HtmlElement) parent).getTagName().equals("th"));
		parent.removeNode(node, true);
		if (previous != null && previous.getParent().isDescendant(node)) {
			previous.setParent(parent);
		}
		if (next != null && next.getParent().isDescendant(node)) {
			next.setParent(parent);
		}
	}

	/**
	 * Removes a table's spans and leaves. The first span is kept and takes over the settings of
	 * the span after the table. For a top-level table it also absorbs that span and, when the span
	 * belongs to another table, replaces the first child of that table's first cell. For a nested
	 * table it absorbs the next span only when that lies in the same cell; otherwise a newline
	 * separator leaf is inserted at the table start, and removal begins after it with one leaf
	 * less.
	 */
	private int removeTableSpans(TableGrid table, TableGrid.Cell cell, TableGrid parentTable) {
		int tableStart = table.getTopOffset();
		int tableLength = table.getTableHeight();
		Span[] spans = document.blocks.getParagraphsInRange(tableStart, tableLength);
		Span firstSpan = null;
		for (int i = 0; i < spans.length; i++) {
			if (firstSpan == null) {
				firstSpan = spans[0];
			} else {
				document.blocks.removeParagraph(spans[i]);
			}
		}
		if (cell == null) {
			Span nextSpan = document.blocks.findParagraphAt(tableStart + tableLength);
			firstSpan.setEnd(nextSpan.getEnd());
			firstSpan.setParent(nextSpan.getParent());
			firstSpan.setKind(nextSpan.getKind());
			firstSpan.setMode(nextSpan.getMode());
			firstSpan.setPriority(nextSpan.getPriority());
			firstSpan.setLevel(nextSpan.getLevel());
			firstSpan.setOrder(nextSpan.getOrder());
			firstSpan.setIndent(nextSpan.getIndent());
			firstSpan.setAlignment(nextSpan.getAlignment());
			firstSpan.setLength(nextSpan.getLength());
			TableGrid nextTable = document.lookupRange(tableStart + tableLength);
			if (nextTable != null) {
				TableGrid.Cell firstCell = nextTable.getRow(0).cellAt(0);
				firstCell.removeChild(firstCell.firstElement());
				firstCell.insertChild(firstSpan);
			}
			document.blocks.removeParagraph(nextSpan);
		} else {
			Span nextSpan = document.blocks.findParagraphAt(tableStart + tableLength);
			firstSpan.setParent(nextSpan.getParent());
			firstSpan.setKind(nextSpan.getKind());
			firstSpan.setMode(nextSpan.getMode());
			firstSpan.setPriority(nextSpan.getPriority());
			firstSpan.setLevel(nextSpan.getLevel());
			firstSpan.setOrder(nextSpan.getOrder());
			firstSpan.setIndent(nextSpan.getIndent());
			firstSpan.setAlignment(nextSpan.getAlignment());
			firstSpan.setLength(nextSpan.getLength());
			TableGrid nextTable = document.lookupRange(tableStart + tableLength);
			TableGrid.Cell nextCell;
			try {
				nextCell = nextTable.getNestedCell();
				if (nextCell == null) {
					nextCell = nextTable.getCellAt(tableStart + tableLength);
				}
			} catch (Exception e) {
				nextCell = null;
			}
			if (nextCell == cell) {
				firstSpan.setEnd(nextSpan.getEnd());
				if (nextTable != parentTable) {
					TableGrid.Cell firstCell = nextTable.getRow(0).cellAt(0);
					firstCell.removeChild(firstCell.firstElement());
					firstCell.insertChild(firstSpan);
				} else {
					cell.removeChild(nextSpan);
					cell.insertChild(firstSpan);
				}
				document.blocks.removeParagraph(nextSpan);
			} else {
				// keep a separator paragraph in the cell
				firstSpan.setEnd(nextSpan.getStart());
				cell.insertChild(firstSpan);
				firstSpan.setParent(cell.getParentElement());
				CharacterNode separator = new CharacterNode('\n', firstSpan.getParent());
				document.insertChar(tableStart, separator);
				tableStart++;
				tableLength--;
			}
		}
		int removed = 0;
		// Leaves are removed at the same index each time, since later ones shift down into it.
		for (int i = 0; i < tableLength; i++) {
			document.characters.removeAt(tableStart);
			document.blocks.deleteText(tableStart, 1);
			removed++;
		}
		return removed;
	}

	// Moves the first list item leaf of a list span to the end of the span
	private void moveListEnd(Span span) {
		// Only list spans are handled. spanLast is the leaf before the span's final leaf; when
		// that is an active non-empty opening item inside the list, nothing moves. Otherwise the
		// first ElementItem from the span start is found, and unless it already sits at spanLast,
		// or at the start of a span that is not a boundary paragraph, it, or the partner of a
		// closing item, is moved by moveItemToEnd. A scan running off the leaf list prints the
		// exception and stops.
		if (((HtmlElement) span.getParent()).isList()) {
			int spanStart = span.getStart();
			int spanLast = span.getEnd() - 2;
			if (spanLast >= document.getSize()) {
				spanLast--;
			}
			CharacterNode lastLeaf = document.getChar(spanLast);
			if (lastLeaf instanceof ElementItem && ((ElementItem) lastLeaf).isOpeningTag() && !((ElementItem) lastLeaf).isEmptyTag()
					&& ((ElementItem) lastLeaf).isActive() && lastLeaf.getParent().isDescendant(span.getParent())) {
				return;
			}
			int itemIndex;
			if (!(document.getChar(spanStart) instanceof ElementItem) || document.getChar(spanLast) instanceof ElementItem) {
				int i = spanStart;
				while (true) {
					try {
						if (document.getChar(i) instanceof ElementItem) {
							itemIndex = i;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					i++;
				}
			} else {
				itemIndex = spanStart;
			}
			if (spanLast == itemIndex || itemIndex == spanStart && !DocumentUtils.isBoundaryParagraph(document, span, 2)) {
				return;
			}
			if (spanLast < itemIndex) {
				return;
			}
			if (itemIndex != -1) {
				ElementItem item = (ElementItem) document.getChar(itemIndex);
				int index;
				if (((HtmlElement) span.getParent()).isList() && !item.isOpeningTag()) {
					index = document.indexOf(item.getParentItem());
				} else {
					index = document.indexOf(item);
				}
				moveItemToEnd(span, index);
			}
		}
	}

	/**
	 * Moves the item at index to just before the span's final leaf and counts the move in
	 * fixedCount. spanLast is read before removal; for example a span from 10 to 20 with the item
	 * at 12 loses it, putting the final leaf at 18, gets it back at 18, and is extended to 20
	 * again, leaving the item at 18 and the final leaf at 19.
	 */
	private void moveItemToEnd(Span span, int index) {
		fixedCount++;
		int spanLast = span.getEnd() - 1;
		ElementItem item = (ElementItem) document.getChar(index);
		document.characters.removeAt(index);
		document.blocks.deleteText(index, 1);
		document.characters.insert(spanLast - 1, item);
		document.blocks.extendParagraphAt(spanLast - 1, 1);
	}

	/**
	 * Redirects a leaf owned by oldOwner to newOwner, except ElementItem leaves, which keep their
	 * element.
	 */
	private void replaceOwner(CharacterNode leaf, TreeNode2 oldOwner, TreeNode2 newOwner) {
		if (leaf.getParent() == oldOwner) {
			if (leaf instanceof ElementItem) {
				return;
			}
			leaf.setParent(newOwner);
		}
	}

	/**
	 * For a one-leaf or empty deletion at a cell start whose previous span ends inside a table
	 * nested in that same cell, the cell's first span is joined into that span: it leaves the
	 * cell, its element is dropped from the cell element unless it is that element, and the leaf
	 * at start is removed. Returns a one-leaf final group, or null when the case does not apply.
	 */
	private ItemGroup mergeIntoPreviousCell(int start, int length) {
		if (length <= 1 && document.isCellStart(start)) {
			Span span = document.getCellAt(start);
			Span previous = document.getPreviousCell(span);
			if (previous == null) {
				return null;
			}
			int previousLast = previous.getEnd() - 1;
			TableGrid previousTable = document.lookupRange(previousLast);
			TableGrid table = document.lookupRange(start);
			if (previousTable != null && !previousTable.equals(table)) {
				TableGrid.Cell cell = table.getCellAt(start);
				if (!cell.equals(previousTable.getNestedCell())) {
					return null;
				}
				TreeNode2 elem = span.getParent();
				previousTable.getCellAt(previousLast);
				document.blocks.joinParagraphs(previous, span);
				cell.removeChild(span);
				if (!elem.equals(cell.getParentElement())) {
					cell.getParentElement().removeNode(elem, true);
				}
				document.blocks.removeParagraph(span);
				document.characters.removeAt(start);
				document.blocks.deleteText(start, 1);
				return new ItemGroup(start, 1, new Span[]{previous, span}, ItemGroup.FINAL);
			}
			return null;
		}
		return null;
	}

	/**
	 * True only for a span whose element is a list with a StyledElement child; a failure reading
	 * the children counts as false.
	 */
	private boolean hasStyledChild(Span span) {
		HtmlElement elem = (HtmlElement) span.getParent();
		if (!elem.isList()) {
			return false;
		}
		Enumeration enumeration;
		try {
			enumeration = elem.getChildren().elements();
		} catch (Exception e) {
			return false;
		}
		while (enumeration.hasMoreElements()) {
			if (enumeration.nextElement() instanceof StyledElement) {
				return true;
			}
		}
		return false;
	}

	// Returns -1 if protected content blocks the deletion, 0 to skip the first leaf, 1 otherwise
	private int checkProtected(Span[] spans, int length) {
		// Walks each pair of neighbouring spans. A list under a locked ancestor refuses multi-leaf
		// deletions and marks a single-leaf one blocked. When the next span is locked or blank
		// text and starts with a protected or pending item, a multi-leaf deletion is refused and a
		// single leaf gives 1 when this span is one leaf long, else 0. A locked next span without
		// such an item refuses. Example: one newline before a pending item, in a span five leaves
		// long, gives 0.
		int count = spans.length;
		boolean blocked = false;
		for (int i = 0; i < count - 1; i++) {
			HtmlElement elem = (HtmlElement) spans[i].getParent();
			Span next = spans[i + 1];
			if (elem.isList() && null != elem.getLockedAncestor(true, document.editor)) {
				if (length != 1) {
					return -1;
				}
				blocked = true;
			}
			if (next != null) {
				HtmlElement nextElem = (HtmlElement) next.getParent();
				if (null != nextElem.getLockedAncestor(true, document.editor) || nextElem.isBlankText()) {
					if (document.getChar(next.getStart()) instanceof ElementItem) {
						ElementItem item = (ElementItem) document.getChar(next.getStart());
						if (item.isProtected() || item.isPending()) {
							if (length != 1) {
								return -1;
							}
							if (spans[i].getDepth() == 1) {
								return 1;
							}
							return 0;
						}
					} else if (null != nextElem.getLockedAncestor(true, document.editor)) {
						return -1;
					}
				}
			}
		}
		return blocked ? -1 : 1;
	}

	/**
	 * Refuses a deletion that starts inside a span next to special leaves: false when the leaf
	 * after the range is a div leaf or rule, or the leaf before it is a div leaf. Starts at a span
	 * start, at the first index or at the last leaf, and index failures, all allow it.
	 */
	boolean canJoin(int start, int length) {
		if (start == document.getCellAt(start).getStart()) {
			return true;
		}
		if (start != document.getFirstIndex() && start != document.getSize() - 1) {
			CharacterNode before;
			CharacterNode after;
			try {
				before = document.getChar(start - 1);
				after = document.getChar(start + length);
			} catch (Exception e) {
				return true;
			}
			if (!isDivLeaf(after) && !(after instanceof HorizontalRuleElement)) {
				if (isDivLeaf(before)) {
					return false;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	// Replaces emptied single-line divs by paragraphs
	private void convertEmptyDivs(Span[] spans) {
		// Two consecutive spans with the same element are handled as one, skipping the second. A
		// div qualifies when it has no children, its span is one leaf long and neither
		// neighbouring span shares it; a new p takes its place in the tree, the span becomes kind
		// 15 in normal mode, its leaves move to the p and the p is styled. An empty span at 0 is
		// skipped, and any exception ends the pass.
		int length = spans.length;
		for (int i = 0; i < length; i++) {
			Span span = spans[i];
			int spanStart = span.getStart();
			int spanEnd = span.getEnd();
			TreeNode2 previousElem = i == 0 ? null : spans[i - 1].getParent();
			TreeNode2 nextElem = i == length - 1 ? null : spans[i + 1].getParent();
			if (i < length - 1 && spans[i + 1].getParent().equals(span.getParent())) {
				spanEnd = spans[i + 1].getEnd();
				i++;
			}
			try {
				if ((spanStart != spanEnd || spanStart != 0) && ((HtmlElement) span.getParent()).getTagName().equals("div")
						&& !span.getParent().hasChildren() && span.getDepth() == 1 && !span.getParent().equals(previousElem)
						&& !span.getParent().equals(nextElem)) {
					StyledElement paragraph = new StyledElement("p");
					span.setKind((byte) 15);
					span.setMode(BlockList.ListType.NORMAL);
					span.getParent().getParent().insertBefore(paragraph, span.getParent());
					span.getParent().getParent().removeNode(span.getParent(), true);
					span.setParent(paragraph);
					for (int k = spanStart; k < spanEnd; k++) {
						document.getChar(k).setParent(paragraph);
					}
					DocumentUtils.applyStyleRecursive(paragraph, document.context.getIds(), document.context.getNames(), document.editor);
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Merges a list span secondRun into firstRun. A list with a StyledElement child goes to
	 * mergeIntoList or mergeListIntoBlock according to isBoundaryParagraph with modes 2 and 1. A
	 * list failing the mode-0 test pulls firstElem's following non-styled siblings into firstElem
	 * and points its own leaves there. Otherwise, unless the span after firstRun shares its
	 * element or the list is self-closing, the list's content from its first item to the partner
	 * moves into firstElem.
	 */
	private void mergeList(int lastRemovedIndex, Span firstRun, Span secondRun) {
		if (hasStyledChild(secondRun) && DocumentUtils.isBoundaryParagraph(document, secondRun, 2)) {
			mergeIntoList(lastRemovedIndex, firstRun, secondRun);
			return;
		}
		if (hasStyledChild(secondRun) && DocumentUtils.isBoundaryParagraph(document, secondRun, 1)) {
			mergeListIntoBlock(lastRemovedIndex, firstRun, secondRun);
			return;
		}
		if (!DocumentUtils.isBoundaryParagraph(document, secondRun, 0)) {
			int spanStart = secondRun.getStart();
			int spanLast = secondRun.getEnd() - 1;
			TreeNode2 listElem = secondRun.getParent();
			TreeNode2 firstElem = firstRun.getParent();
			while (firstElem.nextSibling() != null && !(firstElem.nextSibling() instanceof StyledElement)) {
				TreeNode2 sibling = firstElem.nextSibling();
				sibling.getParent().removeNode(sibling, false);
				firstElem.appendChild(sibling);
				DocumentUtils.applyStyleRecursive((HtmlElement) sibling, document.context.getIds(), document.context.getNames(),
						document.getSettings());
			}
			for (int i = spanStart; i < spanLast; i++) {
				CharacterNode leaf = document.getChar(i);
				if (leaf.getParent() == listElem) {
					leaf.setParent(firstElem);
				}
			}
			return;
		}
		if (document.getNextCell(firstRun).getParent() == firstRun.getParent()) {
			return;
		}
		int spanStart = secondRun.getStart();
		if (((HtmlElement) secondRun.getParent()).isSelfClosing()) {
			return;
		}
		// The span is taken to start with an item whose partner closes the range; end is one past
		// that partner.
		ElementItem partner = ((ElementItem) document.getChar(spanStart)).getParentItem();
		int end = document.indexOf(partner) + 1;
		boolean styled = hasStyledChild(secondRun);
		HtmlElement firstElem = (HtmlElement) firstRun.getParent();
		HtmlElement listElem = (HtmlElement) secondRun.getParent();
		// Without styled children all the list's children move into firstElem; with them, leading
		// non-styled children go into firstElem and the rest into firstElem's parent, or into
		// firstElem when that is body.
		if (!styled) {
			DocumentUtils.appendChildrenOf(listElem, firstElem, document.editor.getContext());
		} else {
			while (!(listElem.firstChild() instanceof StyledElement)) {
				firstElem.appendChild(listElem.removeNode(listElem.firstChild(), false));
			}
			TreeNode2 target;
			if (!firstElem.getTagName().equals("body")) {
				target = firstElem.getParent();
			} else {
				target = firstElem;
			}
			if (listElem.nextSibling() == null) {
				DocumentUtils.appendChildrenOf(listElem, target, document.editor.getContext());
			} else {
				DocumentUtils.insertChildrenAfter(listElem, target, document.editor.getContext());
			}
		}
		boolean afterNewline = false;
		// In the styled case, leaves after the first newline go to the list's parent rather than
		// to firstElem; ElementItem leaves keep their owner either way.
		for (int i = spanStart; i <= end; i++) {
			CharacterNode leaf = document.getChar(i);
			if (styled && afterNewline) {
				replaceOwner(leaf, listElem, listElem.getParent());
			} else {
				replaceOwner(leaf, listElem, firstElem);
			}
			if (leaf.getChar() == '\n') {
				afterNewline = true;
			}
		}
		// Spans in the range still pointing at the list are moved to its parent, walked from last
		// to first.
		Span[] spans = document.getCellRange(spanStart, end - spanStart);
		for (int i = spans.length - 1; i >= 0; i--) {
			if (spans[i].getParent() == listElem) {
				spans[i].setParent(listElem.getParent());
			}
		}
	}

	/**
	 * Moves firstRun's content into the list element of secondRun. A paragraph tag directly under
	 * the list hands over its children and is removed, a failure being ignored; a non-list element
	 * hands over its children and is removed together with its ancestors up to the common ancestor
	 * with the previous span's element. The run's leaves and the run then point at the list, the
	 * run becoming kind 6 in normal mode at level 0.
	 */
	private void mergeIntoList(int lastRemovedIndex, Span firstRun, Span secondRun) {
		TreeNode2 firstElem = firstRun.getParent();
		TreeNode2 listElem = secondRun.getParent();
		int spanStart = firstRun.getStart();
		int spanEnd = firstRun.getEnd();
		if (firstElem.getParent() == listElem && StyledElement.isParagraphTag(((HtmlElement) firstElem).getTagName())) {
			DocumentUtils.appendChildrenOf(firstElem, listElem, document);
			try {
				listElem.removeNode(firstElem, false);
			} catch (Exception e) {
			}
		} else if (!((HtmlElement) firstElem).isList()) {
			TreeNode2 previousElem = document.getPreviousCell(firstRun).getParent();
			TreeNode2 node = firstElem;
			TreeNode2 ancestor = previousElem.commonAncestor(firstElem);
			DocumentUtils.appendChildrenOf(firstElem, listElem, document);
			TreeNode2 parent;
			for (; node != ancestor; node = parent) {
				parent = node.getParent();
				parent.removeNode(node, false);
			}
		}
		for (int i = spanStart; i < spanEnd; i++) {
			CharacterNode leaf = document.getChar(i);
			if (leaf.getParent() == firstElem) {
				leaf.setParent(listElem);
			}
		}
		firstRun.setParent(listElem);
		firstRun.setMode(BlockList.ListType.NORMAL);
		firstRun.setKind((byte) 6);
		firstRun.setLevel(0);
	}

	/**
	 * Acts only when the list element is a direct child of firstElem and is a paragraph tag or a
	 * list: its children are inserted after it and it leaves firstElem. Leaves from its first item
	 * to past its partner that still point at it are redirected, tag leaves detached and others
	 * moved to firstElem, and spans pointing at it move to firstElem. A missing first leaf or
	 * partner ends the method early.
	 */
	private void mergeListIntoBlock(int lastRemovedIndex, Span firstRun, Span secondRun) {
		TreeNode2 firstElem = firstRun.getParent();
		TreeNode2 listElem = secondRun.getParent();
		if (listElem.getParent() == firstElem
				&& (StyledElement.isParagraphTag(((HtmlElement) listElem).getTagName()) || ((HtmlElement) listElem).isList())) {
			DocumentUtils.insertChildrenAfter(listElem, firstElem, document);
			try {
				firstElem.removeNode(listElem, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int spanStart = secondRun.getStart();
			if (document.getChar(spanStart) == null) {
				return;
			}
			int end;
			try {
				end = document.indexOf(((ElementItem) document.getChar(spanStart)).getParentItem()) + 1;
			} catch (Exception e) {
				return;
			}
			// end goes one leaf further unless it is both the document's last index and firstRun's
			// end.
			if (end != document.getSize() - 1 || end != firstRun.getEnd()) {
				end++;
			}
			for (int i = spanStart; i < end; i++) {
				CharacterNode leaf = document.getChar(i);
				if (leaf.getParent() == listElem) {
					if (leaf instanceof EditSurface) {
						leaf.setParent(null);
					} else {
						leaf.setParent(firstElem);
					}
				}
			}
			Span[] spans = document.getCellRange(spanStart, end - spanStart);
			for (int i = spans.length - 1; i >= 0; i--) {
				if (spans[i].getParent() == listElem) {
					spans[i].setParent(firstElem);
				}
			}
		}
	}

	// Method returns whether the character passed belongs to div parent or not
	private boolean isDivLeaf(CharacterNode lastNode) {
		// Only active empty ElementItem leaves count; the element's tag itself is not examined.
		if (lastNode instanceof ElementItem) {
			ElementItem hrItem = (ElementItem) lastNode;
			if (hrItem.isEmptyTag() && hrItem.isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins spans sharing an element without counting the joins.
	 */
	private ItemGroup joinSpans(ItemGroup result) {
		return joinAdjacentSpans(result, null);
	}

	// Joins spans of the result that share their element with a neighbouring span
	public ItemGroup joinAdjacentSpans(ItemGroup result, int[] groupCode) {
		// For each non-empty span of the result, a neighbour sharing its element is joined with
		// it; the next span is ignored when it is the result's next span. The result so far is
		// redrawn, the newline between the two is removed through mergeSpans, and the result
		// becomes a one-leaf group at that newline. A boundary leaf that is not a newline returns
		// the current result. Joins before startOffset add to fixedCount, and each join adds to
		// groupCode[0] when given.
		Span[] spans = result.getNodes();
		for (int i = 0; i < spans.length; i++) {
			Span thisSpan = spans[i];
			if (!thisSpan.isEmpty()) {
				Span nextSpan = document.getNextCell(thisSpan);
				Span previousSpan = document.getPreviousCell(thisSpan);
				TreeNode2 first = thisSpan.getParent();
				TreeNode2 nextFirst = null;
				TreeNode2 previousFirst = null;
				if (nextSpan != null) {
					if (i + 1 < spans.length && nextSpan == spans[i + 1]) {
						nextFirst = null;
					} else {
						nextFirst = nextSpan.getParent();
					}
				}
				if (previousSpan != null) {
					previousFirst = previousSpan.getParent();
				}
				if (first == nextFirst) {
					try {
						document.editor.getEditorView().setDocumentFull(result, true, true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					int index = thisSpan.getEnd() - 1;
					if (document.getChar(index).getChar() != '\n') {
						return result;
					}
					if (startOffset > index) {
						fixedCount++;
					}
					Span[] tmpSpans = document.blocks.getParagraphsInRange(index, 2);
					mergeSpans(index, thisSpan, nextSpan);
					if (groupCode != null) {
						groupCode[0]++;
					}
					// Later iterations still walk the original spans array while result is
					// replaced.
					result = new ItemGroup(index, 1, tmpSpans, ItemGroup.FINAL);
				}
				if (previousFirst == first) {
					try {
						document.editor.getEditorView().setDocumentFull(result, true, true, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					int index = previousSpan.getEnd() - 1;
					if (document.getChar(index).getChar() != '\n') {
						return result;
					}
					if (startOffset > index) {
						fixedCount++;
					}
					Span[] tmpSpans = {previousSpan, thisSpan};
					mergeSpans(index, previousSpan, thisSpan);
					if (groupCode != null) {
						groupCode[0]++;
					}
					result = new ItemGroup(index, 1, tmpSpans, ItemGroup.FINAL);
				}
			}
		}
		return result;
	}

	/**
	 * Joins nextSpan into previousSpan and removes the leaf at index from both lists; within a
	 * table nextSpan first leaves its cell. Callers pass the index of previousSpan's last leaf,
	 * the newline between the two.
	 */
	public void mergeSpans(int index, Span previousSpan, Span nextSpan) {
		if (document.lookupRange(index) != null) {
			document.lookupRange(index).getCellAt(index).removeChild(nextSpan);
		}
		document.blocks.joinParagraphs(previousSpan, nextSpan);
		document.blocks.removeParagraph(nextSpan);
		document.characters.removeAt(index);
		document.blocks.deleteText(index, 1);
	}

	/**
	 * Returns the node before which moved subtrees go when the target is body, td or th. The first
	 * leaf at or before lastRemovedIndex whose element lies in the document tree and is not itself
	 * body, td or th is climbed to its ancestor directly below such an element, and that
	 * ancestor's next sibling is returned; no such leaf gives null.
	 */
	private TreeNode2 findInsertPoint(int lastRemovedIndex, Span lastRun) {
		int start = document.getFirstIndex();
		TreeNode2 parent = null;
		// Go left until a parent is found
		for (int i = lastRemovedIndex; i >= start; i--) {
			TreeNode2 node = document.getChar(i).getParent();
			if (node != null && node.isDescendant(document.getDocumentTree().getRoot()) && !((HtmlElement) node).getTagName().equals("body")
					&& !((HtmlElement) node).getTagName().equals("td") && !((HtmlElement) node).getTagName().equals("th")) {
				parent = node;
				break;
			}
		}
		if (parent == null) {
			return null;
		}
		// go up to the root level
		for (; !((HtmlElement) parent.getParent()).getTagName().equals("body")
				&& !((HtmlElement) parent.getParent()).getTagName().equals("td")
				&& !((HtmlElement) parent.getParent()).getTagName().equals("th"); parent = parent.getParent()) {
		}
		return parent.nextSibling();
	}

	/**
	 * Extends the range to be deleted when its start or end lies on read-only
	 * content. Returns null if neither end is read-only and a y of -1 if the
	 * deletion is refused.
	 *
	 * @param startIndex
	 *            int
	 * @param length
	 *            int
	 *
	 * @return the adjusted start and length
	 */
	Point adjustRange(int startIndex, int length) {
		// Example: a read-only opening tag at 10 with length 3 gives start 8 and length 5; a
		// read-only closing tag at the end adds two more leaves, an empty tag one. endIndex is
		// clamped to the last leaf, and the casts take read-only ends to be tag leaves. A single
		// read-only empty tag beeps and is refused.
		CharacterNode first = document.getChar(startIndex);
		int endIndex = startIndex + length - 1;
		if (startIndex + length - 1 >= document.getSize()) {
			endIndex = document.getSize() - 1;
		}
		CharacterNode last = document.getChar(endIndex);

		HtmlElement firstTagElem = (HtmlElement) first.getParent();
		HtmlElement lastTagElem = (HtmlElement) last.getParent();

		boolean firstRO = firstTagElem.isReadOnly();
		boolean lastRO = lastTagElem.isReadOnly();

		if (!firstTagElem.isReadOnly() && !lastTagElem.isReadOnly()) {
			return null;
		}

		if (firstRO && length == 1 && ((EditSurface) first).isEmptyTag()) {
			Toolkit.getDefaultToolkit().beep();
			return new Point(startIndex, -1);
		}

		if (firstRO) {
			EditSurface tmp = (EditSurface) first;
			if (tmp.isEmptyTag()) {
				startIndex--;
				length++;
			} else if (tmp.isOpeningTag()) {
				startIndex = startIndex - 2;
				length = length + 2;
			}
		}

		if (lastRO) {
			EditSurface tmp = (EditSurface) last;
			if (tmp.isEmptyTag()) {
				length++;
			} else if (!tmp.isOpeningTag()) {
				length = length + 2;
			}
		}

		return new Point(startIndex, length);
	}

	// Inserts a paragraph after a horizontal rule before deleting the range
	private ItemGroup deleteAfterRule(int start, int finish, int length, boolean skipDivCheck) {
		// Acts only when the last leaf's element is an hr. A new p after the hr receives a newline
		// leaf at finish plus 1; the span there is split so a new one-leaf kind-15 span holds it,
		// the following span starts right after, the new span joins the table cell at finish, and
		// the insert is redrawn. delete then runs again with the range one leaf longer, no table
		// and skipDivCheck set.
		TreeNode2 lastElem = document.getChar(finish).getParent();
		if (!((HtmlElement) lastElem).getTagName().equals("hr")) {
			return null;
		}

		HtmlElement paragraph = new StyledElement("p");
		lastElem.getParent().insertBefore(paragraph, lastElem.nextSibling());
		paragraph.applyStyles(document.context.getIds(), document.context.getNames(), document.editor);
		document.characters.insert(finish + 1, new CharacterNode('\n', paragraph));
		document.blocks.extendParagraphAt(finish + 1, 1);

		// Span to go after hr
		Span nextSpan = document.blocks.splitParagraph(finish + 1, document.getCellAt(finish), document, false, false);
		nextSpan.setParent(paragraph);
		nextSpan.setKind((byte) 15);
		nextSpan.setEnd(((BlockList.DefaultParagraph) nextSpan).getStart() + 1);
		document.getNextCell(nextSpan).setStart(((BlockList.DefaultParagraph) nextSpan).getEnd());

		document.lookupRange(finish).getCellAt(finish).insertChild(nextSpan);
		Span[] afterSpan = document.getCellRange(finish + 1, 1);
		ItemGroup group = new ItemGroup(finish + 1, 1, afterSpan, ItemGroup.PRIMARY);
		document.editor.getEditorView().setDocumentFull(group, true, true, false);

		return delete(start, length + 1, false, null, true);
	}

	/**
	 * Free up as much space as possible.
	 */
	public void dispose() {
		// After this call every other method fails on the null document.
		document = null;
	}

	// Deletes a whole element; table cells and the body fall back to the range deletion
	public ItemGroup deleteElement(TreeNode2 element, int startIndex, int length) {
		// A table element enclosing startIndex is removed whole with removeTable. Otherwise the
		// element's spans must line up with the range at one end, or delete handles it. The spans
		// are removed from last to first, so earlier indices stay valid, each through removeSpan
		// and removeLeaves, and their neighbours are gathered for the redraw unless the range ends
		// a table row, when the whole table is redrawn. Finally the element leaves the tree and
		// spans sharing an element are joined.
		String elemName = ((HtmlElement) element).getTagName();
		if (element != null && element instanceof StyledElement) {
			if (!elemName.equals("td") && !elemName.equals("th") && !elemName.equals(HtmlTags.BODY)) {
				Span[] selectedSpans = null;
				StyledElement rootElem = (StyledElement) element;
				TableGrid ancestorTable = findTable(rootElem, startIndex);
				int removedCount;
				if (ancestorTable != null) {
					int tableStart = ancestorTable.getTopOffset();
					selectedSpans = document.getCellRange(tableStart, -tableStart + ancestorTable.getBottomOffset() + 1);
					removedCount = removeTable(ancestorTable);
				} else {
					TableGrid inProgressGrid = document.lookupRange(startIndex);
					boolean topSelected = false;
					if (inProgressGrid != null && inProgressGrid.isLastInRow(startIndex + length - 1)) {
						int tableStart = inProgressGrid.getTopOffset();
						selectedSpans = document.getCellRange(tableStart, -tableStart + inProgressGrid.getBottomOffset() + 1);
						topSelected = true;
					}
					// The fallback applies only when neither does the first span start at
					// startIndex nor does the last end at the range end.
					Object[] childSpans = document.collectNodes(element, 0, document.getCellCount(), true).toArray();
					if (((Span) childSpans[0]).getStart() != startIndex
							&& ((Span) childSpans[childSpans.length - 1]).getEnd() != startIndex + length) {
						return delete(startIndex, length, false, null, true);
					}
					int last = childSpans.length - 1;
					removedCount = 0;
					List reconstructSpans = new LinkedList<>();
					for (int i = last; i >= 0; i--) {
						Span span = (Span) childSpans[i];
						int spanStart = span.getStart();
						// spanStart and spanLength are read before removeSpan changes the span.
						int spanLength = span.getDepth();
						Span previousSpan = document.getPreviousCell(span);
						Span nextSpan = document.getNextCell(span);
						if (nextSpan != null && !reconstructSpans.contains(nextSpan)) {
							reconstructSpans.add(nextSpan);
						}
						if (!reconstructSpans.contains(span)) {
							reconstructSpans.add(span);
						}
						if (previousSpan != null && !reconstructSpans.contains(previousSpan)) {
							reconstructSpans.add(previousSpan);
						}
						removeSpan(span, element);
						removedCount += removeLeaves(spanStart, spanLength);
					}
					if (!topSelected) {
						selectedSpans = new Span[reconstructSpans.size()];
						reconstructSpans.toArray(selectedSpans);
					}
				}
				element.getParent().removeNode(element, true);
				return joinSpans(new ItemGroup(startIndex, removedCount, selectedSpans, ItemGroup.FINAL));
			}
			return delete(startIndex, length, false, null, true);
		}
		return delete(startIndex, length, false, null, true);
	}

	/**
	 * Starts from the innermost table at index and climbs through the enclosing tables until one
	 * whose table element is childElem; finding none gives null.
	 */
	private TableGrid findTable(StyledElement childElem, int index) {
		TableGrid table = document.lookupRange(index);
		if (table == null) {
			return null;
		}
		for (; table != null && table.getTableNode() != childElem; table = table.getNestedTable()) {
		}
		return table != null && table.getTableNode() == childElem ? table : null;
	}

	// Method will delete the characters from the document till the passed length
	private int removeLeaves(int startIndex, int length) {
		// Length is clamped to the leaves left. Removal stops early when only one span remains in
		// the document or the cell holds a single leaf, pointing that last leaf at its span's
		// element; span list errors are ignored. Returns the number of leaves actually removed.
		if (startIndex + length >= document.getSize()) {
			length = document.getSize() - startIndex;
		}
		int count = 0;
		for (int i = 0; i < length; i++) {
			if (document.getCellCount() == 1) {
				Span leafSpan = document.getCellAt(startIndex);
				document.getChar(startIndex).setParent(leafSpan.getParent());
				break;
			}
			// a cell keeps its last leaf
			if (document.lookupRange(startIndex) != null && document.lookupRange(startIndex).getCellAt(startIndex).getSpanLength() == 1) {
				Span leafSpan = document.getCellAt(startIndex);
				document.getChar(startIndex).setParent(leafSpan.getParent());
				break;
			}
			document.characters.removeAt(startIndex);
			try {
				document.blocks.deleteText(startIndex, 1);
			} catch (Exception ex) {
			}
			count++;
		}
		return count;
	}

	// Method will delete the span information from the table structure as well as the span list
	private boolean removeSpan(Span currentRun, TreeNode2 destinationElem) {
		// The sole span of a cell, or of a document outside tables, is only reset, and false is
		// returned. Otherwise the span leaves its cell and is joined into the previous span; a
		// first span instead absorbs the next one and takes all its settings. Leaves are not
		// removed here.
		int startIndex = currentRun.getStart();
		if (document.lookupRange(startIndex) != null) {
			if (document.lookupRange(startIndex).getCellAt(startIndex).size() == 1) {
				resetSpan(currentRun, destinationElem);
				return false;
			}
		} else if (document.blocks.size() == 1) {
			resetSpan(currentRun, destinationElem);
			return false;
		}
		Span previousRun = document.blocks.getPrevious(currentRun);
		Span nextRun = document.blocks.getNext(currentRun);
		if (document.lookupRange(startIndex) != null) {
			TableGrid.Cell containingCell = document.lookupRange(startIndex).getCellAt(startIndex);
			containingCell.removeChild(currentRun);
			containingCell.firstElement().equals(currentRun);
		}
		if (previousRun != null) {
			document.blocks.joinParagraphs(previousRun, currentRun);
			document.blocks.removeParagraph(currentRun);
		} else {
			document.blocks.joinParagraphs(currentRun, nextRun);
			currentRun.setParent(nextRun.getParent());
			currentRun.setKind(nextRun.getKind());
			currentRun.setMode(nextRun.getMode());
			currentRun.setPriority(nextRun.getPriority());
			currentRun.setLevel(nextRun.getLevel());
			currentRun.setOrder(nextRun.getOrder());
			currentRun.setIndent(nextRun.getIndent());
			currentRun.setAlignment(nextRun.getAlignment());
			currentRun.setLength(nextRun.getLength());
			document.blocks.removeParagraph(nextRun);
		}
		return true;
	}

	// Resets the span to a plain paragraph of the destination element
	private void resetSpan(Span currentRun, TreeNode2 destinationElem) {
		// Does nothing when the span's element is its own enclosing cell element. Otherwise the
		// span becomes kind 6 in normal mode with level and indent 0, owned by the destination
		// when that is the enclosing element and by the destination's parent otherwise.
		TreeNode2 elem = currentRun.getParent();
		HtmlElement currentElem = document.context.findEnclosingCellFrom((HtmlElement) elem);
		if (elem.equals(currentElem)) {
			return;
		}
		currentRun.setLevel(0);
		currentRun.setIndent(0);
		currentRun.setKind((byte) 6);
		currentRun.setMode(BlockList.ListType.NORMAL);
		if (currentElem.equals(destinationElem)) {
			currentRun.setParent(destinationElem);
		} else {
			currentRun.setParent(destinationElem.getParent());
		}
	}

	/**
	 * Deletes a whole paragraph. A null span, or an empty one at index 0, gives null. The last
	 * span, matched by hashCode, is merged into its predecessor unless there is none, the
	 * predecessor is in a table or self-closing, in which cases deleteWholeSpan runs; any other
	 * span is deleted through delete.
	 */
	public final ItemGroup deleteSpan(Span contextSelectSpan) {
		if (contextSelectSpan != null && (contextSelectSpan.getStart() != 0 || contextSelectSpan.getDepth() != 0)) {
			if (document.blocks.getLast().hashCode() == contextSelectSpan.hashCode()) {
				Span previous = document.getPreviousCell(contextSelectSpan);
				if (previous == null) {
					return deleteWholeSpan(contextSelectSpan);
				}
				int previousStart = previous.getStart();
				if (document.lookupRange(previousStart) != null) {
					return deleteWholeSpan(contextSelectSpan);
				}
				if (((HtmlElement) previous.getParent()).isSelfClosing()) {
					return deleteWholeSpan(contextSelectSpan);
				}
				return mergeWithPrevious(contextSelectSpan);
			}
			int i = contextSelectSpan.getStart();
			int len = contextSelectSpan.getDepth();
			document.getCellAt(i);
			return delete(i, len, false, null, true);
		}
		return null;
	}

	/**
	 * Deletes the span's leaves; when the span cannot be split and the deletion succeeded that
	 * result is returned, otherwise it is redrawn and splitIfNeeded gives the final group.
	 */
	private ItemGroup deleteWholeSpan(Span contextSelectSpan) {
		ItemGroup removedItems = delete(contextSelectSpan.getStart(), contextSelectSpan.getDepth(), false, null, true);
		if (!canSplit(contextSelectSpan) && removedItems != null) {
			return removedItems;
		}
		document.getSettings().getEditorView().setDocumentFull(removedItems, true, false, false);
		return splitIfNeeded(contextSelectSpan);
	}

	// Deletes the last paragraph by merging it into the previous one
	private ItemGroup mergeWithPrevious(Span removeSpan) {
		// Removes from the previous span's last leaf up to the one before this span's last leaf,
		// so the surviving leaf ends the merged paragraph. Example: a previous span from 20 to 25
		// and a last span from 25 to 30 give startIndex 24 and endIndex 29; leaves 28 down to 24
		// are removed and the group covers 24 over 5 leaves. Remaining leaves point at the
		// previous element, which adopts the removed span's element.
		if (document.blocks.getLast().hashCode() != removeSpan.hashCode()) {
			return null;
		}
		Span leftSibling = document.getPreviousCell(removeSpan);
		int startIndex = leftSibling.getEnd() - 1;
		int endIndex = removeSpan.getEnd() - 1;
		document.blocks.deleteText(removeSpan.getStart(), removeSpan.getDepth());
		for (int currentIndex = endIndex - 1; currentIndex >= startIndex; currentIndex--) {
			document.characters.removeAt(currentIndex);
		}
		for (int currentIndex = startIndex; currentIndex <= leftSibling.getEnd() - 1; currentIndex++) {
			CharacterNode leaf = document.getChar(currentIndex);
			if (leaf.getParent().equals(removeSpan.getParent())) {
				leaf.setParent(leftSibling.getParent());
			}
		}
		TreeNode2 leftElem = leftSibling.getParent();
		leftElem.adopt(removeSpan.getParent(), leftElem);
		return new ItemGroup(startIndex, endIndex - startIndex, new Span[]{leftSibling, removeSpan}, ItemGroup.FINAL);
	}

	/**
	 * Splits only when canSplit holds; otherwise gives null.
	 */
	private ItemGroup splitIfNeeded(Span blockSpan) {
		if (canSplit(blockSpan)) {
			return splitSpan(blockSpan);
		}
		return null;
	}

	/**
	 * The span is reset to a plain paragraph of its enclosing cell element, leaves of its old
	 * block are pointed at the element of the span found at its start, and that element adopts the
	 * block with the block's former previous sibling as reference. Returns a group over the span.
	 */
	private ItemGroup splitSpan(Span rightSibling) {
		int startIndex = rightSibling.getStart();
		int len = rightSibling.getDepth();
		rightSibling.getEnd();
		TreeNode2 block = rightSibling.getParent();
		TreeNode2 immediateSibling = block.previousSibling();
		resetSpan(rightSibling, document.context.findEnclosingCellFrom((HtmlElement) block));
		Span leftSibling = document.getCellAt(startIndex);
		for (int currentIndex = startIndex; currentIndex < startIndex + len; currentIndex++) {
			CharacterNode leaf = document.getChar(currentIndex);
			if (leaf.getParent().equals(block)) {
				leaf.setParent(leftSibling.getParent());
			}
		}
		leftSibling.getParent().adopt(block, immediateSibling);
		return new ItemGroup(rightSibling.getStart(), rightSibling.getDepth(), new Span[]{rightSibling}, ItemGroup.GROUP);
	}

	// Method computes whether deleting the paragraph is possible
	private boolean canSplit(Span rightSibling) {
		// Picks a neighbour: the next span for the first span, the previous one otherwise,
		// switching to the next when the span opens its table cell. True when there is no
		// neighbour, when the last span follows a self-closing element, when the span is alone in
		// its cell, when only the neighbour is in a table, or when the two lie in different cells
		// of one table or in different tables not nested in this cell.
		Span leftSibling;
		if (document.blocks.getFirst().hashCode() == rightSibling.hashCode()) {
			leftSibling = document.getNextCell(rightSibling);
		} else {
			leftSibling = document.getPreviousCell(rightSibling);
		}
		if (leftSibling == null) {
			return true;
		}
		StyledElement originalElem = (StyledElement) leftSibling.getParent();
		originalElem.getTagName();
		if (originalElem.isSelfClosing() && document.blocks.getLast().hashCode() == rightSibling.hashCode()) {
			return true;
		}
		TableGrid firstTable = document.lookupRange(rightSibling.getStart());
		if (firstTable != null) {
			TableGrid.Cell startCell = firstTable.getCellAt(rightSibling.getStart());
			if (startCell.size() == 1) {
				return true;
			}
			if (startCell.firstElement().equals(rightSibling)) {
				leftSibling = document.getNextCell(rightSibling);
			}
		}
		TableGrid secondTable = document.lookupRange(leftSibling.getStart());
		if (firstTable == null && secondTable != null) {
			return true;
		}
		TableGrid.Cell startCell = firstTable != null ? firstTable.getCellAt(rightSibling.getStart()) : null;
		TableGrid.Cell endCell = secondTable != null ? secondTable.getCellAt(leftSibling.getStart()) : null;
		if (startCell != null && endCell != null && firstTable != secondTable && secondTable.getNestedCell() != startCell
				|| firstTable == secondTable && startCell != endCell) {
			return true;
		}
		return false;
	}

	// Method will return whether two spans can be merged
	private boolean canMerge(Span span1, Span span2) {
		// False for null spans, when either element is an hr or self-closing, when only one span
		// is in a table, or when they lie in different tables or cells; true otherwise.
		if (span1 != null && span2 != null) {
			HtmlElement element1 = (HtmlElement) span1.getParent();
			HtmlElement element2 = (HtmlElement) span2.getParent();
			String element1Name = element1.getTagName();
			String element2Name = element2.getTagName();
			if (!element1Name.equals("hr") && !element1.isSelfClosing()) {
				if (!element2Name.equals("hr") && !element2.isSelfClosing()) {
					int span1Start = span1.getStart();
					int span2Start = span2.getStart();
					TableGrid table1 = document.lookupRange(span1Start);
					TableGrid table2 = document.lookupRange(span2Start);
					if (table1 != null && table2 == null || table1 == null && table2 != null) {
						return false;
					}
					if (table1 != null && table2 != null) {
						if (table1 != table2) {
							return false;
						}
						if (table1.getCellAt(span1Start) != table2.getCellAt(span2Start)) {
							return false;
						}
					}
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	// Collects the spans of a range, extended to whole lists
	Span[] collectSpans(int start, int len) {
		// Walks spans from start over len leaves. A list span opening with a non-empty item
		// extends the end to its partner's span end; one whose leaf before the last is such an
		// item extends the start back to its partner's span start; any other span extends the end
		// to its own end. The walk limit stays at the original end, and the next index is the next
		// span's start, or end plus one after the last span.
		document.getCellRange(start, len);
		int startIndex = start;
		int endIndex = start + len;
		int maxEnd = start + len;
		Span currentSpan;
		Span tempSpan;
		for (int index = start; index <= maxEnd; index = tempSpan != null ? tempSpan.getStart() : currentSpan.getEnd() + 1) {
			currentSpan = document.getCellAt(index);
			if (((HtmlElement) currentSpan.getParent()).isList()) {
				int tempStart = currentSpan.getStart();
				int tempEnd = currentSpan.getEnd() - 2;
				if (tempEnd < 0) {
					tempEnd = 0;
				}
				CharacterNode startLeaf = document.getChar(tempStart);
				CharacterNode endLeaf = document.getChar(tempEnd);
				if (startLeaf instanceof ElementItem && !((ElementItem) startLeaf).isEmptyTag()) {
					ElementItem partner = ((ElementItem) startLeaf).getParentItem();
					int elementItemIndex = document.characters.indexOf(partner);
					endIndex = Math.max(document.getCellAt(elementItemIndex).getEnd(), endIndex);
				} else if (endLeaf instanceof ElementItem && !((ElementItem) endLeaf).isEmptyTag()) {
					ElementItem partner = ((ElementItem) endLeaf).getParentItem();
					int elementItemIndex = document.characters.indexOf(partner);
					startIndex = Math.min(document.getCellAt(elementItemIndex).getStart(), startIndex);
				}
			} else {
				endIndex = Math.max(endIndex, currentSpan.getEnd());
			}
			tempSpan = document.getNextCell(currentSpan);
		}
		return document.getCellRange(startIndex, endIndex - startIndex);
	}

	/**
	 * Builds an intermediate group from the first span's start, with the summed lengths of all
	 * spans.
	 */
	private ItemGroup createGroup(int start, Span[] spans) {
		int startIndex = spans[0].getStart();
		int len = 0;
		for (int i = 0; i < spans.length; i++) {
			len += spans[i].getDepth();
		}
		return new ItemGroup(startIndex, len, spans, ItemGroup.INTERMEDIATE);
	}

	/**
	 * Marks the range from startIndex with the given length as deleted while
	 * changes are tracked.
	 *
	 * @param startIndex int
	 * @param length int
	 *
	 * @return the affected group or null if nothing was marked
	 */
	public final ItemGroup trackDelete(int startIndex, int length) {
		// The first leaf being a newline or rule adds one leaf to the spans collected; a failure
		// in collectSpans falls back to the plain range, and an empty result to the span at the
		// start.
		if (!document.canModify(startIndex, length, false, true)) {
			return null;
		}
		CharacterNode finalNode = document.getChar(startIndex);
		int finalLen = finalNode.getChar() != '\n' && !(finalNode instanceof HorizontalRuleElement) ? length : length + 1;
		Span[] runs;
		try {
			runs = collectSpans(startIndex, finalLen);
		} catch (Exception e) {
			e.printStackTrace();
			runs = document.getCellRange(startIndex, finalLen);
		}
		if (runs.length == 0) {
			runs = new Span[]{document.getCellAt(startIndex)};
		}
		// collectItems lists the spans and whole tables covered; a single item is tracked
		// directly, and every exit after this point resets the change group.
		List groupItems = collectItems(startIndex, length);
		Object lastItemOfList = groupItems.get(groupItems.size() - 1);
		Object firstItemOfList = groupItems.get(0);
		if (groupItems.size() == 1) {
			if (lastItemOfList instanceof Span) {
				ItemGroup rt = trackSpanRange((Span) lastItemOfList, startIndex, length);
				document.getSettings().getUndoHistory().bumpVersion(1);
				resetGroup();
				return rt != null ? createGroup(startIndex, runs) : null;
			}
			ItemGroup rt = trackTable((TableGrid) lastItemOfList);
			document.getSettings().getUndoHistory().bumpVersion(1);
			resetGroup();
			return rt;
		}
		// regCodeRun records whether any marking produced a group; without one, null is returned.
		boolean regCodeRun = false;
		if (lastItemOfList instanceof Span && firstItemOfList instanceof Span) {
			Span lastSpan = (Span) lastItemOfList;
			// include the last block run when the selection ends in another block
			if (lastSpan != runs[runs.length - 1]) {
				Span[] extended = new Span[runs.length + 1];
				System.arraycopy(runs, 0, extended, 0, runs.length);
				extended[extended.length - 1] = lastSpan;
				runs = extended;
			}
			// previousLength is how much of the last span lies in the range; a range at 10 over 15
			// leaves, ending at 25, with a last span starting at 20 gives 5.
			int previousLength = startIndex + length - lastSpan.getStart();
			Span firstSpan = (Span) firstItemOfList;
			// A partly covered last span that cannot merge with a first span entered midway
			// refuses the whole tracked deletion.
			if (lastSpan.getDepth() != previousLength && !canMerge(firstSpan, lastSpan) && firstSpan.getStart() != startIndex) {
				resetGroup();
				return null;
			}
			// A range entering the first span midway and covering its end goes to trackMerge,
			// which handles both spans, so both leave the list.
			if (firstSpan.getStart() != startIndex && firstSpan.getEnd() <= startIndex + length) {
				ItemGroup rt = trackMerge(firstSpan, lastSpan, previousLength, startIndex, firstSpan.getEnd() - startIndex - 1);
				if (rt != null) {
					regCodeRun = true;
				}
				if (rt == null) {
					resetGroup();
					return null;
				}
				groupItems.remove(lastSpan);
				groupItems.remove(firstSpan);
			} else if (lastSpan.getDepth() != previousLength) {
				// Otherwise a partly covered last span is marked leaf by leaf over its covered
				// part.
				if (previousLength != 0 && trackSpanRange(lastSpan, lastSpan.getStart(), startIndex + length - lastSpan.getStart()) != null) {
					regCodeRun = true;
				}
				groupItems.remove(lastSpan);
			}
		} else if (firstItemOfList instanceof Span && lastItemOfList instanceof TableGrid) {
			// Span followed by table: the first span is marked from the range start over its
			// length minus one leaves and leaves the list.
			Span firstSpan = (Span) firstItemOfList;
			if (trackSpanRange(firstSpan, startIndex, firstSpan.getDepth() - 1) != null) {
				regCodeRun = true;
			}
			groupItems.remove(0);
		} else if (firstItemOfList instanceof TableGrid && lastItemOfList instanceof Span) {
			// Table followed by span: the covered head of the last span is marked and it leaves
			// the list.
			Span lastSpan = (Span) lastItemOfList;
			int previousLength = startIndex + length - lastSpan.getStart();
			if (previousLength != 0 && trackSpanRange(lastSpan, lastSpan.getStart(), previousLength) != null) {
				regCodeRun = true;
			}
			groupItems.remove(groupItems.size() - 1);
		}
		// The remaining items are marked whole, from last to first.
		for (int i = groupItems.size() - 1; i >= 0; i--) {
			Object groupItem = groupItems.get(i);
			ItemGroup rt;
			if (groupItem instanceof Span) {
				rt = trackSpan((Span) groupItem);
			} else {
				rt = trackTable((TableGrid) groupItem);
			}
			if (rt != null) {
				regCodeRun = true;
			}
		}
		document.getSettings().getUndoHistory().bumpVersion(1);
		resetGroup();
		return regCodeRun ? createGroup(startIndex, runs) : null;
	}

	/**
	 * Ends the current change group so the next mark draws a new group and a new index.
	 */
	private void resetGroup() {
		changeGroup = -1L;
		dirty = false;
	}

	// Moves the selected part of the last span into the first span and marks the rest
	private ItemGroup trackMerge(Span start, Span end, int leadingLen, int rangeStart, int trailingLen) {
		// Joins a span entered midway with the span where the range ends, as tracked changes. An
		// end element already carrying a kind-1 change refuses. The end span's content after
		// leadingLen, except its final leaf, is exported with editText and loaded before start's
		// last leaf, and the copy is redrawn; when start's element has no change, the new leaves
		// other than newlines are wrapped as inserted. start's trailing part and end's leading
		// part are then marked deleted, and end as a whole span.
		if (leadingLen < 0) {
			leadingLen = 0;
		}
		TrackedChange endChange = document.getDiffTracker().findDiff((HtmlElement) end.getParent());
		if (endChange != null && endChange.getKind() == 1) {
			return null;
		}
		String htm = document.editText(false, new Point(end.getStart() + leadingLen, end.getDepth() - 1 - leadingLen), 4L,
				false, null, null, document.getSettings().getEncoding());
		int insertIndex = start.getEnd();
		ItemGroup result = null;
		try {
			result = document.loadDocument(htm, insertIndex - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			document.getSettings().getEditorView().setDocumentFull(result, true, true, false);
		}
		boolean isFirst = true;
		TrackedChange startChange = document.getDiffTracker().findDiff((HtmlElement) start.getParent());
		if (startChange == null) {
			for (int i = insertIndex - 1; i < start.getEnd(); i++) {
				if (document.getChar(i).ch != '\n') {
					markLeaf(i, false, isFirst);
					isFirst = false;
				}
			}
		}
		if (trailingLen != 0) {
			trackSpanRange(start, rangeStart, trailingLen);
		}
		if (leadingLen != 0) {
			trackSpanRange(end, end.getStart(), leadingLen);
		}
		trackSpan(end);
		return new ItemGroup(start.getStart(), start.getDepth() + end.getDepth(), new Span[]{start, end}, ItemGroup.INTERMEDIATE);
	}

	/**
	 * A fully covered span is marked as a block, and the result of that marking is returned. A
	 * partial one is marked leaf by leaf.
	 */
	private ItemGroup trackSpanRange(Span contextSelectSpan, int startIdx, int len) {
		// The whole-span test needs an exact start and length; anything shorter or offset goes
		// leaf by leaf through trackLeaves.
		if (startIdx == contextSelectSpan.getStart() && len == contextSelectSpan.getDepth()) {
			if (contextSelectSpan != null && !contextSelectSpan.isEmpty()) {
				return trackSpan(contextSelectSpan);
			}
			return null;
		}
		return trackLeaves(contextSelectSpan, startIdx, len);
	}

	/**
	 * Marks a whole span deleted; an empty span gives null. For an element other than td, th or
	 * body that no neighbouring span shares: with no change yet, earlier changes inside are
	 * reverted and the element gets rodiff:delete, rodiff:index and rodiff:group and is restyled;
	 * a kind-1 change gives null; kind 0 or 2 deletes the span for real. Shared or cell-level
	 * elements go to trackBlock and give null.
	 */
	private ItemGroup trackSpan(Span contextSelectSpan) {
		if (contextSelectSpan.isEmpty()) {
			return null;
		}
		HtmlElement element = (HtmlElement) contextSelectSpan.getParent();
		TrackedChange change = document.getDiffTracker().findDiff(element);
		if (!element.getTagName().equals("td") && !element.getTagName().equals("th") && !element.getTagName().equals(HtmlTags.BODY)
				&& !isSharedBlock(contextSelectSpan)) {
			if (change == null) {
				undoChanges(contextSelectSpan);
				element.getAttributes().setProperty("rodiff:delete", "true");
				long index = nextChangeIndex();
				element.getAttributes().setProperty("rodiff:index", String.valueOf(index));
				element.getAttributes().setProperty("rodiff:group", String.valueOf(changeGroup));
				document.getDiffTracker().resolveDiff(element, false);
				DocumentUtils.applyStyleRecursive(element, document.getDocumentTree().getIds(), document.getDocumentTree().getNames(),
						document.getSettings());
			} else {
				if (change.getKind() == 1) {
					return null;
				}
				if (change.getKind() == 0) {
					ItemGroup result = deleteSpan(contextSelectSpan);
					document.getSettings().getEditorView().setDocumentFull(result, true, true, false);
				} else if (change.getKind() == 2) {
					ItemGroup result = deleteSpan(contextSelectSpan);
					document.getSettings().getEditorView().setDocumentFull(result, true, true, false);
				}
			}
			return new ItemGroup(contextSelectSpan.getStart(), contextSelectSpan.getDepth(), ItemGroup.INTERMEDIATE);
		}
		trackBlock(contextSelectSpan);
		return null;
	}

	/**
	 * Only spans of kind 6 or 8 are handled; every branch marks all the span's leaves through
	 * trackLeaves.
	 */
	private void trackBlock(Span contextSelectSpan) {
		if (contextSelectSpan.getKind() != 6 && contextSelectSpan.getKind() != 8) {
			return;
		}
		HtmlElement topElem = (HtmlElement) contextSelectSpan.getParent();
		String topElemName = topElem.getTagName();
		if (!topElemName.equals(HtmlTags.BODY) && !topElemName.equals("td") && !topElemName.equals("th")) {
			if (topElemName.equals("div")) {
				trackLeaves(contextSelectSpan, contextSelectSpan.getStart(), contextSelectSpan.getDepth());
			} else if (topElem.isList()) {
				trackLeaves(contextSelectSpan, contextSelectSpan.getStart(), contextSelectSpan.getDepth());
			} else {
				trackLeaves(contextSelectSpan, contextSelectSpan.getStart(), contextSelectSpan.getDepth());
			}
		} else {
			// Body or TD or TH can't be merged
			trackLeaves(contextSelectSpan, contextSelectSpan.getStart(), contextSelectSpan.getDepth());
		}
	}

	// Reverts the tracked changes inside the span
	private void undoChanges(Span contextSelectSpan) {
		// Walks the span leaf by leaf, reverting the change on each leaf's element. A kind-0 range
		// is deleted for real and the walk resumes at its start; kind 1 in a del element is
		// restored with applyRange and redrawn, elsewhere its attributes are cleared; kind 2 loses
		// its attribute-change properties. The walk then advances by the change's length, or by
		// one leaf when the element has no change, and a negative length throws.
		int start = contextSelectSpan.getStart();
		while (start < contextSelectSpan.getEnd()) {
			HtmlElement parent = (HtmlElement) document.getChar(start).getParent();
			TrackedChange change = document.getDiffTracker().findDiff(parent);
			int parentLen = 1;
			if (change == null) {
				start += parentLen;
				continue;
			}
			if (change.getKind() == 0) {
				change.invalidate();
				int insertedPartStart = change.computeIndex(document);
				parentLen = change.computeOffset(document);
				if (parentLen < 0) {
					throw new RuntimeException();
				}
				ItemGroup result = delete(insertedPartStart, parentLen, false, null, true);
				start = insertedPartStart;
				parentLen = 0;
				document.getDiffTracker().resolveDiff(parent, false);
				document.getSettings().getEditorView().setDocumentFull(result, true, true, false);
			} else if (change.getKind() == 1) {
				int deletedPartStart = change.computeIndex(document);
				parentLen = change.computeOffset(document);
				if (parent.getTagName().equals("del")) {
					// The deleted text stands in the del element; the tracker's own reversal of a del
					// (DiffTracker.undoDiff) restores it over the same range.
					document.getDiffTracker().applyRange(deletedPartStart, parentLen, parent, false);
					ItemGroup result = new ItemGroup(deletedPartStart, parentLen,
							document.getCellRange(deletedPartStart, parentLen), ItemGroup.GROUP);
					document.getSettings().getEditorView().setDocumentFull(result, true, false, false);
				} else {
					DiffTracker.clearAttributes(parent.getAttributes());
					parent.getAttributes().remove("rodiff:delete");
				}
				document.getDiffTracker().resolveDiff(parent, false);
			} else if (change.getKind() == 2) {
				change.computeIndex(document);
				DiffTracker.clearAttributes(parent.getAttributes());
				parent.getAttributes().remove("rodiff:new-attributes");
				parent.getAttributes().remove("rodiff:old-attributes");
				parent.getAttributes().remove("rodiff:new-container");
				document.getDiffTracker().resolveDiff(parent, false);
			}
			start += parentLen;
		}
	}

	/**
	 * True for a span of kind 6 or 8 whose element also contains the element of the next or
	 * previous span; other kinds give false, and a null or empty span throws.
	 */
	private boolean isSharedBlock(Span contextSelectSpan) {
		if (contextSelectSpan != null && !contextSelectSpan.isEmpty()) {
			if (contextSelectSpan.getKind() != 6 && contextSelectSpan.getKind() != 8) {
				return false;
			}
			Span next = document.getNextCell(contextSelectSpan);
			Span previous = document.getPreviousCell(contextSelectSpan);
			HtmlElement topElem = (HtmlElement) contextSelectSpan.getParent();
			if (next != null && next.getParent().isDescendant(topElem)) {
				return true;
			}
			if (previous != null && previous.getParent().isDescendant(topElem)) {
				return true;
			}
			return false;
		}
		throw new IllegalArgumentException("pargraph is null or empty");
	}

	/**
	 * Marks leaves from startIndex over length deleted. An element already marked kind 1 refuses,
	 * and length 0 marks the whole span. Empty ElementNode leaves and leaves inside kind-0
	 * elements are deleted for real, which shifts later leaves, so the index and end step back
	 * one; leaves in kind-1 elements stay; the rest are wrapped by markLeaf. Returns a group over
	 * the span when anything changed.
	 */
	private ItemGroup trackLeaves(Span startSpan, int startIndex, int length) {
		TrackedChange change = document.getDiffTracker().findDiff((HtmlElement) startSpan.getParent());
		if (change != null && change.getKind() == 1) {
			return null;
		}
		if (length == 0) {
			return trackSpan(startSpan);
		}
		boolean deletedFlag = false;
		int end = startIndex + length;
		for (int currentIndex = startIndex; currentIndex < end; currentIndex++) {
			CharacterNode currentNode = document.getChar(currentIndex);
			if (currentNode instanceof ElementNode && ((ElementNode) currentNode).isEmptyTag()) {
				ItemGroup rt = delete(currentIndex, 1, false, null, true);
				document.getSettings().getEditorView().setDocumentFull(rt, true, true, false);
				end--;
				currentIndex--;
				deletedFlag = true;
			} else {
				TrackedChange leafChange = document.getDiffTracker().findDiff((HtmlElement) currentNode.getParent());
				if (leafChange != null && leafChange.getKind() != 2) {
					if (leafChange.getKind() == 0) {
						ItemGroup rt = delete(currentIndex, 1, false, null, true);
						document.getSettings().getEditorView().setDocumentFull(rt, true, true, false);
						end--;
						currentIndex--;
						deletedFlag = true;
					}
				} else {
					markLeaf(currentIndex, true, false);
					deletedFlag = true;
				}
			}
		}
		return deletedFlag ? new ItemGroup(startSpan.getStart(), startSpan.getDepth(), ItemGroup.INTERMEDIATE) : null;
	}

	// Wraps the leaf into a del or ins element
	private void markLeaf(int currentIndex, boolean removalFlag, boolean firstElement) {
		// Newline and CharNode leaves are skipped. Leaves of self-closing elements and tag leaves
		// are marked on their element instead. Unless firstElement, a leaf joins an adjacent
		// wrapper of the same kind under the same parent, trying the previous one first. Otherwise
		// a new del for removal or ins element is placed in the parent before the child leading to
		// the first later leaf, up to the next span's start, that lies inside the parent, or
		// appended, and receives the leaf, an index and the group.
		CharacterNode firstLeaf = document.getChar(currentIndex);
		if (firstLeaf.ch != '\n' && !(firstLeaf instanceof CharNode)) {
			HtmlElement parent = (HtmlElement) firstLeaf.getParent();
			if (parent.isSelfClosing()) {
				markEmptyElement(currentIndex, removalFlag);
				return;
			}
			if (firstLeaf instanceof EditSurface) {
				markContainer(currentIndex, removalFlag);
				return;
			}
			HtmlElement previousElement = null;
			HtmlElement nextElement = null;
			int changeType = removalFlag ? 1 : 0;
			Span wrapperSpan = document.getCellAt(currentIndex);
			if (!firstElement) {
				if (wrapperSpan.getStart() != currentIndex) {
					previousElement = (HtmlElement) document.getChar(currentIndex - 1).getParent();
				}
				if (wrapperSpan.getEnd() != currentIndex) {
					nextElement = (HtmlElement) document.getChar(currentIndex + 1).getParent();
				}
				if (previousElement != null && !previousElement.isSelfClosing() && document.getDiffTracker().findDiff(previousElement) != null
						&& document.getDiffTracker().findDiff(previousElement).getKind() == changeType && previousElement.getParent().equals(parent)) {
					firstLeaf.setParent(previousElement);
					return;
				}
				if (nextElement != null && !nextElement.isSelfClosing() && document.getDiffTracker().findDiff(nextElement) != null
						&& document.getDiffTracker().findDiff(nextElement).getKind() == changeType && nextElement.getParent().equals(parent)) {
					firstLeaf.setParent(nextElement);
					return;
				}
			}
			HtmlElement marker = removalFlag ? new HtmlElement("del") : new HtmlElement("ins");
			if (parent.hasChildren()) {
				Span nextWrapperSpan = document.getNextCell(wrapperSpan);
				int lastIndex = nextWrapperSpan == null ? wrapperSpan.getEnd() - 1 : nextWrapperSpan.getStart();
				HtmlElement sibling = null;
				boolean containing = false;
				for (int i = currentIndex; i <= lastIndex; i++) {
					sibling = (HtmlElement) document.getChar(i).getParent();
					if (sibling.isDescendant((TreeNode2) parent)) {
						containing = true;
						break;
					}
				}
				if (containing) {
					parent.insertBefore(marker, (HtmlElement) HtmlElement.childTowards(parent, sibling));
				} else {
					parent.appendChild((TreeNode2) marker);
				}
			} else {
				parent.appendChild((TreeNode2) marker);
			}
			firstLeaf.setParent(marker);
			long index = nextChangeIndex();
			marker.getAttributes().setProperty("rodiff:index", String.valueOf(index));
			marker.getAttributes().setProperty("rodiff:group", String.valueOf(changeGroup));
			document.getDiffTracker().resolveDiff(marker, true);
			marker.applyStyles(document.getDocumentTree().getIds(), document.getDocumentTree().getNames(), document.editor);
			return;
		}
	}

	/**
	 * Marks a tag leaf's element as a removed or new container with rodiff:new-container set to
	 * false or true, plus index and group; empty ElementNode leaves and detached leaves are
	 * ignored.
	 */
	private void markContainer(int currentIndex, boolean removalFlag) {
		CharacterNode firstLeaf = document.getChar(currentIndex);
		if (firstLeaf instanceof ElementNode && ((ElementNode) firstLeaf).isEmptyTag()) {
			return;
		}
		HtmlElement parent = (HtmlElement) firstLeaf.getParent();
		if (parent == null) {
			return;
		}
		long index = nextChangeIndex();
		if (removalFlag) {
			parent.getAttributes().setProperty("rodiff:new-container", "false");
		} else {
			parent.getAttributes().setProperty("rodiff:new-container", "true");
		}
		parent.getAttributes().setProperty("rodiff:index", String.valueOf(index));
		parent.getAttributes().setProperty("rodiff:group", String.valueOf(changeGroup));
		document.getDiffTracker().resolveDiff(parent, true);
		parent.applyStyles(document.getDocumentTree().getIds(), document.getDocumentTree().getNames(), document.editor);
	}

	/**
	 * Marks a self-closing element with rodiff:delete or rodiff:insert plus index and group, and
	 * restyles it; any other element is left alone.
	 */
	private void markEmptyElement(int index, boolean removalFlag) {
		HtmlElement block = (HtmlElement) document.getChar(index).getParent();
		if (block != null && block.isSelfClosing()) {
			long changeIndex = nextChangeIndex();
			if (removalFlag) {
				block.getAttributes().setProperty("rodiff:delete", "true");
			} else {
				block.getAttributes().setProperty("rodiff:insert", "true");
			}
			block.getAttributes().setProperty("rodiff:index", String.valueOf(changeIndex));
			block.getAttributes().setProperty("rodiff:group", String.valueOf(changeGroup));
			document.getDiffTracker().resolveDiff(block, true);
			block.applyStyles(document.getDocumentTree().getIds(), document.getDocumentTree().getNames(), document.editor);
			return;
		}
	}

	// Collects the spans and whole tables of a range
	private List collectItems(int startIndex, int len) {
		// Walks from startIndex to one past the range end. A table covered to its end is added
		// whole and skipped by its height; a partly covered one contributes through
		// collectCellItems; otherwise the span there is added and the walk jumps to the next
		// span's start, or one past the last span. A missing span ends the walk.
		int currentIndex = startIndex;
		List groupItems = new ArrayList<>();
		while (currentIndex <= startIndex + len) {
			TableGrid table;
			if ((table = document.lookupRange(currentIndex)) != null) {
				if (startIndex + len >= table.getTopOffset() + table.getTableHeight()) {
					groupItems.add(table);
					currentIndex += table.getTableHeight();
					continue;
				}
				currentIndex = collectCellItems(table, groupItems, currentIndex, len);
				continue;
			}
			Span currentSpan = document.getCellAt(currentIndex);
			if (currentSpan == null) {
				break;
			}
			groupItems.add(currentSpan);
			currentIndex = document.getNextCell(currentSpan) != null ? document.getNextCell(currentSpan).getStart()
					: currentSpan.getEnd() + 1;
		}
		return groupItems;
	}

	/**
	 * A range that is exactly the cell takes all the cell's items. Otherwise the cell's items are
	 * walked while within the range: spans ending after startIndex are added, nested tables
	 * covered past their end are added whole, partly covered ones recurse, and tables outside jump
	 * the index to their bottom. Any other item type throws. Returns where the walk stopped.
	 */
	private int collectCellItems(TableGrid table, List groupItems, int startIndex, int len) {
		int currentIndex = startIndex;
		TableGrid.Cell cellRun = table.getCellAt(currentIndex);
		if (cellRun.getStartPosition() == startIndex && cellRun.getSpanLength() == len) {
			for (int i = 0; i < cellRun.size(); i++) {
				groupItems.add(cellRun.get(i));
			}
			return cellRun.getEndPosition();
		}
		int cellCount = cellRun.size();
		for (int i = 0; currentIndex <= startIndex + len && i < cellCount; i++) {
			Object next = cellRun.get(i);
			if (next instanceof Span) {
				Span currentSpan = (Span) next;
				if (currentSpan.getEnd() > startIndex) {
					groupItems.add(currentSpan);
				}
				currentIndex = document.getNextCell(currentSpan) != null ? document.getNextCell(currentSpan).getStart()
						: currentSpan.getEnd() + 1;
			} else {
				if (!(next instanceof TableGrid)) {
					throw new RuntimeException("Unnecesary Object in table");
				}
				TableGrid nestedTable = (TableGrid) next;
				int nestedEnd = nestedTable.getTopOffset() + nestedTable.getTableHeight();
				if (nestedTable.getBottomOffset() >= startIndex && startIndex <= nestedTable.getTopOffset()) {
					if (startIndex + len > nestedEnd && startIndex <= nestedTable.getTopOffset()) {
						groupItems.add(nestedTable);
						currentIndex += nestedTable.getTableHeight();
					} else {
						currentIndex = collectCellItems(nestedTable, groupItems, currentIndex, nestedEnd);
					}
				} else {
					currentIndex = nestedTable.getBottomOffset();
				}
			}
		}
		return currentIndex;
	}

	/**
	 * Marks a whole table deleted. With no change on its element, earlier changes inside are
	 * reverted, old change attributes cleared, and rodiff:delete, index and group set before
	 * restyling. A table with a kind-0 or kind-2 change is deleted for real. A kind-1 table is
	 * left alone and null returned.
	 */
	private ItemGroup trackTable(TableGrid table) {
		HtmlElement tableElem = table.getTableNode();
		TrackedChange change = document.getDiffTracker().findDiff(tableElem);
		int x = table.getTopOffset();
		int len = table.getTableHeight();
		boolean deleteFlag = false;
		if (change == null) {
			undoTableChanges(table);
			DiffTracker.clearAttributes(tableElem.getAttributes());
			document.getDiffTracker().resolveDiff(tableElem, false);
			tableElem.getAttributes().setProperty("rodiff:delete", "true");
			long index = nextChangeIndex();
			tableElem.getAttributes().setProperty("rodiff:index", String.valueOf(index));
			tableElem.getAttributes().setProperty("rodiff:group", String.valueOf(changeGroup));
			document.getDiffTracker().resolveDiff(tableElem, false);
			DocumentUtils.applyStyleRecursive(tableElem, document.getDocumentTree().getIds(), document.getDocumentTree().getNames(),
					document.getSettings());
			deleteFlag = true;
		} else if (change.getKind() == 0 || change.getKind() == 2) {
			ItemGroup result = delete(x, len, false, table, true);
			document.getSettings().getEditorView().setDocumentFull(result, true, true, false);
			deleteFlag = true;
		}
		return deleteFlag ? new ItemGroup(table.getTopOffset(), table.getTableHeight(), document.getCellRange(table.getTopOffset(), table.getTableHeight()),
				ItemGroup.GROUP) : null;
	}

	/**
	 * Reverts tracked changes inside a table, row by row. A kind-1 row only loses its marks; a
	 * kind-0 row is deleted, the loop index stepping back since later rows shift up. For other
	 * rows the marks are cleared and each cell whose row count is not 1 is handled too: a kind-1
	 * cell loses its marks, otherwise its spans are reverted and nested tables tracked, from last
	 * to first, before its marks are cleared.
	 */
	private void undoTableChanges(TableGrid selectedTable) {
		int tableRows = selectedTable.getRowCount();
		for (int i = 0; i < tableRows; i++) {
			TableGrid.Row row = selectedTable.getRow(i);
			HtmlElement tr = row.getOwner();
			TrackedChange change = document.getDiffTracker().findDiff(tr);
			if (change != null) {
				if (change.getKind() == 1) {
					DiffTracker.clearAttributes(tr.getAttributes());
					tr.getAttributes().remove("rodiff:delete");
					tr.getAttributes().remove("rodiff:old-attributes");
					tr.getAttributes().remove("rodiff:new-attributes");
					continue;
				}
				if (change.getKind() == 0) {
					ItemGroup result = selectedTable.deleteRow(i);
					document.getSettings().getEditorView().setDocumentFull(result, true, true, false);
					tableRows--;
					i--;
					continue;
				}
			}
			DiffTracker.clearAttributes(tr.getAttributes());
			tr.getAttributes().remove("rodiff:new-container");
			tr.getAttributes().remove("rodiff:old-attributes");
			tr.getAttributes().remove("rodiff:new-attributes");
			int cellCount = row.size();
			for (int j = 0; j < cellCount; j++) {
				TableGrid.Cell cell = row.cellAt(j);
				if (cell.getRowCount() != 1) {
					HtmlElement cellElem = cell.getParentElement();
					if (cellElem != null) {
						TrackedChange cellChange = document.getDiffTracker().findDiff(cellElem);
						if (cell != null && cellChange != null && cellChange.getKind() == 1) {
							DiffTracker.clearAttributes(cellElem.getAttributes());
							cellElem.getAttributes().remove("rodiff:delete");
							cellElem.getAttributes().remove("rodiff:old-attributes");
							cellElem.getAttributes().remove("rodiff:new-attributes");
						} else {
							for (int k = cell.size() - 1; k >= 0; k--) {
								if (k <= cell.size()) {
									Object currentItem = cell.get(k);
									if (currentItem instanceof Span) {
										undoChanges((Span) currentItem);
									} else if (currentItem instanceof TableGrid) {
										trackTable((TableGrid) currentItem);
									}
								}
							}
							DiffTracker.clearAttributes(cellElem.getAttributes());
							cellElem.getAttributes().remove("rodiff:new-container");
							cellElem.getAttributes().remove("rodiff:old-attributes");
							cellElem.getAttributes().remove("rodiff:new-attributes");
						}
					}
				}
			}
		}
	}

	/**
	 * The first call in a group takes the tracker's current index as the group and draws a new
	 * index with nextIndex; later calls reuse currentIndex, so every mark in one group shares one
	 * index.
	 */
	private long nextChangeIndex() {
		if (changeGroup == -1L) {
			changeGroup = document.getDiffTracker().currentIndex();
		}
		long index;
		if (!dirty) {
			index = document.getDiffTracker().nextIndex();
			dirty = true;
		} else {
			index = document.getDiffTracker().currentIndex();
		}
		return index;
	}

	/**
	 * Deletes a whole block element. A table goes through removeTable and its spans form the
	 * group. Otherwise the block's spans and covered tables are collected, with one span on each
	 * side added for the redraw; when the parent holds nothing else, a newline separator span
	 * owned by the parent is inserted at the block start first. The items and the element are then
	 * removed, and separator leaves still pointing inside the element are redirected to the
	 * parent.
	 */
	public ItemGroup deleteBlock(StyledElement element) {
		StyledElement s = (StyledElement) getRemovalTarget(element);
		if (s.getTagName().equals("table")) {
			TableGrid table = (TableGrid) document.resolveRangeOwner(s, null, null, null);
			int first = table.getTopOffset();
			Span[] runs = document.getCellRange(first, -first + table.getBottomOffset() + 1);
			rangeLength = removeTable(table);
			return new ItemGroup(first, rangeLength, runs, ItemGroup.FINAL);
		}

		HtmlElement parent = (HtmlElement) s.getParent();
		Vector blocks = document.collectNodes(s, 0, document.getSize(), true);
		if (blocks.size() == 0) {
			return null;
		}
		int s1 = ((Span) blocks.firstElement()).getStart();
		int s2 = ((Span) blocks.lastElement()).getEnd();
		Span firstSibling = document.getPreviousCell((Span) blocks.firstElement());
		Span secondSibling = document.getNextCell((Span) blocks.lastElement());
		int sib1 = firstSibling != null ? firstSibling.getStart() : s1;
		int sib2 = secondSibling != null ? secondSibling.getEnd() : s2;
		// everything belonging to s; the last nested child may have a different parent element
		List children = collectItems(s1, s2 - s1 - 1);
		TableGrid.Cell containingCell = null;
		if (s.hasAncestor("td") || s.hasAncestor("th")) {
			containingCell = document.lookupRange(s1).getCellAt(s1);
		}
		boolean hasOthers = hasOtherChildren(s, children);
		Span replaceSpan = null;
		if (!hasOthers) {
			replaceSpan = insertSeparator(s1, containingCell, parent);
			ItemGroup r = new ItemGroup(s1 + 1, 1, new Span[]{replaceSpan}, ItemGroup.PRIMARY);
			document.getSettings().getEditorView().setDocumentFull(r, true, false, false);
		}
		Span[] runs = document.getCellRange(sib1, sib2 - sib1);
		removeItems(children);
		s.getParent().removeNode(s, false);
		if (!hasOthers) {
			for (int i = replaceSpan.getStart(); i < replaceSpan.getEnd(); i++) {
				if (document.getChar(i).getParent().isDescendant(s)) {
					document.getChar(i).setParent(parent);
				}
			}
		}
		return new ItemGroup(s1, s2 - s1, runs, ItemGroup.FINAL);
	}

	/**
	 * Inserts a newline leaf owned by element at s1 and extends the span there, then splits off a
	 * one-leaf copy covering s1, inserted after that span in the list, with the original span
	 * starting one leaf later; without a span the copy is added directly. The copy joins the cell
	 * when one is given.
	 */
	private Span insertSeparator(int s1, TableGrid.Cell cell, TreeNode2 element) {
		CharacterNode n = new CharacterNode('\n', element);
		document.characters.insert(s1, n);
		document.blocks.extendParagraphAt(s1, 1);
		Span s = document.getCellAt(s1);
		Span separatorSpan = BlockList.copyWithRange(s, s1, s1 + 1);
		separatorSpan.setParent(element);
		if (s != null) {
			document.blocks.insertAfter((BlockList.DefaultParagraph) s, (BlockList.DefaultParagraph) separatorSpan);
			separatorSpan.setEnd(s1 + 1);
			s.setStart(s1 + 1);
		} else {
			document.blocks.addParagraph(separatorSpan, s1, 1);
		}
		if (cell != null) {
			cell.insertChild(separatorSpan);
		}
		return separatorSpan;
	}

	/**
	 * Removes each span's leaves from both lists at its start, reading the start anew since
	 * earlier removals shift it, and takes spans lying in tables out of their cell; tables go
	 * through removeTable.
	 */
	private void removeItems(List children) {
		for (int i = 0; i < children.size(); i++) {
			Object item = children.get(i);
			if (item instanceof Span) {
				Span child = (Span) item;
				int start = child.getStart();
				int finish = child.getEnd();
				boolean inTable = ((HtmlElement) child.getParent()).hasAncestor("table");
				TableGrid.Cell cell = null;
				if (inTable) {
					TableGrid table = document.lookupRange(start);
					cell = table != null ? table.getCellAt(start) : null;
				}
				for (int j = start; j < finish; j++) {
					document.characters.removeAt(start);
					document.blocks.deleteText(start, 1);
				}
				if (inTable) {
					cell.removeChild(child);
				}
			} else if (item instanceof TableGrid) {
				removeTable((TableGrid) item);
			}
		}
	}

	// Returns true if the children would have a different parent if the element were removed
	private boolean hasOtherChildren(HtmlElement e, List children) {
		// When the last item is the document's last span, a missing predecessor, or one that is
		// self-closing, a list or inside a table, gives false. Otherwise true when any span under
		// the parent lies outside e.
		HtmlElement container = (HtmlElement) e.getParent();
		Object last = children.get(children.size() - 1);
		Object first = children.get(0);
		if (last instanceof Span && document.getSize() == ((Span) last).getEnd()) {
			int index = first instanceof Span ? ((Span) first).getStart() : ((TableGrid) first).getTopOffset();
			Span previous = document.getPreviousCell(document.getCellAt(index));
			if (previous == null) {
				return false;
			}
			HtmlElement prevElement = (HtmlElement) previous.getParent();
			if (prevElement.isSelfClosing() || prevElement.isList() || prevElement.hasAncestor("table")) {
				return false;
			}
		}
		Vector others = document.collectNodes(container, 0, document.getSize(), true);
		for (int i = 0; i < others.size(); i++) {
			if (!((Span) others.get(i)).getParent().isDescendant(e)) {
				return true;
			}
		}
		return false;
	}

	// A single li directly under a list means the whole list is removed
	private HtmlElement getRemovalTarget(StyledElement s) {
		// An li that is its list's only child makes the whole nearest ol or ul the target.
		if (s.getTagName().equals("li")) {
			HtmlElement list = s.findAncestor("ol", new String[]{"ol", "ul"}, true, null);
			if (list.getChildCount() == 1) {
				return list;
			}
		}
		return s;
	}
}
