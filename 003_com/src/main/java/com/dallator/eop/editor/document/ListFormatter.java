/*
 * Turns a range of document cells into a bulleted, numbered or lettered list, or back into normal
 * paragraphs, through the shared DocumentEditor. applyList first maps the requested style to a
 * ListType. It may widen the range to whole list items or whole list containers. It then records
 * an undo command and has the editor wrap the spans. Next it groups the resulting cells into runs,
 * calls setListType on each run and re-applies styles. Finally it corrects the command's range and
 * selects the result. differsInTag decides where a run ends, and release drops the editor
 * reference, so it must come after all other calls.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.BlockList.ListType;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.HtmlTokens.ListStyle;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.html.HtmlTag;

import java.awt.Point;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

class ListFormatter {
	
	/**
	 * Editor whose cells, ranges, undo history and style context every step reads and changes; set
	 * once in the constructor and cleared by release.
	 */
	private DocumentEditor document;

	ListFormatter(DocumentEditor document) {
		this.document = document;
	}
	
    /**
     * Returns null when the range cannot be removed, when a merge would cross a table inside a
     * list, or when the only cell is a depth-2 ElementItem. It returns an array holding one null
     * when wrapping reports the cells were already in a list. Otherwise it returns one
     * INTERMEDIATE group covering the changed range, which is at least one item long.
     */
    ItemGroup[] applyList(int start, int length, ListStyle value, String type, boolean createUndo) {

		// Bails out before anything is changed or recorded in the undo history.
		if (!document.canRemove(start, length, false)) {
			return null;
		}

		// A caret with no selection is treated as one item; isReselect keeps the original zero so
		// the horizontal-rule case below can use the start cell.
		boolean isReselect = (length == 0);
		length = (length == 0) ? 1 : length;

		HtmlElement endListItem;
		HtmlElement startListItem;
        boolean requireMerge = false;
		int saveStart = 0;
		int saveEnd = 0;
		int w = 0;
		
		Span span = null;
		ListType currentListType = null;
		if (value.equals(ListStyle.normal)) {
			currentListType = ListType.NORMAL;
		} else if (value.equals(ListStyle.unorderedList)) {
			currentListType = ListType.BULLET_LIST;
		} else if (value.equals(ListStyle.orderedList)) {
			// The compare ignores case, so "a" also gives ALPHABET_LIST, while "1", "i", "I" or
			// null give NUMBERED_LIST.
			if (type != null && type.equalsIgnoreCase("A")) {
				currentListType = ListType.ALPHABET_LIST;
			} else if (type == null || type.equals("1") || type.equalsIgnoreCase("i")) {
				currentListType = ListType.NUMBERED_LIST;
			}
		}
		
		span = document.getCellAt(start);
		// Template paragraph copying the start cell's alignment, indent, length and position with
		// the new mode; it is later passed to setListType and selectNodes, and its indent or
		// length grows for blockquotes.
		Span listSpan = BlockList.createParagraph(currentListType, TypeCodes.TYPE_MAX, span.getAlignment(), span.getIndent(), span.getPriority(), span.getLength(), span.getLevel(), span.getOrder(), span.getStart(), span.getEnd());
		
		// Removing a list needs a merge when the li found at the start cell, or at the cell just
		// past the range, has a StyledElement child.
		if (value.equals(ListStyle.normal)) {
			TreeNode2 node = ((HtmlElement)span.getParent()).getChildByName("li");
			if (node != null && node.hasChildren()) {
				Enumeration e = node.getChildren().elements();
				while (e.hasMoreElements()) {
					if (e.nextElement() instanceof StyledElement) {
                    	requireMerge = true;
                    	break;
                	}
                }
			}
			node = ((HtmlElement)document.getCellAt(start + length).getParent()).getChildByName("li");
			if (node != null && node.hasChildren()) {
				Enumeration e = node.getChildren().elements();
				while (e.hasMoreElements()) {
					if (e.nextElement() instanceof StyledElement) {
                    	requireMerge = true;
                    	break;
                	}
                }
			}
		}
		

		if (requireMerge) {
			startListItem = ((HtmlElement)span.getParent()).getChildByName("li");

			endListItem = ((HtmlElement)document.getCellAt(start + length).getParent());
			// On a caret placed on an hr, the start cell stands in for the end cell, since start +
			// length points past it.
			if (((HtmlElement)document.getCellAt(start).getParent()).getTagName().equals("hr") && isReselect) {
				endListItem = ((HtmlElement)document.getCellAt(start).getParent());
			}
			endListItem = endListItem.getChildByName("li");
			// When either li is a descendant of the other, both are set to the same element, so
			// the walks below cover a single item.
			if (endListItem != null && startListItem != null) {
				if (endListItem.isDescendant(startListItem)) {
					endListItem = startListItem;
				} else if (startListItem.isDescendant(endListItem)) {
					startListItem = endListItem;
				}
			}

            // Expand start
			int k = span.getStart();
			saveStart = k;
			Span current = document.getCellAt(saveStart);
			// Walks backwards one cell at a time while the cell's parent contains the start item,
			// then steps forward once. Example: cells from 5 are inside, the one ending at 4 is
			// not: saveStart becomes 4, the loop exits, and saveStart++ gives 5.
			if (k > 0) {
            	while (current != null && current.getParent().contains(startListItem)) {
		            saveStart = current.getStart() - 1;
		            if (saveStart < 0) {
			            break;
		            } else {
		            	current = document.getCellAt(saveStart);
		            }
            	}
            	saveStart++;
            }
            // Expand end
            k = span.getStart();
			saveEnd = k;
            if (k < document.getItemCount()) {
            	current = document.getCellAt(saveEnd);
            	while (current != null && current.getParent().contains(endListItem)) {
            		saveEnd = current.getEnd();
		            if (saveEnd > document.getItemCount()) {
			            break;
		            } else {
		            	current = document.getNextCell(current);
		            }          		
            	}
            }
			
			// A table that sits inside the list container of any range cell makes a merge across
			// two different items impossible, so the user hears a beep and nothing changes.
			Span[] sx = document.getCellRange(saveStart, saveEnd - saveStart);
			boolean isTable = false;
			for (int i = 0; i < sx.length; i++) {
				if (document.hasRange(sx[i].getStart())) {
					TreeNode2 elem = ((HtmlElement)sx[i].getParent()).findAncestor("table", null, true, null);
					HtmlElement node = document.getListContainer(sx[i].getParent());
					if (elem != null && node != null && elem.isDescendant(node)) {
						isTable = true;
						break;
					}
				}
			}
			if (isTable && startListItem != endListItem) {
				Toolkit.getDefaultToolkit().beep();
				return null;
            }

			// The merged range is widened so that it always covers the caller's own selection too.
			if (start < saveStart) {
				saveStart = start;
			}
			if (start + length > saveEnd) {
				saveEnd = start + length;
			}
			
			// For removal, the working range itself becomes the merged range, so all of each list
			// item returns to normal.
			if (value.equals(ListStyle.normal)) {
            	if (saveStart < start) {
					start = saveStart;
				}
				if (saveEnd > start + length) {
					length = saveEnd - saveStart;
				}
			}


        }

        Span[] spans = document.getCellRange(start, length);

        // When a list style is applied and either end of the range is already a list, the range
        // grows to the first and last cells of the list containers involved.
        boolean extendToLists = (!spans[0].getMode().equals(ListType.NORMAL)
        			&& !value.equals(ListStyle.normal))
        		|| (!spans[spans.length - 1].getMode().equals(ListType.NORMAL)
        			&& !value.equals(ListStyle.normal));
        if (extendToLists) {
			int checkpoint1 = start;

			HtmlElement elem = document.getListContainer(spans[0].getParent());
			if (elem != null) {
            	Vector v = document.collectNodes(elem, 0, document.getSize(), true);
            	checkpoint1 = ((Span) v.firstElement()).getStart();
           	}
			if (checkpoint1 < start) {
               	start = checkpoint1;
	        }

			int checkpoint2 = start + length;
			elem = document.getListContainer(spans[spans.length - 1].getParent());
		    if (elem != null) {
            	Vector v = document.collectNodes(elem, 0, document.getSize(), true);
            	int w2 = ((Span) v.lastElement()).getDepth();
            	v = document.collectNodes(elem, 0, document.getSize(), true);
            	checkpoint2 = ((Span) v.lastElement()).getEnd();
            	// When the container's last cell is deeper than 1, the end is pulled back by one.
            	if (w2 > 1) {
            		checkpoint2--;
            	}
            }
            if (checkpoint2 > start + length) {
            	length = checkpoint2 - start;
            }
        }

        if (length == 0) {
			spans = document.getCellRange(start, 1);
        } else {
	        spans = document.getCellRange(start, length);
        }

        // A lone depth-2 element item is left alone; no undo entry has been made yet.
        if (spans.length == 1
        		&& spans[0].getDepth() == 2
        		&& document.getChar(spans[0].getStart()) instanceof ElementItem) {

        	return null;
	    }

        int rangeStart = spans[0].getStart();
        int rangeEnd = spans[spans.length - 1].getEnd();

		// computeRange adjusts the cell bounds into the range that is used for the undo command
		// and the result.
		Point range = document.computeRange(rangeStart, rangeEnd, spans[0], spans[spans.length - 1]);
		rangeStart = range.x;
		rangeEnd = range.y;
		
		if (requireMerge) {
			rangeStart = (saveStart < rangeStart) ? saveStart : rangeStart;
			rangeEnd = (saveEnd > rangeEnd) ? saveEnd : rangeEnd;
		}

		// baseListNode stays null for NORMAL, which skips both sibling checks below.
		HtmlElement baseListNode = null;
		if (currentListType.equals(ListType.BULLET_LIST)) {
			baseListNode = new StyledElement("ul");
		} else if (currentListType.equals(ListType.NUMBERED_LIST)) {
			baseListNode = new StyledElement("ol");
		} else if (currentListType.equals(ListType.ALPHABET_LIST)) {
			baseListNode = new StyledElement("ol");
			baseListNode.getAttributes().setProperty("type", "A");
		}

		HtmlElement previous = (HtmlElement) spans[0].getParent().previousSibling();
		if (previous != null && baseListNode != null) {
			// When a neighbour exists, the caller's type string replaces the "A" set above before
			// the neighbour is matched against the template.
			baseListNode.getAttributes().setProperty("type", type);
			// A matching previous sibling pulls rangeStart back to its first cell, so the undo
			// range also covers that list.
			if (previous.isDescendant(baseListNode)) {
				Vector v = document.collectNodes(previous, 0, document.getSize(), true);
            	saveStart = ((Span) v.firstElement()).getStart();
            	rangeStart = (saveStart < rangeStart) ? saveStart : rangeStart;
			}
        }

        HtmlElement next = (HtmlElement) spans[spans.length - 1].getParent().nextSibling();
		if (next != null && baseListNode != null) {
			baseListNode.getAttributes().setProperty("type", type);
			if (next.isDescendant(baseListNode)) {
				Vector v = document.collectNodes(next, 0, document.getSize(), true);
            	saveEnd = ((Span) v.lastElement()).getEnd();
            	rangeEnd = (saveEnd > rangeEnd) ? saveEnd : rangeEnd;
			}
        }

	   	Selectable command = null;
		java.util.Vector params = new java.util.Vector();
		params.addElement(listSpan.getMode());  // ListType
		params.addElement(type);
		// The command is created before the tree changes, with the range as it stands now; its
		// offset and length are corrected after the change.
		if (createUndo) {
			command = EditOps.createCommand(5, 0, document.editor, rangeStart, (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, params);
			document.editor.getUndoHistory().add(command);
		}

		// Element 0 is a count that, when positive, means the cells were already in a list;
		// element 1 is the new start. Example: length 10, count 2, new start = start + 3 gives
		// newLength 10 + 2 - 3 = 9.
		Vector v = document.wrapElementsWithFlag(spans, start, extendToLists);
		boolean wasInList = ((Integer) v.elementAt(0)).intValue() > 0;

		int newLength = 0;
		newLength = length + ((Integer) v.elementAt(0)).intValue() - (((Integer) v.elementAt(1)).intValue() - start);
		start = ((Integer) v.elementAt(1)).intValue();

		
		Span[] temp;
		if (newLength == 0) {
			temp = document.getCellRange(start, 1);
		} else {
			temp = document.getCellRange(start, newLength);
		}
		TreeNode2 common = null;
		// Keeps the outermost list container among list-styled cells: common is replaced whenever
		// it is a descendant of the next container.
		for (int i = 0; i < temp.length; i++) {
			if (BlockList.matchesStyle(temp[i], "list")) {
				TreeNode2 t = document.getListContainer(temp[i].getParent());
				if (common == null) {
					common = t;
				} else {
					if (common.isDescendant(t)) {
						common = t;
					}
				}
			}
		}

		Vector cells = new Vector();
		for (int i = 0; i < temp.length; i++) {
			cells.addElement(temp[i]);
		}
		// Cells under common whose nearest list-tag ancestor is some other container are left out
		// of the runs, but they are restyled after the loop.
		Vector toRemove = new Vector();
		if (common != null) { 
			Enumeration e = cells.elements();
			while (e.hasMoreElements()) {
				Span t = (Span) e.nextElement();
				if (t.getParent().isDescendant(common) && ((HtmlElement) t.getParent()).findAncestor(null, Span.LIST_TAGS, true, null) != common) {
					toRemove.addElement(t);
				}
			}
			e = toRemove.elements();
			while (e.hasMoreElements()) {
				cells.remove(e.nextElement());
			}
		}
		Span[] t = new Span[cells.size()];
		for (int i = 0; i < cells.size(); i++) {
			t[i] = (Span) cells.elementAt(i);
		}



		// Cells without a range are merged into runs of neighbouring non-inline blocks before
		// setListType is called once per run. Cells with a range are set one by one, using their
		// depth as the length. Every cell then has its styles re-applied on its parent and
		// recursively on its list container.
		for (int z = 0; z < t.length; z++) {
			if (!document.hasRange(t[z].getStart())) {
				Span firstSpan = t[z];
				Span lastSpan = null;
				// Extend the run while neighbouring spans share the same block ancestors
				outerloop:
				while (z < t.length - 1) {
	            	if (!document.hasRange(t[z + 1].getStart())
	            		&& !((HtmlElement) t[z].getParent()).isInline()
	            		&& !((HtmlElement) t[z + 1].getParent()).isInline()) {

	            		w = 0;
	            		for (int tx = 0; tx < StyledElement.BLOCK_TAGS.length; tx++) {
							if (HtmlTag.isKnownTag(StyledElement.BLOCK_TAGS[tx])
								&& !StyledElement.isParagraphTag(StyledElement.BLOCK_TAGS[tx])
								&& !HtmlTag.isVoidElement(StyledElement.BLOCK_TAGS[tx])) {
								// w latches to 1 as soon as any known, non-paragraph, non-void
								// block tag differs between the two spans; the labelled break
								// leaves z on the last span that still matched.
								w = (w == 0 && !differsInTag(t[z], t[z + 1], StyledElement.BLOCK_TAGS[tx])) ? 0 : 1;
							}
							if (w == 1) {
								break outerloop;
							}
						}

						// Advancing z here also advances the outer loop, so spans merged into a
						// run are not handled twice.
						z++;
	            	} else {
	            		break;
	            	}
				}
				lastSpan = t[z];
				w = 1;
				// A shallow inline cell whose run is only its adjacent self is not converted.
				if (firstSpan.isAdjacentTo(lastSpan) && firstSpan.getDepth() <= 2 && ((HtmlElement) firstSpan.getParent()).isInline()) {
					w = 0;
				}
				if (w == 1) {
					document.setListType(listSpan.getMode(), firstSpan.getStart(), lastSpan.getEnd() - firstSpan.getStart(), false, type);
				}
			} else {
				w = 1;
				if (t[z].getDepth() <= 2 && ((HtmlElement) t[z].getParent()).isInline()) {
					w = 0;
				}
				if (w == 1) {
					document.setListType(listSpan.getMode(), t[z].getStart(), t[z].getDepth(), false, type);
				}
			}
			((HtmlElement) t[z].getParent()).applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

			HtmlElement elem1 = document.getListContainer(t[z].getParent());
			if (elem1 != null) {
				DocumentUtils.applyStyleRecursive(elem1, document.context.getIds(), document.context.getNames(), document.editor);
			}
		}

		// Cells dropped from the runs still get their styles re-applied, so they reflect the new
		// tree.
		for (int z = 0; z < toRemove.size(); z++) {
			Span toDel = (Span) toRemove.elementAt(z);
			((HtmlElement) toDel.getParent()).applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

			HtmlElement elem1 = document.getListContainer(toDel.getParent());
			if (elem1 != null) {
				DocumentUtils.applyStyleRecursive(elem1, document.context.getIds(), document.context.getNames(), document.editor);
			}
		}

	    
       	TreeNode2 node = document.getCellAt(start).getParent();
       	int quoteCount = 0;
		// Counts blockquote ancestors by repeatedly searching upwards from the last one found.
		while (true) {
        	if (node == null) {
            	break;
        	}
			node = ((HtmlElement) node).findAncestor("blockquote");
			if (node == null) {
				break;
			}
			quoteCount++;
		}
      
	   	// Each enclosing quote adds 40: two quotes with left or no alignment give +80 indent,
	   	// while right alignment adds the same amount to the length instead.
	   	if ((document.getCellAt(start).getAlignment().equals(TextAlign.left) || document.getCellAt(start).getAlignment().equals(TextAlign.none))&& quoteCount > 0) {
	        listSpan.setIndent(listSpan.getIndent() + (40 * quoteCount));
	    }   
    	if (document.getCellAt(start).getAlignment().equals(TextAlign.right)) {
            listSpan.setLength(listSpan.getLength() + (40 * quoteCount));
        }

	    // The cells are re-read after the change and joined with the earlier range, so the undo
	    // command spans both the old and the new extent.
	    if (newLength == 0) {
	    	 spans = document.getCellRange(start, 1);
	    } else {
	         spans = document.getCellRange(start, newLength);
	    }
        rangeStart = (rangeStart < spans[0].getStart()) ? rangeStart : spans[0].getStart();
        rangeEnd = (rangeEnd > spans[spans.length - 1].getEnd()) ? rangeEnd : spans[spans.length - 1].getEnd();
        range = document.computeRange(rangeStart, rangeEnd, spans[0], spans[spans.length - 1]);
		rangeStart = range.x;
		rangeEnd = range.y;
		
        if (command != null) {
			((EditOps.ListCommand)command).setStartOffset(rangeStart);
			((EditOps.ListCommand)command).setLength((rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1);
		}
	    
	    // The merged range is selected when items were merged; otherwise the new cells are
	    // selected.
	    if (requireMerge) {
			document.selectNodes(listSpan, saveStart, saveEnd - saveStart, false, extendToLists);
		} else {
			document.selectNodes(listSpan, start, newLength, false, extendToLists);
		}

		if (wasInList) {
			return new ItemGroup[] { null };
		}

		int resultLength = (rangeEnd > rangeStart) ? rangeEnd - rangeStart : 1;
		return new ItemGroup[] { new ItemGroup(rangeStart, resultLength, document.getCellRange(rangeStart, resultLength), ItemGroup.INTERMEDIATE) };
	}

   	/**
   	 * Returns false when neither span has a token element, or when both return the same instance;
   	 * one missing element or two distinct ones count as a difference.
   	 */
   	private boolean differsInTag(Span span1, Span span2, String token) {
		HtmlElement element1 = ((HtmlElement) span1.getParent()).getChildByName(token);
		HtmlElement element2 = ((HtmlElement) span2.getParent()).getChildByName(token);
		if (element1 == null && element2 == null) {
			return false;
		} else {
			if (element1 != null && element2 != null && element1 == element2) {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * Clears the editor reference; the formatter cannot be used afterwards.
	 */
	void release() {
		document = null;
	}

}
