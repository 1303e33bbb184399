/*
 * Lets the caret leave the nearest enclosing blockquote, ol, ul or div: enclose adds a line break
 * at the block's end and moves the split-off line into a new "p" element placed right after the
 * block. getEnclosingEnd and isEnclosed find the same block through findEnclosingNode without
 * changing anything.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

public class BlockEnclosure {

	private DocumentContext doc;
	private String[] enclosingTags;

	public BlockEnclosure(DocumentContext doc) {
		enclosingTags = new String[]{"blockquote", "ol", "ul", "div"};
		this.doc = doc;
	}

	public ItemGroup enclose(int pos) {

		// With an active selection model an error is printed and null returned before anything
		// changes.
		if (doc.getSettings().getModel().isActive()) {
			System.err.println("enclose only work if no selection");
			return null;
		}

		HtmlElement start = (HtmlElement) doc.getChar(pos).getParent();

		TreeNode2 node = start.findAncestor(null, enclosingTags, true, null);

		if (node == null) {
			return null;
		}

		int end = DocumentUtils.findNextOffset(node, pos, doc);
		if (end < 0) {
			throw new RuntimeException("End pos of node not found");
		}

		Span oldspan = doc.getCellAt(end - 1);
		Span newspan = insertLineBreak(end, oldspan);

		StyledElement paraNode = new StyledElement("p");
		if (doc.getSettings().isChangeTracking()) {
			paraNode.getAttributes().setProperty("rodiff:insert", "true");
		}

		newspan.setParent(paraNode);

		TreeNode2 parent = node.getParent();
		TreeNode2 next = node.nextSibling();

		parent.insertBefore(paraNode, next);
		paraNode.applyStyles(doc.getDocumentTree().getIds(), doc.getDocumentTree().getNames(), doc.getSettings());

		// Each character of the new span, from getStart up to but not including getEnd, is moved
		// to the new paragraph.
		for (int i = newspan.getStart(); i < newspan.getEnd(); i++) {
			doc.getChar(i).setParent(paraNode);
		}

		return new ItemGroup(end,1,new Span[]{oldspan,newspan},ItemGroup.PRIMARY);
	}

	Span insertLineBreak(int offset, Span oldspan) {
		// The break is inserted at offset - 1 and its paragraph grown by one before the split at
		// offset; the casts mean doc must be a DocumentEditor.
		CharacterNode cn = new CharacterNode('\n', doc.getCellAt(offset - 1).getParent());
		((DocumentEditor) doc).characters.insert(offset - 1, cn);
		((DocumentEditor) doc).blocks.extendParagraphAt(offset - 1, 1);

		Span newSpan = ((DocumentEditor) doc).blocks.splitParagraph(offset, oldspan, doc, false);

		fixNodeType(newSpan);

		if (doc.hasRange(offset)) {
			TableGrid table = doc.lookupRange(offset);
			if (table != null) {
				TableGrid.Cell cell = table.getCellAt(offset - 1);
				if (cell != null) {
					cell.insertChild(newSpan);
				}
			}
		}

		return newSpan;
	}

	/**
	 * Kinds 6 and 8 become 15 and other kinds stay; the mode becomes NORMAL in every case.
	 */
	void fixNodeType(Span span) {
		if ((span.getKind() == 6) || (span.getKind() == 8)) {
			span.setKind((byte) 15);
		}

		span.setMode(BlockList.ListType.NORMAL);
	}

	/**
	 * Falls back to offset itself when no block encloses it or the block's end is not found.
	 */
	public int getEnclosingEnd(int offset) {
		TreeNode2 node = findEnclosingNode(offset);
		if (node == null) {
			return offset;
		}

		int endOffset = DocumentUtils.findNextOffset(node, offset, doc);
		if (endOffset < 0) {
			return offset;
		}

		return endOffset;
	}

	/**
	 * Ranges longer than one character never count; otherwise true when an enclosing block and its
	 * end offset are both found.
	 */
	public boolean isEnclosed(int offset, int length) {

		if (length > 1) {
			return false;
		}

		TreeNode2 node = findEnclosingNode(offset);

		if (node == null) {
			return false;
		}

		int endOffset = DocumentUtils.findNextOffset(node, offset, doc);
		if (endOffset < 0) {
			return false;
		}

		return true;
	}

	private TreeNode2 findEnclosingNode(int offset) {
		CharacterNode cn = doc.getChar(offset);
		HtmlElement start = (HtmlElement) cn.getParent();

		return start.findAncestor(null, enclosingTags, true, null);
	}

}
