package com.dallator.eop.editor;

import com.base.dispatch.WinterTreeEngine;
import com.dallator.eop.editor.document.ActionInfo;
import com.dallator.eop.editor.document.BlockList;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.EditableDocument;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.HorizontalRuleElement;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.attributes.AttributeHandler;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TagFilter;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.HtmlTag;
import com.dallator.eop.editor.settings.FontSetting;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class DocumentEditor {

	// ----------------------------------------------------
	// Members
	// ----------------------------------------------------

	WinterTreeEngine handler;

	private String[] defaultAttributes = {"", ""};
	
	private AttributeHandler attributeHandler = null;

	EditorModel selection;

	private String text = "";

	EditorView selectionController;

	EditorSettings document;

	private EditorFacade paragraphState = null;

	private String url = null;

	DocumentContext model;
	
	/**
	 * Set at the start of applyTag and cleared only when insertTag reaches the end of its
	 * insertion. applyTag reads a cleared flag as success of the single-insert path.
	 */
	private boolean busy;
	private Runnable pendingTask;


	public void applySelection(int offset, int length) {
		// determine valid range
		if (!getStyleSheet().isModified()) {
			// Without a modified selection, the change widens to the spans around the caret.
			applyToRows();
			return;
		}
		applyChange(model.rangeOf(offset, length), -1, null);
	}

	public void applyToRows() {
		// determine valid range
		int caret = getStyleSheet().getOffset();
		// Without a modified selection, one character at the caret is used to find the containing
		// span.
		int anchor = getStyleSheet().isModified() ? getStyleSheet().getAnchor() : 1;
		// determine valid cells
		Span[] cells = model.spansIn(caret, anchor);
		caret = cells[0].getStart();
		// Widened to whole spans. For example, a caret of 40 inside a single span [35,50) gives
		// caret 35 and anchor 15.
		anchor = cells[cells.length - 1].getEnd() - caret;
		applyChange(model.selectionOf(caret, anchor), -1, null);
	}

	/**
	 * The id is passed as the attribute text of a non-empty span tag.
	 */
	public void markSpan(int offset, int length, String id, boolean useCount) {
		if (!useCount) 
			return;
		applyTag(offset, length, "span", "false", id);
	}
	
	/**
	 * Applies the given markup tag to the range. If the range spans several
	 * blocks, the tag is applied to the text of each block separately.
	 * 
	 * @param offset index position in the document
	 * @param length number of characters
	 * @param tag markup tag without delimiters
	 * @param empty "true" for an empty element
	 * @param attributes optional attribute text of the start tag
	 */
	public boolean applyTag(int offset, int length, String tag, String empty, String attributes) {
		busy = true;
		if (isTracking() || !canInsertAt(offset, length)) {
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
		FontSetting font = (FontSetting) document.getFontSettings().get(tag);
		boolean empty2 = true;
		boolean empty0 = empty != null && empty.equalsIgnoreCase("true");
		Span[] spans = model.spansIn(offset, length);
		// Several spans get per-block handling only for inline tags. Void or block tags and
		// configured font settings fall back to one insertTag call.
		boolean empty1 = 1 < spans.length ? true : false;
		if (empty1) {
			if (HtmlTag.isKnownTag(tag)) {
				empty0 = HtmlTag.isVoidElement(tag);
				empty2 = StyledElement.isBlockTag(tag, null);
			} else if (null != font) {
				// A font setting's bold flag is treated as standalone and its italic flag as
				// block, as in insertTag.
				empty0 = font.isBold();
				empty2 = font.isItalic();
			}
			empty1 = (null == font && !empty0 && !empty2);
		}
		// test for marking selection or inserting new format		
		boolean empty3 = false;
		if (null == font && !empty0 && 0 < length && !empty2 && 1 == spans.length)
			empty3 = DocumentUtils.hasTextBetween(offset, offset + length, model);
		if (!empty1 && (empty2 || null != font || !empty3)) {
			// insertTag will prove validity 
			this.insertTag (offset, length, tag, empty0 ? "true" : "false", attributes, false);
			// True only if insertTag got through its insertion. Any beep or early return inside
			// insertTag leaves busy set and yields false.
			return !busy;
		}
		int [] pstart = new int [spans.length];
		int [] plength = new int [spans.length];
		// marks a block that is skipped
		int empty4 = model.getLimit() - 9;
		// find valid range
		for (int i = 0; i < spans.length; i++) {
			TreeNode2 span = spans [i].getNode();
			if (this.addChangeRange ((Element2) span) || spans [i].getEnd () - spans [i].getStart () < 2 ||
				((Element2) span).isLocked ())
				pstart [i] = empty4;
			else {
				int begin = spans [i].getStart ();
				if (begin < offset)	begin = offset;
				CharacterNode character = model.characterAt (begin);
				if (character.getKind () == NodeKind.CUSTOM_TAG) {
					ElementItem item = (ElementItem) character;
					if (item.isEditable3 () && item.isActive ())
						begin++;
				} 
				pstart [i] = begin;
				// The span's last character is never covered. For example, span [10,20) with
				// offset 12 and length 20 gives pstart 12, end 19 and plength 7.
				int end = spans [i] .getEnd () - 1;
				if (end > offset + length) end = offset + length;
				character = model.characterAt (end - 1);
				if (character.getKind () == NodeKind.CUSTOM_TAG) {
					ElementItem item = (ElementItem) character;
					if (!item.isEditable3 () && item.isActive ())
						end--;
				} 
				plength [i] = end - pstart [i];
				// An empty or inverted range after trimming the custom tags marks the block as
				// skipped.
				if (0 >= plength [i] ) pstart [i] = empty4;
			}
		}
		// create single undo item for all modifications
		boolean empty5 = true;
		// One command covers all blocks. Per-block insertTag calls pass isRange true so they add
		// no commands of their own. The command is kept only if at least one insertion call was
		// made.
		Selectable command = EditOps.createCommand (3, 1, document, offset, length, null);				
		// apply new tag
		for (int i = 0; i < spans.length; i++) {
			if (pstart [i] == empty4)
				continue;
			if (!DocumentUtils.hasTextBetween (pstart [i], pstart [i] + plength [i], model)) { 
				// node insertion of a new tag
				this.insertTag(pstart [i], plength [i], tag, empty, attributes, true);
				empty5 = false;
			} else {
				// split text at element boundaries
				int end = pstart [i] + plength [i];
				int start = empty4;
				boolean change = true;
				// The bound is inclusive so that p == end closes the last segment. Custom and
				// unsupported tag characters end a segment and are themselves left out.
				for (int p = pstart [i]; p <= end; p++) {
					if (start == empty4) { 
						start = p;
						change = this.addChangeRange ((Element2) model.characterAt (start).getParent ());
					}
					NodeKind kind = model.characterAt (p).getKind();
					if (NodeKind.CUSTOM_TAG == kind || NodeKind.UNSUPPORTED_TAG == kind || p == end) { 
						if(!change && start < p) {
							this.insertTag(start, p - start, tag, empty, attributes, true);
							empty5 = false;
						}
						start = empty4;
					}
				}
			}
		}
		if (!empty5 && null != command) {
			command.setData(null);
			document.getUndoHistory().requestMerge();
			document.getUndoHistory().add(command);
		}
		// True when at least one insertTag call was made for a block, even if that call beeped.
		return !empty5;
	}

	/**
	 * Inserts the given markup tag around the range, or as an empty element at
	 * the offset. Beeps if the tag cannot be inserted there.
	 * 
	 * @param offset index position in the document
	 * @param length number of characters
	 * @param markupName markup tag without delimiters
	 * @param elementString "true" for an empty element
	 * @param attributes optional attribute text of the start tag
	 * @param isRange true if the caller records the undo command
	 */
	private void insertTag(int offset, int length, String markupName, 
		String elementString, String attributes, boolean isRange) {
		if (markupName != null && 0 != markupName.length () && !TagFilter.isExcluded(markupName)) {
			FontSetting style = (FontSetting) document
					.getFontSettings().get(markupName);
			// check for default elements
			boolean isStandalone = elementString != null && elementString.equalsIgnoreCase("true");
			// check for user defined tag names
			if (null != style)
				isStandalone = style.isBold();
			// check for empty tags
			if (HtmlTag.isKnownTag(markupName))
			{
				// A known HTML tag overrides both the passed flag and the font setting.
				if (HtmlTag.isVoidElement(markupName))
					isStandalone = true;
				else
					isStandalone = false;
			}
			// set valid range at cursor position for empty tags
			if (isStandalone) {
				// Standalone elements are inserted at the caret, so the range collapses before the
				// validity checks below.
				length = 0;
				selection.setOffset(offset);
				selectionController.setDocumentFull(null, false, true, true);
			}
			// reject modification at invalid positions 
			if (!canInsertAt(offset, length)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// A non-void, non-block known tag needs a non-empty range.
			if (!isStandalone
					&& 0 == length
					&& HtmlTag.isKnownTag(markupName)
					&& !StyledElement.isBlockTag(markupName, null)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (BlockList.isListBlock(model.spanAt (offset), "list")) { 
				if (null != style && style.isItalic()) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			// A range whose next character lies in another span is accepted only for
			// italic-flagged settings over an editable range.
			if (model.spansIn (offset, length + 1).length > 1)
				if ((null == style || !style.isItalic() || !model.isRangeEditable(offset, offset + length))){	
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			// check for valid node positions
			CharacterNode character = model.characterAt (offset);
			TreeNode2 start = character.getParent ();
			if (character instanceof EditSurface && ((EditSurface) character).isEditable3 ())
				start = start.getParent ();
			TreeNode2 end = start; 
			if (0 < length) {
				character = model.characterAt (offset + length - 1);
				end = character.getParent ();
				if (character instanceof EditSurface && (!((EditSurface) character).isEditable3 () || ((EditSurface) character).hasSelection ()))
					end = end.getParent ();
			}
			TreeNode2 common;
			if (isValidName(markupName)) {
				common = model.getDocumentTree().findNodeOf((Element2) start);
			} else {
				common = start.commonAncestor (end);
			}
			// Blocked when the end node is not under the common node, or when any split element
			// lies on the path from either end up to it.
			boolean blocked = !end.contains (common);
			if (!blocked && start != common)
				for (; start != common; start = start.getParent ())
					if (((Element2) start).isSplit ()) {
						blocked = true;
						break;
					}
			if (!blocked && end != common)
				for (; end != common; end = end.getParent ())
					if (((Element2) end).isSplit ()) {
						blocked = true;
						break;
					}
			if (blocked) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// check for locked nodes before insertion
			int start0 = offset;
			int end0 = start0 + length;
			if (!isValidName (markupName)) {
				if (((Element2) model.spanAt (start0).getNode ()).isLocked ()) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// check for split units
				EditSurface splitted = null;
				// An active custom item right at the end, or just before the start, of the range
				// blocks insertion.
				character = model.characterAt (end0);
				if (character instanceof EditSurface) {
					splitted = (EditSurface) character;
					if (!splitted.isEditable3 () || splitted.hasSelection ())
						splitted = null;
				} else if (start0 > 0) {
					character = model.characterAt (start0 - 1);
					if (character instanceof EditSurface) {
						splitted = (EditSurface) character;
						if (splitted.isEditable3 ())
							splitted = null;
					}
				}
				if (splitted != null && splitted instanceof ElementItem && ((ElementItem) splitted).isActive ()) { 
					Toolkit.getDefaultToolkit().beep();
					return;
				} 
			}
			// reject italic markup inside open blocks
			if (null != style && style.isItalic()) {
				TreeNode2 node = model.characterAt (start0).getParent ();
				while (node != model.getDocumentTree().getRootNode()) {
					if (node instanceof StyledElement && ((StyledElement) node).isOpenBlock()) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					node = node.getParent();
				}
				node = model.characterAt (end0).getParent ();
				while (node != model.getDocumentTree().getRootNode()) {
					if (node instanceof StyledElement && ((StyledElement) node).isOpenBlock()) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					node = node.getParent();
				}
				if (6 != model.spanAt (start0).getType () && start0 != end0 && 6 == model.spanAt (end0).getType ()) {
				}
			}
			// skip a leading line break inside a block
			if (start0 < end0 && model.getLength() - 1 > start0 && model.charAt(start0) == '\n' && model.spanAt (start0).getStart() != start0)
				start0++;
			// move backwards for block elements
			if (0 < start0 && model.spanAt(start0).getStart() == start0 
					&& model.spanAt(start0 - 1).getNode() == model.spanAt(end0).getNode()) 
				start0--;
			// adjust offsets
			if (length != end0 - start0) {
				length = end0 - start0;
				selection.replaceRange(start0, end0, true);
			}
			// build full tag complex
			StringBuffer buffer = new StringBuffer("<").append(markupName);
			// add tracking attribute
			if (isTracking())
				buffer.append(' ').append("rodiff:new-container").append("=\"true\"");
			// add styles
			if (attributes != null && attributes.length() != 0)
				buffer.append(' ').append(attributes);
			String endTag;
			String startTag;
			if (isStandalone) {
				endTag = "";
				startTag = buffer.append(" />").toString();
			} else {
				startTag = buffer.append('>').toString();
				buffer.setLength(0);
				endTag = buffer.append("</").append(markupName).append('>').toString();
			}
			// turn starts at 1 for standalone and 2 for unknown container tags, plus one per
			// boundary inside a span for valid names. For example, "hr" inserted mid-span under a
			// valid name gives 1 + 1 = 2, since hr skips the end increment.
			int turn = 0;
			if (isStandalone)
				turn = 1;
			else if (!HtmlTag.isKnownTag(markupName))
				turn = 2;
			// count the breaks added around non text nodes
			if (isValidName (markupName)) {
				if (start0 != model.spanAt(start0).getStart())
					turn++;
				if ((end0 != model.spanAt(end0).getStart() || 0 == length) && !markupName.equals("hr"))
					turn++; 
			}
			Point point = new Point (start0, length);
			String undoMarkup = model.serialize (true, point, 1L, false, startTag, endTag, null);
			int anchor = ((EditableDocument) model).anchor;
			Element2 rootNode = ((EditableDocument) model).fixedRoot;
			// serialize may move the range through the Point it is given, so isRow must be
			// computed here, before end0 is overwritten below. isRow is true only when serialize
			// moved the end of the range.
			boolean isRow = end0 != point.x + point.y;
			if (length != point.y || start0 != point.x) {
				length = point.y;
				start0 = point.x;
				end0 = point.x + point.y;
				selection.replaceRange (start0, end0, true);
				// Each adjustment reported by serialize adds two to turn.
				turn += (((EditableDocument) model).adjustment << 1);
			}
			if(!HtmlTag.isKnownTag(markupName) && !isStandalone && isValidName(markupName) && (0 != length || !((Element2) model.spanAt (start0).getNode()).isLocked ())) {
				TreeNode2 caretNode = ((EditableDocument) model).caretNode;
				TreeNode2 span0 = model.spanAt (start0).getNode();
				TreeNode2 span1 = model.spanAt (start0 == end0 ? start0 : end0 - 1).getNode();
				if (span0.isDescendant(caretNode))
					turn++;
				if (span1.isDescendant(caretNode))
					turn++;
			}
			if (null == rootNode) { 
				// not in a table
				rootNode = (Element2) model.characterAt(start0).getParent();
			} 
			// For a non-empty range the first "tr" child is used, falling back to the document
			// root.
			if (start0 < end0) { 
				rootNode = rootNode.childNamed("tr", null, false, null);
				if (null == rootNode) 
					rootNode = (Element2) model.getDocumentTree().getRootNode();
			} 
			Selectable command = null;
			int paragraphs = ((EditableDocument) model).depthOf (point.x + point.y);
			// With isRange set, no command is created here and the caller records the undo step.
			if (start0 < end0 && model.isRangeEditable (start0, end0) && !isStandalone) {
				if (!isRange) {
					command = EditOps.createCommand(3, 1, document, start0, length,
							new Integer((Element2.isInlineName(markupName) ? 1 : length) + turn));
					document.getUndoHistory().add(command);
				}
				// The covered range is extracted and the view refreshed before the element is
				// inserted.
				ItemGroup group = model.rangeFor(start0, length, true);
				selection.setOffset(start0);
				selectionController.setDocumentFull(group, true, false, false);
			} else if (!isRange) {
				command = EditOps.createCommand(2, 2, document, start0, turn, undoMarkup);
				document.getUndoHistory().add(command);
			}
			try {
				document.setRecording(false);
				boolean isFirst = model.spanAt (start0) != null && model.spanAt (start0).getStart () == start0;
				boolean isLast;
				if (isValidName(markupName)) {
					if ('\n' == model.charAt (start0)) {
					}
					isLast = !isRow;
				} else {
					isLast = false;
				}
				// find the enclosing styled element
				CharacterNode v;
				TreeNode2 openNode;
				// Walks up to the nearest StyledElement; v keeps the character at start0 for the
				// rule test.
				for (openNode = (v = model.characterAt(start0)).getParent(); null != openNode && !(openNode instanceof StyledElement); openNode = openNode.getParent()) {
				}
				boolean isRule = v instanceof HorizontalRuleElement;
				boolean isLocked = null != openNode && ((Element2) openNode).isLocked();
				ActionInfo action = new ActionInfo (undoMarkup, null, isFirst,
						isLast, paragraphs, rootNode, anchor, isRule, isLocked,
						(Element2.isInlineName(markupName) ? 1 : length) + turn);
				ItemGroup group = model.insertElementAt (start0, action);
				if (null != command) {
					command.setOwner(action);
					command.setData(null);
				}
				// The selection moves past the inserted group only when it produced items.
				if (group.getCount() != 0) {
					selectionController.setDocumentFull(group, true, false, false);
					selection.setEnd(group.getIndex() + group.getCount());
					ScrollControl soperator = selectionController.getCaretPainter(); 
					if (soperator != null)
						soperator.setVisible(true);
					selectionController.setDocumentFull(group, false, true, true);
					if (soperator != null)
						soperator.update();
				}
				document.setRecording(true);
				busy = false;
			} catch (Exception error) {
				error.printStackTrace();
			}
			return;
		}
		// Reached for null, empty or excluded tag names.
		Toolkit.getDefaultToolkit().beep();
	}

	//  -----

	public TableGrid insertTable(int position, int length, 
			Hashtable attributes, Hashtable cellAttributes, int rowCount, int colCount, 
			String sheet, String view) throws Exception {
		if (document.getActionState().isPending()) {
			if (!model.isRangeEditable(position, position + length))
				return null;
		}
		if (!canInsertAt(position, length))
			return null;
		if (0 == rowCount || 0 == colCount) {
			new Exception("Must be greater than 0 for Row count or Column count");
			return null;
		}
		Selectable type = null; 
		// determine valid cells
		ArrayList list = model.blocksAt (position);
		TableGrid.Cell splitedCell = null;
		if (list != null) {
			splitedCell = (TableGrid.Cell) list.get(0);
			list.clear();
		}
		int length1 = length;
		int offset = position;
		// For an empty insert next to a table, the undo range is widened to the span's offset
		// value, starting at the span start unless that value is 1.
		if (0 == length1 && null != splitedCell && (1 == model.spanAt (position).getOffset ()|| position + 1 == model.spanAt (position).getEnd ()))
		{
			// correct empty paragraphs next to tables
			length1 = model.spanAt (position).getOffset ();
			if (1 != length1)
				offset = model.spanAt (position).getStart ();
		}  
		// Added to history before the document changes and completed by setData(null) after
		// insertion.
		type = EditOps.createCommand (10, 1, document, 
				offset, length1, null);
		document.getUndoHistory ().add (type);
		ItemGroup members = null;
		// Selected content is removed first. The Integer tag of the extracted group gives how far
		// the insert position moves back.
		if (this.selection.isModified ()) {
			members = model.extractRange (position, length);
			selection.setOffset (position);
			selectionController.setDocumentFull (members, true, true, false);
		}
		int position0 = 0;
		if (null != members && null != members.getTag ()) {
			position0 = ((Integer) members.getTag ()).intValue ();
			position -= position0;
		}
		ItemGroup group = model.insertTable (position, length, 
				attributes, cellAttributes, rowCount, colCount, sheet, view); 
		type.setData(null);
		TableGrid table = (TableGrid) group.getTag (); 
		selectionController.setDocumentFull (group, true, false, false);
		getViewModel().processPending(true);
		ScrollControl soperator = selectionController.getCaretPainter();
		if (soperator != null)
			soperator.setVisible(true);
		// do not change caret position for merged cells
		if (group != null && position0 == 0)
			selection.setSelected(document.getActionState ().getBaseOffset () + group.getCount (), true);
		selectionController.setDocumentFull (group, false, true, true);
		if (soperator != null)
			soperator.update();
		return table;
	}

	public TableGrid insertStyledTable(int position, int length, 
			Hashtable attributes, Hashtable cellAttributes, int rowCount, int colCount, 
			String sheet, String view, String template) throws Exception {
		if (document.getActionState().isPending()) {
			if (!model.isRangeEditable(position, position + length))
				return null;
		}
		if (!canInsertAt(position, length))
			return null;
		if (0 == rowCount || 0 == colCount) {
			new Exception("Must be greater than 0 for Row count or Column count");
			return null;
		}
		Selectable type = null; 
		ItemGroup members = null;
		// determine valid cells
		ArrayList list = model.blocksAt (position);
		TableGrid.Cell splitedCell = null;
		if (list != null) {
			splitedCell = (TableGrid.Cell) list.get(0);
			list.clear();
		}
		int length1 = length;
		int offset = position;
		if (0 == length1 && null != splitedCell && (1 == model.spanAt (position).getOffset ()|| position + 1 == model.spanAt (position).getEnd ())) {
			// correct empty paragraphs next to tables
			length1 = model.spanAt (position).getOffset ();
			if (1 != length1)
				offset = model.spanAt (position).getStart ();
		}  
		type = EditOps.createCommand (10, 1, document, 
				offset, length1, null);
		document.getUndoHistory ().add (type);
		if (this.selection.isModified ()) {
			members = model.extractRange (position, length);
			this.selection.setOffset (position);
			selectionController.setDocumentFull (members, true, true, false);
		}
		int position0 = 0;
		if (null != members && null != members.getTag ()) {
			position0 = ((Integer) members.getTag ()).intValue ();
			position -= position0;
		}
		ItemGroup group = model.insertTable (position, length, 
				attributes, cellAttributes, rowCount, colCount, sheet, view); 
		type.setData(null);
		TableGrid table = (TableGrid) group.getTag (); 
		// Template styling and nested table bookkeeping run after insertion and before the view
		// refresh.
		this.attributeHandler.applyTo (table, template, null);
		DocumentUtils.countNestedTables (table.getTableNode ());
		DocumentUtils.dumpTable (table.getTableNode (), 
				document.getTableEditor ().getDocumentTree().getFirstIndex (),
				document.getTableEditor().getDocumentTree().getRowCount(), document);
		selectionController.setDocumentFull (group, true, false, false);
		ScrollControl soperator = selectionController.getCaretPainter();
		if (soperator != null)
			soperator.setVisible(true);
		// do not change caret position for merged cells
		if (group != null && position0 == 0)
			selection.setSelected(document.getActionState ().getBaseOffset () + group.getCount (), true);
		selectionController.setDocumentFull (group, false, true, true);
		if (soperator != null)
			soperator.update();
		return table;
	}

	// ---- 

	public void deleteRange(int offset, int length, boolean rebase, boolean undo) throws Exception {
		ItemGroup members = model.removeRange(offset, length, rebase, undo); 
		// Nothing to refresh when removal returned no group.
		if (members != null)
			applyChange(members, offset, null);
	}

	public void deleteRegion(int offset, int length, boolean undo)
			throws Exception {
		ItemGroup members = model.removeRegion(offset, length, undo);
		// The cell index is read after removal, so it reflects the document after the change.
		int row = model.rowAt(offset).cellAt(offset).getIndex();
		if (members != null)
			applyChange(members, row, null);
	}
}
