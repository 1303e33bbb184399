package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.util.Hashtable;

/**
 * Takes the element of the marker's tag (a link or bookmark) off the characters of a range: the
 * element is unwrapped, its children taking its place in its parent, and each character is bound
 * to the element that holds it afterwards.
 */
class RangeRewriter {

	private final DocumentEditor editor;
	private final String tag;
	/** Each unwrapped element and the parent its children moved to. */
	private final Hashtable unwrapped = new Hashtable();

	RangeRewriter(DocumentEditor editor, HtmlElement marker, boolean modified) {
		this.editor = editor;
		this.tag = marker.getTagName();
	}

	/** Nothing is prepared: the elements are unwrapped as the characters reach them. */
	void begin(int offset) {
	}

	HtmlElement rewrite(int offset, CharacterNode node) {
		HtmlElement parent = (HtmlElement) node.getParent();
		HtmlElement element = tag.equals(parent.getTagName()) ? parent : parent.findAncestor(tag);
		if (null != element && !unwrapped.containsKey(element)) {
			HtmlElement outer = (HtmlElement) element.getParent();
			for (TreeNode2 child; null != (child = element.firstChild());) {
				outer.insertBefore(element.removeNode(child, false), element);
				if (child instanceof HtmlElement) {
					((HtmlElement) child).applyStyles(editor.context.getIds(), editor.context.getNames(), editor.editor);
				}
			}
			outer.removeNode(element, false);
			unwrapped.put(element, outer);
		}
		return unwrapped.containsKey(parent) ? (HtmlElement) unwrapped.get(parent) : parent;
	}

	/** Nothing is left to do: every element was unwrapped when its first character came. */
	void finish(int offset) {
	}
}
