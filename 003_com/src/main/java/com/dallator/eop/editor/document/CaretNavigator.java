/*
 * Reshapes the element tree under a range of character offsets so the range can be restyled as a
 * unit. snapCaret widens a selection so it does not stop inside a boundary element (read-only,
 * embedded, container or "a"). computeSpans walks each span from getCellRange and calls
 * buildNodes, which narrows the range with SpanOps.adjustPoint and lifts or splits boundary
 * elements that cross its edges. A NodeMap then moves the range's character nodes to their new
 * parents and removes the elements it emptied. Every moved or cloned node goes to a shared
 * EditBuffer, which restyles those nodes when its current node changes, so setCurrent(null) must
 * follow the edits.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

class CaretNavigator {

	private final DocumentContext document;

	CaretNavigator(DocumentContext document) {
		this.document = document;
	}

	/**
	 * Mutates and returns snap, where x is the start and y the exclusive end, moving start back
	 * with findPreviousOffset or end forward with findNextOffset; an empty range (x equal to y)
	 * returns null, so callers must handle null.
	 */
	public Point snapCaret(Point snap) {
		if (snap.x == snap.y) {
			return null;
		}

		final int length = document.getSize();
		final ArrayList list = new ArrayList();

		// dir takes the values 1 and then 0, so the first pass checks the start edge and the
		// second pass checks the end edge.
		for (int dir = 2; 0 < dir--;) {
			boolean atB = (0 < dir);
			int start = snap.x;
			int end = snap.y;
			TreeNode2 from, bound;

			if (atB) {
				// Offset 0 has no character before it, so there is nothing at the start edge to
				// widen over.
				if (0 >= start) {
					continue;
				}
				from = document.getChar(start).getParent().commonAncestor(
						document.getChar(start - 1).getParent());
				bound = document.getChar(end - 1).getParent();
			} else {
				// When end equals the document size there is no character at end, and getChar(end)
				// would be out of range.
				if (length <= end) {
					continue;
				}
				bound = document.getChar(start).getParent();
				from = document.getChar(end).getParent().commonAncestor(
						document.getChar(end - 1).getParent());
			}

			list.clear();
			SpanOps.collectNodes(from, null, list);

			HtmlElement el = null;

			// Walks from the outermost collected element inwards and remembers the first
			// non-boundary element as el. A boundary element passes when no el was seen yet and
			// bound.contains(node) holds; any other boundary moves the edge to its extent and ends
			// the pass.
			for (int n = list.size(); 0 < n--;) {
				HtmlElement node = (HtmlElement) list.get(n);

				if (!SpanOps.isBoundary(node)) {
					if (null == el) {
						el = node;
					}
				} else {
					if (null == el && bound.contains(node)) {
						el = null;
					} else {
						if (atB) {
							snap.x = DocumentUtils.findPreviousOffset(node, start, document);
						} else {
							snap.y = DocumentUtils.findNextOffset(node, end, document);
						}
						break;
					}
				}
			}

			// After the start pass, a non-boundary el that bound contains pushes the end forward
			// past el, and the break skips the end pass.
			if (atB && (null != el) && (length > end) && bound.contains(el)) {
				snap.y = DocumentUtils.findNextOffset(el, end, document);
				break;
			}
		}
		return snap;
	}

	/**
	 * Restructures the nodes of every span touched by the given range and
	 * returns the spans as an item group.
	 */
	public ItemGroup computeSpans(int offBegin, int runLen) {
		// Each span's end becomes the begin offset for the next span. With offBegin 10, runLen 20
		// and spans ending at 15 and 40, buildNodes gets (10,30) and then (15,30), and it clamps
		// each pair to its own span.
		Span primeList[] = document.getCellRange(offBegin, runLen);
		int offB = offBegin;
		int offE = offB + runLen;

		EditBuffer buffer = new EditBuffer(document);

		for (int i = 0; i < primeList.length; ++i) {
			int offN = primeList[i].getEnd();
			TreeNode2 fontNode = primeList[i].getParent();

			// A span whose parent has no children is skipped, but offB still advances to its end.
			if (fontNode.hasChildren()) {
				// Switching the current node flushes the restyling queued for the previous span
				// first.
				buffer.setCurrent(fontNode);
				buildNodes(offB, offE, primeList[i], buffer);
			}
			offB = offN;
		}
		buffer.setCurrent(null);
		return new ItemGroup(offBegin, runLen, primeList, ItemGroup.INTERMEDIATE);
	}

	/**
	 * Restructures one span. Boundary elements crossing the range edges are lifted or split so no
	 * element straddles an edge, and NodeMap.relink then reparents the characters in the range.
	 */
	private void buildNodes(int offB, int offE, Span span, EditBuffer buffer) {
		if (offB >= offE) {
			return;
		}

		HtmlElement topNode = (HtmlElement) span.getParent();

		if (topNode.isReadOnlyElement()) {
			return;
		}

		Point narrow = new Point(offB, offE);

		// adjustPoint returns null when it changed nothing, which keeps offB and offE. Otherwise
		// its narrowed values are used, and a collapsed range ends the work here.
		narrow = SpanOps.adjustPoint(narrow, span, document);
		if (null != narrow && ((offB = narrow.x) >= (offE = narrow.y))) {
			return;
		}

		int spanStart, spanEnd;
		ArrayList nodesBegin, nodesEnd;

		// A null list means that edge reaches the span edge, so no element can straddle it.
		if (offB <= (spanStart = span.getStart())) {
			offB = spanStart;
			nodesBegin = null;
		} else {
			nodesBegin = new ArrayList();
		}

		if (offE >= (spanEnd = span.getEnd())) {
			offE = spanEnd;
			nodesEnd = null;
		} else {
			nodesEnd = new ArrayList();
		}

		NodeMap nodeMap = new NodeMap(span, buffer, document);

		// the range lies strictly inside the span: move boundary nodes that
		// cross the range out to the common ancestor
		if ((null != nodesEnd) && (null != nodesBegin)) {
			CharacterNode nB = document.getChar(offE);
			CharacterNode nE = document.getChar(offB - 1);
			TreeNode2 top = topNode;

			// The loop body runs once, but the dir++ below repeats it each time a boundary node is
			// lifted, with top narrowed to that node.
			for (int dir = 1; dir-- > 0;) {
				try {
					nodesEnd.clear();
					// If top is not an ancestor of this common ancestor, the walk reaches a null
					// parent and throws, which abandons this span.
					SpanOps.collectNodes(nE.getParent().commonAncestor(
							nB.getParent()), top, nodesEnd);
					if (nodesEnd.isEmpty()) {
						break;
					}
				} catch (Exception x) {
					return;
				}

				HtmlElement lastLeaf = null;
				TreeNode2 parentRef = top;

				HtmlElement node;

				for (int n = nodesEnd.size(); 0 < n--;) {
					node = (HtmlElement) nodesEnd.get(n);

					if (!SpanOps.isBoundary(node)) {
						lastLeaf = node;
						continue;
					}

					if (node.isEmbeddedTag() || node.isReadOnlyElement()) {
						// Embedded or read-only boundaries must not be split, so restructuring of
						// this span stops here.
						return;
					}

					// Boundary elements above any non-boundary element are kept and become the new
					// reference parent for lifting.
					if (null == lastLeaf) {
						parentRef = node;
						continue;
					}

					TreeNode2 topList = SpanOps.findSplitNode(node, parentRef,
															   offB, offE, document);

					buffer.addPending(topList);
					if (SpanOps.relinkNode(node, parentRef, offB, offE, document)) {
						buffer.addPending(node);
					}
					TreeNode2 parent = node.getParent();
					// A node that is not yet a direct child of parentRef is moved up under it,
					// before the split clone if there is one.
					if (parent != parentRef) {
						TreeNode2 before = topList;

						if (null == before) {
							// With no split clone, the insertion point is the child of parentRef
							// that leads to the old parent. It steps to its next sibling when the
							// character before the node's start lies in that child, so the node
							// lands after the preceding content.
							before = TreeNode2.childTowards(parentRef, parent);

							int o = DocumentUtils.findPreviousOffset(node, offB, document);

							if (0 < o && document.getChar(o - 1)
									.getParent().contains(before)) {
								before = before.nextSibling();
							}
						}

						parent.removeNode(node, false);
						parentRef.insertBefore(node, before);
						buffer.addPending(node);
					}
					top = node;
					dir++;
					break;
				}
				// A lifted node triggers a rescan. With no lift and a non-boundary leaf, the leaf
				// chain is cloned at offE so the content after the range moves to a separate copy.
				if (0 < dir || null == lastLeaf) {
					continue;
				}
				buffer.addPending(SpanOps.cloneChain(offE, lastLeaf, parentRef,
													 true, document));
			}
		}

		if (null != nodesBegin || null != nodesEnd) {
			for (int dir = 2; 0 < dir--;) {
				ArrayList list;
				CharacterNode nB, nE;

				// The begin edge checks the characters at offB-1 and offB, and the end edge checks
				// those at offE and offE-1.
				if (0 < dir) {
					if (null == (list = nodesBegin)) {
						continue;
					}
					nB = document.getChar(offB - 1);
					nE = document.getChar(offB);
				} else {
					if (null == (list = nodesEnd)) {
						continue;
					}
					nB = document.getChar(offE);
					nE = document.getChar(offE - 1);
				}

				HtmlElement top = topNode;

				for (int count = 1; count-- > 0;) {
					try {
						list.clear();
						SpanOps.collectNodes(nB.getParent().commonAncestor(
								nE.getParent()), top, list);
						if (list.isEmpty()) {
							break;
						}
					} catch (Exception x) {
						return;
					}

					HtmlElement secn = null;
					HtmlElement parentRef = top;
					HtmlElement node;

					for (int n = list.size(); 0 < n--;) {
						node = (HtmlElement) list.get(n);

						if (!SpanOps.isBoundary(node)) {
							secn = node;
							continue;
						}

						// Unlike the first phase, an embedded or read-only boundary here only
						// stops this edge, and relinking still runs.
						if (node.isEmbeddedTag() || node.isReadOnlyElement()) {
							break;
						}

						// A boundary found below a non-boundary element is relinked out of it, and
						// the scan repeats with that node as the new top.
						if (null != secn) {
							SpanOps.relinkNode(node, parentRef, offB, offE, document);
							buffer.addPending(node);
							top = node;
							count++;
							break;
						}
						parentRef = node;
						secn = null;
					}
				}
			}
		}

		nodeMap.relink(offB, offE);

		// Flushes the restyling queued for this span, so the computeSpans caller's current node is
		// cleared until it sets it again.
		buffer.setCurrent(null);
	}

	static class SpanOps {

		/**
		 * Bits read by matchesFlags. FLAG_LEFT admits change nodes and FLAG_RIGHT protected
		 * surfaces. FLAG_UP and FLAG_DOWN admit surfaces with and without isOpeningTag. With no
		 * target, FLAG_MARK admits surfaces whose font is a StyledElement and FLAG_WRAP all
		 * others.
		 */
		static final int FLAG_LEFT = 0x01;
		static final int FLAG_RIGHT = 0x02;
		static final int FLAG_UP = 0x04;
		static final int FLAG_DOWN = 0x08;

		static final int FLAG_WRAP = 0x10;
		static final int FLAG_MARK = 0x20;

		/**
		 * Elements the restructuring treats as fixed units: read-only, embedded, containers and "a"
		 * elements.
		 */
		static boolean isBoundary(HtmlElement node) {
			return (node.isReadOnlyElement() || node.isEmbeddedTag()
					|| node.isContainer() || "a".equals(node.getTagName()));
		}

		/**
		 * Adds node and then each ancestor, innermost first, stopping before stop, or before the
		 * first StyledElement when stop is null. If the walk reaches a null parent it throws
		 * NullPointerException, which callers catch to give up.
		 */
		static ArrayList collectNodes(TreeNode2 node, TreeNode2 stop,
											 ArrayList list)
				throws NullPointerException {
			if (null == stop) {
				while (!(node instanceof StyledElement)) {
					list.add(node);
					node = node.getParent();
				}
			} else {
				while (stop != node) {
					list.add(node);
					node = node.getParent();
				}
			}
			return list;
		}

		/**
		 * Finds the common ancestors of node with the characters just outside the range, skipping
		 * past node's own extent where the neighbouring parent contains node. If top is neither of
		 * them, it clones the chain from the deeper one forward at the end offset. Returns null at
		 * either document edge or when nothing was cloned.
		 */
		static TreeNode2 findSplitNode(HtmlElement node, TreeNode2 top,
											  int offB, int offE, DocumentContext dc) {
			TreeNode2 topList = null;

			int length = dc.getSize();

			if (length <= offE) {
				return topList;
			}

			int endOffset = offE;
			TreeNode2 nodeEnd = dc.getChar(endOffset).getParent();

			if (nodeEnd.contains(node)) {
				endOffset = DocumentUtils.findNextOffset(node, endOffset, dc);
				if (length <= endOffset) {
					return topList;
				}
				nodeEnd = dc.getChar(endOffset).getParent().commonAncestor(node);
			} else {
				nodeEnd = nodeEnd.commonAncestor(node);
			}

			if (0 >= offB) {
				return topList;
			}
			int beginOffset = offB;
			TreeNode2 nodeBegin = dc.getChar(beginOffset - 1).getParent();

			if (nodeBegin.contains(node)) {
				beginOffset = DocumentUtils.findPreviousOffset(node, beginOffset - 1, dc);
				if (0 >= beginOffset) {
					return topList;
				}
				nodeBegin = dc.getChar(beginOffset - 1).getParent()
						.commonAncestor(node);
			} else {
				nodeBegin = nodeBegin.commonAncestor(node);
			}

			if (offB < offE) {
				if (top != nodeBegin && top != nodeEnd) {
					TreeNode2 root = nodeEnd;

					if (null != TreeNode2.childTowards(nodeBegin, nodeEnd)) {
						root = nodeBegin;
					}
					if (root.isDescendant(top)) {
						topList = SpanOps.cloneChain(endOffset, root, top,
													 true, dc);
					}
				}
			}
			return topList;
		}

		/**
		 * Clones the ancestor chain from <code>tail</code> up to
		 * <code>stop</code>, inserts the clone next to it and moves the
		 * character nodes from <code>offset</code> into the clone.
		 */
		static TreeNode2 cloneChain(int offset, TreeNode2 tail, TreeNode2 stop,
											boolean forward, DocumentContext dc) throws NullPointerException {
			if (null == TreeNode2.childTowards(stop, tail)) {
				return null;
			}
			// A forward clone takes the character at offset and a backward clone the one before
			// it, and that character must lie under tail.
			if (!dc.getChar(offset - (forward ? 0 : 1)).getParent().contains(tail)) {
				return null;
			}

			IdentityHashMap map = new IdentityHashMap();
			TreeNode2 top = null;

			TreeNode2 wcf = tail;
			TreeNode2 fNode = tail;

			// Each pass clones one more ancestor and nests the previous clone inside it. Once the
			// parent reaches stop, the outermost clone is placed after wcf (forward) or before it
			// (backward), and the characters up to wcf's far edge are moved.
			do {
				fNode = fNode.getParent();
				clone_block:
				{
					try {
						TreeNode2 clone = (TreeNode2) wcf.clone();

						if (null != top) {
							clone.appendChild(top);
						}
						top = clone;
						map.put(wcf, top);
						if (stop != fNode) {
							break clone_block;
						}
					} catch (CloneNotSupportedException x) {
						break clone_block;
					}

					int offTmp;
					int delta;
					int offset2;

					if (forward) {
						offTmp = DocumentUtils.findNextOffset(wcf, offset + 1, dc);
						if (offTmp <= offset) {
							return null;
						}
						stop.insertBefore(top, wcf.nextSibling());
						delta = 1;
						offset2 = 0;
					} else {
						offTmp = DocumentUtils.findPreviousOffset(wcf, offset - 1, dc);
						if (offTmp >= offset) {
							return null;
						}
						stop.insertBefore(top, wcf);
						delta = -1;
						offset2 = -1;
					}

					TreeNode2 bmNode = null;

					// Forward moves the characters from offset up to offTmp-1, and backward walks
					// down from offset-1 to offTmp. A character whose parent was cloned gets the
					// clone. Otherwise the highest ancestor below a cloned node is moved into that
					// clone, and bmNode saves walking the same parent again.
					for (; offTmp != offset; offset += delta) {
						CharacterNode ca = dc.getChar(offset + offset2);
						TreeNode2 cf = ca.getParent();
						Object fontClone = map.get(cf);

						if (null != fontClone) {
							ca.setParent((TreeNode2) fontClone);
						} else if (bmNode != cf) {
							TreeNode2 ocf = cf;

							while (true) {
								TreeNode2 nf = ocf.getParent();

								if (stop != nf && bmNode != nf) {
									Object cloneParent;

									if (null == (cloneParent = map.get(nf))) {
										ocf = nf;
										continue;
									}
									nf.removeNode(ocf, false);
									TreeNode2 clBefore = (TreeNode2) cloneParent;

									clBefore.insertBefore(ocf, forward ? null
											: clBefore.firstChild());
								}
								bmNode = cf;
								break;
							}
						}
					}
					return top;
				}
				wcf = fNode;
			} while (true);
		}

		/**
		 * For characters in [offB, offE), those directly under openNode are reparented to close.
		 * Otherwise the child of openNode holding them is moved into close before insert, and eRef
		 * skips later characters of an already handled parent.
		 */
		static void relinkRange(int offB, int offE, TreeNode2 openNode,
										TreeNode2 close,
										TreeNode2 insert, DocumentContext dc) throws NullPointerException {
			TreeNode2 eRef = null;

			for (; offE > offB; offB++) {
				CharacterNode cn = dc.getChar(offB);
				TreeNode2 oNode = cn.getParent();

				if (openNode == oNode) {
					cn.setParent(close);
				} else if (eRef != oNode) {
					TreeNode2 check = oNode;

					while (true) {
						TreeNode2 ref = check.getParent();

						if (close != ref && eRef != ref) {
							if (openNode != ref) {
								check = ref;
								continue;
							}
							ref.removeNode(check, false);
							close.insertBefore(check, insert);
						}
						eRef = oNode;
						break;
					}
				}
			}
		}

		/**
		 * Gets rel's extent inside the document and the highest wrapper above rel that holds
		 * nothing outside that extent. If rel crosses neither range edge, rel simply takes the
		 * wrapper's place. Returns whether rel or its content was moved.
		 */
		static boolean relinkNode(HtmlElement rel, TreeNode2 top,
										  int offB, int offE,
										  DocumentContext dc) {
			boolean isRelocated = false;
			int relE = DocumentUtils.findNextOffset(rel, Math.min(offE, dc.getSize()), dc);
			int relB = DocumentUtils.findPreviousOffset(rel, Math.max(offB, 0), dc);

			TreeNode2 freeNode = nextFreeNode(rel, relB, relE, top, dc);

			if (!isCrossing(rel, offB, offE, dc)) {
				if (null != freeNode) {
					TreeNode2 parent = freeNode.getParent();

					rel.getParent().removeNode(rel, false);
					parent.insertBefore(rel, freeNode);
					parent.removeNode(freeNode, true);
					isRelocated = true;
				}
				return isRelocated;
			}

			// Container characters that are rel's own EditSurface tags are trimmed from both ends,
			// so only its inner content counts.
			if (rel.isContainer()) {
				for (; relE > relB; relB++) {
					CharacterNode cn = dc.getChar(relB);

					if (!(cn instanceof EditSurface)
							|| rel != cn.getParent()) {
						break;
					}
				}
				for (; relB < relE; relE--) {
					CharacterNode cn = dc.getChar(relE - 1);

					if (!(cn instanceof EditSurface)
							|| rel != cn.getParent()) {
						break;
					}
				}
			}

			if (relB < relE) {
				// rel is swapped outward past freeNode, which becomes rel's first child, and
				// relinkRange gathers rel's content in relB..relE into the old parent.
				if (null != freeNode) {
					TreeNode2 parent = freeNode.getParent();
					TreeNode2 parentRel = rel.getParent();

					parentRel.removeNode(rel, false);
					parent.insertBefore(rel, freeNode);
					parent.removeNode(freeNode, false);
					rel.insertBefore(freeNode, rel.firstChild());
					relinkRange(relB, relE, rel, parentRel, null, dc);
				}

				TreeNode2 topOfClone = null, innerRef = null;
				TreeNode2 cNode = rel.getParent();
				TreeNode2 cNode2 = cNode;

				// clone the ancestors between the node and top into the node
				while (top != cNode) {
					cNode2 = cNode2.getParent();
					try {
						TreeNode2 clone = (TreeNode2) cNode.clone();

						if (null == innerRef) {
							topOfClone = clone;
						} else {
							clone.appendChild(innerRef);
						}
						innerRef = clone;
					} catch (CloneNotSupportedException x) {
						// A failed clone is rethrown as NullPointerException, the same exception
						// the callers already catch.
						throw new NullPointerException();
					}

					if (top != cNode2) {
						cNode = cNode2;
						continue;
					}

					rel.insertBefore(innerRef, rel.firstChild());

					if (null == freeNode) {
						relinkRange(relB, relE, rel, topOfClone, null, dc);
					} else {
						rel.removeNode(freeNode, false);
						topOfClone.appendChild(freeNode);
					}
					break;
				}
				return true;
			}
			return isRelocated;
		}

		/**
		 * bRef and eRef are cNode's common ancestors with the characters just outside [offB,
		 * offE), or top at the document edges. Returns the last ancestor reached before top or
		 * either of them, and null when cNode's parent already stops the walk.
		 */
		private static TreeNode2 nextFreeNode(TreeNode2 cNode, int offB,
													 int offE, TreeNode2 top, DocumentContext dc) {
			TreeNode2 eRef = (dc.getSize() <= offE) ? top : dc.getChar(offE)
					.getParent().commonAncestor(cNode);

			TreeNode2 bRef = (0 >= offB) ? top : dc.getChar(offB - 1)
					.getParent().commonAncestor(cNode);
			TreeNode2 cur, last = null;

			cur = cNode;
			while (top != (cur = cur.getParent())
					&& bRef != cur && eRef != cur) {
				last = cur;
			}

			return last;
		}

		/**
		 * Checks the character after offE and then the one before offB. If its parent contains
		 * rel, a non-container always counts as crossing. A container crosses only when, after
		 * skipping its own EditSurface tags, a non-surface character sits directly in rel or one
		 * lies in an element for which isDescendant(rel) holds.
		 */
		private static boolean isCrossing(HtmlElement rel, int offB, int offE,
												 DocumentContext dc) {
			boolean isCross = false;
			int oRun = dc.getSize();

			if (oRun > offE) {
				int done = offE;

				if (dc.getChar(done).getParent().contains(rel)) {
					if (!(isCross = !rel.isContainer())) {
						while (oRun > done) {
							CharacterNode ca = dc.getChar(done);
							TreeNode2 gcf = ca.getParent();

							if (rel == gcf) {
								if (ca instanceof EditSurface) {
									++done;
									continue;
								} else {
									isCross = true;
									break;
								}
							}
							if (gcf.isDescendant(rel)) {
								isCross = true;
								break;
							}
							break;
						}
					}
				}
			}

			if (!isCross && 0 < offB) {
				int done = offB - 1;

				if (dc.getChar(done).getParent().contains(rel)) {
					if (!(isCross = !rel.isContainer())) {
						while (done >= 0) {
							CharacterNode ca = dc.getChar(done);
							TreeNode2 gcf = ca.getParent();

							if (rel == gcf) {
								if (ca instanceof EditSurface) {
									--done;
									continue;
								} else {
									isCross = true;
									break;
								}
							}
							if (gcf.isDescendant(rel)) {
								isCross = true;
							}
							break;
						}
					}
				}
			}
			return isCross;
		}

		/**
		 * Clamps pt to the span and trims characters that need no restructuring. Returns the same
		 * mutated Point when an edge moved, a collapsed Point when nothing remains, or null when
		 * nothing changed.
		 */
		static Point adjustPoint(Point pt, Span span, DocumentContext dc) {
			int offB = pt.x;
			int offE = pt.y;
			HtmlElement rel = (HtmlElement) span.getParent();

			int spMin = span.getStart();
			if (offB < spMin) {
				offB = spMin;
			}

			int spMax = span.getEnd();
			if (offE > spMax) {
				offE = spMax;
			}

			// Drops trailing plain characters and newlines whose parent is a StyledElement. At the
			// first other character, a container strips its own tag surfaces from both ends; 14 is
			// FLAG_RIGHT, FLAG_UP and FLAG_DOWN together.
			for (; offB < offE; --offE) {
				CharacterNode ca = dc.getChar(offE - 1);

				if (!(ca.getParent() instanceof StyledElement)
						|| !(ca instanceof CharNode
						|| '\n' == ca.getChar())) {
					if (rel.isContainer()) {
						int otmpB, otmpE;

						otmpE = skipBackward(14, rel, offE, offB, dc);

						otmpB = skipBackward(14, rel, offB, otmpE, dc);
						offE = otmpE;
						offB = otmpB;
					}
					break;
				}
			}
			if (offB >= offE) {
				return SpanOps.collapseToY(pt);
			}

			Point core = null;

			if (pt.x != offB) {
				pt.x = offB;
				core = pt;
			}
			if (pt.y != offE) {
				pt.y = offE;
				core = pt;
			}
			CharacterNode ca4 = dc.getChar(offE - 1);
			CharacterNode ca3 = dc.getChar(offB);

			TreeNode2 headRef = (offB <= spMin) ? rel
					: dc.getChar(offB - 1).getParent()
							.commonAncestor(ca3.getParent());
			TreeNode2 inner = ca3.getParent().commonAncestor(ca4.getParent());

			// Runs only when the range cuts into an element at either edge, meaning the common
			// ancestor of its first and last characters has a child leading to the ancestor shared
			// with an outside neighbour.
			if (null != TreeNode2.childTowards(inner, headRef)
					|| null != TreeNode2.childTowards(inner, (offE >= spMax) ? rel
							: dc.getChar(offE).getParent()
									.commonAncestor(ca4.getParent()))) {
				int flags = FLAG_LEFT | FLAG_RIGHT | FLAG_UP | FLAG_DOWN | FLAG_WRAP;

				// Despite the name, skipBackward moves towards its second offset, so here offB
				// moves up and offE moves down past change nodes and non-styled surfaces.
				offB = skipBackward(flags, null, offB, offE, dc);
				CharacterNode cnum = dc.getChar(offB);
				offE = skipBackward(flags, null, offE, offB, dc);
				if (offB >= offE) {
					return SpanOps.collapseToY(pt);
				}
				CharacterNode cmax = dc.getChar(offE - 1);

				// spTail and spHead show how far that skipping could continue outward to the span
				// edges. The edges are only widened with findEdge when skippable characters lie
				// outside and the neighbour element is below min.
				int spTail = skipBackward(flags, null, offE, spMax, dc);
				int spHead = skipBackward(flags, null, offB, spMin, dc);
				boolean hTo = spHead < offB;
				boolean tTo = offE < spTail;
				TreeNode2 min;

				if ((hTo || tTo)
						&& (min = cnum.getParent().commonAncestor(
								cmax.getParent())).contains(rel)) {
					if (tTo) {
						TreeNode2 tailRef;
						int newTail;

						if ((min != cmax.getParent())
								&& (min != (tailRef = dc.getChar(offE)
										.getParent()))
								&& tailRef.isDescendant(min)) {
							newTail = findEdge(offE, spTail, min, span, dc);
						} else {
							newTail = offE;
						}
						if (pt.y != newTail) {
							pt.y = newTail;
							core = pt;
						}
					}
					if (hTo) {
						TreeNode2 prevRef;
						int newHead;

						if ((min != cnum.getParent())
								&& (min != (prevRef = dc.getChar(offB - 1)
										.getParent()))
								&& prevRef.isDescendant(min)) {
							newHead = findEdge(offB, spHead, min, span, dc);
						} else {
							newHead = offB;
						}
						if (pt.x != newHead) {
							pt.x = newHead;
							core = pt;
						}
					}
				}
			}
			return core;
		}

		/**
		 * Scans from mbeg towards mend and tracks the common ancestor of the parents it passes,
		 * recording the offset each time that ancestor widens. Stops once nRef contains it and
		 * returns the recorded offset. If the scan reaches the span edge first, it returns the
		 * span start or end instead.
		 */
		private static int findEdge(int mbeg, int mend, final TreeNode2 nRef,
											Span span,
											DocumentContext dc) {
			boolean done = false;
			int offse = mbeg;
			int limit;

			TreeNode2 other, cac, cnt;

			if (mend < mbeg) {
				// Backward scans read the character at mbeg-1, so mend is held at start+1 to stay
				// inside the span.
				done = (mend <= (limit = span.getStart()));
				if (done) {
					mend = limit + 1;
				}

				cac = cnt = dc.getChar(mbeg).getParent();
				for (; mend <= mbeg; --mbeg) {
					if (cac != (other = dc.getChar(mbeg - 1).getParent())) {
						cac = other;
						if (cnt != (other = cac.commonAncestor(cnt))) {
							cnt = other;
							offse = mbeg;
						}
						if (nRef.contains(cnt)) {
							done = false;
							break;
						}
					}
				}
			} else if (mend == mbeg) {
				limit = 0;
			} else {
				done = (mend >= (limit = span.getEnd()));
				if (done) {
					mend = limit - 1;
				}

				cac = cnt = dc.getChar(mbeg - 1).getParent();
				for (; mend >= mbeg; ++mbeg) {
					if (cac != (other = dc.getChar(mbeg).getParent())) {
						cac = other;
						if (cnt != (other = cac.commonAncestor(cnt))) {
							cnt = other;
							offse = mbeg;
						}
						if (nRef.contains(cnt)) {
							done = false;
							break;
						}
					}
				}
			}
			return done ? limit : offse;
		}

		/**
		 * Returns the offset where the run of characters under tnode ends, scanning either way.
		 * For example, characters 3 to 7 under tnode with 8 outside give 8 for (3,10).
		 * Integer.MIN_VALUE means the range was empty or never left tnode.
		 */
		static int scanRun(TreeNode2 tnode, int offB, int offE,
								  DocumentContext dc) {
			int ostop = Integer.MIN_VALUE;

			if (offE == offB) {
				return ostop;
			}

			if (offE < offB) {
				while (offB-- > offE) {
					CharacterNode cnum = dc.getChar(offB);

					if (tnode == cnum.getParent()) {
						continue;
					}
					return offB + 1;
				}
				return ostop;
			}

			while (offE > offB) {
				CharacterNode cnum = dc.getChar(offB++);

				if (tnode == cnum.getParent()) {
					continue;
				}
				return offB - 1;
			}
			return ostop;
		}

		/**
		 * Moves offB one character at a time towards offE while the character on the far side
		 * matches the flags, and returns where it stopped.
		 */
		static int skipBackward(int flags, final TreeNode2 target, int offB,
										int offE, DocumentContext dc) {
			if (offE != offB) {
				if (offE < offB) {
					while ((offE < offB)
							&& matchesFlags(dc.getChar(offB - 1), target, flags)) {
						offB--;
					}
				} else {
					while ((offE > offB)
							&& matchesFlags(dc.getChar(offB), target, flags)) {
						offB++;
					}
				}
			}
			return offB;
		}

		/**
		 * Character kinds other than change nodes and EditSurface never match. A surface must pass
		 * both the target or font test and the read-only or opening-tag test.
		 */
		private static boolean matchesFlags(CharacterNode cn, TreeNode2 target,
												   int flags) {
			boolean matches = false;

			if (cn instanceof ElementNode
					&& ((ElementNode) cn).isChangeNode()) {
				matches = (0 < (1 & flags));
			} else if (cn instanceof EditSurface) {
				TreeNode2 font = cn.getParent();

				matches = ((null != target)
						? (target == font)
						: (0 < (flags & ((font instanceof StyledElement)
								? FLAG_MARK
								: FLAG_WRAP))))
						&& ((((HtmlElement) font).isReadOnlyElement())
								? (0 < (2 & flags))
								: (0 < (flags & (((EditSurface) cn).isOpeningTag()
										? FLAG_UP
										: FLAG_DOWN))));
			}
			return matches;
		}

		/**
		 * Walks up from root and returns the first container met before target, or null when
		 * target is reached first.
		 */
		private static TreeNode2 findTwin(HtmlElement root, TreeNode2 target) {
			HtmlElement topList = null;

			while (target != root) {
				if (!root.isContainer()) {
					root = (HtmlElement) root.getParent();
					continue;
				}
				topList = root;
				break;
			}
			return topList;
		}

		/**
		 * Returns a non-null empty range, which buildNodes treats as nothing to do.
		 */
		static Point collapseToY(Point pt) {
			pt.x = pt.y;
			return pt;
		}
	}

	/**
	 * Identity map from an element to the element its characters move to, where a key mapped to
	 * itself stays in place. The span's parent is seeded that way so resolution stops at it.
	 */
	private static class NodeMap extends IdentityHashMap {

		private final EditBuffer state;
		private final Span span;
		private final DocumentContext document;

		private RangeMap chain;

		NodeMap(Span span, EditBuffer state, DocumentContext document) {
			TreeNode2 parent = span.getParent();

			super.put(parent, parent);
			this.span = span;
			this.document = document;
			this.state = state;
		}

		/**
		 * Removes map entries from parent up to the next boundary element, returning that
		 * boundary, or null at topRef. Elements still holding characters outside the range must
		 * not be deleted.
		 */
		private TreeNode2 unlinkUntil(TreeNode2 parent, TreeNode2 topRef) throws NullPointerException {
			do {
				if (topRef == parent) {
					parent = null;
					break;
				}
				if (SpanOps.isBoundary((HtmlElement) parent)) {
					break;
				}
				super.remove(parent);
				parent = parent.getParent();
			} while (true);
			return parent;
		}

		public void relink(int offB, int offE) {
			chain = new RangeMap(offB, span, document);
			for (int offset = offB; offE > offset; ++offset) {
				relinkElement(document.getChar(offset));
			}

			TreeNode2 topRef = span.getParent();

			int spMin = span.getStart(),
					spMax = span.getEnd();

			TreeNode2 parent;
			// Content outside the range but inside the span protects its ancestors. Each boundary
			// reached moves the offset to that boundary's far edge before checking again.
			while (spMin < offB) {
				parent = unlinkUntil(document.getChar(offB - 1).getParent(), topRef);
				if (null == parent) {
					break;
				}
				offB = DocumentUtils.findPreviousOffset(parent, offB, document);
			}

			while (spMax > offE) {
				parent = unlinkUntil(document.getChar(offE).getParent(), topRef);
				if (null == parent) {
					break;
				}
				offE = DocumentUtils.findNextOffset(parent, offE, document);
			}

			// What remains after dropping self-mapped entries are elements whose characters were
			// all moved, and these are detached from the tree.
			Iterator it = super.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				if (entry.getKey() == entry.getValue()) {
					it.remove();
				}
			}

			if (super.isEmpty()) {
				return;
			}

			for (Iterator rnIt = super.keySet().iterator(); rnIt.hasNext();) {
				TreeNode2 relNode = (TreeNode2) rnIt.next();
				TreeNode2 parentNode = relNode.getParent();

				if (null != parentNode) {
					parentNode.removeNode(relNode, true);
				}
			}
			super.clear();
		}

		private void relinkElement(CharacterNode cn) {
			TreeNode2 font = cn.getParent();
			Object mapped = super.get(font);
			TreeNode2 relEl = (null != mapped) ? (TreeNode2) mapped
					: resolveTarget(font);

			if ((null != relEl) && (font != relEl)) {
				cn.setParent(relEl);
			}
		}

		/**
		 * Walks up from start to the nearest mapped or boundary ancestor and maps every element on
		 * the way to it. A boundary met on the way is itself placed into the target through the
		 * RangeMap, and the climb continues from it. Returns the new parent for start's
		 * characters, or start itself when start is a boundary.
		 */
		private TreeNode2 resolveTarget(TreeNode2 start) throws NullPointerException {
			TreeNode2 result = null;
			TreeNode2 parent = start;

			boolean isStart = true;
			while (null != parent) {
				resolve_block:
				{
					if (!isStart) {
						super.put(parent, parent);
					} else if (SpanOps.isBoundary((HtmlElement) parent)) {
						result = parent;
						break resolve_block;
					}

					TreeNode2 node = parent;
					TreeNode2 ancestor = node;
					TreeNode2 topNode;
					TreeNode2 target;

					parent = null;
					while (true) {
						ancestor = ancestor.getParent();
						if (null == ancestor) {
							throw new NullPointerException();
						}

						Object mapped;
						if (null != (mapped = super.get(ancestor))) {
							topNode = ancestor;
							target = (TreeNode2) mapped;
							break;
						}
						if (SpanOps.isBoundary((HtmlElement) ancestor)) {
							target = ancestor;
							topNode = ancestor;
							parent = ancestor;
							break;
						}
					}

					TreeNode2 moveNode;

					if (isStart) {
						result = target;
						moveNode = node;
					} else {
						moveNode = node.getParent();
						if (chain.linkAfter(node, target)) {
							state.addPending(node);
						}
					}

					for (; topNode != moveNode; moveNode = moveNode.getParent()) {
						super.put(moveNode, target);
					}
				}
				isStart = false;
			}
			return result;
		}

		/**
		 * Maps a parent to the child before which the next linked node goes, where a parent mapped
		 * to itself means append. The constructor seeds it from the content just before offB, so
		 * moved nodes follow that content.
		 */
		private static class RangeMap extends IdentityHashMap {

			RangeMap(int offB, Span span, DocumentContext document) {
				TreeNode2 topRef = span.getParent();
				int offset = offB;
				TreeNode2 child;

				if (offB > span.getStart()) {
					child = document.getChar(--offset).getParent();
					TreeNode2 parent;

					for (TreeNode2 parentN = child; topRef != parentN; parentN = parent) {
						parent = parentN.getParent();

						if (topRef == parent
								|| SpanOps.isBoundary((HtmlElement) parent)) {
							TreeNode2 obj = parentN.nextSibling();

							super.put(parent, (null != obj) ? obj : parent);
						}
					}
					if (topRef != child
							&& !SpanOps.isBoundary((HtmlElement) child)) {
						child = null;
					}
				} else {
					child = topRef;
				}

				if (null != child) {
					while (offset-- > 0) {
						TreeNode2 parentN = document.getChar(offset).getParent();
						if (child == parentN) {
							continue;
						}

						TreeNode2 parentA = TreeNode2.childTowards(child, parentN);
						if (null != parentA) {
							TreeNode2 clkSib = parentA.nextSibling();

							super.put(child, (null != clkSib) ? clkSib : child);
							child = null;
						}
						break;
					}

					if (null != child) {
						super.put(child, child.firstChild());
					}
				}
			}

			/**
			 * On first use prev's first child becomes the insertion point. If toLink already is
			 * the insertion point, the pointer only advances past it. Returns false without moving
			 * when toLink is already a child of prev.
			 */
			public boolean linkAfter(TreeNode2 toLink, TreeNode2 prev) {
				boolean isInserted = false;
				Object insertionPoint = super.get(prev);
				TreeNode2 next = null;

				if (null == insertionPoint) {
					next = prev.firstChild();
					super.put(prev, (null != next) ? next : prev);
				} else if (toLink != insertionPoint) {
					next = (prev == insertionPoint) ? null : (TreeNode2) insertionPoint;
				} else {
					TreeNode2 oTo = toLink.nextSibling();

					super.put(prev, (null != oTo) ? oTo : prev);
					return isInserted;
				}
				TreeNode2 parent = toLink.getParent();

				if (null == parent || parent != prev) {
					if (null != parent) {
						parent.removeNode(toLink, false);
					}
					prev.insertBefore(toLink, next);
					isInserted = true;
				}
				return isInserted;
			}
		}
	}

	/**
	 * Queues nodes moved under the current node and restyles them with applyStyleRecursive when
	 * the current node changes. visited keeps each node queued once and tells which queued nodes
	 * lie under another.
	 */
	static class EditBuffer {

		final IdentityHashMap visited = new IdentityHashMap();
		final ArrayList pending = new ArrayList();

		final Hashtable lineTable;
		final Hashtable charTable;
		final EditorSettings editorSettings;

		TreeNode2 current;

		EditBuffer(DocumentContext document) {
			lineTable = document.getDocumentTree().getIds();
			charTable = document.getDocumentTree().getNames();
			editorSettings = document.getSettings();
		}

		public void setCurrent(TreeNode2 node) {
			if (current != node) {
				flushPending();
			}
			current = node;
		}

		/**
		 * Queues node only when it lies strictly below current. Stops early at an already visited
		 * ancestor, whose recursive restyling will cover node.
		 */
		public void addPending(TreeNode2 node) {
			if (null != node) {
				TreeNode2 parent = node;

				do {
					if (current == parent) {
						if (node != parent) {
							if (null == visited.put(node, Boolean.FALSE)) {
								pending.add(node);
							}
						}
						break;
					}
					if (null == parent) {
						break;
					}
					if (visited.containsKey(parent)) {
						break;
					}
					parent = parent.getParent();
				} while (true);
			}
		}

		/**
		 * Restyles a queued node only if it is still under current with no queued ancestor in
		 * between. Nodes moved out, or covered by an ancestor, are skipped, and both collections
		 * are cleared afterwards.
		 */
		public void flushPending() {
			if (!pending.isEmpty()) {
				for (Iterator it = pending.iterator(); it.hasNext();) {
					HtmlElement node = (HtmlElement) it.next();
					TreeNode2 parent = node;

					do {
						if (current == parent) {
							DocumentUtils.applyStyleRecursive(node, lineTable,
															  charTable,
															  editorSettings);
							break;
						}
						parent = parent.getParent();
					} while ((null != parent) && !visited.containsKey(parent));
				}
			}
			visited.clear();
			pending.clear();
		}
	}
}
