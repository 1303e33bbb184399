/*
 * Carries out editing operations on an HTML document model for an editor context: block types,
 * list formats, alignment, character styles, spans, and removal of formatting or elements. The
 * constructor caches the context's view, caret and document, which the later methods use. The
 * block, list, alignment and removal methods share one pattern: outside a table selection they
 * change the given range directly, while for a table selection they first add one undoable edit
 * spanning the whole table and then change each selected cell. Afterwards they refresh the view,
 * mark the view's character node as changed and update the caret. It also answers class lookups by
 * walking up the element tree from a token, and keeps a search string for substring matching.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.style.HtmlStyleSheet;
import com.dallator.eop.editor.document.style.StyleRule;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.EditHistory;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ParagraphManager;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.document.IconCache;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.TagToken;
import com.dallator.eop.editor.document.AnchorChar;
import com.dallator.eop.editor.document.CharStyle;
import com.dallator.eop.editor.commands.Attributes2;
import com.dallator.eop.editor.util.ElementList;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class DocumentEditor2
{

    EditorContext context;
    EditorView view;
    CellRenderer caret;
    DocumentModel document;
    
    private Vector listeners;
    
    /**
     * Holds the value passed to setMode and returned by getMode.
     */
    private int counter = 0;

    SpellCheckThread helper;
    com.wintertree.ssce.PropSpellingSession dictionary;
    
    /**
     * Built by setSearchText and matched by indexOfSearch; stays null until setSearchText is
     * called.
     */
    private String searchText;
    private String lastText = new String();
    
    //! Unit of measurement.
    public String unit = "pt";
    
    public boolean trackChanges = false;
    
    private boolean busy;

    /**
     * Starts at -1.
     */
    public int anchor = -1;
    
    /** Constructor */
    public DocumentEditor2(EditorContext context)
    {
	
		// View, caret and document are read from the context once here, so later methods work on
		// the objects the context held at construction time.
		this.context = context;
		this.view = context.getView();
		this.caret = context.getCaret();
		this.document = context.getDocument();
        
    }
    
    public void execute(EditorCommand cmdOBJECT)
    {
    	context.execute(cmdOBJECT);

        return;
    }
    
    public EditorCommand currentCommand()
    {
        return context.getCurrentCommand();
    }
    
    public void setMode(int mode)
    {
        this.counter = mode;
    }
    
    
    public int getMode()
    {
        return this.counter;
    }
    

    /**
     * Sets the search text to the buffer content followed by the given string.
     * The buffer itself is left unchanged.
     */ 
    public void setSearchText(StringBuffer searchBuffer, 
    						  String strey)
    {
        // If either argument is null the other one is used alone; if both are null, searchText
        // becomes null and indexOfSearch then returns -1.
        if( null == searchBuffer ) 
        	searchText = strey;
        else if( null == strey )
        	searchText = searchBuffer.toString();
        else
        {
	        // The buffer is appended to and then cut back to its old length, so with buffer "ab"
	        // and strey "c" searchText becomes "abc" and the buffer is left as "ab".
	        int offset = searchBuffer.length();
	        searchText = searchBuffer.append(strey).toString();
	        searchBuffer.setLength(offset);
        }
    }
    

    /** 
     * Returns the index just behind the first occurrence of the search text
     * in the given text, or -1 if it is not found.
     */
    public int indexOfSearch(String text)
    {
        int index = -1;
        // The assignment inside the condition stores the match position; with text "xxabc" and
        // searchText "abc", indexOf gives 2 and the result is 2 + 3 = 5.
        if( null != searchText && null != text && 0 <= (index = text.indexOf(searchText)) )
            index += searchText.length();
        return index;
    }
    
    
    /**
     * Iterate over parents and accumulate all element classes.
     */
    public Vector collectClasses(int index)
    {
        // Classes are collected in order from the token's own parent outward, with duplicates
        // skipped, so nearer elements come first.
        Vector classes = new Vector();
        Element2 elem = (Element2)context.getDocument().getToken(index).getParent();
        // Add classes of all element parents
        while( null != elem && !elem.getTagName().equals("html") )
        {
        	
        	// Skip <img> when the token at the index is an anchor char 'b'
        	if(elem.getTagName().equals("img") && context.getDocument().getToken(index) instanceof AnchorChar && (context.getDocument().getToken(index).getChar() == 'b')) {
        		elem = (Element2)elem.getParent();
        		continue;
        	}
            // Each element is asked for class slots 0 to 3; a null slot is skipped.
            for( int i=0; i<4; i++ )
            {
            	String value = elem.getClassName(i);
                if( null != value )
                	// take care of comma delimited list of classes
                	if(value.indexOf(",")!=-1) 
                	{
                		// A value such as "a, b" is split at commas and each part is trimmed,
                		// giving "a" and "b".
                		StringTokenizer strtok = new StringTokenizer(value,",");
                		while (strtok.hasMoreTokens())  
                			{
                				String nextToken = strtok.nextToken().trim();
                				if(!classes.contains(nextToken))
                					classes.add(nextToken);
                			}
                	}
                	else if( !classes.contains(value) )
                		  classes.add(value);
            }
            elem = (Element2)elem.getParent();
        }
        
        // Special treatment for elements without class but
        // Ro-... class equivalent.
        if (context.getDocument().getToken(index).getNodeKind().equals(com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG) &&
        	isRepeating(index) ) 
        {
        	ElementList els = null;
        	String roClass = null;
        	
        	switch (getLevel(index))
        	{
        		case 1:
        			els = context.getStyleSheet().getRules("ro-cdata");
        			// The ro-action value of the first stylesheet rule for the tag is added
        			// without a duplicate check, while the static tag style value below is added
        			// only if it is not present yet.
        			if( null != els  && 0 < els.size()  && ((StyleRule)els.get(0)).getDeclaration().getValue("ro-action") != null  ) 
        				classes.add(((StyleRule)els.get(0)).getDeclaration().getValue("ro-action"));
        			if (HtmlStyleSheet.getTagStyle("ro-cdata")!=null) roClass = HtmlStyleSheet.getTagStyle("ro-cdata").getValue("ro-action");
        			break;
        		case 3:
        			els = context.getStyleSheet().getRules("ro-pi");
        			if( null != els  && 0 < els.size()  && ((StyleRule)els.get(0)).getDeclaration().getValue("ro-action") != null  ) 
        				classes.add(((StyleRule)els.get(0)).getDeclaration().getValue("ro-action"));
        			if (HtmlStyleSheet.getTagStyle("ro-pi")!=null) roClass = HtmlStyleSheet.getTagStyle("ro-pi").getValue("ro-action");
        			break;
        		default:
        			els = context.getStyleSheet().getRules("ro-comment");
        			if( null != els  && 0 < els.size()  && ((StyleRule)els.get(0)).getDeclaration().getValue("ro-action") != null  ) 
        				classes.add(((StyleRule)els.get(0)).getDeclaration().getValue("ro-action"));
        			if (HtmlStyleSheet.getTagStyle("ro-comment")!=null) roClass = HtmlStyleSheet.getTagStyle("ro-comment").getValue("ro-action");
        			break;
        	}
        	if (null != roClass &&  !classes.contains(roClass)) classes.add(roClass);
        }
        
        return classes;
    }
    
    
    /**
     * Check for element class.
     */
    public boolean hasClass(String clazz)
    {
        
        // Works like collectClasses, but at the caret position, and returns as soon as a match is
        // found instead of building a list.
        int index = caret.getPosition();
        Element2 elem = (Element2)context.getDocument().getToken(index).getParent();
        com.dallator.eop.editor.document.Token current = context.getDocument().getToken(index);
        
        boolean slashAfterImg = false;
        
        // When the caret token is an AnchorChar with the char 'b', img ancestors are passed over
        // and their classes are not checked.
        if (current instanceof AnchorChar && (current.getChar() == 'b')) slashAfterImg = true;
        
        // Add classes of all element parents
        while( null != elem && !elem.getTagName().equals("html") )
        {
        	
        	// Skip <img> when the caret token is an anchor char 'b'
        	if(slashAfterImg && elem.getTagName().equals("img")) {
        		elem = (Element2)elem.getParent();
        		continue;
        	}
            for( int i=0; i<4; i++ )
            {
            	
            	String value = elem.getClassName(i);
                if( null != value ) 
                {
                	// take care of comma delimited list of classes
                	if(value.indexOf(",")!=-1 )
                	{
                		StringTokenizer strtok = new StringTokenizer(value,",");
                		while (strtok.hasMoreTokens())  
                			{
                				String nextToken = strtok.nextToken().trim();
                				// Element classes are compared ignoring case, so "Note" matches
                				// "note"; the ro-action values further down are compared with
                				// equals and are case-sensitive.
                				if( nextToken.equalsIgnoreCase(clazz) ) return true;
                			}
                	}
                	else if( value.equalsIgnoreCase(clazz) ) return true;
                }
                
            }
            elem = (Element2)elem.getParent();
        }
        
        // Special treatment for element without class but
        // Ro-... class equivalent.
        if (current.getNodeKind().equals(com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG) &&
        	isRepeating(index) ) {
        	ElementList els = null;
        	String clazzElement = null;
        	String roClass = null;
        	String tagName;
        	
        	switch (getLevel(index))
        	{
        		case 1:
        			tagName = "ro-cdata";
        			break;
        		case 3:
        			tagName = "ro-pi";
        			break;
        		default:
        			tagName = "ro-comment";
        			break;
        	}
        	// The stylesheet rule is checked first; the static HtmlStyleSheet tag style is
        	// consulted only when the rule gives no match.
        	els = context.getStyleSheet().getRules(tagName);
        	if( null != els  && 0 < els.size()  && (clazzElement = ((StyleRule)els.get(0)).getDeclaration().getValue("ro-action")) != null
        			&& clazzElement.equals(clazz) ) return true;
        	if (HtmlStyleSheet.getTagStyle(tagName)!=null) roClass = HtmlStyleSheet.getTagStyle(tagName).getValue("ro-action");
        	if (null != roClass &&  roClass.equals(clazz)) return true;
        }
        
        return false;
        
    }
    
    /**
     * Converts the block type to its int code and applies it to the given range
     * or, for a table selection, to each selected cell.
     * 
     * @param	index1
     * 			start of the range
	 * @param 	index2			
	 * 			length of the range
	 * @param 	type
	 * 			block type to apply
	 */
    public void applyBlockType(int index1, int index2, Attributes2.BlockType type)
	{
    	// Maps the block type to the byte code used by setBlockType: PARAGRAPH 0, PREFORMATTED 1,
    	// H1 2, H2 3, H3 4, H4 5, DD 6, H6 7, H5 8, and any other type 15.
    	int blockType = 0;
    	if (type.equals(Attributes2.BlockType.PARAGRAPH)){
    		blockType = 0;
    	}else if (type.equals(Attributes2.BlockType.PREFORMATTED)){
    		blockType = 1;
    	}else if (type.equals(Attributes2.BlockType.H1)){
    		blockType = 2;
    	}else if (type.equals(Attributes2.BlockType.H2)){
    		blockType = 3;
    	}else if (type.equals(Attributes2.BlockType.H3)){
    		blockType = 4;
    	}else if (type.equals(Attributes2.BlockType.H4)){
    		blockType = 5;
    	}else if (type.equals(Attributes2.BlockType.H6)){
    		blockType = 7;
    	}else if (type.equals(Attributes2.BlockType.H5)){
    		blockType = 8;
    	}else if (type.equals(Attributes2.BlockType.DD)){
    		blockType = 6;
    	}else{
    		blockType = 15;
    	}
		Selection affected = null;
        if( false == caret.isTableSelection() )
        {
            // A dirty caret is reset to its own index before the block type is changed.
            if (caret.isDirty())
                caret.setIndex(caret.getIndex());
			
			// The plain path passes true as the last argument, while the per-cell calls below pass
			// false; in the table case the edit added to the history before the loop covers the
			// table's whole span.
			affected = document.setBlockType(index1, index2, (byte)blockType, true);
			view.refresh(affected, true, false, false);
        }
        else
        {
            TableLayout table = document.getTable(index1);
            
            // One undoable edit for the whole table selection
            UndoableEdit2 edit = ElementFactory.createElement(6, 0, context, table.getStartIndex(), table.getSpanSize(), null);
            context.getEditHistory().addEdit(edit);
            
            ArrayList ranges = caret.getCellRanges();
            for( int i=0; i<ranges.size(); i++ )
            {
                // getCellRange yields a Point whose x is the cell start and whose y is the cell
                // end, so y - x is the length passed on; cells for which it returns null are
                // skipped.
                Point cell = getCellRange(caret.getPosition(), (Point)ranges.get(i));
                if( null != cell )
                {
                    if (caret.isDirty())
                        caret.setIndex(caret.getIndex());
					
                    affected = document.setBlockType(cell.x, cell.y-cell.x, (byte)blockType, false);
                    view.refresh(affected, true, false, false);
                }
            }
        }
		
		// Runs in both branches; if no cell produced a range, affected is still null when passed
		// to the final refresh.
		CharacterNode ref = view.getCharacterNode();
		if( null != ref )
			ref.setChanged(true);

        // This second refresh uses a different flag pattern from the per-range refreshes above; it
        // is followed by a caret update and a layout update.
        view.refresh(affected, false, true, true);

		caret.update();
		view.updateLayout();


	}
    /**
	 * Get value for a property.
	 */
    public Object getProperty2(String name)
    {
        return this.context.getProperty(name);
    }
        
	/**
	 * Set property to value.
	 */
	public void setProperty(String name, String value)
	{
		this.context.setProperty(name, value);
	}
	
	/**
	 * Returns the settings of the context.
	 * 
	 * @return
	 * 		IconCache instance
	 */
	public IconCache getSettings()
	{
		return context.getSettings();
	}
	
	
	/**
	 * Applies a list format without start or value attributes.
	 * 
	 * @param from
     * @param to
	 * @param format
	 * @param listType
	 */
	public void applyFormat(int from, int to, Attributes2.AttributeName format, Attributes2.BulletStyle listType) {
		// Passes null for both list attributes, so setListAttributes returns at once and no start
		// or value attribute is touched.
		applyFormat(from, to, format, listType, null, null);
	}
	
	/**
	 * The third-to-last and last arguments are forwarded to setListAttributes as the start value
	 * for the list element and the value for the list item.
	 */
	public void applyFormat(int from, int to, Attributes2.AttributeName format, Attributes2.BulletStyle listType, String borderWidth, String valueAttribute) {
	
		String listTypeString = null;
		// A null or NONE bullet style leaves listTypeString null, and the list is then formatted
		// with no explicit type string.
		if (null != listType && !listType.equals(Attributes2.BulletStyle.NONE)) {
			listTypeString = listType.getValue();
		}
		
		Selection affected = null;
		
		if (!caret.isTableSelection()) {
			affected  = document.setListFormat(from, to, format, listTypeString, true);
			setListAttributes(from, to, borderWidth, valueAttribute);
			view.refresh(affected, true, false, false);
		}
		else
		{
			TableLayout table = document.getTable(from);
			
			// Only the table path needs this ParagraphManager list type, for the whole-table undo
			// record. An ordered list with type "A" or "a" becomes ALPHABET_LIST; null, "1", "i"
			// or "I" becomes NUMBERED_LIST; any other type string leaves listTyp null.
			ParagraphManager.ListType listTyp = null;
			if (format.equals(Attributes2.AttributeName.NORMAL)){
				listTyp = ParagraphManager.ListType.NORMAL;
			}else if (format.equals(Attributes2.AttributeName.UNORDERED_LIST)){
				listTyp = ParagraphManager.ListType.BULLET_LIST;
			}else if (format.equals(Attributes2.AttributeName.ORDERED_LIST)){
				if (listTypeString!=null && listTypeString.equalsIgnoreCase("A")){
					listTyp = ParagraphManager.ListType.ALPHABET_LIST;
				}else if(listTypeString==null || listTypeString.equals("1") || listTypeString.equalsIgnoreCase("i")){
					listTyp = ParagraphManager.ListType.NUMBERED_LIST;
				}
			}
			
			// The edit is given three parameters in this order: the list type, the type string and
			// TRUE.
			Vector param = new Vector();
			param.addElement(listTyp);
			param.addElement(listTypeString);
	        param.addElement(Boolean.TRUE);
	        
			UndoableEdit2 edit = ElementFactory.createElement(5, 0, context, table.getStartIndex(), table.getSpanSize(), param);
			context.getEditHistory().addEdit(edit);
			
			ArrayList ranges = caret.getCellRanges();
			for( int i=0; i<ranges.size(); i++ )
			{
				Point cell = getCellRange(caret.getPosition(), (Point)ranges.get(i));
				if( null != cell )
				{
					// Each cell gets its list format and its list attributes over the same range,
					// with y - x as the length.
					affected = document.setListFormat(cell.x, cell.y-cell.x, format, listTypeString, false);
					setListAttributes(cell.x, cell.y-cell.x, borderWidth, valueAttribute);
					view.refresh(affected, true, false, false);
				}
			}
		}
		
		CharacterNode ref = view.getCharacterNode();
		if( null != ref )
			ref.setChanged(true);
		
		view.refresh(affected, false, true, true);

		caret.update();
		view.updateLayout();


	}
	
	
	/**
	 * Finds the <li> tags in the range from from to from+length, sets their
	 * value attribute and the start attribute of their list element.
	 * An empty value removes the attribute.
	 * 
	 * @param startValue	-	the value for the attribute start of the list element
	 * 
	 * @param numericStartValue	- the value for the attribute value of the list item
	 */
	private void setListAttributes(int from, int length, String startValue, String numericStartValue)
	{
		
			// Nothing to set
			if( null == startValue && null == numericStartValue )
				return;

			
			// Walks the range one segment at a time, starting with the segment at from and moving
			// on to the segment that begins at the previous one's end.
			Segment segment = document.getSegment(from);
			Element2 lastList = null;
			int end;
			Element2 parent;
			Element2 listItem;
			while( true )
			{
				parent = (Element2)segment.getParent();
				end = segment.getEnd();
				// lastList remembers the list changed most recently, so further segments inside
				// that same list are not processed again.
				if( null == lastList || !parent.isWithin((com.dallator.eop.editor.document.html.Node2)lastList) )
					// Skip list items that lie inside a <table> below the parent.
					if( null != (listItem = parent.findElement("li", null, true, null))) 
					{
						if (null == parent.findElement("table", null, true, listItem)) {
							if( null != numericStartValue )
								// Only list items ending behind the range get the value attribute.
								if( from + length < end )
									if( 0 < numericStartValue.length() )
										listItem.getAttributes().setAttribute("value", numericStartValue);
									else
										listItem.getAttributes().removeAttribute("value");
							// The start attribute goes on the parent of the list item that was
							// found, which is then remembered as lastList.
							lastList = (Element2)listItem.getParent();
							if( null != startValue )
								if( 0 < startValue.length() )
									lastList.getAttributes().setAttribute("start", startValue);
								else
									lastList.getAttributes().removeAttribute("start");
						}
					}
				
				// Continues only while the range reaches past this segment's end and the document
				// extends past it; with from 10, length 30 and a segment ending at 25 the next
				// segment starts at 25, but one ending at 45 ends the loop.
				if( from + length > end && document.getLength() > end )
					segment = document.getSegment(end);
				else 
					break;
			}
	        
	}
	
	
	/**
	 * Applies the alignment to the given range or, for a table selection,
	 * to each selected cell.
	 * 
	 * @param from
	 * @param to
	 * @param align
	 */
	public void applyAlignment(int from, int to, Attributes2.Alignment align) {
		
		Selection affected = null;
		
		if (!caret.isTableSelection()) {
			affected = document.setAlignment(from, to, align, true);
			view.refresh(affected, true, false, false);
		} else {
			TableLayout table = document.getTable(from);
			
			UndoableEdit2 ua = null;
			if (align.equals(Attributes2.Alignment.CENTER)){
				// Each of the five alignments is recorded with its own sub-code: LEFT 1, RIGHT 2,
				// JUSTIFY 3, CENTER 4 and TEXT_TOP 5.
				ua = ElementFactory.createElement(11, 4, context, table.getStartIndex(), table.getSpanSize(), null);
			}
			if (align.equals(Attributes2.Alignment.LEFT)){
				ua = ElementFactory.createElement(11, 1, context, table.getStartIndex(), table.getSpanSize(), null);
			}
			if (align.equals(Attributes2.Alignment.RIGHT)){
				ua = ElementFactory.createElement(11, 2, context, table.getStartIndex(), table.getSpanSize(), null);
			}
			if (align.equals(Attributes2.Alignment.JUSTIFY)){
				ua = ElementFactory.createElement(11, 3, context, table.getStartIndex(), table.getSpanSize(), null);
			}
			if (align.equals(Attributes2.Alignment.TEXT_TOP)){
				ua = ElementFactory.createElement(11, 5, context, table.getStartIndex(), table.getSpanSize(), null);
			}

			
			// A single history entry spans the whole table, added before any cell is changed.
			context.getEditHistory().addEdit(ua);
			
			ArrayList ranges = caret.getCellRanges();
			for( int i=0; i<ranges.size(); i++ )
			{
				Point cell = getCellRange(caret.getPosition(), (Point)ranges.get(i));
				
				if( null != cell )
				{
					affected = document.setAlignment(cell.x, cell.y-cell.x, align, false);
					view.refresh(affected, true, false, false);
				}
			}
		}
		
		CharacterNode ref = view.getCharacterNode();
		if( null != ref )
			ref.setChanged(true);
		
		view.refresh(affected, false, true, true);
		caret.update();
		view.updateLayout();


	}
	
	
	/**
	 * Sets the bold state and refreshes the selection.
	 * @param on whether the bold attribute should be set on or off
	 */
	public void setBold(boolean on)
	{
		this.context.getTextState().setBold(on);
		// The refresh covers the document's current selection and its content; bold uses
		// Selection.ITEM here while setItalic uses Selection.GROUP.
		refreshView(new Selection(document.getSelectionStart(), document.getSelectionLength(), document.getContent(document.getSelectionStart(), document.getSelectionLength()), Selection.ITEM), -1, null);
	}

	/**
	 * Sets the italic state and refreshes the selection.
	 * @param on whether the italic attribute should be set on or off
	 */
	public void setItalic(boolean on)
	{
		this.context.getTextState().setItalic(on);
		refreshView(new Selection(document.getSelectionStart(), document.getSelectionLength(), document.getContent(document.getSelectionStart(), document.getSelectionLength()), Selection.GROUP), -1, null);
	}
	
	/**
	 * 
	 * 
	 * @return true if editing is allowed otherswise false
	 */
	public boolean isEditingEnabled()
	{
		// Reports the editable flag of the context's text state.
		return context.getTextState().isEditable();
	}
		
	
	/**
	 * Return the boolean value of a defined property of the document
	 */
	public Boolean getBooleanProperty(String name)
	{
        return this.context.getDocument().getBooleanProperty(name);
	}


	/**
	 * Return the String value of a defined property of the document
     * @param name of the property
	 */
	public String getStringProperty(String name)
	{
        return this.context.getDocument().getStringProperty(name);
	}

	/**
	 * Applies the style with the given value and refreshes the affected
	 * range.
	 * 
	 * @param		style
	 * 				the style name
	 */
	public void setAttribute(String style, String value, FontSpec fontSpec)
	{
	    // After the style is applied, a clone of the element that contains the caret token is
	    // stored in currentElement2, so the document must be an HtmlDocument or the cast fails.
	    CharStyle cstyle = new CharStyle(fontSpec);
	    Selection affected = document.applyStyle(style, value, cstyle);
		if (affected != null)
		    refreshView(affected, -1, null);
	    ((HtmlDocument)document).currentElement2 = (Element2)((Element2)document.getToken(context.getCaret().getIndex()).getParent()).clone();
		
	}

    /**
     * Switches the style on or off and refreshes the affected range.
     * 
     * @param		style
     * 				the style name
     */
    public void setAttribute(String style, boolean state, FontSpec fontSpec)
    {
        CharStyle cstyle = new CharStyle(fontSpec);
        // Uses the boolean overload of applyStyle; a null result skips the refresh, but
        // currentElement2 is still replaced.
        Selection affected = document.applyStyle(style, state, cstyle);
        if (affected != null)
            refreshView(affected, -1, null);
        ((HtmlDocument)document).currentElement2 = (Element2)((Element2)document.getToken(context.getCaret().getIndex()).getParent()).clone();
		
    }

    public void applySpan(int startColumn, int endColumn, String value, boolean clearCell)
	{
    	// For a table selection every selected cell is toggled separately, with grouping switched
    	// on in the edit history around the loop.
    	if (caret.isTableSelection()) 
		{
			TableLayout layout = caret.getTable(false);
			java.util.List points = caret.getCellRanges();
			Vector empty = null;
			EditHistory mngr = context.getEditHistory();
			mngr.setGrouping(true);
			for (int idx=0; idx<points.size(); idx++) 
			{
				// The length passed on is y - x - 1, clamped at 0; with an origin of x 40 and y 52
				// it is 11, and an origin whose y is at most x + 1 gives 0.
				Point pt = layout.getCellOrigin((Point)points.get(idx));
			    int endPos = pt.y-pt.x-1;
			    if (endPos<0) endPos = 0;
				toggleTag(pt.x, endPos, "span", "false", value);
			}
			mngr.setGrouping(false);
		} else {
			// Outside a table the two column arguments are passed to toggleTag unchanged.
			toggleTag(startColumn, endColumn, "span", "false", value);
		}

	
	}
    
    
    public void setAttribute(String style, int startIndex, int endIndex, boolean prefix, String value, Object newValue)
	{
	    
	    // Applies the style directly to the given index range on the context's document; unlike
	    // the other setAttribute overloads it does not replace currentElement2.
	    Selection affected = context.getDocument().applyStyle(style, value, prefix, startIndex, endIndex, newValue);
		
	    if (affected != null)
		    refreshView(affected, -1, null);
	
    }
    
    
    public void setAttribute(String style, String value, FontSpec fontSpec, Object newValue)
	{
		CharStyle cstyle = new CharStyle(fontSpec);
	    // Same as the String-valued setAttribute, but also hands newValue to applyStyle.
	    Selection affected = document.applyStyle(style, value, cstyle, newValue);
		if (affected != null)
		    refreshView(affected, -1, null);
	    ((HtmlDocument)document).currentElement2 = (Element2)((Element2)document.getToken(context.getCaret().getIndex()).getParent()).clone();
	}
	

    public void replaceAttribute(String style, String value, FontSpec fontSpec, Object oldValue)
	{
		CharStyle cstyle = new CharStyle(fontSpec);
	    // oldValue is passed in the same position where setAttribute passes newValue.
	    Selection affected = document.applyStyle(style, value, cstyle, oldValue);
		if (affected != null)
		    refreshView(affected, -1, null);
	    ((HtmlDocument)document).currentElement2 = (Element2)((Element2)document.getToken(context.getCaret().getIndex()).getParent()).clone();
	}
	
	//***************
	// Tags & Styles
	//***************

	public void removeFormatting(int from, int to) {
		// removeFormatting returns an array of selections; each one is refreshed, and a null
		// result invalidates the whole view instead.
		Selection affected[] = null;
		if (!caret.isTableSelection()) 
		{
			affected = document.removeFormatting(from, to, true);
			if (affected != null) 
			{
				for (int ref=0; ref<affected.length; ref++) 
					view.refresh(affected[ref], true, true, false);
			}
			else
				view.invalidate(true);
		}
		else 
		{
			TableLayout table = document.getTable(from);
			

			// The table path records one edit for the whole table span and then changes each
			// selected cell, as the other table operations do.
			UndoableEdit2 edit = ElementFactory.createElement(7, 0, context, table.getStartIndex(), table.getSpanSize(), null);
			context.getEditHistory().addEdit(edit);
			
			
			ArrayList ranges = caret.getCellRanges();
			for( int i=0; i<ranges.size(); i++ )
			{
				Point cell = getCellRange(caret.getPosition(), (Point)ranges.get(i));
				if ( cell != null ) {
					affected = document.removeFormatting(cell.x, cell.y-cell.x, false);
					if (affected != null) 
					{
						for (int ref=0; ref<affected.length; ref++) 
							view.refresh(affected[ref], true, true, false);
					}
					else
						view.invalidate(true);
				}
			}			

		}
		
		CharacterNode ref = view.getCharacterNode();
		if( null != ref )
			ref.setChanged(true);

		// The final refresh passes a null selection with a flag pattern that differs from
		// removeElements.
		view.refresh(null, false, false, true);
		caret.update();
	}
	
	
	public void removeElements(int from, int to) {
		Selection affected[] = null;
		if (!caret.isTableSelection()) 
		{
			// Same shape as removeFormatting, but each returned selection is refreshed with a
			// different second flag.
			affected = document.removeElements(from, to, true);
			if (affected != null) 
			{
				for (int ref=0; ref<affected.length; ref++) 
					view.refresh(affected[ref], true, false, false);
			}
			else
				view.invalidate(true);
		}
		else 
		{
			TableLayout table = document.getTable(from);

			UndoableEdit2 edit = ElementFactory.createElement(7, 0, context, table.getStartIndex(), table.getSpanSize(), null);
			context.getEditHistory().addEdit(edit);
			
			
			ArrayList ranges = caret.getCellRanges();
			for( int i=0; i<ranges.size(); i++ )
			{
				Point cell = getCellRange(caret.getPosition(), (Point)ranges.get(i));
				if ( cell != null ) {
					affected = document.removeElements(cell.x, cell.y-cell.x, false);
					if (affected != null) 
					{
						for (int ref=0; ref<affected.length; ref++) 
							view.refresh(affected[ref], true, false, false);

					}
					else
						view.invalidate(true);

				}
			}			

		}
		
		CharacterNode ref = view.getCharacterNode();
		if( null != ref )
			ref.setChanged(true);

		view.refresh(null, false, true, true);
		caret.update();

	}
	
	
	
    /**
     * Returns the complete range of the element containing the token at
     * the given index.
     * 
     * @param index
     *          index of the caret position
     * @return
     *          Point with the start in x and the length in y; y is -1 if the
     *          element is empty
     */
    private Point expandRange(int index)
    {
        // Both ends start at index: x moves left to the first token of the element and y moves
        // right to its last token, and y is turned into a length at the end.
        Point result = new Point(index, index);
        com.dallator.eop.editor.document.html.Node2 last, first, node = null;
        last = first = document.getToken(result.x).getParent();
        
        // An empty element gives x = index and y = -1 without scanning.
        if (((Element2)first).isEmpty())
        {
            result.y = -1;
            return result;
        }
        
        // Search for begin and end by examining the parent elements.
        while (0 < result.x)
            if ((node = document.getToken(--result.x).getParent()) != first)
            {
                if (!node.isWithin(last))
                {
                    result.x++;
                    break;
                }
                else
                    first = node;
            }
        com.dallator.eop.editor.document.Token token = document.getToken(result.x);
        // A leading tag token that belongs to the element itself is left out of the range.
        if (token instanceof TagToken && token.getParent() == last)
        	result.x++;
        
        first = last;
        // The scan to the right mirrors the left one and is bounded by the last token of the
        // document.
        while (document.getLength()-1 > result.y)
            if ((node = document.getToken(++result.y).getParent()) != first)
            {
                if (!node.isWithin(last))
                {
                    result.y--;
                    break;
                }
                else
                    first = node;
            }

        token = document.getToken(result.y);
        if (token instanceof TagToken && token.getParent() == last)
        	result.y--;
        token = document.getToken(result.y);
        // When the range ends on a newline or line end of a block element, and that line end
        // belongs to the element and is not followed by more of its content, it is dropped. Any
        // other last token makes y exclusive, so for tokens 5 to 9 x is 5 and y becomes 10.
        if ('\n' == (token).getChar() ||  token instanceof com.dallator.eop.editor.document.LineEndToken )
        {
            if (token.getParent() == last)
            {
                if (token instanceof com.dallator.eop.editor.document.LineEndToken || !document.getToken(result.y+1).getParent().isDescendantOf(token.getParent()))
                {
                    if (((Element2)token.getParent()).isBlock())
                        result.y--;
                }
            }
        }
            else result.y++;

        // Converts the end into a length; in the example above 10 - 5 gives 5.
        result.y -= result.x;
        return result;
    }
    
	/**
	 * Returns textAtCaret with URL expansion switched on in the context.
	 */
	public String textAtCaretExpanded( String param) 
	{
		// The expandingUrl flag is set only for this one call to textAtCaret and cleared again
		// before the text is returned.
		context.expandingUrl = true;
		String text = textAtCaret ( param );
		context.expandingUrl = false;
		return( text ) ;
	}
	
	

}
