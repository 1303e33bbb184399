/*
 * Applies inline formatting, page settings and case changes to an HTML document held as a DOM plus
 * a flat run of character tokens split into paragraph segments. Formatting commands build a
 * wrapper element such as b, em, sub or a styled span. They hand it to applyElement either for the
 * caret range or for each range mapped from a set of selected points, recording an undo edit
 * first. locateNode maps an element back to document offsets by walking the paragraph segments and
 * their characters. getPageAttributes and setPageAttributes read and write title, base and body
 * settings through one map. capitalizeWords rewrites characters in place, using a BreakIterator to
 * find sentence or word starts.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.ElementList;
import com.dallator.eop.editor.document.style.AttributeSet2;
import com.dallator.eop.editor.document.dom.DomDocument;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.Node2;

import java.awt.Color;
import java.awt.Point;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class HtmlDocument implements DocumentModel{
	/**
	 * Supplies the caret state, style factory, font and position mappers, string table, undo
	 * manager and the tag-case preference used throughout.
	 */
	protected EditorContext editor;
	/**
	 * Gives access to the head and body elements and the tag and name indexes that
	 * DocumentOps.applyStyleRecursive needs.
	 */
	protected DomDocument caret;
	/**
	 * Holds one token per document offset; capitalizeWords reads and changes token characters here
	 * directly.
	 */
	protected CharBuffer characters;
	/**
	 * Ordered paragraph segments, each with start and end offsets and a parent node; locateNode,
	 * locateRunEnd and capitalizeWords walk it by index or with getNext.
	 */
	protected ParagraphManager elements;
	protected Segment currentElement;
	protected BlockInserter selection;
	
    /**
     * Distinct keys, 0 through 10, passed to setAttribute; applyFontCommand pairs each command
     * name with one of them.
     */
    public static Integer COLOR_SELECT  = new Integer(0);
	public static Integer FONT_SIZE   = new Integer(1);
	public static Integer FONT_FACE_KEY  = new Integer(2);
	public static Integer BOLD_KEY  = new Integer(3);
	public static Integer FONT_UNDERLINE = new Integer(4);
	public static Integer FONT_ITALIC = new Integer(5);

	public static Integer FONT_SUBSCRIPT = new Integer(6);
	public static Integer FONT_SUPERSCRIPT = new Integer(7);
	public static Integer OTHER_STYLE_KEY = new Integer(8);
	public static Integer FONT_STRIKETHROUGH = new Integer(9);
	public static Integer BACKGROUND_COLOR = new Integer(10);
	public Vector spans=null;
	public boolean busy=false; 

	/**
	 * Has two paths. With a selection it only stores the value under an attribute key and returns
	 * null. With a collapsed caret it builds a wrapper element and applies it either to every
	 * selected point or to the caret range.
	 */
	private Selection applyFontCommand(String command,String aVal,boolean isEnabled,CharStyle fStyle,Object eEvent){
	       Boolean boo = new Boolean (isEnabled);
	        int atype = 00;
	        Element2 node = null;
	        boolean remove = false;
	       // Read once, so the branches below all act on the caret state as it was on entry.
	       boolean isCollapsed = (editor.caretState().isCollapsed());
	        busy=true;
	       // The command names are matched ignoring case here but with exact case further down.
	       if (!isCollapsed){
	           if (command.equalsIgnoreCase("CmdFontSelect")){
	           	setAttribute(FONT_FACE_KEY,aVal);
	           }
	           else if (command.equalsIgnoreCase("CmdFontSize")){
	           	setAttribute(FONT_SIZE,aVal);
	           }
	           else if (command.equalsIgnoreCase("CmdFontBold")){
	           	setAttribute(BOLD_KEY,boo);
	           }
	           else if (command.equalsIgnoreCase("CmdFontItalic")){
	           	setAttribute(FONT_ITALIC,boo);
	           }
	           else if (command.equalsIgnoreCase("CmdFontUnderline")){
	           	setAttribute(FONT_UNDERLINE,boo);
	           }
	           else if (command.equalsIgnoreCase("CmdFontSubScript")){
	           	setAttribute(FONT_SUBSCRIPT,boo);
	           }
	           else if (command.equalsIgnoreCase("CmdFontSuperScript")){
	           	setAttribute(FONT_SUPERSCRIPT,boo);
	           }
	           else if (command.equalsIgnoreCase("cmdFontStrikeThrough")){
	           	setAttribute(FONT_STRIKETHROUGH,boo);
	           }
	       }
	       // Together with the early returns in the two colour branches, this makes every
	       // non-collapsed call return null before any element is built.
	       if (! ( command.equalsIgnoreCase("CmdColorSelect") | command.equalsIgnoreCase("CmdBackgroundColor") ) )
	       	if ( !isCollapsed )
	           return null;

			if(command.equals("CmdColorSelect")){
		        // The atype number is passed to ElementFactory.createElement as the kind of undo
		        // edit recorded for the caret range.
		        atype = 4;
		        setAttribute(COLOR_SELECT,aVal);
		        if (!isCollapsed)
		        	return null;
			    // The colour is stored twice, as the literal style attribute text and as an
			    // AttributeSet2 from the style factory set on the element.
			    node = new Element2 ("span");
                String value=aVal;
                node.getAttributeMap().put("style","color:"+value);
                AttributeSet2 set = editor.getStyleFactory().newAttributes();
                set.setProperty("color",value);
                node.setStyle(set);
                // For colour commands, remove depends only on whether an event object was passed:
                // null gives false, anything else gives true.
                if(eEvent==null)
                    remove = false;
                else
                	remove = true;
			}else if(command.equals("CmdFontSelect")){
		        atype = 5;
		        node = new Element2 ("span");
                // The mapped font name, not aVal, goes into both the attribute and the style set,
                // and the same mapped value is compared with the "DF" string.
                String value=editor.getFontMapper().mapFontName(aVal);
                node.getAttributeMap().put("style","font-family:"+value);
                AttributeSet2 set = editor.getStyleFactory().newAttributes();
                set.setProperty("font-family",value);
                node.setStyle(set);

                if (value.equalsIgnoreCase(editor.getStrings().getString("DF")))
                	remove = false;
                else   remove = true; ;

			}else if(command.equals("CmdFontSize")){
		        atype = 6;
		        node = new Element2 ("span");
                String value=aVal;
                // remove is false when the value equals the "NFZ" string or is "0" after trimming;
                // any other size gives true.
                if (value.equalsIgnoreCase(editor.getStrings().getString("NFZ")) || value.trim().equalsIgnoreCase("0"))
                	remove = false;
                else   remove = true; ;
				String unit=editor.getPositionMapper().getUnit();
                // The unit from the position mapper is appended unchanged; for example, value "12"
                // with unit "px" gives font-size:12px.
                node.getAttributeMap().put("style","font-size:"+value+unit);
                AttributeSet2 set = editor.getStyleFactory().newAttributes();
                set.setProperty("font-size",value+unit);
                node.setStyle(set);

			}else if(command.equals("CmdFontBold")){
		        atype = 1;
		        // With usesLowerCaseTags the element is b, otherwise strong; the italic branch
		        // makes the same choice between i and em.
		        if(editor.usesLowerCaseTags())
		        	node = new Element2 ("b");
		        else
		        	node = new Element2 ("strong");
                // For the toggle commands, remove simply mirrors the isEnabled flag passed in.
                remove = boo.booleanValue();
			}else if(command.equals("CmdFontItalic")){
		        atype = 2;
			    if(editor.usesLowerCaseTags())
			    	node = new Element2 ("i");
			    else
			    	node = new Element2 ("em");
                remove = boo.booleanValue();
			}else if(command.equals("CmdFontUnderline")){
		        atype = 3;
		        // Underline becomes a u element, or, when usesLowerCaseTags is false, a span
		        // carrying text-decoration:underline; strike-through follows the same pattern.
		        if(editor.usesLowerCaseTags())
		        	node = new Element2 ("u");
		        else{
		        	node = new Element2 ("span");
                    node.getAttributeMap().put("style","text-decoration:underline");
                    AttributeSet2 set = editor.getStyleFactory().newAttributes();
                    set.setProperty("text-decoration","underline");
                    node.setStyle(set);
		        }

            	remove = boo.booleanValue();
			}else if(command.equals("CmdFontStrikeThrough")){
	            atype = 10;
 		        if(editor.usesLowerCaseTags())
 		        	node = new Element2 ("strike");
 		        else    {
 		        	node = new Element2 ("span");
                    node.getAttributeMap().put("style","text-decoration:line-through");
                    AttributeSet2 set = editor.getStyleFactory().newAttributes();
                    set.setProperty("text-decoration","line-through");
                    node.setStyle(set);
 		        }
 		       remove = boo.booleanValue();
			}else if(command.equals("CmdFontSubScript")){
				atype = 7;
				node = new Element2 ("sub");
				remove = boo.booleanValue();
	       }else if(command.equals("CmdFontSuperScript")){
				node = new Element2 ("sup");
				atype = 8;
				remove = boo.booleanValue();
			}else if(command.equals("CmdBackgroundColor")){
			    atype = 11;
		        setAttribute(BACKGROUND_COLOR,aVal);
		        if (!isCollapsed)
		            return null;
				node = new Element2 ("span");
	            String value=aVal;
	            node.getAttributeMap().put("style","background-color:"+value);
	            AttributeSet2 set = editor.getStyleFactory().newAttributes();
	            set.setProperty("background-color",value);
	            node.setStyle(set);
	            if(eEvent==null)
	                remove = false;
	            else
	            	remove = true;
			}

	      CaretState state=editor.caretState();
	      // A non-null list of points switches to applying the element across several ranges
	      // mapped from those points instead of the caret range.
	      ArrayList openPoints = state.getSelectedPoints();
	      UndoableEdit2 op = null;
	      Selection s;
	      if (openPoints != null) {
	          int aut = 12;

	          // One edit of kind 12, covering the start index and span size returned by
	          // getTableOf, is recorded before any range is changed.
	          TableLayout tableInfo = getTableOf(state.getAnchor());
	          op = ElementFactory.createElement(1,aut,editor,tableInfo.getStartIndex(),tableInfo.getSpanSize(),fStyle);
	          editor.getUndoManager().record(op);
	          for (int fix = 0; fix < openPoints.size(); fix++) {
	        	 // mapPoint gives x as the start offset and y as the end offset, so (40, 46)
	        	 // becomes applyElement(40, 6, ...); a point that maps to null is skipped.
	        	 Point p = editor.getPositionMapper().mapPoint(state.getAnchor(),(Point) openPoints.get(fix));
	          	if (p != null)
	          		applyElement(p.x, p.y - p.x, (Element2) node.clone(), remove);
	          }

	          // The returned selection is of type ITEM and spans the whole area from getTableOf,
	          // not only the last range changed.
	          s = new Selection(tableInfo.getStartIndex(), tableInfo.getSpanSize(),getSegments(tableInfo.getStartIndex(), tableInfo.getSpanSize()),Selection.ITEM);
	          }
	        else{
	            // Between these three tests every command records exactly one edit with its atype,
	            // covering caret start to caret end.
	            if(command.equals("CmdFontSize")){
	        		 op = ElementFactory.createElement(1,atype,editor,state.getStart(),state.getEnd() - state.getStart(),fStyle);
	        		editor.getUndoManager().record(op);
	        	}
	        	if(command.equals("CmdFontSelect")){
	       		 op = ElementFactory.createElement(1,atype,editor,state.getStart(),state.getEnd() - state.getStart(),fStyle);
	       		 editor.getUndoManager().record(op);
	        	}
	       	 if(!command.equals("CmdFontSize") && !command.equals("CmdFontSelect")){
	       		 op = ElementFactory.createElement(1,atype,editor,state.getStart(),state.getEnd() - state.getStart(),fStyle);
	    		 editor.getUndoManager().record(op);
	        	}
	        	// The selection returned by applyElement for the caret range becomes the method's
	        	// result.
	        	s =applyElement(state.getStart(), state.getEnd() - state.getStart(), node,remove);
	        }
	        // The edit's data is cleared once the element has been applied.
	        if (op != null){
	            op.setData((Object) null);
	        }
	        return s;
	}

	   /**
	    * Builds the same wrapper elements as applyFontCommand but for an explicit anchor and focus
	    * offset. It records no undo edit and stores no attribute value. The range length is
	    * focusId minus anchorId.
	    */
	   public Selection applyStyleToRange(String command, String aVal,
	                                      boolean isEnabled, int anchorId,
	                                      int focusId, Object eEvent) {
	     Element2 node = null;
	     boolean remove = false;
	     // An empty range, where focusId equals anchorId, returns null with no change.
	     if (! ( (focusId - anchorId) != 0) )
	       return null;

	     if (command.equals("CmdColorSelect")) {
	       node = new Element2("span");
	       String value = aVal;
	       node.getAttributeMap().put("style", "color:" + value);
	       AttributeSet2 set = editor.getStyleFactory().newAttributes();
	       set.setProperty("color", value);
	       node.setStyle(set);
	       if (eEvent == null)
	         remove = false;
	       else
	         remove = true;
	     }
	     else if (command.equals("CmdFontSelect")) {
	       node = new Element2("span");
	       String value = editor.getFontMapper().mapFontName(aVal);
	       node.getAttributeMap().put("style", "font-family:" + value);
	       AttributeSet2 set = editor.getStyleFactory().newAttributes();
	       set.setProperty("font-family", value);
	       node.setStyle(set);

	       if (value.equalsIgnoreCase(editor.getStrings().getString("DF")))
	         remove = false;
	       else
	         remove = true;
	     }
	     else if (command.equals("CmdFontSize")) {
	       node = new Element2("span");
	       String value = aVal;
	       // Unlike applyFontCommand, only the "NFZ" string, and not "0", makes remove false here.
	       if (value.equalsIgnoreCase(editor.getStrings().getString("NFZ")))
	         remove = false;
	       else
	         remove = true;
	       String unit = editor.getPositionMapper().getUnit();
	       node.getAttributeMap().put("style", "font-size:" + value + unit);
	       AttributeSet2 set = editor.getStyleFactory().newAttributes();
	       set.setProperty("font-size", value + unit);
	       node.setStyle(set);

	     }
	     else if (command.equals("CmdFontBold")) {
	       if (editor.usesLowerCaseTags())
	         node = new Element2("b");
	       else
	         node = new Element2("strong");
	       // remove is taken straight from isEnabled for each toggle command.
	       remove = isEnabled;
	     }
	     else if (command.equals("CmdFontItalic")) {
	       if (editor.usesLowerCaseTags())
	         node = new Element2("i");
	       else
	         node = new Element2("em");
	       remove = isEnabled;
	     }
	     else if (command.equals("CmdFontUnderline")) {
	       if (editor.usesLowerCaseTags())
	         node = new Element2("u");
	       else {
	         node = new Element2("span");
	         node.getAttributeMap().put("style", "text-decoration:underline");
	         AttributeSet2 set = editor.getStyleFactory().newAttributes();
	         set.setProperty("text-decoration", "underline");
	         node.setStyle(set);
	       }

	       remove = isEnabled;
	     }
	     else if (command.equals("CmdFontSubScript")) {
	       node = new Element2("sub");
	       remove = isEnabled;
	     }
	     else if (command.equals("CmdFontSuperScript")) {
	       node = new Element2("sup");
	       remove = isEnabled;
	     }
	     // For anchor 10 and focus 15 this applies the element to offsets 10 to 15 with length 5.
	     Selection s = applyElement(anchorId, (focusId - anchorId), node, remove);
	     return s;
	   }

	/**
	 * Returns the start and end offsets of the given node in the document.
	 *
	 * @param node the node to locate
	 * @return the start offset as x and the end offset as y
	 */
	public Point locateNode (Element2 node) {
	  if (node == null)
		throw new IllegalArgumentException ("Node is null");
	  int offset = -1;
	  // Fast path: when the character at the caret start sits directly in this node, the search
	  // starts from there.
	  int position = editor.caretState().getStart();
	  if (charAt (position).getParent().equals (node))
		return locateNodeAt (position, node);
	  // With a collapsed caret the node is located from the focus offset, and the paragraph scan
	  // below is never reached.
	  if (editor.caretState().isCollapsed())
		return locateNodeAt (editor.caretState().getFocus(), node);
	  String name = node.getTagName();
	  // Head-only elements have no text in the body, so they map to (0, 0); body maps to the whole
	  // document, 0 to getLength().
	  if (name.equals("html") || name.equals("title") || name.equals("meta"))
		return new Point (0, 0);
	  if (name.equals("body"))
		return new Point (0, getLength());
	  int lastSI = -1;
	  int lastEI = -1;
	  int cellsLength = elements.size();
	  // Paragraphs are visited in document order, and the first one related to the node decides
	  // the result.
	  for (int i = 0; i < cellsLength; i++) {
		Segment pos = (Segment) elements.paragraphAt (i);
		Node2 eParent = pos.getParent();
		// A paragraph whose own parent is the node gives that paragraph's exact bounds.
		if (node.equals (eParent)) {
		  int startIndex = pos.getStart();
		  int endIndex = pos.getEnd();
		  return new Point (startIndex, endIndex);
		}
		else if (eParent.contains (node))
		  return locateRunEnd (pos, node);
		else if (node.contains (eParent)) {
		  // Containers that are HtmlElement instances are passed over, so the search moves on to
		  // later paragraphs.
		  if (node instanceof HtmlElement)
			continue;
		  return locateNodeInRun (pos, node);
		}
	  }
	  // No paragraph related to the node yields (0, 0).
	  return new Point (0, 0);
	}

	private Point locateNodeAt (int position, Element2 node) {
	  // Inline nodes are searched character by character within the segment; HtmlElement nodes
	  // take the whole segment's bounds.
	  if (! (node instanceof HtmlElement)) {
		Segment pos = (Segment) segmentAt (position);
		return locateNodeInRun (pos, node);
	  }
	  else {
		Segment pos = (Segment) segmentAt (position);
		return new Point (pos.getStart(), pos.getEnd());
	  }
	}

	/**
	 * Returns a zero-width point at the first character whose parent differs from the segment's
	 * parent and matches the node. Without such a character it returns (start, start) of the
	 * segment.
	 */
	private Point locateNodeInRun (Segment segment, Element2 node) {
	  int startPos = segment.getStart();
	  int endPos = segment.getEnd();
	  Element2 previousNode = null;
	  Element2 pnode = (Element2) segment.getParent();
	  for (int i = startPos; i < endPos; i++) {
		Token c = (Token) charAt (i);
		Element2 iNode = (Element2) c.getParent();
		// only the first character of each run of the same parent is checked
		if (previousNode != iNode) {
		  previousNode = iNode;
		  if(iNode!=pnode && iNode.matches((Node2) node)){
			return new Point (i, i);
		  }
		}
	  }
	  return new Point (startPos, startPos);
	}

	/**
	 * Extends the end over the following paragraphs whose parent matches the node and stops at the
	 * first that does not. For example, if paragraph 4 matches and paragraph 5 does not, the
	 * result runs from the start of paragraph 3 to the end of paragraph 4.
	 */
	private Point locateRunEnd (Segment segment, Element2 node) {
	  Segment pos = null;
	  int index = elements.indexOf (segment);
	  int cellsLength = elements.size();
	  int startPos = segment.getStart();
	  int endPos = segment.getEnd();
	  for (int i = index + 1; i < cellsLength; i++) {
		 pos = elements.paragraphAt(i);
		Element2 enclosingNode = (Element2) pos.getParent();
		if ( (enclosingNode).matches((Node2) node))
		  endPos = pos.getEnd();
		else
		  break;
	  }
	  return new Point (startPos, endPos);
	}

	/**
	 * Rebuilds the node's style from its own style attribute, or sets it to null when there is
	 * none, and then restyles the node and its subtree through DocumentOps.
	 */
	public void setNodeStyle (Element2 node, String sValue) {
	  String format = node.getAttributeMap().get("style");
	  if (sValue != null)
		node.setStyle(editor.getStyleFactory().newAttributes());
	  if (format != null) {
		// The attribute text is parsed by the style factory, so the node's style follows whatever
		// the attribute currently says.
		AttributeSet2 set = editor.getStyleFactory().parseAttributes (format);
		node.setStyle(set);
	  }
	  else
		node.setStyle( (AttributeSet2) null);
	  DocumentOps.applyStyleRecursive(node, caret.getTagIndex(), caret.getNameIndex(), editor);
	}

	/**
	 * Collects page settings into a new map: title, base href and target, body colours as Color
	 * objects, background image and a watermark flag. A key is left out when its value is absent
	 * or a colour fails to parse.
	 */
	public Map getPageAttributes(){
	   Map map = new Hashtable();

	   // get the document's title
	   Element2 de=(Element2)caret.getHead();
	   ElementList nl = de.getChildrenByTag("title");
	   // Only the first title child of the head is read; the same holds for base below.
	   if (nl.size()>0)
	   {
		 Element2 ebase=(Element2)nl.get(0);
		 String title = ebase.getTextContent();
		 if (title != null)
		   map.put("title",title);
	   }

	   // get the document's base attributes
	   nl = de.getChildrenByTag("base");
	   if (nl.size()>0)
	   {
		 Element2 ebase=(Element2)nl.get(0);
		 String basehref = (String)ebase.getAttributeMap().get("href");
		 // basetarget is only looked at when a base href exists.
		 if (basehref != null)
		 {
		   map.put("basehref",basehref);
		   String basetarget = (String)ebase.getAttributeMap().get("target");
		   if (basetarget != null)
			 map.put("basetarget",basetarget);
		 }
	   }

	   // get the document's body attributes
	   de=(Element2)caret.getBody();

	   String value = null;
	   // A CSS property on the body wins over the older HTML attribute; text stands in for color
	   // and bgcolor for background-color.
	   value = de.getProperty("color");
	   if (value == null){
		 value = (String)de.getAttributeMap().get("text");
	   }
	   if(value != null)
	   {
		 Color col = ColorUtil.parseColor(value);
		 // Hashtable rejects null values, which is one reason each put is guarded by a null check.
		 if (col != null)
		   map.put("textcolor",col);
	   }
	   value = de.getProperty("background-color");
	   if (value == null)
		 value = (String)de.getAttributeMap().get("bgcolor");
	   if(value != null)
	   {
		 Color col = ColorUtil.parseColor(value);
		 if (col != null)
		   map.put("bgcolor",col);
	   }
	   // The three link colours come only from HTML attributes, never from CSS properties.
	   value = (String)de.getAttributeMap().get("link");
	   if(value != null)
	   {
		 Color col = ColorUtil.parseColor(value);
		 if (col != null)
		   map.put("linkcolor",col);
	   }
	   value = (String)de.getAttributeMap().get("alink");
	   if(value != null)
	   {
		 Color col = ColorUtil.parseColor(value);
		 if (col != null)
		   map.put("alinkcolor",col);
	   }
	   value = (String)de.getAttributeMap().get("vlink");
	   if(value != null)
	   {
		 Color col = ColorUtil.parseColor(value);
		 if (col != null)
		   map.put("vlinkcolor",col);
	   }

	   // The background image falls back to the background attribute in the same way as the
	   // colours.
	   String bgimageurl = de.getBackgroundImage();
	   if (bgimageurl == null)
		 bgimageurl = (String)de.getAttributeMap().get("background");

	   if(bgimageurl != null)
	   {
		 map.put("bgimageurl",bgimageurl);
	   }

	   value = de.getProperty("background-attachment");
	   // Only the exact CSS value fixed sets watermark to true; any other value leaves the key
	   // out.
	   if (value!=null && value.equals("fixed"))
	   {
		  map.put("watermark",new Boolean(true));
	   }

	   return map;
	}

	/**
	 * Writes the map back into head and body in the form getPageAttributes reads, and returns a
	 * GROUP selection over the whole document. A missing key removes or resets the setting rather
	 * than leaving it untouched.
	 */
	public Selection setPageAttributes(Map map){
	   String title = (String)map.get("title");
	   Element2 de=(Element2)caret.getHead();
	   ElementList nl = de.getChildrenByTag("title");

	   if (title != null)
	   {
		 Element2 ebase;
		 if (nl.size()>0)
		 {
		   ebase=(Element2)nl.get(0);
		 }
		 else
		 {
		   ebase=new Element2("title");
		   de.appendChild((Node2) ebase);
		 }
		 ebase.setText(title);
	   }
	   else
	   {
		 // With no title in the map, the first existing title element is removed.
		 if (nl.size()>0)
		   de.removeElement((Element2)nl.get(0), true);
	   }


	   String basehref = (String)map.get("basehref");
	   nl = de.getChildrenByTag("base");

	   if (basehref != null)
	   {
		 Element2 ebase;
		 if (nl.size()>0)
		 {
		   ebase=(Element2)nl.get(0);
		 }
		 else
		 {
		   ebase=new Element2("base");
		   de.appendChild((Node2) ebase);
		 }
		 ebase.getAttributeMap().put("href",basehref);
		 String basetarget = (String)map.get("basetarget");
		 // The target is written from the map whether or not it has a value.
		 ebase.getAttributeMap().put("target",basetarget);
	   }
	   else
	   {
		 if (nl.size()>0)
		   de.removeElement((Element2)nl.get(0), true);
	   }

	   de = (Element2)caret.getBody();
	   Color col = (Color)map.get("textcolor");
	   if (col != null)
	   {
		 // Each colour is written back to wherever it was found: the CSS property if the body
		 // already has one, otherwise the HTML attribute.
		 if(de.getProperty("color") != null)
		   de.setProperty("color", ColorUtil.formatColor(col));
		 else
		   de.getAttributeMap().put("text",ColorUtil.formatColor(col));
	   }
	   else
	   {
		   // With no textcolor in the map, an existing CSS colour becomes inherit;
		   // background-color below becomes transparent.
		   if(de.getProperty("color") != null)
			  de.setProperty("color","inherit");
		   else
			de.getAttributeMap().put("text",null);
	   }

	   col = (Color)map.get("bgcolor");
	   if (col != null)
	   {
		 if(de.getProperty("background-color") != null)
		   de.setProperty("background-color", ColorUtil.formatColor(col));
		 else
		   de.getAttributeMap().put("bgcolor",ColorUtil.formatColor(col));
	   }
	   else
	   {
		   if(de.getProperty("background-color")!=null)
			  de.setProperty("background-color","transparent");
		   else
			   de.getAttributeMap().put("bgcolor",null);
	   }


	   // Link colours always go to HTML attributes, matching how getPageAttributes reads them.
	   col = (Color)map.get("linkcolor");
	   if (col != null)
		 de.getAttributeMap().put("link",ColorUtil.formatColor(col));
	   else
		 de.getAttributeMap().put("link",null);

	   col = (Color)map.get("alinkcolor");
	   if (col != null)
		 de.getAttributeMap().put("alink",ColorUtil.formatColor(col));
	   else
		 de.getAttributeMap().put("alink",null);

	   col = (Color)map.get("vlinkcolor");
	   if (col != null)
		 de.getAttributeMap().put("vlink",ColorUtil.formatColor(col));
	   else
		 de.getAttributeMap().put("vlink",null);


	   String bgimageurl = (String)map.get("bgimageurl");

	   if (bgimageurl != null)
	   {
		 // The image URL replaces a CSS background image if one is set, otherwise it goes into the
		 // background attribute.
		 if(de.getBackgroundImage()!=null)
			de.setBackgroundImage(bgimageurl);
		 else
		 	de.getAttributeMap().put("background",bgimageurl);
	   }
	   else
	   {
		 if(de.getBackgroundImage()!=null)
			 de.setBackgroundImage((String)null);
		 else
		 	de.getAttributeMap().put("background",null);
	   }

	   Boolean bool = (Boolean)map.get("watermark");
	   AttributeSet2 set = de.getStyle();
	   if (bool != null && bool.booleanValue())
	   {
		  // A body without a style gets a new AttributeSet2 before fixed is set, and the set is
		  // serialised back into the style attribute.
		  if (set==null){
			  set=new AttributeSet2(true);
			  de.setStyle(set);
		  }
		 set.setProperty("background-attachment", "fixed");
		 de.getAttributeMap().put("style", set.toString());
	   }
	   else if (set != null)
	   {
		 set.setProperty("background-attachment",null);
		 // Once background-attachment is cleared, a style with no properties left is dropped
		 // entirely, both the set and the attribute.
		 if (set.getPropertyMap().size() == 0)
		 {
		   de.setStyle((AttributeSet2)null);
		   de.getAttributeMap().put("style", null);
		 }
		 else
		   de.getAttributeMap().put("style", set.toString());
	   }

	   // The body subtree is restyled so that the rendered styles follow the changed attributes.
	   DocumentOps.applyStyleRecursive(de, caret.getTagIndex(), caret.getNameIndex(), editor);

	   return new Selection(0,getLength(),getSegments(0,getLength()),Selection.GROUP);
	}

	private PageHelper helper = null;
	/**
	 * The helper is created on the first call and the same instance is returned afterwards.
	 */
	public PageHelper getHelper(){

	   if (null == helper)
		  helper = new PageHelper();

	  return helper;
	}

	/**
	 * Change the case of a character in the input stream, if appropriate.
	 * This method is used when changing the case of words.
	 *
	 * @param input A token in the input stream
	 * @param mode  2 upper-cases lower-case letters, 1 lower-cases upper-case letters, 4 does both.
	 * @param match <code>true</code> does not change the case of the character, but the method nevertheless returns a match.
	 * @return      Whether the <code>input</code> is a letter whose case the mode changes.
	 */
	private boolean changeCase (Token input,int mode,boolean match)
	{
		boolean matched = false;
		// For example, mode 4 turns 'a' into 'A' and 'B' into 'b'; mode 2 leaves 'B' alone and
		// returns false. Digits, spaces and punctuation never match.
		int token_type = Character.getType (input.getChar());
		switch (token_type)
		{
			case Character.LOWERCASE_LETTER:
				if (2==mode || 4==mode)
				{
					if (!match)
						input.setChar (Character.toUpperCase(input.getChar()));
					matched = true;
				}
				break;
			case Character.UPPERCASE_LETTER:
				if (1==mode || 4==mode)
				{
					if (!match)
						input.setChar (Character.toLowerCase(input.getChar()));
					matched = true;
				}
				break;
		}
		return matched;
	}

	/**
	 * Changes the case of the text characters in the given range.
	 * Modes 1, 2 and 4 change each character as {@link #changeCase} does.
	 * Modes 0 and 3 lower-case the range and then upper-case the first character
	 * of each sentence (0) or word (3), found with a break iterator.
	 *
	 * @param start The start of the range to be changed.
	 * @param length The length of the range
	 * @param mode The case to be applied to the range.
	 * @return Did this method modify the contents of the document?
	 */
	public boolean capitalizeWords (int start,int length,int mode)
	{
		// For modes 0 and 3 the result is true if any character in range was upper-cased, even if
		// the lower-casing pass made no change.
		boolean did_changes = false;
		int end = start+length;
		switch (mode)
		{
			case 2:
			case 1:
			case 4:
				// Only TEXT and LINK_TEXT tokens are changed; tokens of any other kind keep their
				// characters.
				for (int cx = start; cx < end; ++cx)
				{
					Token token = characters.tokenAt (cx);
					NodeKind node_type = token.getNodeKind();
					if (NodeKind.TEXT == node_type
							|| NodeKind.LINK_TEXT == node_type)
					{
						if (changeCase (token,mode,false))
							did_changes = true;
					}
				}
				break;
			case 0:
			case 3:
				// Lower-case the whole range first.
				capitalizeWords (start,length,1);
				// Mode 0 finds sentence starts and mode 3 finds word starts.
				BreakIterator iter = 0 == mode ?
						BreakIterator.getSentenceInstance() : BreakIterator.getWordInstance();
				// Work starts at the paragraph holding start, so text before start in that
				// paragraph still feeds the break iterator.
				Segment pos = (Segment) elements.findParagraphAt (start);
				int first_index = pos.getStart();
				StringBuffer valids = new StringBuffer();
				// Sized to cover offsets from the paragraph's start to the end of the range.
				NodeKind[] inner_node_types = new NodeKind[length+start-first_index];
				while (null != pos)
				{
					int para_start = pos.getStart();
					int para_stop = Math.min (end,pos.getEnd());
					// Each paragraph is scanned on its own; leading non-text tokens are skipped
					// until the first text character.
					boolean prev_invalid = true;
					for (int cx = para_start; cx < para_stop; cx++)
					{
						Token token = characters.tokenAt (cx);
						NodeKind node_type = token.getNodeKind();
						if (NodeKind.TEXT == node_type || NodeKind.LINK_TEXT == node_type)
						{
							if (prev_invalid)
							{
								prev_invalid = false;
								// para_start moves to the first text character, so indexes in
								// valids and inner_node_types count from there.
								para_start = cx;
							}
							valids.append (token.getChar());
						}
						else
						{
							if (prev_invalid) // skip until the first text character
								continue;
							// A non-text token after the first text character adds a copy of the
							// previous character, keeping valids the same length as the scanned
							// offsets.
							valids.append (valids.charAt (valids.length()-1));
						}
						inner_node_types[cx-para_start] = node_type;
					}
					if (0 < valids.length())
					{
						int sx = para_start;
						// Finds the first character to upper-case. Mode 3 takes the first text
						// token. Mode 0 takes the first lower-case letter, tested by changeCase
						// with match true so nothing changes yet.
						for (; sx < para_stop; ++sx)
							if (NodeKind.LINK_TEXT == inner_node_types[sx-para_start]
									|| NodeKind.TEXT == inner_node_types[sx-para_start])
								if (0 != mode
										|| changeCase (characters.tokenAt(sx),2,true))
									break;
						// At this point sx is the index of the first character to be upper-cased.
						if (sx < para_stop)
						{
							// A first character that lies before start is found but left
							// unchanged, so text outside the range keeps its case.
							if (sx >= start)
							{
								Token token = characters.tokenAt (sx);
								token.setChar (Character.toUpperCase (token.getChar()));
								did_changes = true;
							}
							boolean sent_end_invalid = false;
							iter.setText (valids.toString());
							// Each boundary from the iterator marks a possible sentence or word
							// start within the paragraph's text.
							while (BreakIterator.DONE != iter.next())
							{
								final int sent_index = iter.current();
								// Only boundaries at or past start and past the last upper-cased
								// position count. For example, in mode 3 on "hello world" the
								// boundaries are 5, 6 and 11: the space at 5 is upper-cased to
								// itself, 6 gives 'W', and 11 reaches the end.
								if (sent_index >= start - para_start && sent_index > sx-para_start && !sent_end_invalid)
								{
									for (sx = sent_index+para_start; sx < para_stop; ++sx)
										if (NodeKind.LINK_TEXT == inner_node_types[sx-para_start]
												|| NodeKind.TEXT == inner_node_types[sx-para_start])
											if (0 != mode
													|| changeCase (characters.tokenAt(sx),2,true))
												break;
									if (sx < para_stop)
									{
										Token token = characters.tokenAt (sx);
										token.setChar (Character.toUpperCase (token.getChar()));
										did_changes = true;
									}
								}
							}
						}
					}
					// The scan continues into the next paragraph until the range end is covered,
					// with valids cleared for each one.
					if (para_stop < end)
					{
						pos = (Segment) elements.getNext (pos);
						valids.setLength (0);
					}
					else
						pos = null;
				}
				break;
		}
		// Modes other than 0 to 4 change nothing and return false.
		return did_changes;
	}
}
