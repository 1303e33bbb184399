/*
 * Represents one HTML tag in the editor's document tree and turns style-sheet rules, inherited
 * fonts and legacy font attributes into a cached character style for it. resolveStyle is the entry
 * point: it clears the element's style, tries class and id rules from the editor's history buffer
 * through matchesRule, falls back to the most specific plain tag rule, and then calls computeFont.
 * computeFont reads the parent's already computed font field, so parents must be resolved before
 * their children. Fonts are shared through two caller-owned tables keyed by the same
 * CharacterStyle clone: one maps to the AWT Font, the other to its FontMetrics. The remaining
 * members walk the parent chain and children, keep text buffers, and compare elements.
 */
package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.document.AttributeTable;
import com.dallator.eop.editor.document.CharacterStyle;
import com.dallator.eop.editor.document.style.DeclarationBlock;
import com.dallator.eop.editor.document.style.Selector2;
import com.dallator.eop.editor.document.style.StyleRule;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.html.HtmlParser;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.ElementList;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An element node carrying a tag name, attributes, a resolved style block, an optional override
 * block and the character style computed from them.
 */
public class HtmlElement extends Node implements Cloneable {
    /**
     * Within this class it is read only by toIndentedString, which writes a slash before the
     * closing bracket.
     */
    boolean selfClosing = false;
    /**
     * Read by isBlockLike, which also treats div as block-like without this flag.
     */
    boolean block = false;
    String tagName;
    /**
     * Created lazily by getAttributes; several members test the field for null directly, so code
     * reading the field can see null where getAttributes would not.
     */
    AttributeTable attributes;
    /**
     * Set by resolveStyle and rewritten by matchesRule and computeFont; resolveStyle leaves it
     * non-null before calling computeFont, which getStyleProperty relies on.
     */
    DeclarationBlock style;
    /**
     * Applied after style in computeFont and consulted first by getStyleProperty, so its
     * declarations win; it also takes part in both equality tests.
     */
    DeclarationBlock overrideStyle;
    /**
     * The three text buffers are created on first append, and their getters report null when a
     * buffer is absent or holds only whitespace.
     */
    StringBuffer prefixText;
    StringBuffer text;
    StringBuffer suffixText;
    /**
     * Holds the cached CharacterStyle instance chosen by computeFont; child elements read this
     * field as their inherited font.
     */
    CharacterStyle font;
    /**
     * Pixel sizes kept as strings in ascending order; createFont looks a size up here to step sub
     * and super text down one entry.
     */
    public static Vector fontSizes;
    /**
     * The replacedTags array lists the tags that are
     * treated as replaced elements.
     *
     * @see #isReplacedTag(java.lang.String)
     */
    public static String[] replacedTags;

    static {
	fontSizes = new Vector();

	// Seven entries; createFont steps down only from index 2 upward, so 10 and 12 are not stepped
	// down.
	fontSizes.addElement("10");	
	fontSizes.addElement("12");	
	fontSizes.addElement("14");	
	fontSizes.addElement("18");	
	fontSizes.addElement("22");	
	fontSizes.addElement("30");	
	fontSizes.addElement("46");

        replacedTags = new String[] {
            "applet",
            "iframe",
            "map",
            "object",
            "script",
        };
    }

    /**
     * Stores the given block as the style by reference; resolveStyle discards it when it runs.
     */
    public HtmlElement(String tagName, DeclarationBlock style) {
        this.tagName = tagName;
        attributes = new AttributeTable();
        this.style = style;
    }

    /**
     * Leaves style null until resolveStyle or setStyle provides one.
     */
    public HtmlElement(String tagName) {
        this.tagName = tagName;
        attributes = new AttributeTable();
        this.style = null;
    }
 
    //check if the element matches any of the rules, return true possibly pushing style information, return false if no match possible
    private boolean matchesRule(StyleRule rule, StyleSheet hb) {
	// Tests one rule against the element's class and id attributes and merges the rule's style
	// into style on success. Elements with neither attribute never match. For each selector, the
	// class value is split on spaces and each token compared, ignoring case, with the selector's
	// first class; the id value is compared token by token exactly. A selector without a class
	// fails against an element that has a class attribute, and likewise for id. When a selector
	// matches and another follows it, an ancestor named by that next selector must exist; finding
	// one ends the loop with a match.
	boolean matchFound = true;
	Node anc = this;
	String attrName;
	StringTokenizer st;
	int i = 0;
	Selector2 nextSelector;
	int occurence;
	Selector2 selector;

	if (attributes.getAttribute("class") == null && attributes.getAttribute("id") == null) {
	    return false;
	}

	// Index i+1 names an element enclosing the one matched at index i, as the ancestor lookup
	// below shows.
	final Selector2[] array = rule.getSelectorArray();
	
	for (i = 0; i < array.length; ++i) {
	    selector = array[i];
	    occurence = 0;
	    // The attribute scan stops at the first token match, so once class or id has matched, the
	    // remaining attributes are not examined for this selector.
	    final Enumeration en = attributes.attributeNames();
            if (en.hasMoreElements()) {
		while (en.hasMoreElements() && occurence == 0) {
		    attrName = (String)en.nextElement();
		    	
		    if (attrName.equals("class")) {
                        if (selector.classCount() != 0) {
                            // Only the selector's first class is compared. Example: class="note
                            // Big" matches a selector whose first class is big, because the
                            // comparison ignores case.
                            st = new StringTokenizer(attributes.getAttribute("class")," ");
                            while (st.hasMoreTokens() && occurence == 0) {
                                if (st.nextToken().equalsIgnoreCase(selector.getFirstClass())) {
                                    occurence = 1;
                                    matchFound = true;
                                }
                            }
                            if (occurence == 0) {
                                matchFound = false;
                            }
                        }else{
                            matchFound = false;
                        }
                    }
		    
		    if (attrName.equals("id")) {
			if (selector.getElementId() != null) {
			    // Unlike the class test this comparison is case-sensitive and keeps scanning after
			    // a matching token.
			    st = new StringTokenizer(attributes.getAttribute("id"), " ");
			    
			    while (st.hasMoreTokens()) {
				if (st.nextToken().equals(selector.getElementId())) {
				    occurence = 1;
				    matchFound = true;
				}
			    } //end of while st has more tokens
			    
			    if (occurence == 0) {
				matchFound = false;
			    }
			    
			}
			else {
			    matchFound = false;
			}
		    } //end of if attrName is id
		} //end of while en has more elements
	    }else{
		// An element with no attributes fails any selector that requires a class or id.
		if (selector.classCount() != 0 || selector.getElementId() != null) {
		    matchFound = false;
		}
	    }
	    
	    if (matchFound) {
                Object o = null;
		if (i < rule.getSelectorArray().length-1) {
		    //look for an enclosing element named by the next selector
		    nextSelector = rule.getSelectorArray()[i+1];
		    // findNextSibling walks the parent chain, so this looks for the nearest enclosing
		    // element with that tag.
		    anc = ((HtmlElement)anc).findNextSibling(nextSelector.getElementName());
		    if (anc == null) {
			matchFound = false;
		    }
		    else {
			break; //found, get out of the damn for loop
		    }
		}
	    }
	    else {
		break; //get out of the damn for loop
	    }
	}
		
	if (matchFound) {
            // An existing style is combined with the inline style recorded for this tag and the
            // rule's style via mergeStyles; with no style yet, the block returned by the rule's
            // getStyle is stored directly.
            if (this.style != null) {
                this.style = StyleSheet.mergeStyles(hb.findInlineStyle(tagName, this.style.getParent().getSelectors()),this.style,rule.getStyle());
            }
            else {
                this.style = rule.getStyle();
            }
        }
	
	return matchFound;
    }

    /**
     * Recomputes style and font from the history buffer's rules and reports whether a rule was
     * applied. Pass one tries inline rules for this tag and pass two all rules for it; in each,
     * the first rule that matchesRule accepts ends the pass. Rules whose first selector has
     * neither class nor id are instead checked by tag names alone, and the most specific one that
     * fits is remembered as a fallback. Universal rules are tried afterwards when the chosen style
     * has specificity 1 and the element has a class or id. computeFont runs last, after style is
     * made non-null.
     */
    public boolean resolveStyle(Hashtable fontTableMap, Hashtable fontMetricsMap, EditorOptions context) {
        
        int i, num;
        Node anc;
        boolean firstPassSuccess = false;
        int secondPassSpecificity;
        boolean allPassSuccess;
        
        // Clearing the previous style keeps matchesRule from merging into declarations left over
        // from an earlier resolution.
        style = null; 
        
        //do a pass with all inline rules
        ElementList rules = context.getHistoryBuffer().getInlineRules(tagName);
        StyleSheet hb = context.getHistoryBuffer();
        
        DeclarationBlock mostRelevantPass1Block = null;
                    
        // A rule must strictly exceed this specificity to replace the fallback, so among equally
        // specific rules the first in list order wins.
        int mostRelevantSpecificity = 0;
        
        if (rules != null) {
            for (num = 0; num < rules.size(); ++num) {
                firstPassSuccess = matchesRule((StyleRule)rules.get(num),hb);
                if (firstPassSuccess) {
                    break;
                }else if (((StyleRule)rules.get(num)).getSpecificity() > mostRelevantSpecificity && ((Selector2)((StyleRule)rules.get(num)).getSelectors().first()).getFirstClass() == null && ((Selector2)((StyleRule)rules.get(num)).getSelectors().first()).getElementId() == null) {
                    // Selector 0 must equal this tag, selector 1 the parent's tag, and so on,
                    // stopping at body. Example: selectors td, tr match a td whose parent is tr,
                    // since i reaches 2, the size; if the parent were body the walk stops at i = 1
                    // and the rule is rejected.
                    ElementList thisSelectors = ((StyleRule)rules.get(num)).getSelectors();
                    anc = this;
                    boolean selectorMatch = true;
                    for (i = 0; anc != null && !((HtmlElement)anc).getTagName().equals("body") && i < thisSelectors.size(); ++i, anc = anc.getParent()) {
                        if (!((Selector2)thisSelectors.get(i)).getElementName().equals(((HtmlElement)anc).getTagName())) {
                            selectorMatch = false;
                        }
                    }
                    // Running out of ancestors before every selector was compared means the chain
                    // was too short, so the rule cannot apply.
                    if (i != thisSelectors.size()) {
                        selectorMatch = false;
                    }
                    if (selectorMatch == true) {
                        //keep going
                        mostRelevantPass1Block = ((StyleRule)rules.get(num)).getStyle();
                        mostRelevantSpecificity = ((StyleRule)rules.get(num)).getSpecificity();
                    }
                }
            }
        }
                
        allPassSuccess = false;
        secondPassSpecificity = 0;
        
        // Pass two runs even after a pass-one match, and a match here merges further into style.
        // Its fallback uses the same slot as pass one, so a fitting rule here replaces a pass-one
        // fallback whenever its specificity beats secondPassSpecificity, which starts at 0.
        rules = context.getHistoryBuffer().getRules(tagName);

        if(rules != null) {
            for (num = 0; num < rules.size(); ++num) {
                allPassSuccess = matchesRule((StyleRule)rules.get(num), hb);
                if (allPassSuccess) {
                    break;
                } else if (((StyleRule)rules.get(num)).getSpecificity() > secondPassSpecificity && ((Selector2)((StyleRule)rules.get(num)).getSelectors().first()).getFirstClass() == null && ((Selector2)((StyleRule)rules.get(num)).getSelectors().first()).getElementId() == null) {

                    ElementList thisSelectors = ((StyleRule)rules.get(num)).getSelectors();
                    anc = this;
                    boolean selectorMatch = true;
                    // Here the walk stops at html rather than body, so selectors can name body
                    // itself.
                    for (i = 0; anc != null && !((HtmlElement)anc).getTagName().equals("html") && i < thisSelectors.size(); ++i, anc = anc.getParent()) {
                        if (!((Selector2)thisSelectors.get(i)).getElementName().equals(((HtmlElement)anc).getTagName())) {
                            selectorMatch = false;
                        }
                    }
                    if (i != thisSelectors.size()) {
                        selectorMatch = false;
                    }
                    
                    if (selectorMatch == true) {
                        mostRelevantPass1Block = ((StyleRule)rules.get(num)).getStyle();
                        secondPassSpecificity = ((StyleRule)rules.get(num)).getSpecificity();
                        //keep going
                    }
                }
            }
        }

        // The remembered block is used only when neither pass matched on class or id.
        if (!allPassSuccess && !firstPassSuccess && mostRelevantPass1Block != null) {
            this.style = mostRelevantPass1Block; 
            allPassSuccess = true;
        }
        
        //See if there were any stylesheet rules match the element
        if (this.style != null && attributes != null) {
            // When the chosen style's owner has specificity 1 and the element carries class or id,
            // universal inline rules are tried. Every rule in the list is tried with no early
            // exit, each match merging into style, and the flag keeps only the last rule's result.
            if (this.style.getParent().getSpecificity() == 1 && (attributes.getAttribute("class") != null || attributes.getAttribute("id") != null)) {
                //do a pass with all inline rules with universal selector
                allPassSuccess = false;
                ElementList rulesInline = context.getHistoryBuffer().getInlineRules("*");
                if (rulesInline != null) {
                    for (num = 0; num < rulesInline.size(); ++num) {
                        allPassSuccess = matchesRule((StyleRule)rulesInline.get(num),hb);
                    }
                }
            }
        }
       
        //See if there were any stylesheet rules match the element
        if (this.style != null && attributes != null) {
            // The condition is read again after the inline universal pass, which may have replaced
            // style and so changed its specificity.
            if (this.style.getParent().getSpecificity() == 1 && (attributes.getAttribute("class") != null || attributes.getAttribute("id") != null)) {
                //do a pass with all rules with universal selector
                allPassSuccess = false;
                ElementList rulesLookup = context.getHistoryBuffer().getRules("*");
                if (rulesLookup != null) {
                    for (num = 0; num < rulesLookup.size(); ++num) {
                        allPassSuccess = matchesRule((StyleRule)rulesLookup.get(num),hb);
                    }
                }
            }
        }
        
        //create an empty declaration block in case there is no style
        if (this.style == null) {
            // An empty block keeps style non-null for computeFont and getStyleProperty when no
            // rule applied.
            this.style = new DeclarationBlock(false);
        }

        computeFont(fontTableMap,fontMetricsMap,context);	

        // A restyled block element has its minimum and maximum widths marked stale so they are
        // recomputed.
        if (this instanceof BlockElement) {
            ((BlockElement)this).setMinWidthStale(true);
            ((BlockElement)this).setMaxWidthStale(true);
        }
        // A match in pass one alone leaves this false; the value comes from pass two, the
        // fallback, or the last universal rule tried.
        return allPassSuccess;
    }
 
    /**
     * Creates an empty table on first request, so callers never receive null.
     */
    public AttributeTable getAttributes() {
        if (attributes == null) {
            attributes = new AttributeTable();
        }
        return attributes;
    }
    
    /**
     * The previous table is passed to AttributeTable.clearAttributes before being replaced; the
     * new table is stored by reference.
     */
    public void setAttributes(AttributeTable atable) {
	if (this.attributes != null) {
	    AttributeTable.clearAttributes(this.attributes);
	}

	this.attributes = atable;
    }

    //find occurrences of elements with a certain tag name under the current node
    public ElementList findAll(String tagName) {
	// Includes this element itself when its tag matches.
	return collectMatching(tagName,true);
    }

    /**
     * With stmt false this element is left out even if it matches, but descendants are still
     * collected because the recursion always passes true. Passing "*" collects every node in the
     * subtree, in document order.
     */
    public ElementList collectMatching(String tagName, boolean stmt) {
        ElementList nodes = new ElementList();
        collectMatchingNodes(this,nodes,tagName,stmt);
        return nodes;
    }

    public HtmlElement findChild(String tagName) {
	// Searches direct children only and returns the first whose tag matches; deeper descendants
	// are ignored.
	if (children == null || children.size() == 0) {
	    return null;
	}
        for (int i = 0; i < children.size(); ++i) {
            HtmlElement tag = (HtmlElement)children.get(i);
            if (tag.getTagName().equals(tagName)) {
                return tag;
            }
        }
        return null;
    }

    public String getTagName() {
        return tagName;
    }
    
    public void setTagName(String newTagName) {
        tagName = newTagName;
    }

    private void collectMatchingNodes(Node node, ElementList list, String tagName) {
        collectMatchingNodes(node, list, tagName, true);
    }

    private void collectMatchingNodes(Node node, ElementList list, String tagName, boolean stmt) {
	if (tagName.equals("body")) {
	    if (stmt && (((HtmlElement)node).getTagName().equals(tagName) || tagName.equals("*"))) {
		list.append5(node);
	    }
	}
	else {
	    if (stmt && (((HtmlElement)node).getTagName().equals(tagName) || tagName.equals("*"))) {
		list.append5(node);
	    }
	}
        // Children are visited depth-first in sibling order through the three-argument form, which
        // always allows them to be added.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            collectMatchingNodes(n, list, tagName);
        }
    }

    public void appendText(StringBuffer buf) {
	// The buffer's contents are copied, so later changes to buf do not affect this element.
	if (text == null) {
	    text = new StringBuffer();
	}

	text.append(buf.toString());
    }

    public String getText() {
	// Whitespace-only text counts as no text, so callers get null rather than blanks.
	if (text == null || text.toString().trim().equals("")) {
	    return null;
	}
	return text.toString();
    }

    public void setText(String text) {
        // Replaces any accumulated text with a new buffer.
        this.text = new StringBuffer(text);
    }

    public void appendSuffixText(StringBuffer buf) {
	if (suffixText == null) {
	    suffixText = new StringBuffer();
	}

	suffixText.append(buf.toString());
    }

    public String getSuffixText() {
	if (suffixText == null || suffixText.toString().trim().equals("")) {
	    return null;
	}
	return suffixText.toString();
    }

    public void appendPrefixText(StringBuffer buf) {
	if (prefixText == null) {
	    prefixText = new StringBuffer();
	}

	prefixText.append(buf.toString());
    }

    public String getPrefixText() {
	if (prefixText == null || prefixText.toString().trim().equals("")) {
	    return null;
	}
	return prefixText.toString();
    }

    /**
     * Determines whether this node has a particular
     * ancestor node by testing each parent against
     * the tag name type that has been passed.
     *
     * @param   tagName a String containing the type of tag for which to test.
     */
    public boolean hasAncestor(String tagName) {
	boolean found;

	// Starts at the parent, so the element's own tag never counts.
	Node anc = parent;

	found = false;

	while (anc != null) {
	    if (((HtmlElement)anc).getTagName() != null && ((HtmlElement)anc).getTagName().equals(tagName)) {
		found = true;
		break;
	    }
	    else {
		anc = anc.parent;
	    }
	}

	return found;
    }

    public Object clone() {
	Object o = null;

	try {
	    // Object.clone copies fields shallowly. Tree links, attributes, font, style, override
	    // style, text, prefix text and suffix text are cleared, so the copy holds none of the
	    // original's references to them. It has no style until one is set or resolved.
	    o = (HtmlElement)super.clone();
	    ((HtmlElement)o).parent = null;
	    ((HtmlElement)o).children = null;
	    ((HtmlElement)o).attributes = null;
	    ((HtmlElement)o).font = null;
	    ((HtmlElement)o).style = null;
	    ((HtmlElement)o).overrideStyle = null;
	    ((HtmlElement)o).text = null;
	    ((HtmlElement)o).prefixText = null;
	    ((HtmlElement)o).suffixText = null;
            
            // The override block is rebuilt as a new DeclarationBlock(true) holding copied
            // declarations, so later edits to either element's override style stay separate.
            // getAttributes then gives the copy a fresh table to receive the attributes, and it
            // also creates an empty table on this element if it had none.
            if (overrideStyle != null) {
                ((HtmlElement)o).overrideStyle = new DeclarationBlock(true);
                AttributeTable.copyAttributes(((HtmlElement)o).overrideStyle,this.overrideStyle);
            }

	    //true copying is implemented here - copies all the attributes in the tag here
	    AttributeTable.copyAttributes(((HtmlElement)o).getAttributes(),this.getAttributes());
	}
	catch (CloneNotSupportedException cnse) {}

	return o;
    }

    /**
       Plain clone that keeps all references of this element.
     */
    public Object shallowCopy() {
	Object o = null;

        try {
	    o = (HtmlElement)super.clone();
        } catch (CloneNotSupportedException cnse) {}

        return o;
    }

    /**
     * Returns true when htmlElement is one of this element's ancestors, compared by reference; the
     * element itself is not tested.
     */
    public boolean containsSibling(HtmlElement htmlElement) {

        Node anc;

        boolean found;

        anc = parent;

        found = false;

        while (anc != null) {

            if (anc == htmlElement) {
                found = true;
                break;
            }
            else {
                anc = anc.parent;
            }
    
        }

        return found;
    }

    /**
     * Starts from the parent, so this element's own tag is not considered.
     */
    public Node findSiblingFromStart(String tagName) {
        return findSibling(tagName,false);
    }

    /**
     * Walks up the parent chain, from this element when startH is true or from its parent
     * otherwise, and returns the nearest node whose tag equals tagName, or null.
     */
    public Node findSibling(String tagName, boolean startH) {
        Node anc;
	boolean found;

	if (startH) {
	    anc = this;
	}
	else {
	    anc = parent;
	}

	found = false;

	while (anc != null) {
	    if (((HtmlElement)anc).getTagName() != null && ((HtmlElement)anc).getTagName().equals(tagName)) {
		found = true;
		break; //efficiency
	    }
	    anc = anc.parent;
	}
 
	if (found) {
            return anc;
        }
	else {
            return null;
        }
    }

    /**
     * Same walk as findSibling with startH false: the nearest strict ancestor with the tag, or
     * null.
     */
    public Node findNextSibling(String tagName) {
        Node anc;
	boolean found;
 
	anc = parent;
	found = false;
 
	while (anc != null) {
	    if (((HtmlElement)anc).getTagName() != null && ((HtmlElement)anc).getTagName().equals(tagName)) {
		found = true;
		break; //efficiency
	    }
	    anc = anc.parent;
	}
 
	if (found) {
            return anc;
        }
	else {
            return null;
        }
    }

    /**
     * Same walk as findSibling with startH true: this element when its tag matches, else its
     * nearest ancestor with the tag.
     */
    public Node findSelfOrSibling(String tagName) {
        Node anc;
	boolean found;
 
	anc = this;
	found = false;
 
	while (anc != null) {
	    if (((HtmlElement)anc).getTagName() != null && ((HtmlElement)anc).getTagName().equals(tagName)) {
		found = true;
		break; //efficiency
	    }
	    anc = anc.parent;
	}
 
	if (found) {
            return anc;
        }
	else {
            return null;
        }
    }

    /**
     * True when any strict ancestor has one of the given tags; each name rescans the whole chain,
     * and the first hit ends the search.
     */
    public boolean hasSiblingNamed(String[] sínames) {
        Node anc;
	boolean found;
	int i;
	      
	found = false;
	      
	for (i = 0; i < sínames.length; ++i) {
	    anc = parent;
	    while (anc != null) {
		if (((HtmlElement)anc).getTagName() != null && ((HtmlElement)anc).getTagName().equals(sínames[i])) {
		    found = true;
		    break;
		}
	    
		anc = anc.parent;
	    }	
				
	    if (found) {
		break;
	    }
	}
		
	return found;
    }

    /**
     * Starts at the parent, not at this element.
     */
    public Node findSiblingNamed(String[] sínames) {
        return findSiblingNamed(sínames,false);
    }

    /**
     * Names are tried in array order and the first name with any match wins, even if a later name
     * matches a nearer ancestor. Example: with a, body the enclosing link is returned whenever
     * there is one.
     */
    public Node findSiblingNamed(String[] sínames, boolean startH) {
        int i;
	Node candidate;

	candidate = null;

	for (i = 0; i < sínames.length; ++i) {

	    if (null != (candidate = findSibling(sínames[i],startH))) {
		break;
	    }

	}

	return candidate;
    }

    /**
     * Unlike findSiblingNamed, every name is tried; the first candidate found is taken, and a
     * later candidate replaces it only when candidate.isDescendantOf(closest) holds.
     */
    public Node findBestSibling(String[] sínames, boolean startH) {
        Node candidate;
	Node closest;
	int i;

	closest = null;

	for (i = 0; i < sínames.length; ++i) {
	    if (null != (candidate = findSibling(sínames[i],startH))) {
		if (null == closest || candidate.isDescendantOf(closest)) {
		    closest = candidate;
		}
            }
	}

	return closest;
    }

    /**
     * Linear scan of the font table's keys; the first key whose matchesStyle accepts s is
     * returned, so equal styles share one instance. Key order in a Hashtable is not fixed, so if
     * several keys match, any of them may be returned. Null means no match, as with an empty
     * table.
     */
    private Object findCachedFont(CharacterStyle s, Hashtable fontTableMap) {
	CharacterStyle ts;
	Object cachedStyle;
	Enumeration e;
	
	e = fontTableMap.keys();
	
	cachedStyle = null;
	
	//find cached style
	while (e.hasMoreElements()) {			    
	    ts = (CharacterStyle)e.nextElement();
	    
	    if (ts.matchesStyle(s)) {
		cachedStyle = ts;
		break;
	    }
	}
	
	return cachedStyle;
    }
    
    /**
     * Builds the AWT font and metrics for s, stores both under a clone of s and returns that
     * clone, which becomes the shared cached style.
     */
    private Object createFont(CharacterStyle s, Hashtable fontTableMap, Hashtable fontMetricsMap, EditorOptions context) {
        int i;
	
	String fontFace;
	int fontStyle;
	int fontSize;

	CharacterStyle cs;
        
        FontMetrics ftm;
	
	Font fnt;

        //a copy of the style is used as the key of both tables
	cs = (CharacterStyle)s.clone();
        
        fontFace = s.getDisplayName();
	fontSize = s.getSizeValue();
	
	// Sub and super text is one table step smaller when its size is listed. Example: 18 sits at
	// index 3, so 14 is used; 12 is at index 1 and 13 is not listed, so both stay.
	if (s.getVariant() != 0) {
	    i = fontSizes.indexOf(String.valueOf(fontSize));
	    if (i > 1) {
		fontSize = Integer.parseInt((String)fontSizes.elementAt(i-1));
	    }
	}


	fontStyle = 0;

	// Superscript adds the bold flag and all caps adds the italic flag to the AWT style bits, on
	// top of the element's own bold and italic.
	fontStyle |= (s.isItalic()) ? Font.ITALIC : 0 ;
	fontStyle |= (s.isBold()) ? Font.BOLD : 0 ;
	
	fontStyle |= (s.isSuperscript()) ? Font.BOLD : 0 ;
	
	fontStyle |= (s.isAllCaps()) ? Font.ITALIC : 0;

	// The face name is mapped through the editor's font list before the Font is made.
	fontFace = context.getFontList().mapFontName(fontFace);

	fnt = new Font(fontFace,fontStyle,fontSize);

	//set up the font metrics
        ftm = Toolkit.getDefaultToolkit().getFontMetrics(fnt);

	// Both tables use the same clone as key, so a key found in one can fetch the matching entry
	// from the other.
	fontTableMap.put(cs,fnt);
	fontMetricsMap.put(cs,ftm);

	return cs;
    }
    
    //the definitive place to determine attribute overriding for the creation of character styles during resolution
    private Object[] applyStyleValues(Object[] attrVals, DeclarationBlock styleBlock, EditorOptions context) {
        // Overwrites slots of attrVals from the declarations present and leaves the rest as
        // inherited; the array is changed in place and also returned, and a null block leaves it
        // untouched. Slots: 0 face, 1 size, 2 bold, 3 italic, 4 underline, 5 superscript, 6 all
        // caps, 7 colour, 8 strikeout. The local parent shadows the tree field and holds the a or
        // body element used for colour.
        HtmlElement parent = null;

        if (styleBlock != null) {
            if (styleBlock.getProperty(StyleSheet.FONT_FAMILY) != null) {
                attrVals[0] = styleBlock.getProperty(StyleSheet.FONT_FAMILY).trim();
                attrVals[0] = context.getFontList().mapFontFace((String)attrVals[0]);
            }
                
            if (styleBlock.getProperty(StyleSheet.FONT_SIZE) != null) {
                attrVals[1] = HtmlRenderUtil.parseFontSize(styleBlock.getProperty(StyleSheet.FONT_SIZE).trim());
            }
                
            // Only the word bold, ignoring case, sets bold; any other weight, such as 700, clears
            // it.
            if (styleBlock.getProperty(StyleSheet.FONT_WEIGHT) != null) {
                if (styleBlock.getProperty(StyleSheet.FONT_WEIGHT).trim().equalsIgnoreCase("bold")) {
                    attrVals[2] = new Boolean(true);
                }
                else {
                    attrVals[2] = new Boolean(false);
                }
            }
                
            // Only italic sets the flag; a value such as oblique clears it.
            if (styleBlock.getProperty(StyleSheet.FONT_STYLE) != null) {
                if (styleBlock.getProperty(StyleSheet.FONT_STYLE).trim().equalsIgnoreCase("italic")) {
                    attrVals[3] = new Boolean(true);
                }
                else {
                    attrVals[3] = new Boolean(false);
                }
            }
                
            // The two flags exclude each other: underline sets slot 4 and clears 8, line-through
            // does the reverse, and any other value such as none clears both.
            if (styleBlock.getProperty(StyleSheet.TEXT_DECORATION) != null) {
                if (styleBlock.getProperty(StyleSheet.TEXT_DECORATION).trim().equalsIgnoreCase("underline")) {
                    attrVals[4] = new Boolean(true);
                }
                else {
                    attrVals[4] = new Boolean(false);
                }
                if (styleBlock.getProperty(StyleSheet.TEXT_DECORATION).trim().equalsIgnoreCase("line-through")) {
                    attrVals[8] = new Boolean(true);
                }
                else {
                    attrVals[8] = new Boolean(false);
                }
            }
                
            if (styleBlock.getProperty(StyleSheet.COLOR) != null) {
                attrVals[7] = ColorNames.parseColor(styleBlock.getProperty(StyleSheet.COLOR).trim());
            }
            else {
                // Without a colour declaration the colour comes from this element or its nearest
                // ancestor named a, else body: inside a link the body's link attribute is parsed,
                // otherwise the body's text attribute. The result replaces the inherited colour.
                parent = (HtmlElement)findSiblingNamed(new String[] {"a","body"},true);
                try {
                    if (parent != null) {
                        if (parent.getTagName().equals("a")) {
                            attrVals[7] = ColorNames.parseColor(((HtmlElement)findNextSibling("body")).getAttributes().getAttribute("link"));
                        }
                        else {
                            attrVals[7] = ColorNames.parseColor(parent.getAttributes().getAttribute("text"));
                        }
                    }
                }
                catch(Exception ex) {
                    // If the lookup throws, for example because a link has no body above it and
                    // findNextSibling returns null, links fall back to blue and other elements
                    // keep the slot as it was.
                    if (parent != null && parent.getTagName().equals("a")) {
                        attrVals[7] = Color.blue;
                    }        
                }
            }
                
            // A colour still missing defaults to blue inside a link and to black otherwise,
            // including when a declared colour yields null.
            if (attrVals[7] == null) {
                if (parent != null && parent.getTagName().equals("a")) {
                    attrVals[7] = Color.blue;
                }
                else {
                    attrVals[7] = Color.black;
                }
            }
        }
            
        return attrVals;
    }
    
    /**
     * Combines the parent's font, the style block, the override block and, for font tags, the
     * face, size and color attributes, in that order, so later sources win. Returns null and
     * leaves font unchanged when there is neither a parent font nor a style. Otherwise the result
     * is the cached instance from fontTableMap, created on a miss.
     */
    public CharacterStyle computeFont(Hashtable fontTableMap, Hashtable fontMetricsMap, EditorOptions context) {
        CharacterStyle parentFont;
	
        parentFont = null;
        if (this.parent != null) {
            // Reads the parent's field directly, so the parent must already have computed its
            // font.
            parentFont = ((HtmlElement)this.parent).font;
        }
        
        Object[] startAttrVals = new Object[9];
        startAttrVals[0] = null;
        startAttrVals[1] = null;
        startAttrVals[2] = null;
        startAttrVals[3] = null;
        startAttrVals[4] = null;
        startAttrVals[5] = null;
        startAttrVals[6] = null;
        startAttrVals[7] = null;
        startAttrVals[8] = null;
        
        DeclarationBlock styleBlock;
        if (this.style != null) {
            //tags whose default html style is merged into the element style
            String styleSupportedTags = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_";
            // Only listed tags get their default style and the recorded inline style merged in;
            // the underscores keep a name like b from matching inside body. The merged block is
            // stored back into style, so a later call starts from it.
            if (styleSupportedTags.indexOf("_"+tagName+"_") != -1) {
                //merge html style, options inline style and the html inline style
                styleBlock = StyleSheet.mergeStyles(StyleSheet.getDefaultStyle(tagName),context.getHistoryBuffer().findInlineStyle(tagName,style.getParent().getSelectors()),style);
                this.style = styleBlock;
            } else {
                styleBlock = this.style;
            }
        } else {
            styleBlock = null;
        }
        
        if (parentFont == null && styleBlock == null) {
            return null;
        }
        
        // Inheritance fills every slot from the parent before any declaration is applied.
        if (parentFont != null) {
            startAttrVals[0] = parentFont.getDisplayName();
            startAttrVals[1] = new Integer(parentFont.getSizeValue());
            startAttrVals[2] = new Boolean(parentFont.isBold());
            startAttrVals[3] = new Boolean(parentFont.isItalic());
            startAttrVals[4] = new Boolean(parentFont.isUnderline());
            startAttrVals[5] = new Boolean(parentFont.isSuperscript());
            startAttrVals[6] = new Boolean(parentFont.isAllCaps());
            startAttrVals[7] = parentFont.getPaintColor();
            startAttrVals[8] = new Boolean(parentFont.isStrikeout());
        }
     
        startAttrVals = applyStyleValues(startAttrVals,styleBlock,context);
        
        // Applied second so override declarations replace those from style.
        if (overrideStyle != null) {
            startAttrVals = applyStyleValues(startAttrVals,overrideStyle,context);
        }
        
        // 3 is the base index, used when no size attribute applies or when it is a single
        // non-numeric character.
        int sizeConsideration = 3;
        
        // Font tag attributes are applied after both style blocks, so they take precedence over
        // style declarations.
        if (attributes != null) {
            if (attributes.getAttribute("face") != null && tagName.equals("font")) {
                startAttrVals[0] = attributes.getAttribute("face");
                startAttrVals[0] = context.getFontList().mapFontFace((String)startAttrVals[0]);
            }
                
            if (attributes.getAttribute("size") != null && tagName.equals("font")) {
                String sizeStr = attributes.getAttribute("size");
                try {
                    sizeConsideration = new Integer(sizeStr).intValue();
                    // A negative size counts down from the base size 3, so "-2" gives index 1, and
                    // a size with a plus sign counts up from it, so "+2" gives index 5. If
                    // the number fails to parse, a sign followed by one digit is applied to 3, so
                    // "+2x" gives 5.
                    if (sizeConsideration < 0 || sizeStr.startsWith("+")) {
                        sizeConsideration += 3;
                    }
                } catch(Exception ex) {
                    if (sizeStr.length() == 1) {
                        sizeConsideration = 3;
                    }
                    if (sizeStr.startsWith("+")) {
                        sizeConsideration = (3 + Integer.parseInt(sizeStr.substring(1,2)));
                    }
                    else if (sizeStr.startsWith("-")) {
                        sizeConsideration = (3 - Integer.parseInt(sizeStr.substring(1,2)));
                    }
                }
                    
                // The index is looked up in HtmlParser.fontSizes, a different table from fontSizes
                // above. An index outside that table gives 36 when above 7 and 8 otherwise,
                // negatives included.
                try {
                    //do not go beyond 7 and 0 else Exception
                    startAttrVals[1] = (Integer)HtmlParser.fontSizes.elementAt(sizeConsideration);
                } catch(ArrayIndexOutOfBoundsException ex) {
                    if (sizeConsideration > 7) {
                        startAttrVals[1] = new Integer(36);
                    } else {
                        startAttrVals[1] = new Integer(8);
                    }
                }
            }
                
            // A color attribute replaces the colour from style or inheritance.
            if (attributes.getAttribute("color") != null && tagName.equals("font")) {
                startAttrVals[7] = ColorNames.parseColor(attributes.getAttribute("color").trim());
            }
                
        }
        
        // Sub and super text, by vertical-align or by tag, is scaled to 70 percent and rounded, so
        // 14 becomes 10 from 9.8; the tag test is reached only when a style block exists.
        if (styleBlock != null && (styleBlock.getProperty(StyleSheet.VERTICAL_ALIGN) != null && (styleBlock.getProperty(StyleSheet.VERTICAL_ALIGN).equalsIgnoreCase("sub") || styleBlock.getProperty(StyleSheet.VERTICAL_ALIGN).equalsIgnoreCase("super")) || getTagName().equals("sub") || getTagName().equals("sup"))) {
            startAttrVals[1] = new Integer((int)Math.round(((Integer)startAttrVals[1]).intValue()*0.7));
        }
       
        // Face names are passed through capitalizeWords before the style is built.
        startAttrVals[0] = HtmlRenderUtil.capitalizeWords((String)startAttrVals[0]);
        
        // Argument order differs from slot order: strikeout, slot 8, is passed before colour, slot
        // 7.
        font = new CharacterStyle((String)startAttrVals[0],(Integer)startAttrVals[1],(Boolean)startAttrVals[2],(Boolean)startAttrVals[3],(Boolean)startAttrVals[4],(Boolean)startAttrVals[5],(Boolean)startAttrVals[6],(Boolean)startAttrVals[8],(Color)startAttrVals[7]);					
        // With a style block the variant is inherited from the parent and then set from
        // vertical-align, 1 for sub and 2 for super; without one it keeps the CharacterStyle
        // default. A nonzero variant makes createFont step the size down.
        if (styleBlock != null) {
            if (parentFont != null) {
                font.setVariant(parentFont.getVariant());
            }
            if (styleBlock.getProperty(StyleSheet.VERTICAL_ALIGN) != null) {
                if (styleBlock.getProperty(StyleSheet.VERTICAL_ALIGN).equalsIgnoreCase("sub")) {
                    font.setVariant(1);
                }
                if (styleBlock.getProperty(StyleSheet.VERTICAL_ALIGN).equalsIgnoreCase("super")) {
                    font.setVariant(2);
                }
            }
        }
        
        Object cachedStyle;

        // Reusing a matching cached style lets elements with the same font share one instance and
        // one Font object; the freshly computed instance is dropped in favour of it.
        cachedStyle = findCachedFont(font,fontTableMap);

        if (cachedStyle == null) {
            cachedStyle = createFont(font,fontTableMap,fontMetricsMap,context);
        }

        font = (CharacterStyle)cachedStyle;

        return (CharacterStyle)cachedStyle;
   
    }

    /**
     * Prints a diagnostic with the tag name when no font has been computed, then still returns
     * null.
     */
    public CharacterStyle getFont() {
	if (font == null) {
	    System.out.println("ro-10012\n"+tagName);
	}

	return font;
    }

    public String toString() {

        return toIndentedString(0);
    }

    /**
     * Renders this node alone: four spaces per depth level, then the prefix text, the tag line
     * with its hash code, marked flag, attributes and a slash for self-closing tags, then the
     * text, each line ended by CRLF. Suffix text is not written, and children are added by dump.
     */
    public String toIndentedString(int depth) {

        StringBuffer buf;

        StringBuffer indent;

        buf = new StringBuffer();
        indent = new StringBuffer();
         
        for (int i = 0; i < depth; ++i) {
            indent.append("    ");
        }

        if (null != prefixText) {
            buf.append(indent.toString()).append(prefixText.toString()).append("\r\n");
        }

        if (getTagName() != null) {
            buf.append(indent.toString()).append("<").append(getTagName()).append(":"+hashCode()).append(" readonlyarea:"+marked);

            if (null != attributes) {

                String s = attributes.toString();

                if (!s.equals("")) {
                    buf.append(" ").append(s);
                }
            }

            if (selfClosing) {
                buf.append("/");
            }

            buf.append(">\r\n");
        }
	
	if (null != text) {
	    buf.append(indent.toString()).append(text.toString()).append("\r\n");
	}

        return buf.toString();  
    }

    /**
     * Appends this node and then each child at depth plus one, giving the whole subtree in
     * document order.
     */
    public void dump(StringBuffer toDump, int depth) {
        toDump.append(toIndentedString(depth));

        HtmlElement currchild;

        currchild = (HtmlElement)getFirstChild();

        while (currchild != null) {
            currchild.dump(toDump,depth+1);
            currchild = (HtmlElement)currchild.getNextSibling();
        }
    }

    public void setSelfClosing(boolean b) {
	selfClosing = b;
    }

    public boolean isSelfClosing() {
	return selfClosing;
    }

    public void setBlock(boolean b) {
	block = b;
    }

    public boolean isBlock() {
	return block;
    }

    public boolean isBlockLike() {
        // div counts as block-like even when the block flag is unset.
        if (block || getTagName().equals("div")) {
            return true;
        }
        
        return false;
    }

    public DeclarationBlock getStyle() {
	return style;
    }

    public void setStyle(DeclarationBlock style) {
	this.style = style;
    }

    public void setOverrideStyle(DeclarationBlock style) {
	overrideStyle = style;
    }

    public DeclarationBlock getOverrideStyle() {
	return overrideStyle;
    }

    /**
     * Override declarations take precedence; style is consulted only when the override block is
     * absent or lacks p, and it must not be null at that point, which resolveStyle ensures.
     */
    public String getStyleProperty(String p) {
	String val;

	val = null;

	if (overrideStyle != null) {
	    val = overrideStyle.getProperty(p);
	}
	
	if (val == null) {
	    val = style.getProperty(p);
	}

	return val;
    }

    /**
     * Compares tag names and all attributes except style, then requires both override blocks to be
     * absent or to hold the same declarations. A missing tag name or attribute table on either
     * side gives false. Parents are not compared, unlike in isEquivalentTo.
     */
    public boolean sameTagAndAttributes(HtmlElement e) {
        String[] ignoredAttrs; 

        ignoredAttrs = new String[] {"style"};

        if (e.tagName == null || e.attributes == null) {
            return false;
        }

        if (tagName == null || attributes == null) {
            return false;
        }

        if (tagName.equals(e.tagName) && attributes.sameAsExcept(e.attributes,ignoredAttrs)) {
            //all other attributes equal, now check override styles
            if ((overrideStyle == null && e.overrideStyle == null) || (overrideStyle != null && e.overrideStyle != null && overrideStyle.hasSameDeclarations(e.overrideStyle))) {
                return true; //best case
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Stricter than sameTagAndAttributes: the parent must be the same object and every attribute,
     * style included, must agree. Two null tag names, parents or attribute tables count as equal;
     * one null and one not gives false.
     */
    public boolean isEquivalentTo(HtmlElement e) {

        if (tagName != null || e.tagName != null) {
            if (tagName == null || e.tagName == null) {
                return false;
            }

            if (!tagName.equals(e.tagName)) {
                return false;
            }
        }

        if (parent != null || e.parent != null) {
            if (parent == null || e.parent == null) {
                return false;
            }

            if (parent != e.parent) {
                return false;
            }
        }

        if (attributes != null || e.attributes != null) {
            if (attributes == null || e.attributes == null) {
                return false;
            }

            if (!attributes.sameAs(e.attributes)) {
                return false;
            }
        }

        if (overrideStyle == null && e.overrideStyle == null) {
            return true;
        }
        else if (overrideStyle != null && e.overrideStyle != null && overrideStyle.hasSameDeclarations(e.overrideStyle)) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isSubOrSup() {
        if (getTagName().equals("sub") || getTagName().equals("sup")) {
            return true;
        }

        return false;
    }

    /**
     * Returns null when no sub or sup ancestor exists. Otherwise it walks up from the parent and
     * stops at the first sub or sup or at the first BlockElement, whichever comes first, so a
     * block element lying between this element and the sub or sup is what gets returned.
     */
    public Node findSubSupAncestor() {
        if (hasAncestor("sup") || hasAncestor("sub")) {
            HtmlElement anc;

            anc = (HtmlElement)getParent();

            while (!(anc instanceof BlockElement)) {
                if (anc.isSubOrSup()) {
                    break;
                }

                anc = (HtmlElement)anc.getParent();
            }

            return anc;
        }

        return null;
    }

    /**
     * Searches all descendants depth-first for an li; a failure to obtain the children enumeration
     * is treated as having no children.
     */
    public boolean containsListItem() {
        Enumeration children;
        HtmlElement child;

        Object o = null;
        
        try {
            children = getChildren().elements();
        }
        catch (Exception ex) {
            return false;
        }

        while (children.hasMoreElements()) {
            child = (HtmlElement)children.nextElement();

            if (child.getTagName().equals("li")) {
                return true;
            }

            if (child.hasChildren() && child.containsListItem()) {
                return true;
            }
        }

        return false;
    }

    /**
     * returns a true value if the content specified by
     * the receiver is a replaced element.
     *
     * @see #replacedTags
     */
    public boolean isReplacedElement () {
        return isReplacedTag(this.tagName);
    }

    /**
     * returns a boolean value indicating whether a
     * particular tag name constitutes a replaced element.
     *
     * @param  tagName a String containing the tag name to be tested.
     * @see    #isReplacedElement
     */
    static public boolean isReplacedTag(String tagName) {
        // Exact, case-sensitive match against replacedTags, so APPLET is not treated as a replaced
        // tag.
        int length;
        
        length = replacedTags.length;

        for (int i = 0; i < length; ++i) {
            if (replacedTags[i].equals(tagName))
                return true;
        }

        return false;
    }
    

}
