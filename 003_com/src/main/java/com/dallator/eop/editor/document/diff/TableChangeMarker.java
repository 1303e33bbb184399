/*
 * Turns scattered change markers inside tables, captions and chosen tags into one whole-element
 * change. A NodeCursor walks the document; a change attribute on a table section or column element
 * selects the enclosing table, and a marker on or in a caption, or inside an ignored tag, selects
 * that element, after which the cursor skips the rest of it. Each selected element is then cloned:
 * the clone, inserted before the original, has its changes rejected and is marked deleted, and the
 * original has its changes accepted and is marked inserted, with indexes from the smallest index
 * found.
 */
package com.dallator.eop.editor.document.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class TableChangeMarker implements DocumentProcessor {

	/**
	 * Tag names whose content is handled as one unit; compared case-sensitively with getNodeName.
	 */
	private final Collection ignoredTags;

	/**
	 * Always holds applet, iframe, map, object and script; extra names are added, duplicates
	 * collapse in the set, and null adds nothing.
	 */
	public static Collection buildIgnoredTags(Collection additionalTags) {
		Collection result = new HashSet();
		result.add("applet");
		result.add("iframe");
		result.add("map");
		result.add("object");
		result.add("script");

		if (null != additionalTags && !additionalTags.isEmpty())
			result.addAll(additionalTags);

		return result;
	}

	public TableChangeMarker(Collection ignoredTags) {
		this.ignoredTags = buildIgnoredTags(ignoredTags);
	}

	public void apply(Document document, String outputEncoding) {
		Element element = document.getDocumentElement();
		String nodeName;
		Node currentNode, rowNode;
		ProcessingInstruction instruction;
		// ignoredNodes[0] is the element being watched; for captions and ignored tags the array is
		// registered with the cursor, which sets the slot to null once the walk leaves that
		// element.
		Node[] ignoredNodes = null;
		// Selected elements in document order.
		ArrayList pendingChanges = null;
		boolean hasChangeMarker;

		// find the changed tables and captions
		for (RodiffUtils.NodeCursor cursor = new RodiffUtils.NodeCursor(element); null != (currentNode = cursor
				.next());) {

			instruction = null;
			hasChangeMarker = false;
			switch (currentNode.getNodeType()) {
			default:
				break;
			case Document.ELEMENT_NODE:
				nodeName = ((Element) currentNode).getNodeName();
				// Inside a watched element, descendant elements matter only for their change
				// markers.
				if (null != ignoredNodes) {
					if (null != ignoredNodes[0]) {
						hasChangeMarker = null != RodiffUtils
								.findChangeMarker((Element) currentNode);
						break;
					} else
						ignoredNodes = null;
				}
				if (null != ignoredNodes) {
					hasChangeMarker = null != RodiffUtils
							.findChangeMarker((Element) currentNode);
					break;
				}

				NamedNodeMap stripList;
				int length;
				String attributeName;
				boolean isColNode = false;
				// thead, tbody, tfoot, col and colgroup with attributes are checked only for their
				// own change attributes and never start a watch of their own.
				if (currentNode.hasAttributes()
						&& 0 < (length = (stripList = ((Element) currentNode)
								.getAttributes()).getLength())
						&& ("thead".equals(nodeName)
								|| (isColNode = "col".equals(nodeName)
										|| "colgroup".equals(nodeName))
								|| "tbody".equals(nodeName) || "tfoot"
								.equals(nodeName))) {
					// Any delete, insert or new-container attribute, or on col and colgroup also
					// old-attributes or new-attributes, selects the nearest table ancestor.
					while (0 < length--)
						if ((attributeName = stripList.item(length)
								.getNodeName())
								.startsWith(RodiffUtils.namespacePrefix)
								&& (RodiffUtils.deleteAttribute
										.equals(attributeName)
										|| (isColNode && ("rodiff:old-attributes"
												.equals(attributeName) || RodiffUtils.newAttributesAttribute
												.equals(attributeName)))
										|| RodiffUtils.insertAttribute
												.equals(attributeName) || RodiffUtils.newContainerAttribute
												.equals(attributeName))) {
							// the whole table is marked as changed
							for (rowNode = currentNode; !(hasChangeMarker = "table"
									.equals(rowNode.getNodeName())); rowNode = rowNode
									.getParentNode())
								;
							if (hasChangeMarker)
								ignoredNodes = new Node[] { rowNode };
						}
					break;
				}
				boolean isCaption = "caption".equals(nodeName);
				if (!isCaption && !ignoredTags.contains(nodeName))
					break;
				// A caption carrying a marker itself is selected at once; otherwise the array is
				// registered so the cursor clears it when it leaves the element.
				ignoredNodes = new Node[] { currentNode };
				if (isCaption
						&& (hasChangeMarker = null != RodiffUtils
								.findChangeMarker((Element) currentNode)))
					break;
				cursor.putNodes(ignoredNodes);
				break;
			// Falls through: a processing instruction is tested by its target, comments and CDATA
			// by their text.
			case Document.PROCESSING_INSTRUCTION_NODE:
				instruction = (ProcessingInstruction) currentNode;
			case Document.CDATA_SECTION_NODE:
			case Document.COMMENT_NODE:

				if (null != ignoredNodes) {
					// The watched element was already left, so this node lies outside it.
					if (null == ignoredNodes[0]) {
						ignoredNodes = null;
						if (null == null)
							break;
					}
					nodeName = null == instruction ? currentNode
							.getNodeValue() : instruction.getTarget();
					hasChangeMarker = nodeName.startsWith(RodiffUtils.insertPrefix)
								|| nodeName.startsWith(RodiffUtils.deletePrefix);
				}
				break;
			}

			if (hasChangeMarker) {
				// Climb from the marker to the watched element: first to an element, as
				// advanceSibling returns the parent being left, then to an ancestor with the
				// watched name, matched by name only.
				while (Document.ELEMENT_NODE != currentNode.getNodeType())
					currentNode = cursor.advanceSibling();
				nodeName = ignoredNodes[0].getNodeName();
				while (!nodeName.equals(currentNode.getNodeName()))
					currentNode = cursor.advanceSibling();

				// Moves the cursor past the watched element so the rest of it is not visited.
				cursor.advanceSibling();

				ignoredNodes = null;

				// Drops earlier selections lying inside this one, e.g. a caption selected before a
				// change in its table's tbody; the scan stops at the first entry not inside.
				if (null != pendingChanges) {
					int index = pendingChanges.size();
					while (0 < index--) {
						// drop pending nodes that lie inside the current one
						for (rowNode = (Node) pendingChanges.get(index); null != rowNode
								&& rowNode != currentNode; rowNode = rowNode
								.getParentNode()) {
						}
						if (null == rowNode) {
							break;
						} else {
							pendingChanges.remove(index);
						}
					}
				} else {
					pendingChanges = new ArrayList();
				}

				pendingChanges.add(currentNode);
			}

		}

		// build full diff markup: a deleted copy followed by the inserted version
		if (null != pendingChanges) {
			int length = pendingChanges.size();
			while (0 < length--) {
				Element oldNode = (Element) pendingChanges.get(length);
				// The deep clone goes before the original, so the old version precedes the new
				// one.
				Element newNode = (Element) oldNode.cloneNode(true);
				oldNode.getParentNode().insertBefore(newNode, oldNode);
				boolean isCaption = "caption".equals(newNode.getNodeName());
				long countBuffer[] = { -1L, -1L };
				String indexValue = null;
				Element deleteElement;
				// Rejecting on the clone gives the old content and collects the smallest and
				// largest indexes; if the clone vanishes entirely only the inserted copy remains.
				if (null != (deleteElement = RodiffUtils.applyChangeElement(
						newNode, false, countBuffer))) {
					deleteElement.setAttribute(RodiffUtils.deleteAttribute, "true");
					deleteElement.setAttribute(RodiffUtils.indexAttribute,
							indexValue = String.valueOf(countBuffer[0]));
				} else {
					isCaption = false;
				}
				Element insertElement;
				if (null != (insertElement = RodiffUtils.applyChangeElement(
						oldNode, true, null))) {
					insertElement.setAttribute(RodiffUtils.insertAttribute, "true");

					// E.g. markers 3, 5 and 8 give delete index 3 and insert index 4, and for a
					// caption both copies also get group 3; without a delete copy the insert copy
					// takes 3.
					if (null == deleteElement) {
						indexValue = String.valueOf(countBuffer[0]);
					} else if (!isCaption) {
						indexValue = String.valueOf(1L + countBuffer[0]);
					} else if (null != RodiffUtils.groupAttribute) {
						deleteElement.setAttribute(
								RodiffUtils.groupAttribute, indexValue);
						insertElement.setAttribute(
								RodiffUtils.groupAttribute, indexValue);

						indexValue = String.valueOf(1L + countBuffer[0]);
					}

					insertElement.setAttribute(RodiffUtils.indexAttribute,
							indexValue);
				}
			}
		}
	}

}
