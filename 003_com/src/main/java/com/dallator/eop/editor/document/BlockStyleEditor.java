package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;

/**
 * Puts the style's element (b, strong, i, em, sub, sup ...) on the characters of a range, or, with
 * select off, takes it off them: an element of that tag is split at the range's edges, so the text
 * outside keeps it, and the part inside is unwrapped, its children taking its place in its parent.
 * The range is handled one paragraph at a time, as the RangeEditor that applies it.
 */
class BlockStyleEditor extends RangeEditor {

	private final boolean select;
	private final String tag;
	private int start;

	BlockStyleEditor(DocumentEditor editor, HtmlElement style, boolean select) {
		super(editor, style, null);
		this.select = select;
		this.tag = style.getTagName();
	}

	@Override
	public void prepareRemoval(int offset) {
		super.prepareRemoval(offset);
		start = Math.max(offset, span.getStart());
	}

	@Override
	public void prepareInsertion(int offset) {
		if (select || null == span) {
			super.prepareInsertion(offset);
			return;
		}
		int end = Math.min(offset, endIndex);
		for (int i = start; i < end;) {
			HtmlElement element = (HtmlElement) ((HtmlElement) editor.getChar(i).getParent()).findByTag(tag, true);
			if (null == element) {
				i++;
				continue;
			}
			// the part before the range stays in the element, the part from i on goes to its clone
			if (0 < i && editor.getChar(i - 1).getParent().contains(element)) {
				element = (HtmlElement) CaretNavigator.SpanOps.cloneChain(i, editor.getChar(i).getParent(), element.getParent(), true, editor);
			}
			// the part after the range goes to a clone of its own
			if (end < editor.getSize() && editor.getChar(end).getParent().contains(element)) {
				CaretNavigator.SpanOps.cloneChain(end, editor.getChar(end).getParent(), element.getParent(), true, editor);
			}
			HtmlElement outer = (HtmlElement) element.getParent();
			for (int j = i; j < end; j++) {
				if (editor.getChar(j).getParent() == element) {
					editor.getChar(j).setParent(outer);
				}
			}
			while (null != element.firstChild()) {
				outer.insertBefore(element.removeNode(element.firstChild(), false), element);
			}
			outer.removeNode(element, false);
		}
		DocumentUtils.applyStyleRecursive((HtmlElement) span.getParent(), attributes, styles, editor.editor);
		span = null;
	}
}
