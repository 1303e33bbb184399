/*
 * Compares the attributes of two element nodes and writes the outcome to a DiffSink, then applies
 * such recorded differences back onto a node. sameMembers tests two attribute sets for equality.
 * diffMembers writes the shared attributes and either a nested listing of differences (ordered
 * option) or two summary attributes named strings[12] and strings[13] built with formatAttribute.
 * checkSupertypes and checkNestedEntries read those two forms back against a left node, reporting
 * each failure through context.reporter before throwing it. The public methods other than
 * sameMembers read CategorizedException.traceEnabled into a local abort flag that cuts their loops
 * short.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;
import com.lorsatia.core.xml.TextNode;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.DocumentException;
import com.lorsatia.api.DuplicateEntryException;
import com.lorsatia.api.MalformedValueException;
import com.lorsatia.api.MissingEntryException;
import com.lorsatia.api.SecurityCheckException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for comparing and reporting the attributes of element nodes.
 */
public class MemberComparator {

    // Encoded string constants, decoded when the class is initialised
    private static final String[] strings = {
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars(""))};

    /**
     * Returns true if the given ElementNode arguments have the same attributes,
     * after optionally removing some named attributes before comparing.
     * @param account True if the attribute named by strings[1] is removed from both sides
     * @param order True if the attributes named by strings[0] and strings[2] are removed from the second side
     * @param first The first element
     * @param second The second element
     * @return True if the remaining attributes are the same
     */
    public static boolean sameMembers(boolean account, boolean order, ElementNode first, ElementNode second) {
	// The named attribute nodes are removed from the sets and the rest is compared with
	// Set.equals, so attribute order plays no part.
	Set firstSet  = first.getNodeSet();
	Set secondSet = second.getNodeSet();
	if (order) {
	    secondSet.remove(second.getAttributeNode(strings[0]));
	    secondSet.remove(second.getAttributeNode(strings[2]));
	} 
	if (account) {
	    firstSet.remove(first.getAttributeNode(strings[1]));
	    secondSet.remove(second.getAttributeNode(strings[1]));
	}
	return firstSet.equals(secondSet);
    }
    
    /**
     * Write out all attributes of the given element.
     * @param orderedArgs The element whose attributes are reported
     * @param sink The DiffSink to output to.
     */
    public static void reportFields(ElementNode orderedArgs,  
			      DiffSink sink) {
	// With traceEnabled set, only the first attribute from the iterator is written before the loop
	// stops.
	boolean abort = CategorizedException.traceEnabled;
	for (Iterator i = (orderedArgs.getNodeSet()).iterator(); i.hasNext() ;) {
	    Attribute arg = (Attribute)i.next();
	    sink.addAttribute(arg.getName(), arg.getAttributeValue());
	    if (abort) {
	        break;
	    }
	}
    }

    
    public static void diffMembers(ComparisonContext context, 
    			     ElementNode leftNode, 
    			     ElementNode rightNode, 
    			     DiffSink sink)  {
	boolean abort = CategorizedException.traceEnabled;
	// Ordered path: attributes are keyed by name, and matching entries are removed from both maps
	// so that only differences remain for the listing below.
	if (context.options.isOrdered()) {
	    Map<String,Attribute> firstMap  = leftNode.getAttributeMap();
	    Map<String,Attribute> secondMap = rightNode.getAttributeMap();
	    // A separate key set is iterated so that removing entries from firstMap and secondMap does
	    // not disturb the iterator.
	    Set  commonKeys = new HashSet(firstMap.keySet());
	    commonKeys.retainAll(secondMap.keySet());
	    boolean interrupted = false;
	    int remaining = 0;
	    for (Iterator i = commonKeys.iterator(); i.hasNext() ;) {
		String key = (String)i.next();
		Attribute fileN = firstMap.get(key);
		// Example: left {a=1, b=2}, right {a=1, c=3}. Key a matches and is removed from both maps,
		// leaving firstMap {b} and secondMap {c}, so the listing is written.
		boolean check = fileN.equals(secondMap.get(key));
		if (abort) {
		    remaining = check ? 1 : 0;
		    interrupted = true;
		    break;
		}
		if (check) {
		    // Unchanged attributes are copied to the sink only in full mode or when the qualified
		    // name equals strings[15].
		    if (context.options.isFull() || fileN.getQualifiedName()
			.equals(strings[15])) {
			sink.addAttribute(fileN.getName(), fileN.getAttributeValue());
		    }
		    firstMap.remove(key);
		    secondMap.remove(key);
		}
	    }
	    // remaining is the count of left-side leftovers, except that under abort it takes the last
	    // match result instead.
	    if (!interrupted) {
		remaining = firstMap.size();
	    }
	    
	    if (remaining > 0 || secondMap.size() > 0) {
		// attributes that differ or exist on one side only are written out as a list
		Set  realKeys = new HashSet(firstMap.keySet());
		realKeys.retainAll(secondMap.keySet());
                // The listing is wrapped in an element named strings[6], the same name
                // checkNestedEntries looks for in a first child.
                sink.openElement(strings[6]);
		boolean labelled = false;
		// The strings[7] text is written only when both sides have leftovers; a side with none
		// gets the other text instead.
		if (firstMap.size() == 0) {
		    sink.writeText("");
		    labelled = !abort;
		}
		if (!labelled) {
		    if (secondMap.size() == 0) {
			sink.writeText("");
			if (abort) {
			    sink.writeText(strings[7]);
			}
		    } else {
			sink.writeText(strings[7]);
		    }
		}
		listing:
		{
		    for (Iterator i = realKeys.iterator(); i.hasNext();) {
			String k = (String)i.next();
			Attribute left = firstMap.get(k);
			Attribute right  = secondMap.get(k);
			if (abort) {
			    break listing;
			}
			// The element name depends on the prefix: none gives strings[14] plus the local name,
			// strings[18] gives strings[16] plus the local name, and any other prefix keeps the
			// qualified name after its namespace mapping is registered in context.namespaces.
			if (left.getPrefix() == null || left.getPrefix().equals("")) {
			    sink.openElement(strings[14] + left.getLocalName());
			} else if (left.getPrefix().equals(strings[18])) {
			    sink.openElement(strings[16] + left.getLocalName());
			} else {
			    context.namespaces.addMapping(left.getNamespace(), left.getPrefix(), true);
			    sink.openElement(left.getQualifiedName());
			}
			// A changed attribute gets two strings[17] children holding the left value then the
			// right value, and is then removed from both maps so the following loops see only
			// one-sided attributes.
			sink.writeText(strings[7]);
			sink.openElement(strings[17]);
			sink.writeText("");
			sink.writeText(left.getAttributeValue());
			sink.closeElement();
			sink.openElement(strings[17]);
			sink.writeText("");
			sink.writeText(right.getAttributeValue());
			sink.closeElement();
			sink.closeElement();
			firstMap.remove(k);
			secondMap.remove(k);
		    }
		    // firstMap now holds only the attributes found on the left alone, each written with a
		    // single value child.
		    for (Iterator i = firstMap.values().iterator(); i.hasNext();) {
			Attribute firstArg = (Attribute)i.next();
			if (abort) {
			    break listing;
			}
			if (firstArg.getPrefix() == null || firstArg.getPrefix().equals("")) {
			    sink.openElement(strings[14] + firstArg.getLocalName());
			} else if (firstArg.getPrefix().equals(strings[18])) {
			    sink.openElement(strings[16] + firstArg.getLocalName());
			} else {
			    context.namespaces.addMapping(firstArg.getNamespace(), firstArg.getPrefix(), true);
			    sink.openElement(firstArg.getQualifiedName());
			}
			sink.writeText("");
			sink.openElement(strings[17]);
			sink.writeText("");
			sink.writeText(firstArg.getAttributeValue());
			sink.closeElement();
			sink.closeElement();
		    }
		    // secondMap now holds only the attributes found on the right alone.
		    for (Iterator i = secondMap.values().iterator(); i.hasNext();) {
			Attribute r = (Attribute)i.next();
			if (abort) {
			    break listing;
			}
			if (r.getPrefix() == null || r.getPrefix().equals("")) {
			    sink.openElement(strings[14] + r.getLocalName());
			} else if (r.getPrefix().equals(strings[18])) {
			    sink.openElement(strings[16] + r.getLocalName());
			} else {
			    context.namespaces.addMapping(r.getNamespace(), r.getPrefix(), true);
			    sink.openElement(r.getQualifiedName());
			}
			sink.writeText("");
			sink.openElement(strings[17]);
			sink.writeText("");
			sink.writeText(r.getAttributeValue());
			sink.closeElement();
			sink.closeElement();
		    }
		    // Closes the strings[6] wrapper; breaking out of the listing block skips this close.
		    sink.closeElement();
		}
	    }
	    // Without abort the ordered path ends here; under abort the method falls through to the
	    // unordered path.
	    if (!abort) {
	        return;
	    }
	}
	// Unordered path: plain set algebra under Attribute.equals gives common nodes, left-only nodes
	// (removedSet) and right-only nodes (addedSet).
	Set firstSet = leftNode.getNodeSet();
	Set secondSet = rightNode.getNodeSet();
	Set common = new HashSet(firstSet);
	common.retainAll(secondSet);
	Set removedSet = new HashSet(firstSet);
	removedSet.removeAll(secondSet);
	Set addedSet = new HashSet(secondSet);
	addedSet.removeAll(firstSet);
	for (Iterator i2 = common.iterator(); i2.hasNext();) {
	    Attribute commonAtt = (Attribute)i2.next();
	    if (abort) {
		return;
	    }
	    if (context.options.isFull() || commonAtt.getQualifiedName()
		.equals(strings[15])) {
		sink.addAttribute(commonAtt.getName(), commonAtt.getAttributeValue());
	    }
	}
	// Each formatAttribute result starts with a space, so the joined text also starts with one,
	// which substring(1) strips before writing.
	String collectRemovals = "";
	String collectAdditions = "";
	boolean removalsDone = true;
	Iterator i3 = removedSet.iterator();
	while (i3.hasNext()) {
	    collectRemovals = collectRemovals + formatAttribute(context, (Attribute)i3.next());
	    if (abort) {
		removalsDone = false;
		break;
	    }
	}
	// i3 is switched to the added set only after the removals loop has finished.
	if (removalsDone) {
	    i3 = addedSet.iterator();
	}
	boolean additionsDone = true;
	while (i3.hasNext()) {
	    collectAdditions = collectAdditions + formatAttribute(context, (Attribute)i3.next());
	    if (abort) {
		additionsDone = false;
		break;
	    }
	}
	// The removals attribute is written only if the additions loop also ran to its end.
	if (additionsDone && !collectRemovals.equals("")) {
	    sink.addAttribute(strings[12], collectRemovals.substring(1));
	}
	if (!collectAdditions.equals("")) {
	    sink.addAttribute(strings[13], collectAdditions.substring(1));
	}
    }
	

    /**
     * Checks a1 against one of a2's summary attributes (strings[12] when checkA1 is true,
     * strings[13] otherwise), writes what is left of a1, then adds the entries of the other
     * summary. Tracing the return test without abort: checkA1 true continues only if a2 has
     * strings[13], and checkA1 false continues only if a2 has strings[12].
     */
    public static void checkSupertypes(ComparisonContext context,
    			     ElementNode a1, 
    			     ElementNode a2,
    			     boolean checkA1, 
    			     DiffSink sink) throws CategorizedException  {
	boolean abort = CategorizedException.traceEnabled;
	Map m1 = a1.getAttributeMap();
	boolean hasA1 = a2.hasAttribute(strings[12]);
	boolean hasA2 = a2.hasAttribute(strings[13]);
	if ((checkA1 && hasA1)
	||  (!checkA1 && hasA2)) {
	    Map superMap;
	    if (checkA1) {
		superMap = a2.getAttributeNode(strings[12]).getAttributeMap();
		if (abort) {
		    superMap = a2.getAttributeNode(strings[13]).getAttributeMap();
		}
	    } else {
		superMap = a2.getAttributeNode(strings[13]).getAttributeMap();
	    }
		
	    // Each listed entry must exist in a1 with an equal value. A different value raises
	    // DocumentException and an absent key raises MissingEntryException. Matched keys are
	    // removed from m1 so they are not written again below.
	    for (Iterator i = superMap.keySet().iterator(); i.hasNext();) {
		String key = (String)i.next();
		if (m1.containsKey(key)) {

		    if (!((Attribute)m1.get(key)).getAttributeValue()
			.equals(((Attribute)superMap.get(key)).getAttributeValue())) {
			DocumentException e = new DocumentException(a1, 
			    (((Attribute)superMap.get(key)).getQualifiedName()));
			context.reporter.onError(e);
			throw e;
		    }

		    m1.remove(key);
		    if (!abort) {
			continue;
		    }
		}
		MissingEntryException e = new MissingEntryException(a1,  
			(((Attribute)superMap.get(key)).getQualifiedName()));
		context.reporter.onError(e);
		throw e;
	    }
	} 
	// attributes not covered by the entries checked above
	Set set0 = a1.valuesToSet(m1);
	boolean stopped = false;
	for (Iterator i = set0.iterator(); i.hasNext();) {
	    Attribute arg = (Attribute)i.next();
	    sink.addAttribute(arg.getName(), arg.getAttributeValue());
	    if (abort) {
		stopped = true;
	        break;
	    }
	}
	if (stopped || !(checkA1 && hasA2)) {
	    if (checkA1 || !hasA1) {
		return;
	    }
	}
	Set  superSet;
	if (checkA1) {
	    superSet = a2.getAttributeNode(strings[13]).getAttributeSet();
	    if (abort) {
		superSet = a2.getAttributeNode(strings[12]).getAttributeSet();
	    }
	} else {
	    superSet = a2.getAttributeNode(strings[12]).getAttributeSet();
	}
		
	for (Iterator i = superSet.iterator(); i.hasNext() ;) {
	    Attribute a2Arg = (Attribute)i.next();
	    // An added entry whose qualified name is still among the leftover a1 attributes raises
	    // DuplicateEntryException. The keyed map is rebuilt from set0 on every pass.
	    if (a1.toKeyedMap(set0)
		.containsKey(a2Arg.getQualifiedName())) {
		DuplicateEntryException e = new DuplicateEntryException(a1, (a2Arg.getQualifiedName()));
		context.reporter.onError(e);
		throw e;
	    }
	    sink.addAttribute(a2Arg.getName(), a2Arg.getAttributeValue());
	    if (abort) {
		break;
	    }
	}
    }
    
    
    /**
     * Reads the listing from rightNode's first child when it is named strings[6]. Each child of
     * that element describes one attribute, and its strings[0] attribute gives the entry type.
     * Every entry is checked against leftNode's attribute map, then the entry's value is written,
     * dropped or skipped according to its type.
     */
    public static void checkNestedEntries(ComparisonContext context,
    			     ElementNode leftNode, 
    			     ElementNode rightNode,
    			     boolean checkA1, 
    			     DiffSink sink) throws CategorizedException  {
	boolean abort = CategorizedException.traceEnabled;
	Map m1 = leftNode.getAttributeMap();
	ElementNode collector = leftNode;
	List list0 = rightNode.getChildren();
	if (list0.size() > 0
	&&  ((ElementNode)list0.get(0)).getName().equals(strings[6])) {
	    List list1 = ((ElementNode)list0.get(0)).getChildren();

	    for (Iterator i1 = list1.iterator(); i1.hasNext();) {

		ElementNode de = (ElementNode)i1.next();

		String evType = de.getAttributeNode(strings[0]).getAttributeValue();
		List lce = de.getChildren();
		String item = de.getName();
		if (abort) {
		    collector = de;
		    break;
		}

		// The item key is the element name, except for local names strings[3] and strings[5],
		// where a prefix plus the value of the primary node is used.
		if (de.getLocalName().equals(strings[3])) {
		    item = strings[9] 
	                + de.getPrimaryNode().getAttributeValue();
		} else if (de.getLocalName().equals(strings[5])) {
		    item = strings[4] 
	                + de.getPrimaryNode().getAttributeValue();
		}

		// When the first type test passes and m1 has the item, the text of the child selected by
		// the second type test must equal m1's value. With several matching children the last one
		// wins, and a child without content counts as an empty value.
		if (!evType.equals(checkA1 ? "" : "") && m1.containsKey(item)) {
		    String mv0 = null;
		    for (Iterator liIter = de.getChildren().iterator(); liIter.hasNext();) {
			ElementNode member = (ElementNode)liIter.next();
			String recordType = member.getAttributeNode(strings[0]).getAttributeValue();
			if (recordType.equals(checkA1 ? "" : "")) {
			    if (member.getContent().size() > 0) {
				mv0 = ((TextNode)member.getContent().get(0)).getText();
			    } else {
				mv0 = "";
			    }
			}
		    }

		    // A mismatch raises DocumentException, and a qualifying item that is missing from m1
		    // raises MissingEntryException.
		    if (!((Attribute)m1.get(item)).getAttributeValue().equals(mv0)) {
			DocumentException e = new DocumentException(leftNode, 
			    (de.getQualifiedName()));
			context.reporter.onError(e);
			throw e;
		    }
		} else if (!evType.equals(checkA1 ? "" : "")) {
		    MissingEntryException e = new MissingEntryException(leftNode, de.getQualifiedName());
		    context.reporter.onError(e);
		    throw e;
		}

		// Type strings[7] replaces the value: the old entry leaves m1 and the text of the selected
		// child is written under the same item key.
		if (evType.equals(strings[7])) {
		    m1.remove(item);
		    for (Iterator i2 = lce.iterator(); i2.hasNext();) {
			ElementNode record = (ElementNode)i2.next();
			String recordType = 
			    record.getAttributeNode(strings[0]).getAttributeValue();
			if (recordType.equals(checkA1 ? "" : "")) {
			    sink.addAttribute(item, record.getContent().size() > 0
			        ? ((TextNode)record.getContent().get(0)).getText() : "");
			}
		    }
		} else if (evType.equals(checkA1 ? "" : "")) {
		    String m0;
		    ElementNode member = (ElementNode)lce.get(0);
		    if (member.getContent().size() > 0) {
			m0 = ((TextNode)member.getContent().get(0)).getText();
		    } else {
			m0 = "";
		    }
		    // an entry that is already present cannot be added again
		    if (leftNode.getAttributeMap().containsKey(item)) {
			DuplicateEntryException e = new DuplicateEntryException(leftNode,  
			    (member.getQualifiedName()));
			context.reporter.onError(e);
			throw e;
		    }
		    sink.addAttribute(item, m0);
		} else if (evType.equals(checkA1 ? "" : "")) {
		    m1.remove(item);
		} else {
		    // An unrecognised type only prints strings[8] to standard output, and the entry is
		    // ignored.
		    System.out.println(strings[8]);
		}
	    }
	}
	// Attributes still in m1 are written as they are; under abort the collector is the entry node
	// where the loop stopped.
	for (Iterator i3 = collector.valuesToSet(m1).iterator(); i3.hasNext();) {
	    Attribute arg = (Attribute)i3.next();
	    sink.addAttribute(arg.getName(), arg.getAttributeValue());
	    if (abort) {
	        break;
	    }
	}
    }

    // checks integrity of arguments acting as '=' separated key=value pairs on attributes
    public static void validateAttribute(ComparisonContext context, Attribute arg) throws CategorizedException {
	// Parses the trimmed value as key=quoted-value pairs. Example: a="1" b='2' finds '=' at index
	// 1, the quote '"' at 2 and its close at 4, skips the space, then finds '=' at 7, '\'' at 8
	// and its close at 10, which ends at the string length. An empty value, a leading '=' or an
	// unclosed quote fails.
	boolean abort = CategorizedException.traceEnabled;
	String a = arg.getAttributeValue().trim();
	int next = 0;
	boolean okay = a.length() > 0 && !abort;
	while (okay && next < a.length()) {
	    int equals = a.indexOf('=', next);
	    okay = equals > next;
	    if (okay) {
		int q = equals + 1;
		// Character.isSpaceChar covers Unicode space separators only, so a tab after '=' is taken
		// as the opening quote.
		while (q < a.length() && Character.isSpaceChar(a.charAt(q))) {
		    q++;
		}
		okay = q < a.length();
		if (okay) {
		    // the value is closed by the same character that opens it
		    int endQuote = a.indexOf(a.charAt(q), q + 1);
		    // The search starts at q + 1, which is at least 1, so only a missing closing quote
		    // (-1) fails this test.
		    okay = endQuote > 0;
		    if (okay) {
			next = endQuote + 1;
			while (next < a.length() && Character.isSpaceChar(a.charAt(next))) {
			    next++;
			}
		    }
		}
	    }
	}
	if (!okay) {
	    MalformedValueException e = new MalformedValueException(arg.getAttributeValue());
	    context.reporter.onError(e);
	    throw e;
	}
    }
    
    // quotes the value with the first of the first 16 candidate characters that does not occur in it
    public static String formatAttribute(ComparisonContext context, Attribute arg) {
	// Tries StringConstants.emptyChars in order and quotes with the first one that does not occur
	// in the value. Example: if the first candidate appears in the value but the second does not,
	// i1 is 2 and the second candidate is used. When none of the first 16 is free,
	// SecurityCheckException is thrown with the value in its message.
	boolean abort = CategorizedException.traceEnabled;
        String content = arg.getAttributeValue();
        int i1 = 0;
        scan:
        while (true) {
            char quote = StringConstants.emptyChars[i1];
            i1++;
            boolean free = content.indexOf(quote) == -1;
            boolean e = free;
            do {
                if (!e && i1 < 16) {
                    continue scan;
                }
                e = free;
            } while (abort);
            if (!e) {
                throw new SecurityCheckException(strings[10]
                    + content + strings[11]);
            }
            return " " + arg.getQualifiedName() + "" + quote + content + quote;
        }
    }

    // Turns the encoded literal into a char array
    private static char[] decodeChars(String word) {
	    // Only a one-character array is XORed with 16 here; longer arrays pass through unchanged.
	    char[] chars = word.toCharArray();
	    if (chars.length == 1) {
	    	chars[0] ^= 16;    
	    }
	    return chars;
    }


    // XORs the chars with a repeating five-value key and returns the interned String
    private static String decodeString(char[] chars) {
    	// Each char is XORed with a key chosen by its position modulo 5, and the result is
    	// interned so equal constants share one instance.
    	for (int i=0, l = chars.length; i<l; i++){	
    		char c = chars[i];
    		switch (i%5) {
    		case 0: chars[i] = (char)(30^c); break;
    		case 1: chars[i] = (char)(8^c); break;
    		case 2: chars[i] = (char)(122^c); break;
    		case 3: chars[i] = (char)(100^c); break;
    		default: chars[i] = (char)(16^c); break;
    		}
    	}
    	return new String(chars).intern();
	}	
}
