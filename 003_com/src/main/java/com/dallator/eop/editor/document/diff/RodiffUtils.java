/*
 * Helpers for the change markup handled in this package: prefixed attributes on elements, del and
 * wrapper elements, and processing instructions, comments or CDATA whose text starts with insert,
 * delete or unchanged followed by an index. applyChangeElement walks a subtree and accepts or
 * rejects those changes, deleting or unwrapping nodes and restoring old attributes, while
 * parseIndexRange widens a min/max pair of the change indexes met on the way. The attribute-string
 * parsers read and write name="value" lists kept inside attribute values. NodeCursor is a
 * document-order walker with an explicit stack of child indexes that callers can skip ahead in,
 * and collectMatching drives it with a NodeMatcher to gather change markers.
 */
package com.dallator.eop.editor.document.diff;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

import com.dallator.eop.editor.document.nodes.HtmlElement;

public class RodiffUtils {

	public static final String emptyValue = "";

	public static final String namespacePrefix = "rodiff:";

	public static final String indexAttribute = namespacePrefix + "index";

	public static final String groupAttribute = namespacePrefix + "group";

	public static final char space = ' ';

	public static final String unchangedPrefix = "unchanged";

	public static final String insertPrefix = "insert";

	public static final String deletePrefix = "delete";

	public static final String deleteAttribute = namespacePrefix + "delete";

	public static final String insertAttribute = namespacePrefix + "insert";

	public static final String newAttributesAttribute = namespacePrefix
			+ "new-attributes";

	/**
	 * Element name that applyChangeElement treats as a wrapper: accepting keeps its children and
	 * drops the element, rejecting drops it whole.
	 */
	public static final String wrapperTag = emptyValue;

	/**
	 * Elements with this name get the reverse treatment of the wrapper: removed whole on accept,
	 * unwrapped on reject.
	 */
	public static final String delTagName = "del";
	
	public static final String blankString = emptyValue;
	
	public static final String newContainerAttribute = namespacePrefix + "new-container";

	/**
	 * Built on the first hasSpanAttribute call that passes its substring test, and unmodifiable
	 * after that.
	 */
	private static Map spanAttributeNames = null;

	/**
	 * Used by parseChangeIndex to skip the prefix before the digits.
	 */
	public static final int deletePrefixLength = deletePrefix.length();

	public static final int insertPrefixLength = insertPrefix.length();

	/**
	 * Moves all children of source into target, inserting them before the
	 * given node or appending them if it is null.
	 * 
	 * @return the number of moved children
	 */
	public static int moveChildren(Node source, Node target, Node before) {
		// The list is live and shrinks as children are removed, so index 0 when appending, or the
		// falling count when inserting, always names the next child to move.
		final NodeList childList = source.getChildNodes();
		final int length = childList.getLength();
		int count = length;
		if (null == before) {
			while (0 < count--)
				target.appendChild(source.removeChild(childList.item(0)));
		} else {
			// Children move last to first, each inserted before the one moved just before it, so
			// order is kept: children A, B, C with before X end as A, B, C, X.
			while (0 < count--)
				before = target.insertBefore(source
						.removeChild(childList.item(count)), before);
		}
		// The count is taken before moving, so it is the number of children moved.
		return length;
	}

	/**
	 * Parses an index and widens the range held in counts (minimum at 0,
	 * maximum at 1, a negative maximum meaning no range yet).
	 */
	private static final long parseIndexRange(String indexString, long[] counts) {
		// Stays -1 for null, empty or unparsable input, and counts is then left untouched.
		long nextIndex = -1L;
		if (null != indexString && 0 < indexString.length()) {
			try {
				nextIndex = Long.parseLong(indexString);
				long maxIndex;
				// Example from counts {-1, -1}: "5" gives {5, 5}, then "7" gives {5, 7}, then "3"
				// gives {3, 7}.
				if (0 > (maxIndex = counts[1]))
					counts[1] = counts[0] = nextIndex;
				else if (maxIndex < nextIndex)
					counts[1] = nextIndex;
				else if (counts[0] > nextIndex)
					counts[0] = nextIndex;
			} catch (NumberFormatException exception) {
				// unparsable indexes are ignored
			}
		}
		return nextIndex;
	}

	/**
	 * Accepts or rejects one marker node (processing instruction, comment or CDATA), widening
	 * counts with its index when counts is given.
	 */
	private static Node applyChangeInstruction(Node node,
			boolean doAcceptChange, long[] counts) {
		ProcessingInstruction instruction = null;
		// A processing instruction carries its marker in its target; comments and CDATA carry it
		// at the start of their text.
		String nodeValue = (ProcessingInstruction.PROCESSING_INSTRUCTION_NODE == node
				.getNodeType()) ? (instruction = (ProcessingInstruction) node)
				.getTarget()
				: node.getNodeValue();
		// Text starting with unchanged, or with neither insert nor delete, is left as it is and
		// the node is returned unchanged.
		if (nodeValue.startsWith(unchangedPrefix)
				|| !(nodeValue.startsWith(deletePrefix) || nodeValue.startsWith(insertPrefix))) {
			// do nothing: unchanged, or no change marker at all
		} else {
			boolean isDeletePrefix;
			int prefixLength = ((isDeletePrefix = nodeValue
					.startsWith(deletePrefix)) ? deletePrefix : insertPrefix)
					.length();
			// In comment or CDATA text the index runs from the end of the prefix to the first
			// space; in a target it is the whole remainder after the prefix.
			if (null != counts)
				parseIndexRange((null == instruction) ? nodeValue.substring(
						prefixLength, nodeValue.indexOf(space)) : nodeValue
						.substring(prefixLength), counts);

			// Accepting removes deletions and rejecting removes insertions; the side that is kept
			// is relabelled unchanged with the same index, e.g. insert4 becomes unchanged4.
			if (doAcceptChange ? isDeletePrefix : !isDeletePrefix) { // equal
				// booleans
				// means
				// "remove"
				node.getParentNode().removeChild(node);
				node = null;
			} else if (null != instruction) {
				// A target cannot be renamed through DOM, so a new instruction with the relabelled
				// target and the old data takes the old one's place and is returned.
				Node parent = instruction.getParentNode();
				parent.insertBefore(
								node = instruction.getOwnerDocument()
										.createProcessingInstruction(
												unchangedPrefix
														+ nodeValue
																.substring(prefixLength),
												instruction.getNodeValue()),
								instruction);
				parent.removeChild(instruction);
			} else
				node.setNodeValue(unchangedPrefix
						+ nodeValue.substring(prefixLength));
		}
		// Returns the relabelled or untouched node, or null if it was removed.
		return node;
	}

	/**
	 * Accepts or rejects the change markup of the element and its
	 * descendants, collecting the range of change indexes into counts.
	 * 
	 * @return the resulting element, or null if it was removed
	 */
	public static Element applyChangeElement(Element element,
			boolean doAcceptChange, long[] counts) {
		// Parsed values of new-attributes and old-attributes as name-to-value maps, used to
		// restore the old attributes on reject.
		Map newAttributes = null;
		Map oldTagAttributes = null;
		// With hasChangeMarker the element is itself one whole change and, if doRemove, goes with
		// its subtree; without it doRemove means unwrap, keeping the children.
		boolean hasChangeMarker = false;
		boolean doRemove = false;
		List attributesToClean = null;
		String tagName = element.getNodeName();
		String newTagName = null;
		// A wrapper has a marker only when rejecting, so it is removed whole then; when accepting
		// it is unwrapped after its children are processed.
		if (wrapperTag.equals(tagName)) {
			doRemove = true;
			hasChangeMarker = !doAcceptChange;
			if (null != counts) {
				String indexString = element
						.getAttribute(RodiffUtils.indexAttribute);
				if (null != indexString)
					parseIndexRange(indexString, counts);
			}
		} else if (delTagName.equals(tagName)) {
			// del is marked only when accepting, so it is removed whole then and unwrapped when
			// rejecting.
			doRemove = true;
			hasChangeMarker = doAcceptChange;
			if (null != counts) {
				String indexString = element
						.getAttribute(RodiffUtils.indexAttribute);
				if (null != indexString)
					parseIndexRange(indexString, counts);
			}
		} else if (element.hasAttributes()) {
			// With no counts the index counts as handled, so the loop may stop as soon as removal
			// is decided.
			boolean indexHandled = (null == counts);
			NamedNodeMap attributes = element.getAttributes();
			int length = attributes.getLength();
			for (int index = 0; length > index; index++) {
				Attr attribute = (Attr) attributes.item(index);
				// Attributes only defaulted by a DTD are skipped.
				if (!attribute.getSpecified())
					continue;
				String attributeName = attribute.getNodeName();
				if (!attributeName.startsWith(namespacePrefix))
					continue;
				// Every prefixed attribute seen is recorded so it can be stripped later if the
				// element stays.
				if (null == attributesToClean)
					attributesToClean = new ArrayList();
				attributesToClean.add(attributeName);
				if (insertAttribute.equals(attributeName)) {
					hasChangeMarker = true;
					doRemove = !doAcceptChange;
				} else if (deleteAttribute.equals(attributeName)) {
					hasChangeMarker = true;
					doRemove = doAcceptChange;
				} else if (null != newContainerAttribute
						&& newContainerAttribute.equals(attributeName)) {
					// new-container unwraps when doAcceptChange differs from whether the value is
					// true (case ignored): value true keeps the element on accept and unwraps it
					// on reject, any other value does the reverse.
					hasChangeMarker = false;
					doRemove = doAcceptChange != "true"
							.equalsIgnoreCase(attribute.getNodeValue());
				} else if (newAttributesAttribute.equals(attributeName)) {
					String attributeString = attribute.getValue();
					if (0 <= attributeString.length())
						updateAttributeMap(attributeString,
								(newAttributes = new LinkedHashMap()), true);
				} else if ("rodiff:old-attributes".equals(attributeName)) {
					String attributeString = attribute.getValue();
					if (0 <= attributeString.length())
						updateAttributeMap(attributeString,
								(oldTagAttributes = new LinkedHashMap()), true);
				} else if (!indexHandled
						&& indexAttribute.equals(attributeName)) {
					// Only the first index attribute met is added to counts.
					indexHandled = true;
					parseIndexRange(attribute.getValue(), counts);
					if (doRemove)
						break;
				}
				// Once the element is going away and its index is read, the remaining attributes
				// do not matter.
				if (doRemove && indexHandled)
					break;
			}
			// Stripping happens after the loop so removals do not shift the live attribute map
			// being read by position.
			if (!doRemove && null != attributesToClean) {
				int count = attributesToClean.size();
				while (0 < count--)
					element.removeAttribute((String) attributesToClean
							.get(count));
			}
		}
		// A marked element that is removed takes its whole subtree; a marked element that stays
		// has its children left untouched, as they are not visited.
		if (hasChangeMarker) {
			if (doRemove) {
				Node parent = element.getParentNode();
				parent.removeChild(element);
				element = null;
			}
		} else {
			Node nextNode;
			if (null != attributesToClean) {
				// On reject, attributes the change added are removed and old values put back; e.g.
				// new ' class="a" id="b"' with old ' class="c"' removes id and sets class back to
				// c.
				if (!doAcceptChange) {
					if (null != newAttributes) {
						// Names also present in the old map are not removed, since they are reset
						// just below.
						if (null != oldTagAttributes)
							newAttributes.keySet().removeAll(
									oldTagAttributes.keySet());
						if (0 < newAttributes.size()) {
							Iterator keyItor = newAttributes.keySet()
								.iterator();
							while (keyItor.hasNext())
								element.removeAttribute((String) keyItor.next());
						}
					}
					if (null != oldTagAttributes) {
						Iterator entryItor = oldTagAttributes.entrySet()
							.iterator();
						while (entryItor.hasNext()) {
							Map.Entry attrEntry = (Map.Entry) entryItor.next();
							element.setAttribute((String) attrEntry.getKey(),
									(String) attrEntry.getValue());
						}
					}
				}
				if (null != newTagName) {
					Element newElement = element.getOwnerDocument()
					.createElement(newTagName);
					(nextNode = element.getParentNode()).insertBefore(
							newElement, element);
					moveChildren(element, newElement, null);
					if (element.hasAttributes()) {
						NamedNodeMap attributes = element.getAttributes();
						int count = attributes.getLength();
						while (0 < count--) {
							Attr attribute;
							if ((attribute = (Attr) attributes.item(count))
									.getSpecified())
								newElement.setAttributeNode(attribute);
						}
					}
					nextNode.removeChild(element);
					element = newElement;
				}
			}
			// Children are processed last to first: a child may be removed or replaced by its own
			// children, which shifts only positions already visited.
			if (element.hasChildNodes()) {
				NodeList subList = element.getChildNodes();
				int count = subList.getLength();
				while (0 < count--) {
					nextNode = subList.item(count);
					switch (nextNode.getNodeType()) {
					case Node.ELEMENT_NODE:
						Element elementNode = (Element) nextNode;
						RodiffUtils.applyChangeElement(elementNode,
								doAcceptChange, counts);
						break;
					case Node.PROCESSING_INSTRUCTION_NODE:
					case Node.COMMENT_NODE:
					case Node.CDATA_SECTION_NODE:
						// Processing instructions, comments and CDATA may carry markers in their
						// text.
						RodiffUtils.applyChangeInstruction(nextNode,
								doAcceptChange, counts);
						break;
					}
				}
			}
			// Unwrap: the children move in front of the element, the element is removed, and null
			// is returned.
			if (doRemove) {
				nextNode = element.getParentNode();
				RodiffUtils.moveChildren(element, nextNode, element);
				nextNode.removeChild(element);
				element = null;
			}
		}
		return element;
	}

	/**
	 * Checks an attribute string that mentions colspan or rowspan against
	 * the span attribute names.
	 */
	public static boolean hasSpanAttribute(String attributeName) {
		// The substring test is a quick filter before the string is parsed.
		if (null != attributeName && 0 < attributeName.length())
			if (0 <= attributeName.indexOf("colspan")
					|| 0 <= attributeName.indexOf("rowspan")) {
				// Because this map is unmodifiable, the first remove the parser attempts throws,
				// and matchesAttributeMap then returns true.
				if (null == spanAttributeNames) {
					LinkedHashMap span = new LinkedHashMap(4);
					span.put("colspan", "colspan");
					span.put("rowspan", "rowspan");
					spanAttributeNames = Collections.unmodifiableMap(span);
				}
				return matchesAttributeMap(attributeName, spanAttributeNames);
			}
		return false;
	}

	/**
	 * Removes the attributes of the string from the map.
	 * 
	 * @return true if the map could not be modified or is empty afterwards
	 */
	public static boolean matchesAttributeMap(String attributeString,
			Map attributeMap) {
		try {
			// Mutates the caller's map; e.g. a map {colspan, rowspan} given 'colspan="2"
			// rowspan="3"' is left empty, so the result is true.
			updateAttributeMap(attributeString, attributeMap, false);
		} catch (UnsupportedOperationException exception) {
			return true;
		}
		return attributeMap.isEmpty();
	}

	/**
	 * Adds the attributes of a string like name="value" to the map, or
	 * removes them from it.
	 */
	public static void updateAttributeMap(String attributeString,
			Map attributeMap, boolean doAdd) {
		// quick exit if null
		if (null == attributeString || null == attributeMap)
			return;
		// get trimmed string so nothing at beginning or end
		String attribs = attributeString.trim();
		// find the first equals sign
		int equals = attribs.indexOf('=');
		// if there wasn't an equals sign exit
		if (equals == -1)
			return;
		// get attribute
		String attr = attribs.substring(0, equals);
		// get quote
		char quote = attribs.charAt(equals + 1);
		// Expects the quote right after '=' and a matching closing quote; the name is everything
		// before the first '='.
		String quoteStr = null;
		// A value may be quoted with an entity such as &quot;, taken up to its semicolon:
		// b=&quot;2&quot; gives the quote &quot; and the value 2.
		if (quote == '&') {
			quoteStr = attribs.substring(equals + 1, attribs
					.indexOf(';', equals + 1) + 1);
		} else {
			quoteStr = new String(new char[] { quote });
		}
		// get the rest
		String rest = attribs.substring(equals + quoteStr.length() + 1);
		// find the close quote
		int cEquals = rest.indexOf(quoteStr);
		// get the value
		String value = rest.substring(0, cEquals);
		// if the attribute name is valid add it to or remove it from the map
		if (attr.length() > 0) {
			// Each call handles one pair and recurses on the remainder, so depth grows with the
			// number of pairs; a pair with an empty name is skipped.
			if (doAdd)
				attributeMap.put(attr, value);
			else
				attributeMap.remove(attr);
		}
		// get the rest
		String rest2 = rest.substring(cEquals + quoteStr.length());
		// if there is no rest then we are done
		if (rest2.length() > 0)
			// otherwise handle the rest
			updateAttributeMap(rest2, attributeMap, doAdd);
	}

	/**
	 * Writes a name="value" list to the writer with one leading space per pair, dropping pairs
	 * named attributeName and keeping each pair's own quote; e.g. 'a="1" b="2"' without b writes '
	 * a="1"'. The string must hold at least one pair, as parsing starts at the first '='.
	 */
	public static void writeAttributesExcept(String attributeString, String attributeName, StringWriter writer) {
		// get trimmed string so nothing at beginning or end
		String attribs = attributeString.trim();
		// find the first equals sign
		int equals = attribs.indexOf('=');
		// get attribute
		String attr = attribs.substring(0, equals);
		// get quote
		char quote = attribs.charAt(equals + 1);
		String quoteStr = null;
		if (quote == '&') {
			quoteStr = attribs.substring(equals + 1, attribs
					.indexOf(';', equals + 1) + 1);
		} else {
			quoteStr = new String(new char[] { quote });
		}
		// get the rest
		String rest = attribs.substring(equals + quoteStr.length() + 1);
		// find the close quote
		int cEquals = rest.indexOf(quoteStr);
		// get the value
		String value = rest.substring(0, cEquals);
		// get the rest
		String rest2 = rest.substring(cEquals + quoteStr.length());
		// write the attribute unless it is the excluded one
		if (!attr.equals(attributeName)) {
			// Every pair with the excluded name is dropped, not only the first.
			writer.write(' ');
			writer.write(attr);
			writer.write('=');
			writer.write(quoteStr);
			writer.write(value);
			writer.write(quoteStr);
		}
		// if there is no rest then we are done
		if (rest2.length() > 0)
			// otherwise write the rest
			writeAttributesExcept(rest2, attributeName, writer);
	}

	/**
	 * Reads the index attribute as a long: -1 when absent or empty, while a non-numeric value
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public static long getIndex(HtmlElement element) {
		String temp;
		long index = -1;
		if (null != (temp = element.getAttributes().getProperty(indexAttribute))
				&& 0 < temp.length())
			index = Long.parseLong(temp);
		return index;
	}

	/**
	 * Same as getIndex, for the group attribute.
	 */
	public static long getGroup(HtmlElement element) {
		if (null == groupAttribute)
			return RodiffUtils.getIndex(element);
		String temp;
		long index = -1;
		if (null != (temp = element.getAttributes().getProperty(groupAttribute))
				&& 0 < temp.length())
			index = Long.parseLong(temp);
		return index;
	}
	
	/**
	 * Index in marker text such as "delete7 x": the digits after the prefix up to the first space,
	 * here 7. Text not starting with insert is read with the delete prefix length. Returns -1 for
	 * null, unchanged markers, no space after the prefix, nothing between prefix and space, or
	 * non-numeric digits.
	 */
	public static long parseChangeIndex(String changeContent) {
		long index = -1L;
		if (null != changeContent && !changeContent.startsWith(unchangedPrefix)) {
			int start;
			start = changeContent.startsWith(insertPrefix) ? insertPrefixLength
					: deletePrefixLength;
			int stop;
			if (start < (stop = changeContent.indexOf(space)))
				try {
					index = Long.parseLong(changeContent.substring(start, stop));
				} catch (Exception exception) {
					index = -1L;
				}
		}
		return index;
	}

	/**
	 * Walks a DOM subtree in document order, keeping the child index of
	 * each level on a stack.
	 */
	public static class NodeCursor {

		private Node parent;

		/**
		 * Last node returned; null after removeCurrent, after advanceSibling, or at the end of the
		 * walk.
		 */
		private Node current;

		/**
		 * childIndexes is a stack growing toward index 0: childIndexes[depth] is the position of
		 * current within parent, and depth equal to the array length means the cursor is at the
		 * start node's level.
		 */
		private int depth = 4;

		private int[] childIndexes = new int[depth];

		/**
		 * Maps a node to the array registered for it by putNodes.
		 */
		private HashMap nodeArrays;

		/**
		 * Starts on node itself; the first next() moves to its first child, so the start node is
		 * never returned.
		 */
		public NodeCursor(Node node) {
			current = parent = node;
		}

		Node current() {
			return current;
		}

		/**
		 * The child index is not advanced, so the next call to next() reads the same position,
		 * which now holds the removed node's next sibling.
		 */
		public Node removeCurrent() {
			Node result;
			if (null != current && null != parent) {
				forgetNode(current);
				result = parent.removeChild(current);
				current = null;
			} else
				result = null;
			return result;
		}

		/**
		 * Skips the rest of the current subtree.
		 * 
		 * @return the parent before the step
		 */
		public Node advanceSibling() {
			Node result = parent;
			if (null != parent) {
				// With a current node the walk just skips it; without one it leaves parent and
				// moves past it, so repeated calls climb one level each, returning the node being
				// left.
				if (null != current) {
					forgetNode(current);
					current = null;
				} else {
					forgetNode(parent);
					parent = parent.getParentNode();
					depth++;
				}
				// Past the start node's level nothing is left, so the walk ends.
				if (depth < childIndexes.length)
					childIndexes[depth]++;
				else
					parent = null;
			}
			return result;
		}

		public Element nextNamedElement(String elementName) {
			Node result;
			while (null != (result = next())) {
				if ((Node.ELEMENT_NODE == result.getNodeType())
						&& elementName.equals(result.getNodeName()))
					break;
			}
			return (Element) result;
		}

		Node nextMatching(NodeMatcher matcher) {
			Node result;
			while (null != (result = next())) {
				if (matcher.matches(result))
					break;
			}
			return result;
		}

		public Node next() {
			if (null != current) {
				// Depth first: descend into the first child when there is one.
				Node temp = current.getFirstChild();
				if (null != temp) {
					current = temp;
					parent = current.getParentNode();
					// Example: an array of length 4 at depth 0 becomes length 8 with the old
					// entries at 4 to 7 and depth 4, and the new level then goes at 3.
					if (0 >= depth) {
						// grow the index stack towards the front
						int[] newIndexes = new int[2 * (depth = childIndexes.length)];
						System.arraycopy(childIndexes, 0, newIndexes, depth,
								depth);
						childIndexes = newIndexes;
					}
					childIndexes[--depth] = 0;
					return current;
				}
				// A leaf: the cursor leaves it and its sibling index moves on.
				forgetNode(current);
				current = null;

				if (depth < childIndexes.length)
					childIndexes[depth]++;
				else {
					// The start node had no children, so the walk is over.
					forgetNode(parent);
					parent = null;
				}
			}

			if (null != parent) {
				// Take the next child of parent, or climb while parents are exhausted, forgetting
				// each one left; null is returned once the start node is exhausted.
				for (;;) {
					int childIndex;
					if ((childIndex = childIndexes[depth]) < parent
							.getChildNodes().getLength()) {
						current = parent.getChildNodes().item(childIndex);
						return current;
					}
					forgetNode(parent);

					if (++depth < childIndexes.length) {
						parent = parent.getParentNode();

						childIndexes[depth]++;
					} else {
						parent = null;
						break;
					}
				}
			}

			return current;
		}

		/**
		 * Registers an array whose first node is cleared once the cursor
		 * leaves that node.
		 */
		public Node[] putNodes(Node[] value) {

			Node[] oldValue;
			if (null == nodeArrays)
				nodeArrays = new HashMap();
			// Keyed by value[0], so value needs at least one slot; a second array for the same
			// node replaces the first, which is returned.
			oldValue = (Node[]) nodeArrays.put(value[0], value);

			return oldValue;
		}

		/**
		 * Called whenever the walk leaves a node: drops its entry and clears slot 0 of the
		 * registered array, so a holder sees null once the cursor is past that node.
		 */
		private Node forgetNode(Node node) {
			Object value;
			if (null != nodeArrays && !nodeArrays.isEmpty()
					&& null != (value = nodeArrays.remove(node)))
				((Node[]) value)[0] = null;
			return node;

		}
	}

	/**
	 * Predicate used by nextMatching and collectMatching.
	 */
	interface NodeMatcher {
		boolean matches(Node node);
	}

	/**
	 * Default matcher: an element matches when findChangeMarker finds something, and every
	 * processing instruction, comment or CDATA node matches whatever its text; matchedNode keeps
	 * the marker found by the last call.
	 */
	private static class ChangeNodeMatcher implements NodeMatcher {

		Node matchedNode;

		public boolean matches(Node node) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				matchedNode = findChangeMarker((Element) node);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
			case Node.COMMENT_NODE:
			case Node.CDATA_SECTION_NODE:
				matchedNode = node;
				break;
			default:
				matchedNode = null;
			}
			return null != matchedNode;
		}

	}

	/**
	 * @return the element itself if it is a change wrapper, else its first
	 *         specified change attribute, or null
	 */
	public static Node findChangeMarker(Element node) {
		Node result = null;
		String nodeName;
		if (emptyValue.equals(nodeName = node.getNodeName())
				|| delTagName.equals(nodeName))
			result = node;
		else {
			Attr attribute;
			if (node.hasAttributes()) {
				NamedNodeMap attributes;
				int count = (attributes = node.getAttributes()).getLength();
				// Scans from the end of the attribute map, so with several prefixed attributes the
				// one last in map order is returned; any prefixed name counts, index included.
				while (0 < count--)
					if ((attribute = (Attr) attributes.item(count))
							.getSpecified()
							&& attribute.getName().startsWith(namespacePrefix)) {
						result = attribute;
						break;
					}
			}
		}
		return result;
	}
	
	/**
	 * Adds to target every node below source, in document order, that the matcher accepts (the
	 * change matcher when null); source itself is not visited. Returns how many were added.
	 */
	public static int collectMatching(Node source, Collection target, NodeMatcher matcher) {
		if (null == matcher) matcher = new ChangeNodeMatcher();
		Node node;
		int count = 0;
		for (NodeCursor nodeCursor = new NodeCursor(source); null != (node = nodeCursor.nextMatching(matcher)); count++) {
			target.add(node);
		}
		return count;
	}
	
	/**
	 * True only when the attribute exists and was set on the element rather than defaulted.
	 */
	public static boolean hasSpecifiedAttribute(Element element, String attrName) {
		boolean result = false;
		Attr attribute;
		if (null != (attribute = element.getAttributeNode(attrName))) result = attribute.getSpecified();
		return result;
	}
}
