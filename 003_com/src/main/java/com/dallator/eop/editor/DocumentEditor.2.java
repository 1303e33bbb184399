package com.dallator.eop.editor;
import com.bundled.engine.WinterTreeEngine;
import com.dallator.eop.bean.config.EditorSettings;
import com.dallator.eop.editor.document.CharNode;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.HorizontalRuleElement;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.ImageElement2;
import com.dallator.eop.editor.markup.AttributeWriter;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class DocumentEditor
{
	EditorPane document;
	EditorView selectionController;

	EditorModel selection;
	DocumentContext model;
	private String text = "";
	private String url = null;

	WinterTreeEngine handler;
	private String[] defaultAttributes = { "", "" };

	/**
	 * Applies the current style to the given range, or to each selected line.
	 */
	public void applyStyle(int start, int count) 
	{
		Selectable style;

		boolean applied = false;
		if (!selection.isEmpty()) 
		{
			ItemGroup[] groups = model.applyStyleRange(start, count, true);

			applied = (null != groups);
			if (groups != null) 
			{
				if (0 < groups.length) 
				{
					for (int i = 0; i < groups.length; i++)
						selectionController.setDocumentFull(groups[i], true, false, false);
				} 
				else
				{
					selectionController.setShowCaret(true);
				}
			}
		}
		else 
		{
			TableGrid td = model.getTableAt(start);
			style = EditOps.createCommand(7, 0, document, td.getTopOffset(), td.getTableHeight(), null);
			
			ArrayList lines = selection.getLines();
			for (int i = 0; i < lines.size(); i++) 
			{
				Point p = getCellLocation(selection.getFlags(), (Point) lines.get(i));
				if (p == null)
					continue;

				ItemGroup[] groups = model.applyStyleRange(p.x, p.y - p.x, false);
				if (groups != null) 
				{
					if (0 < groups.length) 
					{
						for (int j = 0; j < groups.length; j++) 
						{
							selectionController.setDocumentFull(groups[j], true, false, false);
						}
					}
					else
					{
						selectionController.setShowCaret(true);
					}

					applied = true;
				}
			}

			// The undo edit is recorded only when at least one line was styled.
			if (applied)
				document.getUndoManager().getCompoundEdit().addEdit(style);
		}

		// When nothing was styled the selection is left untouched.
		if (!applied)
			return;

		ScrollControl view = selectionController.getCaretPainter();

		if (view != null)
			view.setVisible(true);

		selectionController.setDocumentFull(null, false, true, true);
		selection.clearSelection();
	}


	/**
	 * Returns the range around the given offset that lies inside excludedNode.
	 * p.x returns the start and p.y the length; p.y is -1 when the range
	 * may not be used.
	 */
	Point computeSelectionBounds(final int flags, TreeNode2 excludedNode, final boolean allAsItem, BlockContext context) 
	{
		// The parameter is an offset: x is the start and y the scanning end, both beginning at it.
		final Point p = new Point(flags, flags);

		TreeNode2 startNode = model.nodeAt(flags).getParent();
		if (null == excludedNode
				|| !startNode.isWithin(excludedNode))
		{
			excludedNode = startNode;
		}

		// in preview mode a protected element is taken as a whole
		final boolean android = allAsItem && document.previewing;
		// A protected element in preview gives just the one character at the offset.
		if (android
				&& ((Element2) excludedNode).isProtected() )
		{
			p.y = 1;
			return p;
		}

		// Only an unprotected element holding an edit root can give a range; all others fall
		// through to -1.
		if (!((Element2) excludedNode).isProtected()
				&& null != ((Element2) excludedNode)
				.findByTag(HtmlTags.EDIT_ROOT, null, false, null))
		{
			// step backward while the nodes stay inside excludedNode
			while (0 < p.x) 
			{
				// The parent is compared only when it changes, so a run of characters in one
				// element costs one isWithin test.
				TreeNode2 node = model.nodeAt(--p.x).getParent();
				if (node == startNode)
					continue;

				if (!node.isWithin(excludedNode)) 
				{
					// The loop stepped one offset outside excludedNode; go back to the first
					// offset inside it.
					p.x++;
					break;
				}

				startNode = node;
			}

			int endReplace = 0;
			CharacterNode boundary;
			// A cell's leading item or non-change element node is left out of the range;
			// endReplace records that the start was moved.
			if (((Element2) excludedNode).isCell()
					&& (boundary = model.nodeAt(p.x)).getParent() == excludedNode
					&& (boundary instanceof ElementItem
					|| (boundary instanceof ElementNode
					&& !((ElementNode) boundary).isChangeNode())))
			{
				p.x++;
				endReplace = 1;
			}

			// step forward while the nodes stay inside excludedNode
			TreeNode2 endNode = excludedNode;
			while (model.getLength() - 1 > p.y)
			{
				TreeNode2 node = model.nodeAt(++p.y).getParent();
				if (node == endNode)
					continue;

				if (!node.isWithin(excludedNode)) 
				{
					p.y--;
					break;
				}

				endNode = node;
			}

			// After the forward scan p.y is the last offset inside excludedNode. A following
			// non-newline, non-CharNode character is either taken into the range or, for a styled
			// element or horizontal rule, makes the range unusable.
			CharacterNode lastChar;
			if ('\n' != (lastChar = model.nodeAt(p.y)).getCharacter()
					&& model.getLength() - 1 > p.y
					&& !(lastChar instanceof CharNode)) 
			{
				// Rejection applies only to plain requests; with allAsItem or a block context the
				// character is always taken in.
				if (!allAsItem
						&& null == context
						&& (!(excludedNode instanceof StyledElement)
						|| !(lastChar instanceof HorizontalRuleElement)
						|| !canInsertAt(excludedNode, p.x, p.y + 1))
						&& (excludedNode instanceof StyledElement
						|| lastChar instanceof HorizontalRuleElement))
				{
					p.y = -1;
					return p;
				}

				p.y++;
			}
			else 
			{
				// When the final character belongs to excludedNode itself, or to a cell directly
				// inside it, p.y is not advanced, so that character stays outside the range.
				TreeNode2 lastNode = lastChar.getParent();
				if (excludedNode != lastNode
						&& (!((Element2) lastNode).isCell()
							|| excludedNode != lastNode.getParent()) ) 
				{
					if (!allAsItem
							&& null == context
							&& (!(excludedNode instanceof StyledElement)
							|| !canInsertAt(excludedNode, p.x, p.y + 1)))
					{
						p.y = -1;
						return p;
					}

					p.y++;
				}
			}

			CharacterNode beforeEnd;
			// Likewise a trailing item or non-change element node directly inside a cell is left
			// out of the range.
			if (((Element2) excludedNode).isCell()
					&& (beforeEnd = model.nodeAt(p.y - 1)).getParent() == excludedNode
					&& (beforeEnd instanceof ElementItem
							|| (beforeEnd instanceof ElementNode
							&& !((ElementNode) beforeEnd).isChangeNode())))
			{
				p.y--;
			}

			// In preview, when skipping a leading item in a cell would leave an empty range,
			// stepping back makes the range that single item (length 1).
			if (p.y == p.x
				&& android
				&& endReplace != 0)
			{
				p.x--;
			}

			// p.y held the inclusive or exclusive end offset until here and now becomes a length,
			// e.g. an end of 15 with a start of 10 gives 5.
			p.y -= p.x;
			return p;
		}

		p.y = -1;
		return p;
	}


    private boolean canInsertAt(final TreeNode2 excludedNode, final int startPoint, final int endPoint)
	{
		boolean allowed = false;
		// A range that ends at the end of the document is never allowed.
		if (endPoint < model.getLength())
		{
			// find the enclosing styled element
			TreeNode2 blockNode;
			for (blockNode = model.nodeAt(endPoint).getParent();
					!(blockNode instanceof StyledElement);
					blockNode = blockNode.getParent())
			{
			}

			TreeNode2 currentNode = blockNode;
			if ((excludedNode.descendsFrom(blockNode)
					|| ((StyledElement) blockNode).isParagraphElement()
					&& excludedNode.descendsFrom(currentNode = blockNode.getParent()))
					&& null != currentNode)
			{
				CharacterNode prevChar;
				TreeNode2 node;
				if (model.getStartOffset() != startPoint
						&& (null == (node = (prevChar = model.nodeAt(startPoint - 1)).getParent())
						|| null == (node = node.getBranchToward(excludedNode))
						|| node.isWithin(currentNode)))
				{
					TreeNode2 prevNode;
					if (node == currentNode
							&& (blockNode.descendsFrom(currentNode)
							|| (prevNode = prevChar.getParent()).descendsFrom(currentNode)
							&& TreeNode2.commonAncestor(currentNode, prevNode) instanceof StyledElement))
					{
						allowed = true;
					}
				}
				else
				{
					allowed = true;
				}
			}
		}

		return allowed;
	}

    /**
     * Returns the markup at the caret, built in preview mode.
     * @param source tag of the element to return, or null
     */
    public String previewText(final String source )
    {
        try
        {
            // computeSelectionBounds reads this flag; finally clears it even when building the
            // markup fails.
            document.previewing = true;
            return getMarkupFor(source);
        }
        finally
        {
            document.previewing = false;
        }
    }

    /**
     * resolveChildTag() - returns the nearest element with the given tag,
     * or theRootNode when no tag is given
     *
     * @param parentAttr optional tag name
     */
	Element2 resolveChildTag(final String parentAttr, final Element2 theRootNode)
	{
		Element2 firstNode;
		// An empty tag is treated like null and gives the root element itself.
		if (null == parentAttr
				|| 0 >= parentAttr.length())
		{
			firstNode = theRootNode;
		}
		else
		{
			// find smallest parent with matching tag
			firstNode = theRootNode.findByTag(parentAttr, null, true, null);
		}

		return firstNode;
	}

	int currentOffset()
	{
		int index = selection.getFlags();
		// Except at a line start or with a document selection, the character before the caret is
		// used.
		if (index != model.getLine(index).getStart()
				&& !((EditorInput.InputHandler) selection).isDocumentSelection())
		{
			--index; // step back onto the character before the caret
		}

		return index;
	}

    /**
     * Returns the markup of the element at the caret, or of its nearest
     * ancestor with the given tag.
     * @param parentAttr tag to find smallest containing block
     */
    public String getMarkupFor(final String parentAttr)
    {
		// The offset may be one before the caret; see currentOffset.
		final int startOffet = currentOffset();
		Element2 firstNode = null;
		CharacterNode rootNode = model.nodeAt(startOffet);
		if (null != parentAttr)
		{
			if (null == (firstNode = resolveChildTag(parentAttr, (Element2) rootNode.getParent())))
			{
				return null;
			}
		}
		else if (rootNode instanceof ImageElement2
				&& ((ImageElement2) rootNode).hasElement())
		{
			firstNode = ((ImageElement2) rootNode).getElement();
		}

	    long features = 0;

		if (isTracking()) {
			features |= 4;
		}

        final String toString = buildMarkup(startOffet, firstNode, false, features, getEncoding());

        return toString;
    }

    /**
     * buildMarkup - returns the html of the range around startOffet.
     *
     * @param startOffet offset of the range
     * @param excludedNode element the range should be limited to
     * @param allAsItem true to extend the range over a following node
     *     inside excludedNode
     * @param source serialization flags
     */
    public String buildMarkup(final int startOffet,
                                  TreeNode2 excludedNode, final boolean allAsItem, long source, String encoding)
    {
        String toString = "";
        try
        {
            document.contextNode = model.nodeAt(startOffet)
                        .getParent();

			if (null != excludedNode)
			{
				// excludedNode is kept only when the context node lies inside it; otherwise the
				// range is not limited.
				if (null != document.contextNode
						&& document.contextNode.descendsFrom(excludedNode))
					document.contextNode = excludedNode;
				else
					excludedNode = null;
			}

			final Point top_p = computeSelectionBounds(startOffet, excludedNode, true, null );

            // With allAsItem the range grows by one when the character after it still lies inside
            // excludedNode.
            if (allAsItem
					&& null != excludedNode
                    && 0 <= top_p.y)
			{
				final int endIndex = top_p.x + top_p.y;
				if (model.getLength() > endIndex
					&& model.nodeAt(endIndex).getParent().isWithin(excludedNode))
				{
					top_p.y++;
				}
			}

            toString = model.toHtml(true,
                top_p,
                source,
                false,
                null, null, encoding );
        }
        finally {
			// contextNode is set only while the markup is built.
			document.contextNode = null;
		}

        return toString;
    }

	/**
	 * @param newHtml HTML characters to be inserted into the range
	 * @param excludedNode is the suggested node indicating the preferred type
	 *            of parent node
	 * @param top_p indicates the range to be replaced in the current document.
	 *            If it is a 0 length range, newHtml is returned as it is
	 * @param context block insertion information, or null
	 * @return newHtml wrapped in the tags it needs, or null
	 */
	String wrapWithTags(String newHtml,
		TreeNode2 excludedNode, final Point top_p, final BlockContext context)
	{
		if (null == newHtml)
			newHtml = "";

		if (top_p.y == -1)
			return null;

		// An uneditable range collapses the selection to the caret and yields null.
		if (!isRangeEditable(top_p.x, top_p.y))
		{
			selection.setAnchor(selection.getFlags());
			selectionController.setDocumentFull(null, false, true, true);
			return null;
		}

		// An empty range needs no wrapping.
		if (0 == top_p.y)
		{
			// nothing to insert.
			return newHtml;
		}

		final int endIndex = top_p.x + top_p.y;
		// endRef is the element after the range, or the root when the range runs to the end of the
		// document.
		final Element2 endRef = (Element2) ((model.getLength() == endIndex)
				? model.getTree().getRootElement()
				: model.nodeAt(endIndex).getParent());

		// startRef is the element before the range, or the root when the range starts the
		// document.
		final Element2 startRef = (Element2) ((model.getStartOffset() == top_p.x)
				? model.getTree().getRootElement()
				: model.nodeAt(top_p.x - 1).getParent());

		final StringBuffer buffer = new StringBuffer();

		Vector endPathNodes = new Vector();
		if (null == context
			|| excludedNode != context.node)
		{
			// collect the elements that do not enclose the ends of the range
			while (excludedNode instanceof StyledElement
					? !startRef.isWithin(excludedNode) && !endRef.isWithin(excludedNode)
					: !startRef.isWithin(excludedNode) || !endRef.isWithin(excludedNode))
			{
				endPathNodes.addElement(excludedNode);
				excludedNode = (Element2) excludedNode.getParent();
			}
		}
		else
		{
			if (BlockContext.isRowGroup(((Element2)excludedNode).getTagName()))
			{
				final Element2 tableElement;
				// A row group needs a table ancestor with a parent that encloses neither end of
				// the range; the whole table is then the replacement.
				if (null == (tableElement = ((Element2)excludedNode)
						.findByTag("table", null, false, null))
						|| null == tableElement.getParent()
                    || startRef.isWithin((TreeNode2) tableElement)
                    || endRef.isWithin((TreeNode2) tableElement)) {
                    return null;
                }

				context.wrapped = false;
				context.replacement = tableElement;
				context.depth = top_p.x;
			}
			else if (!(context.wrapped = BlockContext.isNotTableOrList(((Element2)excludedNode).getTagName())))
			{
				context.replacement = excludedNode;
				context.depth = top_p.x;
			}

			if (context.wrapped)
			{
				// For other blocks the replacement is the styled common ancestor of excludedNode
				// and the range's last character. That ancestor must not start before the range.
				final int lastIndex = endIndex - 1;
				TreeNode2 deepNode, myNode = model.nodeAt(lastIndex).getParent();
				int nodeStart;
				if (excludedNode == myNode
						|| null == (deepNode = TreeNode2.commonAncestor(excludedNode, myNode))
						|| !(deepNode instanceof StyledElement)
						|| top_p.x > (nodeStart = DocumentUtils.findNodeStart(deepNode, lastIndex, model)))
				{
					return null;
				}

				context.replacement = deepNode;
				context.depth = nodeStart;
			}
			else
			{
				// Every element from excludedNode up to the context's stop node, exclusive, is
				// wrapped around the HTML.
				for (TreeNode2 target = context.getStopNode();
					excludedNode != target;
					excludedNode = excludedNode.getParent() )
				{
					endPathNodes.addElement(excludedNode);
				}
			}
		}

		// open the collected elements from the outermost one
		Element2 curElement;
		// Tags open from the outermost collected element inward and close from the innermost
		// outward, so [b, i] gives "<i><b>html</b></i>".
		int endElements = endPathNodes.size();
		while ( 0 < endElements-- )
		{
			curElement = (Element2) endPathNodes.elementAt(endElements);
			AttributeWriter.appendAttributes(
					curElement.getAttributes().getEntries(),
					buffer.append('<')
							.append(curElement.getTagName()),
					true, document)
					.append('>');
		}

		buffer.append(newHtml);
		for (int i = 0; i < endPathNodes.size(); i++)
		{
			buffer.append("</")
					.append(((Element2) endPathNodes.elementAt(i))
							.getTagName())
					.append('>');
		}

		return buffer.toString();
	}

	/**
	 * Inserts body inside the nearest element with the given tag; when that
	 * is not possible the body is inserted as a block.
	 */
	public void insertWithTags(final String parentAttr, String body, final EditorSettings settings)
	{
		int oldFlags = -1;
		if (! isTracking())
		{
            BlockContext context = new BlockContext();

			// The nearest-tag insertion is tried first; only when it gives up is the body inserted
			// as a block.
			if (!tryInsertWithTags(parentAttr, body, settings))
			{
				if (null == (body = context.insertIntoBlock(parentAttr, body, this) ) )
					return;

				final Point top_p = context.caretPoint;
				oldFlags = selection.getFlags();

				repaintFrom(top_p.x);

				String sendFull = settings.getCore().encode(body);
				try
				{
					getViewModel().setEnabled(false);
					// With spell mode "always" the exception is thrown deliberately so the body
					// always goes through handleError.
					if (null != settings.getSpellSettings()
							&& "always".equals(settings.getSpellSettings().getMode()) )
					{
						throw new Exception();
					}

					insertFragment(top_p.x,
						top_p.y, sendFull, true, false, context);
				}
				catch (Exception exc)
				{
					try
					{
						String errorBody;
						// A null result from handleError inserts an empty string, which still
						// replaces the range.
						if (null == (errorBody = settings.getSpellSettings().handleError(sendFull, exc.getMessage())))
						{
							errorBody = "";
						}

						insertFragment(top_p.x,
							top_p.y, errorBody, true, false, context);
						return;
					}
					catch (Exception exc2)
					{
						ScrollControl view;

						// restore selections
						selection.setSelected(oldFlags, true);

						if (selectionController.isModified())
						{
							if (null != (view = selectionController.getCaretPainter() ))
								view.update();
						}

						exc.printStackTrace();
					}
				}
				finally
				{
					// This also runs after the return in the error path, so the view model is
					// always re-enabled.
					getViewModel().setEnabled(true);
				}
			}
		}
	}

	/**
	 * @return true if the body was inserted
	 */
	public boolean tryInsertWithTags(String parentAttr, String body, final EditorSettings settings)
	{
		int oldFlags = selection.getFlags();

		if (! isTracking())
		{
			Element2 rootNode;

			final int index;
			CharacterNode srcNode = model.nodeAt(index = currentOffset());
			TreeNode2 excludedNode;
			if (null != (excludedNode = srcNode.getParent())
					&& null != (rootNode = resolveChildTag(parentAttr, (Element2) excludedNode)))
			{
				final Point top_p = computeSelectionBounds(index, rootNode, false, null);

				String newHtml = wrapWithTags(body, rootNode, top_p, null);
				if (null != newHtml)
				{
					repaintFrom(top_p.x);
					// An empty range leaves the selection as it is.
					if (0 != top_p.y)
					{
						selection.setStart(top_p.x);
						selection.setEnd(top_p.x + top_p.y);
					}

					if (newHtml.length() != 0)
					{
						String sendFull = settings.getCore().encode(newHtml);

                        try
						{
							if (null != settings.getSpellSettings()
									&& "always".equals(settings.getSpellSettings().getMode()) )
							{
									throw new Exception();
							}

							insertHtmlAt(
									top_p.x, top_p.y, sendFull, true );
						}
						catch (Exception exc)
						{
							try
							{
								String errorBody;
								// A null or empty result from handleError deletes the range
								// instead of inserting.
								if (null != (errorBody = settings.getSpellSettings().handleError(sendFull, exc.getMessage()))
										&& 0 < errorBody.length()) 
								{
									insertHtmlAt(top_p.x,
											top_p.y, errorBody, true);
								}
								else 
								{
									// nothing to insert, just delete the range
									deleteRange(top_p.x, top_p.y, true);
								}
							}
							catch (Exception exc2)
							{
								ScrollControl view;

								// restore selections
								selection.setSelected(oldFlags, true);

								if (selectionController.isModified())
								{
									if (null != (view = selectionController.getCaretPainter() ))
										view.update();
								}

								exc.printStackTrace();
							}
						}
					}
					else if (0 < top_p.y)
					{
						deleteRange(top_p.x,
								top_p.y, true);
					}

					// Returns true once wrapping succeeded, even if inserting failed and the
					// selection was restored.
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Moves the caret to the start or the end of the document.
	 */
	public void moveToEdge(boolean elementEnd)
	{
		// The end is the last character offset, getCharCount() - 1.
		moveCaretTo(elementEnd ? getCharCount() - 1 : 0);
	}

	/**
	 * Selects the given range.
	 */
	public void selectRange2(
			final int startOffset, final int endOffset,
			final boolean atBackward )
	{
		if (! selectionController.hasSelection())
			return;

		selection.insertText(startOffset, endOffset, true);
	}

	/**
	 * Moves caret to a specified location.
	 *
	 * @param newFlags the location to which the caret should be moved
	 */
	public void moveCaretTo(int newFlags)
	{
		if (!selectionController.hasSelection())
			return;

		repaintFrom(newFlags);
		selection.setDirty(true);
	}

	/**
	 * Moves the caret forward to the next named anchor.
	 *
	 * @param atForward whether the search may wrap around the document
	 * @return true if the move was possible
	 */
	public boolean moveToTagBoundary(final boolean atForward)
	{
		return searchTagBoundary(atForward, false);

	}

	/**
	 * Moves the caret to the next or, with rowSection, the previous named anchor.
	 */
	public boolean searchTagBoundary(boolean atForward, boolean rowSection)
	{
		if (!selectionController.hasSelection())
			return false;

		boolean doRestart = false, hasStart = false, found = false;
		int lineIndex = getStyleSheet()
				.getLineIndex();

		TreeNode2 startNode, endNode = null, startParent = null;
		if (rowSection)
		{
			// rowSection searches backward. Wrapping around is allowed only when the search did
			// not start at the far end, so no offset is visited twice.
			doRestart = atForward & (lineIndex < (model.getEndOffset() - 1));
			lineIndex--;
		}
		else if (atForward
				&& (0 < lineIndex))
		{
			doRestart = true;
		}

		// The loop ends once the index comes back to where it began.
		final int goalIndex = lineIndex;
		do
		{
			if (rowSection)
			{
				if (0 >= lineIndex)
				{
					if (doRestart)
					{
						lineIndex = model.getEndOffset() - 1;
						doRestart = false;
						// Clearing endNode makes the anchor of the new position be looked up
						// afresh after a wrap.
						endNode = null;
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				if (model.getEndOffset() - 1 <= lineIndex)
				{
					if (doRestart)
					{
						lineIndex = 0;
						doRestart = false;
						endNode = null;
					}
					else
					{
						break;
					}
				}
			}

			if (null == endNode)
			{
				endNode = model.nodeAt(lineIndex).getParent();
				startParent = findAnchorFrom(endNode);
				hasStart = null != startParent;
			}

			if (rowSection)
			{
				startNode = model.nodeAt(--lineIndex).getParent();
			}
			else
			{
				startNode = model.nodeAt(++lineIndex).getParent();
			}

			if (endNode != startNode)
			{
				endNode = startNode;
				startNode = findAnchorFrom(startNode);
				if (rowSection)
				{
					// Backward, a match is the first offset inside an anchor met from outside,
					// which is that anchor's last character.
					if (!hasStart
						&& startParent != startNode
						&& (null == startParent
						|| startNode.descendsFrom(startParent)) )
					{
						found = true;
						break;
					}
				}
				else
				{
					// Forward, a match is the first offset whose anchor differs from the previous
					// one, being none or an enclosing anchor: the offset just past an anchor's
					// end.
					if (hasStart
						&& startParent != startNode
						&& (null == startNode
							|| startParent.descendsFrom(startNode)) )
					{
						found = true;
						break;
					}
				}
				startParent = startNode;
				hasStart = null != startParent;
			}
		}
		while (lineIndex != goalIndex);

		if (found)
		{
			// Moving one offset on puts the caret just past the anchor, the same place a forward
			// match gives.
			if (rowSection)
				lineIndex += 1;

			moveCaretTo(lineIndex);
		}

		return found;
	}

	/**
	 * Tells if the element is an "a" element with a non-empty id or name.
	 */
	private static boolean insertNewElement(Element2 startParent)
	{
		if (startParent.getTagName().equals("a"))
		{
			final String[] attrsToTest = {
									"id",
									"name"
				};
			for (int ii = 1; ii >= 0; ii-- )
			{
				if (startParent.getAttributes().contains(attrsToTest[ii]))
				{
					String id = startParent.getAttributes()
							.get(attrsToTest[ii]);
					if (null != id
							&& 0 < id.length())
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	private TreeNode2 findAnchorFrom(TreeNode2 startNode)
	{
		Element2 thatRef = getCurrentCellRange();
		boolean skipTrim = false;
		while (null != startNode)
		{
			// The search stops at the current cell range element; anchors outside it are not found
			// and null is returned.
			if (skipTrim = (thatRef == startNode))
			{
				break;
			}
			else if (insertNewElement((Element2) startNode))
			{
				break;
			}

			startNode = startNode.getParent();
		}

		if (skipTrim)
		{
			startNode = null;
		}

		return startNode;
	}

	public void insertElement(int insPoint, int insLength, Hashtable table)
	{
		if (0 == insLength)
		{
			// An empty range needs a valid offset; a negative result from validateOffset aborts.
			if (0 > (insPoint = model.validateOffset(insPoint)))
				return;
		}

		final ItemGroup items = model.createElement(insPoint, insLength, table, false);
		selectionController.setDocumentFull(items, true, false, false);
		final ScrollControl view = selectionController.getCaretPainter();
		if (view != null)
			view.setVisible(true);

		selection.setSelected(insPoint + items.getCount(), true);
		selectionController.setDocumentFull(items, false, true, true);

		if (view != null)
			view.update();
	}

	/**
	 * Replaces the elements of the given range using the given attributes.
	 */
	public void replaceElements(int insPoint, int insLength, Hashtable table)
	{
		if (0 == insLength)
		{
			if (0 > (insPoint = model.validateOffset(insPoint)))
				return;
		}

		// Events stay off during the replacement and are turned back on on both branches.
		document.setEventsEnabled(false);

		final ItemGroup[] items = model.replaceElements(insPoint, insLength, table, false);
		if (items != null)
		{
			selectionController.setDocumentFull(items[0], true, false, false);

			if (items.length == 2)
				selectionController.setDocumentFull(items[1], true, false, false);

			final ScrollControl view = selectionController.getCaretPainter();
			if (view != null)
				view.setVisible(true);

			selection.setSelected(insPoint + items[1].getCount(), true);
			selectionController.setDocumentFull(items[1], false, true, true);

			if (view != null)
				view.update();
		}
		else
		{
			selectionController.setDocumentFull(null, false, true, true);
		}

		document.setEventsEnabled(true);
	}

	/**
	 * Tells if the current document has pending changes.
	 *
	 * @return true if pending changes.
	 */
	public boolean hasPendingChanges2()
	{
		return document.hasPendingChanges();
	}

	/**
	 * Gets the html text of the current document.
	 *
	 * @return The html text of the current document.
	 */
	public String getText3()
	{
		return document.getText();
	}

	/**
	 * Sets the text of the current document.
	 *
	 * @param newValue The new value in html format of the document.
	 */
	public void setText(String newValue)
	{
		document.setText(newValue);
	}

	public void insertText(int insPoint, String fragment)
	{
		insertTextAt(insPoint, fragment, true);
	}

	public void insertTextAt(int insPoint, String fragment, boolean clamp)
	{
		if (fragment == null
				|| 0 == fragment.length())
		{
			return;
		}

		if (clamp)
		{
			int validPoint = model.validateOffset(insPoint);
			TreeNode2 node = model.nodeAt(validPoint).getParent();
			// The clamped offset must lie in [start, end) and outside a protected styled element;
			// otherwise the call only beeps.
			if (validPoint < model.getStartOffset()
					|| validPoint >= model.getEndOffset()
					|| node instanceof StyledElement
					&& ((Element2) node).isProtected())
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			insPoint = validPoint;
		}

		final ItemGroup itemRange = model.insertString(insPoint, fragment);
		selectionController.setDocumentFull(itemRange, true, false, false);

		final ScrollControl view = selectionController.getCaretPainter();
		if (view != null)
			view.setVisible(true);

		// The caret moves past the fragment only when the model inserted something.
		if (itemRange != null)
			selection.setSelected(selection.getFlags() + fragment.length(), true);

		selectionController.setDocumentFull(itemRange, false, true, true);

		if (view != null)
			view.update();
	}

	public void wrapTextWithTags(final int selectStart,
			final String value, final String openTag,
			final String closeTag)
	{
		final Selectable insert = EditOps.createCommand(2,
				2, document, selectStart, value.length(), value);

		if (value == null)
		{
			return;
		}

		document.getUndoManager().addEdit(insert);

		final ItemGroup items = model.insertWrapped(value, openTag, closeTag, selectStart);

		insert.setData((Object) null);

		selectionController.setDocumentFull(items, true, false, false);
		final ScrollControl view = selectionController.getCaretPainter();
		if (view != null)
			view.setVisible(true);

		int newSelectValue = selectStart + value.length();
		selection.setSelected(newSelectValue, true);

		selectionController.setDocumentFull(items, false, true, true);

		if (view != null)
			view.update();
	}

	public int deleteRange(int boldStart, int boldCount, boolean atForward)
	{
		return deleteRange2(boldStart, boldCount, true, atForward);
	}

}
