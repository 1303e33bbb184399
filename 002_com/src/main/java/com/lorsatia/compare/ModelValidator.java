/*
 * Validates the elements of a comparison model and compares or aligns the children of two XML
 * trees, writing the results to a DiffSink. validateNode and validateElement walk a model tree and
 * check each element against a fixed set of shapes. Each rejected shape is passed to
 * ctx.reporter.onError and then thrown. diffSequences aligns two child ranges with longestCommon,
 * tries looser equivalences in turn, recurses on the unmatched parts and emits one-sided or
 * matched items through emitItem. Nodes are entered before they are examined and left afterwards,
 * so a normal return keeps each enter/leave pair balanced.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.core.xml.TextNode;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.CardinalityException;
import com.lorsatia.api.ContentMismatchException;
import com.lorsatia.api.AmbiguousMatchWarning;
import com.lorsatia.api.DataNodeMismatchWarning;
import com.lorsatia.api.DuplicateContentException;
import com.lorsatia.api.EmptyRequiredException;
import com.lorsatia.api.ForbiddenContentException;
import com.lorsatia.api.GroupException;
import com.lorsatia.api.KeyMismatchException;
import com.lorsatia.api.PairShapeException;
import com.lorsatia.api.TextNotAllowedException;
import com.lorsatia.api.UnexpectedElementException;
import com.lorsatia.api.UnsupportedModelException;
import com.lorsatia.api.ValueMismatchException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ModelValidator {
	static final int KIND_NONE = 0, KIND_ONE = 1, KIND_TWO = 2, KIND_THREE = 3;

	/**
	 * Lookup table of the names and messages used throughout the class, indexed by position. Each
	 * entry is built at class-load time by toXorChars and then decodeStrings, so the index at a
	 * call site, not the literal, identifies the value.
	 */
	private static final String[] strings = { decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")),
			decodeStrings(toXorChars("")), decodeStrings(toXorChars("")) };

	/**
	 * Enters model, then validates its children through TreeComparer when the element has the
	 * strings[13]/strings[14] name, and otherwise compares them through XmlComparer. leave runs
	 * only when no CategorizedException escapes, so a failing model stays entered.
	 */
	public static void validateNode(ComparisonContext ctx, ElementNode model)
			throws CategorizedException {
		model.enter();
		if (model.isNamed(strings[13], strings[14])) {
			TreeComparer.validateChildren(ctx, model);
			if (CategorizedException.traceEnabled)
				XmlComparer.compareChildren(ctx, model);
		} else {
			XmlComparer.compareChildren(ctx, model);
		}
		model.leave();
	}

	/**
	 * Checks one model element. When it carries the strings[2] attribute, that value picks the
	 * shape rules; otherwise its name must be strings[10] (group pair) or strings[6] (fixed pair).
	 * Every failure is reported to ctx.reporter.onError before it is thrown, so a caller sees it
	 * both through the reporter and as the exception.
	 */
	public static void validateElement(ComparisonContext ctx, ElementNode item)
			throws CategorizedException {
		// prog is a snapshot of the shared trace flag taken at entry; on the path where it is
		// false, each accepted branch leaves the element and returns.
		boolean prog = CategorizedException.traceEnabled;
		item.enter();
		Attribute kindAttr = item.getAttributeNode(strings[2]);
		if (kindAttr != null) {
			String kind = kindAttr.getAttributeValue();
			// The labeled block lets each accepted kind break past the trailing
			// UnexpectedElementException; a kind value that matches none of the tests falls
			// through to it.
			checked: {
				if (kind.equals(strings[7])) {
					boolean ok = false;
					// getEndOffset serves here as a container type: 1 is accepted outright, 2 only
					// with the strings[0] attribute, and any other value fails. In every case the
					// element must also have no children, so a type of 1 with one child still
					// raises CardinalityException.
					int containerType = item.getEndOffset();
					if (containerType == 1) {
						ok = true;
					} else if (containerType == 2) {
						ok = item.hasAttribute(strings[0]);
					}
					if (!(ok && item.getChildren().size() == 0)) {
						CardinalityException ex = new CardinalityException(item
								.getLabel());
						ctx.reporter.onError(ex);
						throw ex;
					}
					if (!prog)
						break checked;
				}
				// For kinds strings[3] and strings[4], a childless element passes only if it
				// carries strings[1] or strings[5]. For example, a childless element with neither
				// attribute raises EmptyRequiredException, whose flag is true when the kind is
				// strings[4].
				if (kind.equals(strings[3]) || kind.equals(strings[4])) {
					boolean emptyTest = item.getChildren().size() == 0;
					if (emptyTest ? item.hasAttribute(strings[1])
							|| item.hasAttribute(strings[5]) : false) {
						emptyTest = false;
					}
					if (!emptyTest) {
					} else {
						EmptyRequiredException ex = new EmptyRequiredException(
								kind.equals(strings[4]), item.getLabel());
						ctx.reporter.onError(ex);
						throw ex;
					}

					// Attribute validation runs after the emptiness check, so a missing body is
					// reported before any attribute problem.
					if (item.hasAttribute(strings[1])) {
						MemberComparator.validateAttribute(ctx, item.getAttributeNode(strings[1]));
					}
					if (item.hasAttribute(strings[5])) {
						MemberComparator.validateAttribute(ctx, item.getAttributeNode(strings[5]));
					}
					// getContent holds text as well as elements. Child elements are validated
					// recursively; text is rejected only under kind strings[4] and only when
					// trimming leaves something, so indentation between children passes.
					for (Iterator it = item.getContent().iterator(); it.hasNext();) {
						Content ch = (Content) it.next();
						if (prog)
							break checked;
						if (ch.isContainer()) {
							validateElement(ctx, (ElementNode) ch);
						} else if (kind.equals(strings[4])
								&& !((TextNode) ch).getText().trim().equals("")) {
							TextNotAllowedException ex = new TextNotAllowedException(
									item.getLabel());

							ctx.reporter.onError(ex);
							throw ex;
						}
					}

					if (!prog)
						break checked;
				}
				// For kinds strings[8] and strings[9], strings[5] is forbidden and strings[1]
				// counts as duplicate content. strings[5] is tested first, so an element carrying
				// both raises ForbiddenContentException.
				if (kind.equals(strings[8]) || kind.equals(strings[9])) {
					if (item.hasAttribute(strings[5])) {
						ForbiddenContentException ex = new ForbiddenContentException(
								item.getLabel());
						ctx.reporter.onError(ex);
						throw ex;
					} else if (item.hasAttribute(strings[1])) {
						DuplicateContentException ex = new DuplicateContentException(
								item.getLabel());
						ctx.reporter.onError(ex);
						throw ex;
					}
					for (Iterator it = item.getChildren().iterator(); it
							.hasNext();) {
						ElementNode ch = (ElementNode) it.next();
						// Each child subtree is scanned by checkChildren, which rejects any nested
						// kind marker below this element.
						checkChildren(ctx, ch);

						if (prog)
							break checked;
					}
					if (!prog)
						break checked;
				}
				UnexpectedElementException ex = new UnexpectedElementException(item
						.getLabel(), kind);
				ctx.reporter.onError(ex);
				throw ex;
			}
			// Reached only after the labeled block accepts the kind.
			if (!prog) {
				item.leave();
				return;
			}
		}
		// An element without the kind attribute is judged by its name alone; a name matching
		// neither pair shape ends in UnsupportedModelException.
		if (item.getName().equals(strings[10])) {
			checkGroupPair(ctx, item);
			if (!prog) {
				item.leave();
				return;
			}
		}
		if (item.getName().equals(strings[6])) {
			checkFixedPair(ctx, item);
			if (!prog) {
				item.leave();
				return;
			}
		}
		UnsupportedModelException ex = new UnsupportedModelException(item
				.getLabel());
		ctx.reporter.onError(ex);
		throw ex;
	}

	/**
	 * The body is empty, so a call has no effect on item or ctx and throws nothing.
	 */
	public static void visitEmpty(ComparisonContext ctx, ElementNode item)
			throws CategorizedException {
	}

	private static void checkChildren(ComparisonContext ctx, ElementNode item)
			throws CategorizedException {
		// Walks the subtree depth-first and throws AmbiguousMatchWarning at the first element
		// carrying the strings[2] attribute. The test follows enter, so the failing element stays
		// entered.
		boolean prog = CategorizedException.traceEnabled;
		item.enter();
		if (item.hasAttribute(strings[2])) {
			AmbiguousMatchWarning warn = new AmbiguousMatchWarning(item
					.getLabel());
			ctx.reporter.onError(warn);
			throw warn;
		}
		for (Iterator it = item.getChildren().iterator(); it.hasNext();) {
			ElementNode ch = (ElementNode) it.next();
			checkChildren(ctx, ch);

			if (prog)
				return;
		}
		item.leave();
	}

	// - - - Test a fixed pair shape model - - - 
	private static void checkFixedPair(ComparisonContext ctx, ElementNode item)
			throws CategorizedException {
		// A fixed pair needs exactly two children: first strings[12], then strings[11]. Each must
		// have an empty node set and exactly one content item; with opt false, an empty child
		// fails.
		boolean ok = item.getChildren().size() == 2;
		if (ok) {
			final List ch = item.getChildren();
			ok = ch.size() == 2;
			if (ok) {
				ok = matchesNode((ElementNode) ch.get(0), strings[12],
						false, false);
				if (ok) {
					ok = matchesNode((ElementNode) ch.get(1), strings[11],
							false, false);
				}
			}
		}
		if (ok) {
		} else {
			PairShapeException ex = new PairShapeException(item.getLabel());
			ctx.reporter.onError(ex);
			throw ex;
		}
	}

	// - - - Test a group pair shape model - - - 
	private static void checkGroupPair(ComparisonContext ctx, ElementNode item)
			throws CategorizedException {
		// A group pair needs strings[40] followed by strings[41]. With noleaf and opt both true,
		// each child may be empty, or may hold a single content item that is a leaf.
		boolean ok = item.getChildren().size() == 2;
		if (ok) {
			final List ch = item.getChildren();
			ok = ch.size() == 2;
			if (ok) {
				ok = matchesNode((ElementNode) ch.get(0), strings[40],
						true, true);
				if (ok)
					ok = matchesNode((ElementNode) ch.get(1), strings[41], true,
							true);
			}
		}
		if (ok) {
		} else {
			GroupException ex = new GroupException(item.getLabel());
			ctx.reporter.onError(ex);
			throw ex;
		}
	}

	/**
	 * Returns false on a name mismatch or a non-empty node set. With no content it returns opt.
	 * Otherwise it needs exactly one content item, and with noleaf set that item must be a leaf.
	 * Example: matching name, empty node set and two content items give false whatever the flags.
	 */
	private static boolean matchesNode(ElementNode item, String name,
			boolean noleaf, boolean opt) {
		final List ch = item.getContent();
		boolean res = item.getName().equals(name);
		if (res) {
			res = item.getNodeSet().size() == 0;
			if (res ? ch.size() == 0 : false)
				return opt;
			else if (res)
				res = ch.size() == 1;
			if (res ? noleaf : false)
				res = ((Content) ch.get(0)).isLeaf();
		}
		return res;
	}

	/**
	 * Names must match first. After that, a leaf ob1 is compared by equals. Two elements that both
	 * have the strings[13]/strings[14] name go to TreeComparer.childrenMatch, and any other pair
	 * of elements, including one where only one side has that name, goes to
	 * XmlComparer.nodesEqual. The three ignore flags pass through unchanged.
	 */
	public static boolean nodesEqual(boolean ignGrow, boolean ignCase,
			boolean ignSpace, Content ob1, Content ob2) {
		if (ob1.hasSameName(ob2)) {
		} else {
			return false;
		}
		// Only ob1 is tested here, so a leaf compared with an element is settled by the leaf's
		// equals.
		if (ob1.isLeaf())
			return ob1.equals(ob2);
		ElementNode item1 = (ElementNode) ob1;
		ElementNode item2 = (ElementNode) ob2;
		if (item1.isNamed(strings[13], strings[14]) ? item2
				.isNamed(strings[13], strings[14]) : false) {
			return TreeComparer.childrenMatch(ignGrow, ignCase, ignSpace,
					item1, item2);
		}
		return XmlComparer.nodesEqual(ignGrow, ignCase, ignSpace, item1,
				item2);
	}

	/**
	 * Both nodes are entered first and left at the end. When both have the data name, TreeComparer
	 * writes the match and the method returns. When only one side does, a DataNodeMismatchWarning
	 * goes to onWarning, is not thrown, and the pair is compared generically through XmlComparer.
	 */
	public static void compareNodes(ComparisonContext ctx, ElementNode item1,
			ElementNode item2, DiffSink out) throws CategorizedException {
		item1.enter();
		item2.enter();
		boolean isData1 = item1.isNamed(strings[13], strings[14]);
		boolean isData2 = item2.isNamed(strings[13], strings[14]);
		if (isData1 ? isData2 : false) {
			TreeComparer.writeMatch(ctx, item1, item2, out);
			if (!CategorizedException.traceEnabled) {
				item1.leave();
				item2.leave();
				return;
			}
		}
		// Only one side is a data node
		if (isData1 || isData2) {
			DataNodeMismatchWarning warn = new DataNodeMismatchWarning(item1, item2);
			ctx.reporter.onWarning(warn);
		}
		XmlComparer.compareNodes(ctx, item1, item2, out);
		item1.leave();
		item2.leave();
	}

	/**
	 * Picks child 0 when shortFirst is set and child 1 otherwise, then reports whether that child
	 * has no children. item needs at least two children when shortFirst is false, or List.get
	 * throws IndexOutOfBoundsException.
	 */
	public static boolean isEmptyChild(ElementNode item, boolean shortFirst) {
		final List ch = item.getChildren();
		final ElementNode partItem = (ElementNode) (shortFirst ? ch.get(0)
				: ch.get(1));
		return partItem.getChildren().size() == 0;
	}

	public static boolean hasEmptyText(ElementNode item, boolean shortFirst) {
		// Reads the strings[15] attribute of item and tests its value against a literal chosen by
		// shortFirst.
		Attribute attr = item.getAttributeNode(strings[15]);
		String val = attr.getAttributeValue();
		return shortFirst ? val.equals("") : val.equals("");
	}

	public static void emitSingle(ElementNode item, boolean shortSecond,
			DiffSink out) throws CategorizedException {
		// Writes the first content item of child 1 when shortSecond is set and of child 0
		// otherwise. The chosen child must have content, and that content must be a TextNode, or
		// the cast fails.
		final List ch = item.getChildren();
		ElementNode shortPart = (ElementNode) (shortSecond ? ch.get(1) : ch
				.get(0));
		TextNode arg = (TextNode) shortPart.getContent().get(0);
		out.writeNode(arg);
	}

	public static void emitSelected(ElementNode item, boolean shortFirst,
			DiffSink out) throws CategorizedException {
		boolean prog = CategorizedException.traceEnabled;
		final List ch = item.getChildren();
		// Dispatches on the item's strings[15] value. For strings[42], it writes the first content
		// of each child whose own strings[15] value matches the literal chosen by shortFirst. For
		// the other accepted values, it writes the first content of child 0. Any other value
		// prints strings[43] to standard output and writes nothing.
		String val = item.getAttributeNode(strings[15]).getAttributeValue();

		if (val.equals(strings[42])) {
			for (Iterator it = ch.iterator(); it.hasNext();) {
				ElementNode pair = (ElementNode) it.next();
				String cls = pair.getAttributeNode(strings[15]).getAttributeValue();
				if (prog)
					return;
				else if (cls.equals(shortFirst ? "" : "")) {
					TextNode chArg = (TextNode) pair.getContent().get(0);
					out.writeNode(chArg);
				}

				if (prog)
					break;
			}
			if (prog)
				;
			else
				return;
		}
		if (val.equals("") || val.equals("")) {
			TextNode arg = (TextNode) ((ElementNode) ch.get(0)).getContent()
					.get(0);
			out.writeNode(arg);

			if (prog)
				;
			else
				return;
		}
		System.out.println(strings[43]);
	}

	public static void matchLeft(ComparisonContext ctx, Content item1,
			ElementNode match, boolean shortFirst, DiffSink out)
			throws CategorizedException {
		match.enter();
		final List ch = match.getChildren();
		Content sourceElt;
		Content keyElt;
		// With shortFirst set, child 0 holds the key and child 1 the source; otherwise the roles
		// swap. Each side uses the first content item of its child.
		if (shortFirst) {
			keyElt = (Content) ((ElementNode) ch.get(0)).getContent().get(0);
			sourceElt = (Content) ((ElementNode) ch.get(1)).getContent()
					.get(0);
			if (CategorizedException.traceEnabled) {
				keyElt = (Content) ((ElementNode) ch.get(1)).getContent().get(
						0);
				sourceElt = (Content) ((ElementNode) ch.get(0)).getContent()
						.get(0);
			}
		} else {
			keyElt = (Content) ((ElementNode) ch.get(1)).getContent().get(0);
			sourceElt = (Content) ((ElementNode) ch.get(0)).getContent()
					.get(0);
		}
		// The key is compared with ignSpace true and the other flags false, so only whitespace
		// differences are tolerated.
		if (nodesEqual(false, false, true, item1, keyElt)) {
		} else {
			((ElementNode) (shortFirst ? ch.get(0) : ch.get(1))).enter();
			// The key-side child is entered before the error is reported and thrown.
			ContentMismatchException warn = new ContentMismatchException(item1,
					keyElt);
			ctx.reporter.onError(warn);
			throw warn;
		}
		// On success, the source content is written as moved on side 1.
		out.writeMovedAt(1, sourceElt);
		match.leave();
	}

	public static void matchRight(ComparisonContext ctx, Content item2,
			ElementNode match, boolean shortFirst, DiffSink out)
			throws CategorizedException {
		match.enter();
		final List ch = match.getChildren();
		ElementNode keyPart;
		ElementNode sourcePart;
		// Key and source children are chosen by position, as in matchLeft.
		if (shortFirst) {
			keyPart = (ElementNode) ch.get(0);
			sourcePart = (ElementNode) ch.get(1);
			if (CategorizedException.traceEnabled) {
				keyPart = (ElementNode) ch.get(1);
				sourcePart = (ElementNode) ch.get(0);
			}
		} else {
			sourcePart = (ElementNode) ch.get(0);
			keyPart = (ElementNode) ch.get(1);
		}
		// item2 must be text, or KeyMismatchException is raised.
		if (item2.isLeaf()) {
		} else {
			KeyMismatchException warn = new KeyMismatchException(item2, keyPart);
			ctx.reporter.onError(warn);
			throw warn;
		}
		final TextNode keyArg = (TextNode) item2;
		// A key child with no children accepts any text. Otherwise the text must equal the key's
		// first content, or ValueMismatchException is raised.
		if (keyPart.getChildren().size() == 0 ? true : keyArg
				.equals((TextNode) keyPart.getContent().get(0))) {
		} else {
			ValueMismatchException warn = new ValueMismatchException(item2,
					keyPart);
			ctx.reporter.onError(warn);
			throw warn;
		}
		// Source text is written only when the source child has children, so an empty source
		// produces no output.
		if (sourcePart.getChildren().size() != 0)
			out.writeNode((TextNode) sourcePart.getContent().get(0));
		match.leave();
	}

	public static void matchKeyed(ComparisonContext ctx, Content item2,
			ElementNode match, boolean shortFirst, DiffSink out)
			throws CategorizedException {
		boolean prog = CategorizedException.traceEnabled;
		match.enter();
		final List ch = match.getChildren();
		ElementNode sourceElt = null;
		ElementNode keyElt = null;
		// Unlike matchLeft and matchRight, key and source children are found by their strings[15]
		// attribute values instead of by position. The continue after a key assignment stops the
		// same child from also being taken as the source. A child matching neither value is
		// ignored.
		for (Iterator it = ch.iterator(); it.hasNext();) {
			ElementNode chElt = (ElementNode) it.next();
			String val = chElt.getAttributeNode(strings[15]).getAttributeValue();
			if (prog)
				break;
			if (val.equals(shortFirst ? "" : "")) {
				keyElt = chElt;

				if (!prog)
					continue;
			}
			if (val.equals(shortFirst ? "" : ""))
				sourceElt = chElt;

			if (prog)
				break;
		}
		// When item2 is not a leaf, keyElt may still be null when it is passed to the exception.
		if (item2.isLeaf()) {
		} else {
			KeyMismatchException warn = new KeyMismatchException(item2, keyElt);
			ctx.reporter.onError(warn);
			throw warn;
		}
		final TextNode keyArg = (TextNode) item2;
		// A missing key child, or one with no children, accepts any text.
		if (keyElt == null ? true : keyElt.getChildren().size() == 0 ? true
				: keyArg.equals((TextNode) keyElt.getContent().get(0))) {
		} else {
			ValueMismatchException warn = new ValueMismatchException(item2,
					keyElt);
			ctx.reporter.onError(warn);
			throw warn;
		}
		// A missing or empty source child writes nothing.
		if (sourceElt == null ? true : sourceElt.getChildren().size() == 0) {
		} else
			out.writeNode((TextNode) sourceElt.getContent().get(0));
		match.leave();
	}

	public static void diffSequences(ComparisonContext ctx, NodeSequence ch1,
			NodeSequence ch2, ElementNode par1, ElementNode par2,
			Set discKeys, DiffSink out) throws CategorizedException {
		// Aligns two child ranges and writes their differences. Matching tries up to four
		// equivalences, each only when the previous one found nothing: exact (only if both ranges
		// hold a marked node), discriminative keys (only when reordering is allowed), relaxed,
		// then attribute-based. Around a match, the parts before and after are diffed recursively
		// when both sides are non-empty, and emitted one-sided otherwise.
		boolean prog = CategorizedException.traceEnabled;
		final boolean ignAttr = ctx.getOptions().ignoreAttributeOrder();
		final boolean ignElt = ctx.getOptions().ignoreElementOrder();
		final boolean ignOrder = ignAttr || ignElt;

		// Boolean.getBoolean is true only when the named system property equals "true", ignoring
		// case, so both trace outputs are off by default.
		final boolean trace = Boolean.getBoolean(strings[36]);
		final boolean traceMatch = Boolean.getBoolean(strings[17]);
		if (trace) {
			System.out.println(strings[25] + par1.getLabel() + " " + ch1.getStart() + strings[26] + (ch1.getStart() + ch1.getLength() - 1) + strings[38] + par2.getLabel() + " " + ch2.getStart() + strings[26] + (ch2.getStart() + ch2.getLength() - 1));
		}

		// Can reorder if both unordered.
		boolean reorder = ignOrder;
		// Reordering needs one of the ignore options and two unordered parents.
		if (reorder) {
			reorder = !par1.isOrdered() && !par2.isOrdered();
		}
		// single is true when at least one range has more than one node. For example, lengths 1
		// and 1 give false, so no key index is built and the key pass is skipped.
		final boolean single = ch1.getLength() > 1 || ch2.getLength() > 1;
		// Discriminative keys are built only while discKeys is null; recursive calls pass the same
		// set down, so sub-ranges reuse it instead of rebuilding both indexes.
		if (discKeys == null && reorder && single && (par1.hasKeys() || par2.hasKeys())) {
			// Collect unique pairs from local index
			final ChildIndex ind1 = new ChildIndex(par1, ignAttr, ignElt);
			final ChildIndex ind2 = new ChildIndex(par2, ignAttr, ignElt);
			if (trace) {
				System.out.println(strings[27] + par1.lookupValue(par1) + strings[38] + par2.lookupValue(par2));
				System.out.println(strings[29] + ind1.describe() + strings[33] + ind2.describe());
			}
			if (traceMatch) {
				System.out.println(strings[35] + ind1.signature() + strings[37] + ind2.signature());
			}
			// paired maps each RankedPair to the number of times the two elements were aligned.
			// selectUnique then keeps at most one pair per element.
			Map paired = new HashMap();
			countCommonPairs(ind1, ind2, paired);
			discKeys = selectUnique(paired);

			if (trace) {
				System.out.println(strings[22] + paired.size());
				System.out.println(strings[24] + discKeys.size());
			}
		}
		final int start1 = ch1.getStart();
		final int start2 = ch2.getStart();
		boolean exact = false;
		Tree match = null;
		// The exact pass runs only when both ranges report a marked node.
		if (ch1.hasMarkedNode() ? ch2.hasMarkedNode() : false) {
			match = longestCommon(ch1, start1, ch2, start2,
					new ExactEquivalence(), new Tree(0, start1, start2, 0));
			if (trace) {
				System.out.print(strings[23] + match.matchCount() + "\n");
				if (match.matchCount() > 0) {
					System.out.println(strings[34] + match.firstStart() + strings[26]
							+ (match.firstEnd() - 1) + strings[39] + match.secondStart() + strings[26]
							+ (match.secondEnd() - 1));
					for (int i = 0; i < match.matchCount();) {
						Content exact1 = ch1.nodeAt(match.firstStart() + i);
						Content exact2 = ch2.nodeAt(match.secondStart() + i);
						System.out.println(strings[21] + exact1.lookupValue(exact1)
								+ (exact1.isLeaf() ? "" + exact1.toString() + "" : "")
								+ strings[30] + exact2.lookupValue(exact2)
								+ (exact2.isLeaf() ? "" + exact2.toString() + "" : ""));
						i++;

						if (prog)
							break;
					}

					if (prog)
						CategorizedException.traceEnabled = !CategorizedException.traceEnabled;
				}
			}
		}
		// Key-based pass: nodes are equivalent when they form one of the discriminative pairs held
		// in discKeys.
		if (match == null ? true : match.matchCount() == 0) {
			if (reorder && single && (par1.hasKeys() || par2.hasKeys())) {
				if (trace)
					System.out.println(strings[28]);
				exact = false;
				// Discriminative keys found above
				match = longestCommon(ch1, start1, ch2, start2,
						new SetEquivalence(discKeys), new Tree(0, start1,
								start2, 0));
				if (trace) {
					System.out.print(strings[31] + match.matchCount() + "\n");
					if (match.matchCount() > 0) {
						System.out.println(strings[34] + match.firstStart() + strings[26]
								+ (match.firstEnd() - 1) + strings[39] + match.secondStart() + strings[26]
								+ (match.secondEnd() - 1));
						for (int i = 0; i < match.matchCount();) {
							Content exact1 = ch1.nodeAt(match.firstStart()
									+ i);
							Content exact2 = ch2.nodeAt(match.secondStart()
									+ i);
							System.out.println(strings[21] + exact1.lookupValue(exact1) + (exact1.isLeaf() ? "" + exact1.toString() + "": "")
									+ strings[30] + exact2.lookupValue(exact2) + (exact2.isLeaf() ? "" + exact2.toString() + "": ""));
							i++;

							if (prog)
								break;
						}
					}
				}
			}
		}
		// Relaxed pass, tried only when no earlier pass matched.
		if (match == null ? true : match.matchCount() == 0) {
			exact = false;
			match = longestCommon(ch1, start1, ch2, start2,
					new RelaxedEquivalence(), new Tree(0, start1, start2, 0));
			if (trace) {
				System.out.print(strings[32] + match.matchCount() + "\n");
				if (match.matchCount() > 0) {
					System.out.println(strings[34] + match.firstStart() + strings[26]
							+ (match.firstEnd() - 1) + strings[39] + match.secondStart() + strings[26]
							+ (match.secondEnd() - 1));
					for (int i = 0; i < match.matchCount();) {
						Content exact1 = ch1.nodeAt(match.firstStart() + i);
						Content exact2 = ch2.nodeAt(match.secondStart() + i);
						System.out.println(strings[21] + exact1.lookupValue(exact1)
								+ (exact1.isLeaf() ? "" + exact1.toString() + "" : "")
								+ strings[30] + exact2.lookupValue(exact2)
								+ (exact2.isLeaf() ? "" + exact2.toString() + "" : ""));
						i++;

						if (prog)
							break;
					}
				}
			}
		}
		// Attribute pass, the last equivalence tried.
		if (match == null ? true : match.matchCount() == 0) {
			exact = false;
			match = longestCommon(ch1, start1, ch2, start2,
					new AttributeEquivalence(), new Tree(0, start1, start2, 0));
			if (trace) {
				System.out.print(strings[20] + match.matchCount()
						+ "\n");
				if (match.matchCount() > 0) {
					System.out.println(strings[34] + match.firstStart() + strings[26]
							+ (match.firstEnd() - 1) + strings[39] + match.secondStart() + strings[26]
							+ (match.secondEnd() - 1));
					for (int i = 0; i < match.matchCount();) {
						Content exact1 = ch1.nodeAt(match.firstStart() + i);
						Content exact2 = ch2.nodeAt(match.secondStart() + i);
						System.out.println(strings[21] + exact1.lookupValue(exact1)
								+ (exact1.isLeaf() ? "" + exact1.toString() + "" : "")
								+ strings[30] + exact2.lookupValue(exact2)
								+ (exact2.isLeaf() ? "" + exact2.toString() + "" : ""));
						i++;

						if (prog)
							break;
					}
				}
			}
		}
		// With no match, nodes are paired by position up to the shorter length and compared
		// through XmlComparer. Extra first-range nodes are emitted with side 0, mode 2, and extra
		// second-range nodes with side 1, mode 1. Example: lengths 3 and 5 compare 3 pairs, then
		// emit 2 second-range items.
		if (match.matchCount() == 0) {
			// No matches: align position by position
			final int matchable = ch1.getLength() <= ch2.getLength() ? ch1.getLength()
					: ch2.getLength();
			for (int i = 0; i < matchable;) {
				Content exact1 = ch1.nodeAt(i + ch1.getStart());
				Content exact2 = ch2.nodeAt(i + ch2.getStart());
				XmlComparer.compareNodes(ctx, exact1, exact2, out);
				i++;

				if (prog)
					break;
			}
			if (matchable < ch1.getLength()) {
				// out of range in one or other case
				for (int i = matchable;
					i < ch1.getLength();) {
					Content exact1 = ch1.nodeAt(i + ch1.getStart());
					emitItem(0, exact1, out, 2);
					i++;

					if (prog)
						return;
				}
			}
			if (matchable < ch2.getLength()) {
				for (int i = matchable;
					i < ch2.getLength();) {
					Content exact2 = ch2.nodeAt(i + ch2.getStart());
					emitItem(1, exact2, out, 1);
					i++;

					if (!prog)
						;
					else {
						return;
					}
				}

			}
			return;
		}

		// Got a match!
		final int pre1 = match.firstStart() - ch1.getStart();
		final int pre2 = match.secondStart() - ch2.getStart();
		if (pre1 > 0 || pre2 > 0) {
			// When both prefixes are non-empty they are diffed recursively; otherwise only one
			// side has leftovers, which are emitted one-sided.
			if (pre1 > 0 ? pre2 > 0 : false) {
				NodeSequence seq1 = new NodeRange(ch1, ch1.getStart(), pre1);
				NodeSequence seq2 = new NodeRange(ch2, ch2.getStart(), pre2);
				diffSequences(ctx, seq1, seq2, par1, par2, discKeys, out);
			} else if (pre1 > 0) {
				for (int i = 0; i < pre1;) {
					Content exact1 = ch1.nodeAt(i + ch1.getStart());
					emitItem(0, exact1, out, 2);
					i++;

					if (prog)
						break;
				}
			} else {
				for (int i = 0; i < pre2;) {
					Content exact2 = ch2.nodeAt(i + ch2.getStart());
					emitItem(1, exact2, out, 1);
					i++;

					if (prog)
						break;
				}
			}
		}
		if (exact) {
			for (int i = 0; i < match.matchCount();) {
				Content exact1 = ch1.nodeAt(match.firstStart() + i);
				emitItem(0, exact1, out, 0);
				i++;

				if (prog)
					break;
			}
		} else {
			// A pair matched under a looser equivalence may still differ. A strictly equal pair is
			// emitted once with mode 0; any other pair is compared in detail through XmlComparer.
			for (int i = 0; i < match.matchCount();) {
				Content exact1 = ch1.nodeAt(match.firstStart() + i);
				Content exact2 = ch2.nodeAt(match.secondStart() + i);
				boolean same = nodesEqual(false, false, false, exact1, exact2);

				if (same) {
					emitItem(0, exact1, out, 0);

					if (prog)
						XmlComparer.compareNodes(ctx, exact1, exact2, out);
				} else
					XmlComparer.compareNodes(ctx, exact1, exact2, out);
				i++;

				if (prog)
					break;
			}
		}
		// firstEnd and secondEnd lie one past the last matched index (the trace prints firstEnd -
		// 1 as the last). For example, a range ending at 10 with a match ending at 8 leaves fin1 =
		// 2 nodes, at indexes 8 and 9.
		final int fin1 = ch1.getEnd() - match.firstEnd();
		final int fin2 = ch2.getEnd() - match.secondEnd();
		if (fin1 > 0 || fin2 > 0) {
			final int end1 = match.firstEnd();
			final int end2 = match.secondEnd();

			// When both suffixes are non-empty, they are diffed recursively and the method
			// returns; otherwise the single non-empty suffix is emitted below.
			if (fin1 > 0 ? fin2 > 0 : false) {
				final NodeSequence seq1 = new NodeRange(ch1, end1, fin1);
				final NodeSequence seq2 = new NodeRange(ch2, end2, fin2);
				diffSequences(ctx, seq1, seq2, par1, par2, discKeys, out);
				if (prog)
					;
				else
					return;
			}
			if (fin1 > 0) {
				for (int i = 0; i < fin1;) {
					Content exact1 = ch1.nodeAt(i + end1);
					emitItem(0, exact1, out, 2);
					i++;

					if (prog)
						return;
				}
				if (prog)
					;
				else
					return;
			}
			for (int i = 0; i < fin2;) {
				Content exact2 = ch2.nodeAt(i + end2);
				emitItem(1, exact2, out, 1);
				i++;

				if (!prog)
					;
				else
					break;
			}
		}
	}

	// - - - Count how often each pair of elements is aligned - - -
	private static void countCommonPairs(ChildIndex ch1, ChildIndex ch2, Map cont) {
		// Aligns the two indexes with a null equivalence and counts each aligned element pair in
		// cont: an existing key is incremented and a new one starts at 1. It then recurses on the
		// prefix and suffix pairs when both sides are non-empty, the same divide step that
		// diffSequences uses.
		boolean prog = CategorizedException.traceEnabled;

		final boolean traceMatch = Boolean.getBoolean(strings[17]);
		final int start1 = ch1.getStart();
		final int start2 = ch2.getStart();
		Tree match = longestCommon(ch1, start1, ch2, start2, null, new Tree(
				0, start1, start2, 0));
		if (match.matchCount() == 0)
			return;
		final int from1 = match.firstStart();
		final int from2 = match.secondStart();
		if (traceMatch) {
			System.out.println(strings[18] + from1 + strings[19] + from2 + strings[16] + match.matchCount());
		}
		for (int i = 0; i < match.matchCount();) {
			// The casts assume that every aligned node in a ChildIndex is an ElementNode.
			ElementNode exact1 = (ElementNode) ch1.nodeAt(from1 + i);
			ElementNode exact2 = (ElementNode) ch2.nodeAt(from2 + i);
			RankedPair key = new RankedPair(exact1, exact2);
			boolean matchRemove = cont.containsKey(key);
			if (prog)
				break;
			if (matchRemove) {
				int eq = ((Integer) cont.get(key)).intValue();
				eq++;
				cont.put(key, new Integer(eq));
			} else {
				cont.put(key, new Integer(1));
			}
			i++;
		}

		// Recurse on the left out elements
		final int pre1 = match.firstStart() - ch1.getStart();
		final int pre2 = match.secondStart() - ch2.getStart();
		if (pre1 > 0 && pre2 > 0) {
			countCommonPairs(new ChildIndex(ch1.getStart(), pre1, ch1),
					new ChildIndex(ch2.getStart(), pre2, ch2), cont);
		}
		final int fin1 = ch1.getEnd() - match.firstEnd();
		final int fin2 = ch2.getEnd() - match.secondEnd();
		if (fin1 > 0 && fin2 > 0) {
			countCommonPairs(new ChildIndex(match.firstEnd(), fin1, ch1),
					new ChildIndex(match.secondEnd(), fin2, ch2), cont);
		}
	}

	/**
	 * Copies each count into its pair's rank and sorts the pairs in a TreeSet by RankedPair's
	 * ordering. Pairs that compare equal under that ordering collapse into one TreeSet entry.
	 */
	private static Set selectUnique(Map cont) {
		final boolean prog = CategorizedException.traceEnabled;

		final boolean traceMatch = Boolean.getBoolean(strings[17]);
		if (traceMatch) {
			System.out.println(strings[45] + cont);
		}
		SortedSet ranks = new TreeSet();
		Set common = new HashSet();
		for (Iterator it = cont.keySet().iterator(); it.hasNext();) {
			RankedPair key = (RankedPair) it.next();
			int eq = ((Integer) cont.get(key)).intValue();
			key.setRank(eq);
			ranks.add(key);
			if (prog)
				break;
		}

		// Keep each element in at most one pair, in rank order
		Set elt1 = new HashSet();
		Set elt2 = new HashSet();
		// Greedy pass in rank order: a pair is kept only when neither of its elements is already
		// in a kept pair, so each element ends up in at most one returned pair.
		for (Iterator it = ranks.iterator(); it.hasNext();) {
			RankedPair rp = (RankedPair) it.next();
			boolean matchRemove = elt1.contains(rp.getFirst());
			if (prog)
				break;
			if (matchRemove ? true : elt2.contains(rp.getSecond())) {
			} else {
				elt1.add(rp.getFirst());
				elt2.add(rp.getSecond());
				common.add(rp);
			}

			if (prog)
				break;
		}
		if (traceMatch)
			System.out.println(strings[44] + common);
		return common;
	}

	protected static Tree longestCommon(NodeSequence ch1, int start1,
			NodeSequence ch2, int start2, NodeEquivalence eq, Tree match) {
		// Delegates to SequenceAligner.align. The match argument seeds the result with a zero
		// count at the two start positions.
		return SequenceAligner.align(ch1, start1, ch2, start2, eq, match);
	}

	public static void emitItem(int side, Content item, DiffSink out,int mode) throws CategorizedException {
		// mode selects the output. Mode 1 is for second-range-only items: writeRange(null, text)
		// for text, writeChildAt for elements. Mode 2 is for first-range-only items:
		// writeRange(text, null) or writeDeletedAt. Any other mode, such as 0, writes text
		// unchanged or calls writeMovedAt. side is used only for elements.
		final boolean prog = CategorizedException.traceEnabled;

		if (item.isLeaf()) {
			if (mode == 1) {
				out.writeRange(null, (TextNode) item);
				if (prog)
					;
				else
					return;
			}
			if (mode == 2) {
				out.writeRange((TextNode) item, null);
				if (prog)
					;
				else
					return;
			}
			out.writeNode((TextNode) item);
			if (prog)
				;
			else
				return;
		}
		if (mode == 1) {
			out.writeChildAt(side, (ElementNode) item);
			if (prog)
				;
			else
				return;
		}
		if (mode == 2) {
			out.writeDeletedAt(side, (ElementNode) item);
			if (prog)
				;
			else
				return;
		}

		out.writeMovedAt(side, (ElementNode) item);
	}

	private static char[] toXorChars(String s) {
		// Returns the characters of s, XORing the single character with 0x15 when s has length
		// one; other lengths pass through unchanged.
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x15;
		}
		return cs;
	}

	private static String decodeStrings(char[] cs) {
		// XORs each character in place with a key that cycles through five values by position
		// (index mod 5). The result is then interned, so equal table entries share one String
		// instance.
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 21;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
