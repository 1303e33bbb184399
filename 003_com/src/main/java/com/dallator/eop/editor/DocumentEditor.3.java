package com.dallator.eop.editor;

import com.thirdparty.engine.WinterTreeEngine;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import java.awt.Point;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Editing operations on the document model: removing, replacing and
 * overwriting content, and finding the selection around a blockquote or span.
 */
public class DocumentEditor
	extends Object

{

	EditorSettings document;
	EditorView selectionController;
	EditorModel selection;

	DocumentContext model;

	private String text = ""; //$NON-NLS-1$

	WinterTreeEngine handler;

	private String[] defaultAttributes = { "", "", };//$NON-NLS-1$ //$NON-NLS-2$

	/* TEXT OPERATIONS */

	/**
	* Remove characters from the document and optionally maintain a transaction log.
	*
	* @param pos The position at which to begin removing characters.
	* @param length The number of characters to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	* @param preserveDiv passed on to the model as "preserve_div".
	*/
	private int deleteRange2(int pos, int length, boolean recordAction, boolean preserveDiv)
	{

		// With the caret tracker active, a range outside the editable region is ignored, and pos
		// is returned unchanged.
		if (document.getCaretTracker().isActive()
		    && !model.isEditableRange(pos, pos + length))
		{
			return pos;
		}

		boolean isBusy = false;
		DiffTracker diffTracker;

		// A range the diff tracker reports as busy skips the insertAt permission check below.
		if (null != (diffTracker = model.getDiffTracker()))
		{
			if (diffTracker.isBusy(pos, length, true, null))
			{
				isBusy = true;
			}
		}
		if (!isBusy && !insertAt(pos, length, true))
		{

			// call was denied
			return pos;
		}

		EditOps.DivCommand theRecord = null;

		if (recordAction)
		{
			theRecord = (EditOps.DivCommand) EditOps.createCommand(4,
					2, document, pos, length, Collections.singletonMap("preserve_div",
							preserveDiv));
		}
		ItemGroup theResult = model.deleteRange(pos, length, isBusy, preserveDiv);

		Object theTag = null;
		int isDeleted = 0;

		// An Integer tag on the result is the number of characters removed before pos. The caret
		// and the return value move back by that much; for example, pos 10 with tag 3 gives 7.
		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}
		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(pos - isDeleted);
		}
		else if (selection.getOffset() >= model.getLength())
		{
			// Clamps the selection into [0, length - 1]. For example, offset 12, isDeleted 2 and
			// length 8 give 7. On an empty model, length - 1 is -1 and the result is 0.
			selection.setOffset(Math.max(Math.min(selection.getOffset() - isDeleted, model.getLength() - 1), 0));
		}

		if (null != theRecord)
		{
			// The record enters the undo history only when the model returned a result. Its data
			// is cleared in either case.
			if (null != theResult)
			{
				document.getUndoHistory().mergeNext().add(theRecord);
			}
			theRecord.setData(null);
		}
		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}

		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			// When the result spans more than one node, the first node is repainted again on its
			// own as an intermediate group, in the same two passes as the full result.
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getCaretTracker().finish();
		((EditorView2) document.getEditorView()).requestFocusOn();
		return pos - isDeleted;

	}

	/**
	* Remove characters from the document and optionally maintain a transaction log.
	*
	* @param pos The position at which to begin removing characters.
	* @param length The number of characters to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	public int removeChars(int pos, int length, boolean recordAction)
	{
		if (document.getCaretTracker().isActive()
		    && !model.isEditableRange(pos, pos + length))
		{
			return pos;
		}

		// The diff tracker is not consulted, so insertAt alone decides whether the removal goes
		// ahead.
		if (!insertAt(pos, length, true))
		{
			return pos;
		}
		EditOps.RowCommand theRecord = null;
		if (recordAction)
		{
			if (length != 1)
			{
				theRecord =
				    (EditOps.RowCommand) EditOps.createCommand(3,
				            1, document, pos, length, null);
			}
			else if (length == 1
			         && model.getNodeAt(pos).getCharacter() == '\n')
			{
				Span span = model.getSpanAt(pos);
				theRecord =
				    (EditOps.RowCommand) EditOps.createCommand(3,
				            1, document, span.getStart(), model.getNeighbour(span)
				            .getLength()
				            + span.getLength(), null);
			}
			else
			{
				theRecord =
				    (EditOps.RowCommand) EditOps.createCommand(3,
				            1, document, pos, 1, null);
			}
		}

		ItemGroup theResult = model.removeRange(pos, length);

		Object theTag = null;
		int isDeleted = 0;

		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}

		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(pos - isDeleted);
		}
		if (theRecord != null)
		{
			// Here the record's data is cleared only when the model returned a result.
			if (theResult != null)
			{
				document.getUndoHistory().mergeNext().add(theRecord);
				theRecord.setData(null);
			}
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}

		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getCaretTracker().finish();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;
	}

	/**
	* Remove the html-element node and all of its contents between 'pos' and 'pos' + length
	* and optionally maintain a transaction log.
	*
	* @param node The element node to remove.
	* @param pos The position at which to begin removing characters.
	* @param length The number of characters to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	public final int removeStyled(TreeNode2 node, int pos, int length, boolean recordAction)
	{

		if (document.getCaretTracker().isActive()
		    && !model.isEditableRange(pos, pos + length))
		{
			return pos;
		}
		boolean isBusy = false;
		DiffTracker diffTracker;

		if (null != (diffTracker = model.getDiffTracker()))
		{
			if (diffTracker.isBusy(pos, length, true, null))
			{
				isBusy = true;
			}
		}
		// A busy diff-tracker range bypasses insertAt. Otherwise insertAt must allow the removal,
		// or pos is returned unchanged.
		if (isBusy || insertAt(pos, length, true))
		{
			EditOps.DivCommand theRecord = null;

			if (recordAction)
			{
				theRecord =
				    (EditOps.DivCommand) EditOps.createCommand(4,
				            2, document, pos, length, null);
			}

			ItemGroup theResult = model.removeNodeRange(node, pos, length);

			Object theTag = null;
			int isDeleted = 0;

			if (null != theResult)
			{
				if (null != (theTag = theResult.getTag()))
				{
					if (theTag instanceof Integer)
					{
						isDeleted = ((Integer) theTag).intValue();
					}
				}
			}

			if (document.getCaretTracker().isActive())
			{
				document.getCaretTracker().setOffset(pos - isDeleted);
			}

			if (null != theRecord)
			{
				if (null != theResult)
				{
					document.getUndoHistory().mergeNext().add(theRecord);
				}
				theRecord.setData(null);
			}

			document.getEditorView().setDocumentFull(theResult, true, false, false);

			ScrollControl sc = selectionController.getCaretPainter();
			if (sc != null)
			{
				sc.setVisible(true);
			}
			selectionController.setDocumentFull(theResult, false, true, true);

			document.getCaretTracker().finish();
			((EditorView2) document.getEditorView()).requestFocus();
			return pos - isDeleted;
		}
		return pos;
	}

	/**
	* Remove a segment from the document.  The method is used when a user selects
	* a portion of the document and presses the delete key.
	*
	* @param segment  The segment to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	public int removeSegment(Span segment, boolean recordAction)
	{
		int pos = segment.getStart();
		int length = segment.getLength();
		Selectable theRecord = null;

		// Without recordAction, neither the editable-range check nor insertAt is applied, and the
		// segment is always removed.
		if (recordAction)
		{
			if (document.getCaretTracker().isActive()
			    && !model.isEditableRange(pos, pos + length))
			{
				// A denied or non-editable removal returns -1. Other removal methods return pos in
				// that case.
				return -1;
			}

			DiffTracker diffTracker;
			boolean isTableBusy = false;

			if (null != (diffTracker = model.getDiffTracker()))
			{
				if (diffTracker.isBusy(pos, length, true, null))
				{
					isTableBusy = true;
				}
			}
			if (!isTableBusy && !insertAt(pos, length, true))
			{

				// call was denied
				return -1;
			}

			theRecord = EditOps.createCommand(4, 3, document, pos, length, null);
		}

		ItemGroup theResult = model.removeSpan(segment);

		if (null != theRecord)
		{
			if (null != theResult)
			{
				document.getUndoHistory().mergeNext().add(theRecord);
				theRecord.setData(null);
			}
		}
		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		document.getCaretTracker().finish();
		((EditorView2) document.getEditorView()).requestFocus();
		// The start of the segment is returned, with no adjustment from the result's tag.
		return pos;
	}

	/**
	* Remove all contents of the table and optionally maintain a transaction log.
	*
	* @param theTable The table to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	private int removeNode(TableGrid theTable, boolean recordAction)
	{
		int pos = theTable.getTopOffset();
		int length = theTable.getTableHeight();

		if (!insertAt(pos, length, true))
		{
			// call was denied
			return pos;
		}
		EditOps.DivCommand theRecord = null;
		if (recordAction)
		{
			theRecord = (EditOps.DivCommand) EditOps.createCommand(4,
					2, document, pos, length, null);
		}

		ItemGroup theResult = null;
		try
		{

			// Table mode uses deleteTable, and other modes use removeTable.
			theResult = document.isTableMode()
			            ? model.deleteTable(theTable) : model.removeTable(theTable);

		}
		catch (Exception e)
		{
			System.out.println(e);
			return -1;
		}

		// In this method the record's data is cleared before it is added to the undo history, and
		// it is added even when the result is null.
		if (null != theRecord)
		{
			theRecord.setData(null);
			document.getUndoHistory().mergeNext().add(theRecord);
		}

		Object theTag = null;
		int isDeleted = 0;

		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}

		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(pos - isDeleted);
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getCaretTracker().finish();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;
	}

	/**
	* Remove the cell-content of a node in a table and optionally maintain a transaction log.
	*
	* @param theTable The table that holds the cell.
	* @param aCell The cell whose content is removed.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	private int removeNodeAt(TableGrid theTable, TableGrid.Cell aCell, boolean recordAction)
	{

		int pos = aCell.getStartPosition();

		// Permission is checked only for the cell's span, but the record below covers the whole
		// table.
		if (!insertAt(pos, aCell.getSpanLength(), true))
		{
			// call was denied
			return pos;
		}

		EditOps.DivCommand theRecord = null;

		if (recordAction)
		{
			theRecord = (EditOps.DivCommand) EditOps.createCommand(4,
					2, document, theTable.getTopOffset(), theTable.getTableHeight(), null);

		}

		ItemGroup theResult = null;
		try
		{
			// The third argument is passed as false to deleteCell.
			theResult = model.deleteCell(theTable, aCell, false);
		}
		catch (Exception e)
		{

			System.out.println(e);
			return -1;
		}

		if (null != theRecord)
		{
			theRecord.setData(null);
			document.getUndoHistory().mergeNext().add(theRecord);
		}

		Object theTag = null;
		int isDeleted = 0;

		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}

		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(pos - isDeleted);
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getCaretTracker().finish();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;
	}

	/**
	* Insert text at 'pos' and then remove the range starting at 'insertFrom',
	* batched together in the undo history.
	*
	* @param insertFrom The position of the range to remove.
	* @param secondLength The number of characters to remove.
	* @param pos The position at which to insert the text.
	* @param text The text to insert.
	* @param asText true to insert with insertText, false to insert with insertHtmlAt.
	*/
	public void replaceText(int insertFrom, int secondLength, int pos, String text,
	                        boolean asText)
	    throws Exception
	{
		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(insertFrom);
		}

		// Batching groups the insertion and the removal into one undo step.
		document.getUndoHistory().setBatching(true);
		int previousLength = model.getCharCount();
		if (asText)
		{
			if (document.isTableMode())
			{
				insertText2(pos, text);
			}
			else
			{
				insertText(pos, text);
			}
		}
		else
		{
			insertHtmlAt(pos, 0, text, true);
		}

		// the removed range moves by the number of inserted characters
		if (insertFrom > pos)
		{
			insertFrom = insertFrom + (model.getCharCount() - previousLength);

		}
		else
		{
			selection.setOffset(selection.getOffset() - secondLength);
		}
		if (document.isTableMode())
		{
			removeChars(insertFrom, secondLength, true);
		}
		else
		{
			deleteRange2(insertFrom, secondLength, true, true);
		}
		document.getUndoHistory().setBatching(false);
	}

	/**
	* Insert a string in place of 'breakPos' characters at 'pos' and record the
	* change in the undo history.
	*
	* @param pos The position at which to insert the unstyled string.
	* @param breakPos The number of characters to replace.
	* @param text The text to insert in the document.
	*/
	public void insertText(int pos, int breakPos, String text)
	{

		int oldPos = pos;
		Selectable theRecord = null;

		// A positive breakPos records a replacement of breakPos characters. Otherwise the record
		// is an insertion sized to the text.
		if (breakPos > 0)
		{

			theRecord = EditOps.createCommand(3, 1,
			                                  document, pos, breakPos, text);

		}
		else
		{
			theRecord = EditOps.createCommand(2, 2,
			                                  document, pos, text.length(), text);
		}

		// Under tracking, the first record is not added and the range is not deleted here. The
		// range is removed later by removeChars.
		if (!isTracking())
		{
			document.getUndoHistory().add(theRecord);
		}
		UndoHistory udHistory = document.getUndoHistory();
		boolean activeBatch = udHistory.isBatching();

		if (!isTracking())
		{
			pos = deleteRange2(pos, breakPos, false, true);
		}

		if (text != null)
		{
			if (0 != text.length())
			{
				// Under tracking, the text goes in through insertText2 and then text is cleared.
				// The insertString call, the record and the length-based loops that follow
				// therefore add no further characters.
				if (isTracking())
				{
					// Batching is switched on only when no batch is open, and switched off again
					// only in that case. A batch opened by the caller, such as replaceText, stays
					// open.
					if (!activeBatch)
					{
						udHistory.setBatching(true);
					}
					pos = insertText2(pos, text);
					text = ""; //$NON-NLS-1$

					removeChars(pos, breakPos, true);
					theRecord = EditOps.createCommand(2, 2,
					                                  document, pos, text.length(), text);

					document.getUndoHistory().add(theRecord);
				}

				ItemGroup theResult = model.insertString(pos, text, null, false);

				if (null != theRecord)
				{
					theRecord.setData(null);
				}

				selectionController.setDocumentFull(theResult, true, false, false);

				if (isTracking())
				{
					if (!activeBatch)
					{
						udHistory.setBatching(false);
					}
				}

				for (int i = oldPos; i < oldPos + text.length() - 1; i++)
				{
					CharacterNode iText = model.getNodeAt(i);
					// Each inserted character node is reset to length 1, except the last one. For
					// example, oldPos 4 and text "abc" reset the nodes at 4 and 5.
					iText.setLength(1);
				}

				ScrollControl sc = selectionController.getCaretPainter();
				if (sc != null)
				{
					sc.setVisible(true);
				}

				if (theResult != null)
				{
					selection.setSelected(selection.getFlags() + text.length(), true);
				}

				selectionController.setDocumentFull(theResult, false, true, true);

				if (sc != null)
				{
					sc.update();
				}
			}
		}
	}

	/**
	* Overwrite 'breakPos' characters at 'pos' with the given text and record the
	* change in the undo history.
	*
	* @param pos The position at which to overwrite.
	* @param breakPos The number of characters to overwrite.
	* @param text The text to write into the document.
	*/
	public void overwriteText(int pos, int breakPos, String text)
	{
		int oldPos = pos;
		Selectable theRecord =
		    EditOps.createCommand(3, 0,
		            document, pos, breakPos, text);

		document.getUndoHistory().add(theRecord);

		ItemGroup theResult = null;
		int length = -1;

		// length is the smaller of text length and breakPos. For example, breakPos 3 and "hello"
		// overwrite 3 characters, and the loop below inserts "lo" at pos+3 and pos+4.
		if (text.length() > breakPos)
		{
			length = breakPos;
		}
		else
		{
			length = text.length();
		}
		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(pos);
		}
		// insert full length characters
		for (int i = 0; i < length; i++)
		{
			theResult = model.insertChar(pos + i, text.charAt(i), false);
			selectionController.setDocumentFull(theResult, true, false, false);
		}

		if (text.length() > breakPos)
		{

			for (int i = breakPos; i < text.length(); i++)
			{
				// insert the rest of text exceeding selection
				Span spanAt = model.getSpanAt((pos + i));

				theResult = model.insertCharInSpan((pos + i), text.charAt(i), spanAt);
				selectionController.setDocumentFull(theResult, true, false, false);
			}
		}

		// delete the selected characters that were not overwritten
		if (text.length() < breakPos)
		{
			pos = deleteRange2(pos + text.length(), breakPos - text.length(), false, true);
		}

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		for (int i = oldPos; i < oldPos + text.length() - 1; i++)
		{
			CharacterNode iText = model.getNodeAt(i);
			iText.setLength(1);
		}

		document.getCaretTracker().setCursor(pos);

		if (sc != null)
		{
			sc.update();
		}

		document.getCaretTracker().finish();
	}

	/**
	 * Replace the range at 'pos' with the given text carrying the given
	 * attributes, and record the change in the undo history.
	 *
	 * @param pos The position at which to replace.
	 * @param breakPos The number of characters to replace.
	 * @param text The text to insert.
	 * @param attrName The first attribute value passed to the model.
	 * @param attrValue The second attribute value passed to the model.
	 */
	public void replaceWithAttributes(int pos, int breakPos, String text, String attrName,
	                                   String attrValue)
	{

		// ignore request if the range cannot be changed
		if(!canInsertAt(pos, breakPos))
		{
			return;
		}
		Selectable theRecord =
		    EditOps.createCommand(3, 0,
		            document, pos, breakPos, text);

		document.getUndoHistory().add(theRecord);

		// attrName and attrValue are passed to the model in this order.
		ItemGroup theResult =
		    model.replaceWithAttributes(pos, breakPos, text, attrName, attrValue);

		if (document.getCaretTracker().isActive())
		{
			document.getCaretTracker().setOffset(pos);
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		// As in insertText, every node of the new text except the last is reset to length 1.
		for (int i = pos; i < pos + text.length() - 1; i++)
		{
			CharacterNode iText = model.getNodeAt(i);
			iText.setLength(1);
		}

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		document.getCaretTracker().setCursor(pos);

		if (sc != null)
		{
			sc.update();
		}

		document.getCaretTracker().finish();
	}

	/**
	 * Replace the range from 'fromPos' to 'toPos' with the given text, keeping the
	 * href and target of the node at 'toPos', if both ends lie in the same element
	 * and the neighbouring nodes outside the range belong to other elements.
	 *
	 * @param fromPos the start of the range.
	 * @param toPos the end of the range.
	 * @param anchorName the text to insert.
	 */
	public void wrapSelection(int fromPos, int toPos, String anchorName)
	{
		// The node at toPos is cast to AnchorNode before any check. Its href and target become the
		// attributes of the replacement.
		AnchorNode newSel = (AnchorNode) model.getNodeAt(toPos);

		// Both ends must share a parent. The element must end at toPos, either at the document end
		// or where the next node has another parent. It must also start at fromPos, either at 0 or
		// where the previous node has another parent.
		if (model.getNodeAt(fromPos).getParentNode()
		    == model.getNodeAt(toPos).getParentNode()
		    && (toPos == model.getLength()
		        || (toPos < model.getLength()
		            && model.getNodeAt(toPos + 1) != null
		            && model.getNodeAt(toPos + 1).getParentNode()
		            != model.getNodeAt(toPos).getParentNode()))
		    && (fromPos == 0
		        || (fromPos > 0
		            && model.getNodeAt(fromPos - 1) != null
		            && model.getNodeAt(fromPos - 1).getParentNode()
		            != model.getNodeAt(fromPos).getParentNode())))
		{
			String newURL = newSel.getHref();
			String newTarget = newSel.getTarget();
			// The call goes through document.getEditor(), not this instance.
			document.getEditor().replaceWithAttributes(fromPos, toPos - fromPos, anchorName, newURL,
			        newTarget);
		}
	}

	/**
	 * Applies the given attributes at the specified position.
	 * If the model reports no change and the node at that position has no href,
	 * the editor view is updated.
	 * @param position the offset at which to set these attributes.
	 * @param attributes the new attributes to add.
	 */
	public void applyStyleAt(int position, Hashtable attributes)
	{
		ItemGroup theResult = model.applyAttributes(position, attributes);

		// A non-null result means the model changed attributes, and the selection is updated from
		// it.
		if (null != theResult)
		{
			applySelection(theResult, -1, null);
		}

		else
		{
			// The node at position is cast to AnchorNode. Without an href, only the view is
			// refreshed, with a null group.
			AnchorNode theSource = (AnchorNode) model.getNodeAt(position);
			if (theSource.getHref() == null)
			{
				document.getEditorView().setDocumentFull(null, false, true, true);
			}
		}

	}

	/**
	 * Sets the given attributes at the specified position.
	 * @param position the offset at which to set these attributes.
	 * @param attributes the attributes to set.
	 */
	public void setAttributesAt(int position, Hashtable attributes)
	{
		ItemGroup t;
		t = model.resetAttributes(position, attributes);

		// When resetAttributes returns null, nothing is refreshed.
		if (null != t)
		{
			applySelection(t, -1, null);
		}

	}

	/**
	 * Returns the selection ("selection") and, if one encloses the range, the
	 * blockquote element ("attributes") for the given range, or null if the range
	 * cannot be used.
	 */
	public Hashtable getBlockquoteSelection(int fromPos, int toPos)
	{

		Hashtable result = null;
		Element2 sel = null;

		// Under change tracking no selection is offered and callers get null.
		if (isTracking())
		{
			return null;
		}

		try
		{
			String theTag = "blockquote";
			int offset = DocumentUtils.findTextOffset(theTag, fromPos, toPos, model);

			// An offset below the content start means no blockquote text was found, so sel stays
			// null.
			if (offset >= model.getContentStart())
			{
				CharacterNode theSpan = model.getNodeAt(offset);
				sel = ((Element2) theSpan.getParentNode()).findAncestor(theTag, null, true, null);
			}

			if (null != sel)
			{
				fromPos = DocumentUtils.findPreviousOffset(sel, offset, model);
				// From here on toPos is a length, not an end offset. The returned Point holds
				// (start, length).
				toPos = DocumentUtils.findNextOffset(sel, offset, model) - fromPos;
			}

			if (0 > toPos || model.getContentStart() > fromPos || !canInsertAt(fromPos, toPos))
			{
				return result;
			}
			// With toPos of 0 and no enclosing blockquote, the anchor check is skipped and
			// (fromPos, 0) is returned.
			if (null == sel && 0 < toPos)
			{
				String theRoot = HtmlTags.BODY;
				TreeNode2 theEndNode = null;
				TreeNode2 theStartNode = model.getNodeAt(fromPos).getParentNode();
				TreeNode2 theLeftAnchor;

				// The left anchor is the deepest element shared by the character at fromPos and
				// the one before it. At the content start there is no character before, so the
				// body ancestor is used. It is also kept in theEndNode for the right side.
				if (fromPos > model.getContentStart())
				{
					theLeftAnchor = theStartNode.commonAncestor(model.getNodeAt(fromPos - 1)
					                .getParentNode());
				}
				else
				{
					theLeftAnchor = theEndNode =
					                    ((Element2) theStartNode).findAncestor(theRoot, null, true, null);
				}

				// toPos is a length here, so fromPos + toPos - 1 is the last character of the
				// range. For example, fromPos 10 and toPos 4 give index 13.
				theStartNode = model.getNodeAt(fromPos + toPos - 1).getParentNode();
				TreeNode2 theRightAnchor;

				if (fromPos + toPos < model.getLength())
				{
					theRightAnchor = theStartNode.commonAncestor(model.getNodeAt(fromPos + toPos)
					                 .getParentNode());
				}
				else
				{
					theRightAnchor = (null != theEndNode ? theEndNode
					                  : ((Element2) theStartNode).findAncestor(theRoot, null, true, null));
				}

				TreeNode2 theAncestor;

				if (null != (theAncestor = theRightAnchor.commonAncestor(theLeftAnchor)))
				{

					// reject the range if a block element lies between either anchor and the common ancestor
					Element2 theNode = (Element2) theLeftAnchor;

					// Runs twice: first the left anchor climbs to the common ancestor, then the
					// right anchor does. Setting i to -1 ends the outer loop once a block element
					// is found. toPos of -1 marks the range as rejected.
					for (int i = 2; 0 < i--;)
					{
						for (; theNode != theAncestor; theNode = (Element2) theNode.getParent())
						{
							if (theNode.isBlockElement())
							{
								toPos = -1;
								i = -1;

								break;
							}
						}
						theNode = (Element2) theRightAnchor;
					}

				}
				else
				{
					toPos = -1;
				}
			}

			if (0 <= toPos)
			{
				result = new Hashtable();
				result.put("selection", new Point(fromPos, toPos));
				if (null != sel)
				{
					result.put("attributes", sel);
				}
			}

		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Returns the selection ("selection") and, if one encloses the range, the
	 * span element ("attributes") for the given range, or null if the range
	 * cannot be used.
	 */
	public Hashtable getSpanSelection(int fromPos, int toPos)
	{

		Hashtable result = null;
		Element2 sel = null;

		if (isTracking())
		{
			return null;
		}

		try
		{
			String theTag = "span";
			// The logic follows getBlockquoteSelection, but for the enclosing span element.
			int offset = DocumentUtils.findTextOffset(theTag, fromPos, toPos, model);

			if (offset >= model.getContentStart())
			{
				CharacterNode theSpan = model.getNodeAt(offset);
				sel = ((Element2) theSpan.getParentNode()).findAncestor(theTag, null, true, null);
			}

			if (null != sel)
			{
				fromPos = DocumentUtils.findPreviousOffset(sel, offset, model);
				toPos = DocumentUtils.findNextOffset(sel, offset, model) - fromPos;
			}

			// As in getBlockquoteSelection, a negative length, a start before the content, or a
			// range that cannot be changed returns null.
			if (0 > toPos || model.getContentStart() > fromPos || !canInsertAt(fromPos, toPos))
			{
				return result;
			}
			if (null == sel && 0 < toPos)
			{
				String theRoot = HtmlTags.BODY;
				TreeNode2 theEndNode = null;
				TreeNode2 theStartNode = model.getNodeAt(fromPos).getParentNode();
				TreeNode2 theLeftAnchor;

				if (fromPos > model.getContentStart())
				{
					theLeftAnchor = theStartNode.commonAncestor(model.getNodeAt(fromPos - 1)
					                .getParentNode());
				}
				else
				{
					theLeftAnchor = theEndNode =
					                    ((Element2) theStartNode).findAncestor(theRoot, null, true, null);
				}

				theStartNode = model.getNodeAt(fromPos + toPos - 1).getParentNode();
				TreeNode2 theRightAnchor;

				if (fromPos + toPos < model.getLength())
				{
					theRightAnchor = theStartNode.commonAncestor(model.getNodeAt(fromPos + toPos)
					                 .getParentNode());
				}
				else
				{
					theRightAnchor = (null != theEndNode ? theEndNode
					                  : ((Element2) theStartNode).findAncestor(theRoot, null, true, null));
				}

				TreeNode2 theAncestor;

				if (null != (theAncestor = theRightAnchor.commonAncestor(theLeftAnchor)))
				{

					// reject the range if a block element lies between either anchor and the common ancestor
					Element2 theNode = (Element2) theLeftAnchor;

					// Checks the left anchor's chain, then the right anchor's. Any block element
					// rejects the range by setting toPos to -1.
					for (int i = 2; 0 < i--;)
					{
						for (; theNode != theAncestor; theNode = (Element2) theNode.getParent())
						{
							if (theNode.isBlockElement())
							{
								toPos = -1;
								i = -1;

								break;
							}
						}
						theNode = (Element2) theRightAnchor;
					}

				}
				else
				{
					toPos = -1;
				}
			}

			if (0 <= toPos)
			{
				result = new Hashtable();
				result.put("selection", new Point(fromPos, toPos));
				if (null != sel)
				{
					result.put("attributes", sel);
				}
			}

		}
		catch (Exception e)
		{

		}

		return result;
	}

}
