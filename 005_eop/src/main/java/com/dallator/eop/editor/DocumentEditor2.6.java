package com.dallator.eop.editor;

import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SuggestionSet;
import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.dallator.eop.editor.document.CharStyle;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.document.style.AttributeSet2;
import com.dallator.eop.editor.document.style.HtmlStyleSheet;
import com.dallator.eop.editor.document.style.StyleRule;
import com.dallator.eop.editor.format.Attributes2;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.EncodingUtil;
import com.dallator.eop.editor.util.ImageFactory;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Most table queries prefer the table held by the table selection and fall back to the table at
 * the caret or at the given position.
 */
public class DocumentEditor2 {
	// attributes -----------------------------------------------------------------------------------------------------
	EditorContext     context;
	EditorView        view;
	CellRenderer      caret;
	DocumentModel     document;
	private int         counter                = 0;
	/**
	 * May be null; the spell-check methods then return null or skip their dictionary steps.
	 */
	PropSpellingSession dictionary;
	// ----------------------------------------------------------------------------------------------------------------
	public boolean isLeadingCell( int position ) {
		// Positions whose parent is an HtmlElement never count as a leading cell.
		Element2 td = (Element2)document.getToken( position ).getParent();
		if( td instanceof HtmlElement ){ return false; }	// ignore elements inside HTML elements
		// True only when the token's parent finds a cell in the selected cell data but the line's
		// element does not.
		if( null != td.findCellIn( (Element2)document.getCellSelection().getData() ) &&
			null == ((Element2)document.getLine( position ).getElement()).findCellIn( (Element2)document.getCellSelection().getData() ) )
		{
			return true;
		}
		return false;
	}
	/**
	 * returns a direct reference to the EditProcessor for the given position.
	 **/
	public EditProcessor getNodeAt( int position ) {
		return document.getProcessor( position );
	}
	public String[] getFontStyles( String selColor ) {
		// Without stylesheet rules for the name only the built-in tag style is used; every slot is
		// null when there is no tag style either. The array order is always font-style, font-size,
		// font-family, color, background-color.
		if( context.getStyleSheet().getRules( selColor ) == null ) {
			AttributeSet2 tagStyle = HtmlStyleSheet.getTagStyle( selColor );
			if( tagStyle != null ) {
				return new String[] { tagStyle.getValue( "font-style" ), tagStyle.getValue( "font-size" ),
								tagStyle.getValue( "font-family" ), tagStyle.getValue( "color" ), tagStyle.getValue( "background-color" ) };
			}
			return new String[] { null, null, null, null, null };
		}
		Enumeration attrRules = context.getStyleSheet().getRules( selColor ).elements();
		AttributeSet2 tagStyle1 = HtmlStyleSheet.getTagStyle( selColor );
		AttributeSet2 cssAtts1 = null;
		AttributeSet2 cssAtts2 = null;
		// Only the first rule of type 1 is used.
		for( ;attrRules.hasMoreElements(); ) {
			StyleRule rule = (StyleRule)attrRules.nextElement();
			if( rule.getType() == (long)1 ) {
				cssAtts1 = rule.getAttributes();
				break;
			}
		}
		// A type-1 inherited rule replaces the direct one, so inherited rules win when both exist.
		if( context.getStyleSheet().getInheritedRules( selColor ) != null ) {
			Enumeration attrRules2 = context.getStyleSheet().getInheritedRules( selColor ).elements();
			for( ;attrRules2.hasMoreElements(); ) {
				StyleRule rule = (StyleRule)attrRules2.nextElement();
				if( rule.getType() == (long)1 ) {
					cssAtts1 = rule.getAttributes();
					break;
				}
			}
		}
		// Tag defaults are merged with the chosen CSS attributes; cssAtts1 may still be null here.
		cssAtts2 = HtmlStyleSheet.mergeStyles( tagStyle1, cssAtts1, null );
		// resolve relative sizes
		String fontSize = cssAtts2.getValue( "font-size" );
		// Percentage sizes are resolved against the grandparent of the token at the caret, not
		// against selColor, and returned as a whole-number string.
		if( fontSize != null && fontSize.indexOf("%") != -1 )
			fontSize = Integer.toString( ImageFactory.resolveFontSize( fontSize, (Element2)(context.getDocument().getToken( getCaretState().getPosition() ).getParent().getParent()) ).intValue() );
		return new String[] { cssAtts2.getValue( "font-style" ), fontSize,
							cssAtts2.getValue( "font-family" ), cssAtts2.getValue( "color" ), cssAtts2.getValue( "background-color" ) };
	}
	/**
	 * @return the number of rows in the document<br>
	 **/
	public int getRowCount() {
		return document.getRowCount();
	}
	/**
	 * @return the node type at the given position in the document
	 **/
	public NodeKind getPositionType( int position ) {
		return document.getNodeKind( position );
	}
	/**
	 * @return the text inside the given <b>TextNode</b> at the given position, if the
	 * position is not marking a TextNode this will return null
	 **/
	public String getTextAt( int position, int length ) {
		Token token = document.getToken( position );
		if( token instanceof TextNode ) {
			return ((TextNode)token).getText( true );
		}
		return null;
	}

	/**
	* Inserts the html fragment at the given position.
	* If the position lies inside a TextNode whose parent element has the tag name given by mode,
	* the text of that node is replaced by the fragment instead.
	* @return true if the text of the node was replaced
	**/
	public boolean insertHtml( int position, int length, String fragment, String mode ) {
		boolean succeeded = false;
		Token token = document.getToken( position );
		if( token instanceof TextNode &&
			((Element2)token.getParent()).getTagName().equals( mode ) )
		{
			// The whole text node counts as one unit for the edit check, the undo entry and the
			// selection.
			int editLength = 1;
			// A refused edit returns at once; the pasteHtml fallback is not tried.
			if( !canEdit( position, editLength ) ) {
				Toolkit.getDefaultToolkit().beep();
				return succeeded;
			}
			// remember undo information
			UndoableEdit2 edit = ElementFactory.createEdit( 3, 1, context, position, editLength, null );
			// insert text and create undo entry
			if( succeeded = ((TextNode)token).replaceText( fragment ) ){
				edit.setAfterState( (Object)null );
				// Redo entries are dropped before the new edit is added, so redo cannot replay
				// edits over the replaced text.
				context.getUndoManager().discardRedoEdits();
				context.getUndoManager().addEdit( edit );
				Selection selection = new Selection( position, editLength, document.getRange( position, editLength ), Selection.ITEM );
				Caret   activeCaret   = view.getCaret();
				if( activeCaret != null ) activeCaret.setChanged( true );
				view.setSelection( selection, true, true, true );
				if( activeCaret != null ) activeCaret.setChanged( true );
				caret.refresh();
			}
		}
		// Runs when mode did not match or replaceText failed; the method still returns false after
		// a paste, and paste exceptions are only logged.
		if( !succeeded ) {
			try{ pasteHtml( position, length, fragment, true );
			}catch( Exception e ){
				System.err.println( "insertHTML( " + position + ", " + length + " ) :" );
				System.err.println( fragment );
				e.printStackTrace();
			}
		}
		return succeeded;
	}
	/**
	* @return the start position of the block containing the given position, or -1 if none is found
	**/
	public int findBlockStart( int position ) {
		NodeKind paraType = getPositionType( position );
		// check tag type
		if(( paraType == NodeKind.UNSUPPORTED_TAG && !isRepeating( position ) )
			|| paraType == NodeKind.CUSTOM_TAG )
		{
			return position;
		}
		// check parent type
		if( ((Element2)document.getToken( position ).getParent()).isInline() ) {
			Element2 cellElement = (Element2)document.getToken( position ).getParent();
			paraType = getPositionType( position );
			while(
				(position > 0)
					&&
				( paraType != NodeKind.UNSUPPORTED_TAG || isRepeating( position ) )
					&&
				paraType != NodeKind.CUSTOM_TAG
			){
				// The kind is re-read only for tokens with the same parent, so tokens of other
				// parents are stepped over; the walk ends at 0 even if no start was found.
				if( document.getToken( --position ).getParent() == cellElement ) paraType = getPositionType( position );
			}
			// return found paragraph
			return position;
		}
		return -1;
	}
	/**
	* findElementsByName searches for element having the given name
	**/
	public Vector findElementsByName( String name ) {
		return document.findByName( name );
	}
	/**
	* findElementsByTag searches for elements of the given tag
	**/
	public Vector findElementsByTag( String tag ) {
		return document.findByTag( tag );
	}
	public FontSpec getFontSpec( int position ) {
		// An unchanged default family and a size of "0" mean the value is not yet found.
		String      ff  = context.getResources().getString( "DF" );	// font family
		String      fs  = "0";								// font size
		boolean     u   = false;							// underline
		boolean     b   = false;							// bold
		boolean     i   = false;							// italic
		boolean     s   = false;							// strikethrough
		Color       c   = null;								// text color
		{	// search for attributes in the ancestors of the tag
			Node2 a = document.getToken( position ).getParent();
			boolean colorPresent = false;
			if( a != null )
				while( ((Element2)a).getTagName().equals( "body" ) || ((Element2)a).isInside( "body" ) ){
					if( a != null && ((Element2)a).getStyle() != null )
					{
						// Family and size come from the nearest ancestor that sets them, as they
						// are only taken while still at their default.
						if( ((Element2)a).getStyle().getValue( "font-family" ) != null && ff.equalsIgnoreCase( context.getResources().getString( "DF" ) ) )
						{	// parse text settings
							String tempFF = ((Element2)a).getStyle().getValue( "font-family" );
							ff = context.getFontResolver().resolveFamily( tempFF );
						}
						if( ((Element2)a).getStyle().getValue( "font-size" ) != null && fs.equals( "0" ) )
						{	// parse text settings
							String tempFS = ((Element2)a).getStyle().getValue( "font-size" );
							// The last two characters are cut, e.g. "12pt" becomes "12" when the
							// unit is pt; a size in any other unit stays "0".
							if( tempFS.endsWith( getFontSizeUnit() ) ) {
								fs = tempFS.substring( 0, tempFS.length()-2 );
							} else
							fs = "0";
						}
						// The nearest color wins, while underline and line-through are collected
						// from every ancestor.
						if( ((Element2)a).getStyle().getValue( "color" ) != null && c == null && !colorPresent )
						{
							c = ColorUtil.parseColor( ((Element2)a).getStyle().getValue( "color" ) );
							colorPresent = true;
						}
						if( ((Element2)a).getStyle().getValue( "text-decoration" ) != null &&
							( ((Element2)a).getStyle().getValue( "text-decoration" ).indexOf( "underline" ) != -1 ) ){
								u = true;
						}
						if( ((Element2)a).getStyle().getValue( "text-decoration" ) != null &&
						    ( ((Element2)a).getStyle().getValue( "text-decoration" ).indexOf( "line-through" ) != -1 ) ){
			  				s = true;
						}
					}
					// Stops early once family, size, color and underline are all known;
					// strikethrough alone never ends the walk.
					if( !ff.equalsIgnoreCase( context.getResources().getString( "DF" ) ) &&
					    !fs.equals( "0" ) && c != null && u ) break;
					a = a.getParent();
				}
		}
		Node2 a = document.getToken( position ).getParent();
		// Bold, italic, underline and strike are also set when the element or any enclosing
		// element has that tag.
		if( ((Element2)a).getTagName().equals( "b" ) || ((Element2)a).isInside( "b" ) ||
		  ((Element2)a).getTagName().equals( "strong" ) || ((Element2)a).isInside( "strong" ) ) b = true;
		if( ((Element2)a).getTagName().equals( "i" ) || ((Element2)a).isInside( "i" ) ||
		  ((Element2)a).getTagName().equals( "em" ) || ((Element2)a).isInside( "em" ) ) i = true;
		if( ((Element2)a).getTagName().equals( "u" ) || ((Element2)a).isInside( "u" ) ) u = true;
		if( ((Element2)a).getTagName().equals( "strike" ) || ((Element2)a).isInside( "strike" ) ) s = true;
		// A size equal to the NFZ resource counts as unset.
		if( fs.equalsIgnoreCase( context.getResources().getString( "NFZ" ) ) ) fs = "0";
		CharStyle charstyle = ((Element2)a).getCharStyle();

		int      countr  = 0;
		int fontSpecSizePart = 0;
		// Decimal sizes are rounded, e.g. "10.5" gives 11; a non-numeric size throws.
		try{ fontSpecSizePart = Integer.parseInt( fs ); } catch( NumberFormatException ne ) { fontSpecSizePart = (int)Math.round( new Double( fs ).doubleValue() ); }
		FontSpec result = new FontSpec( ff, fontSpecSizePart, b, i, u, charstyle.getBackground(), charstyle.getStyleName(), c );
		// Check vertical position setting (2 = superscript, 1 = subscript, 0 = baseline).
		String[] superSubElements = new String[] {"sub", "sup"};
		Node2 superSuper = ((Element2)a).findAncestor( null, superSubElements, true, null );
		// Without a sub or sup ancestor the element itself decides the vertical position.
		if( superSuper == null ) superSuper = a;
		if( ((Element2)superSuper).getTagName().equals( "sup" ) )		result.setVerticalPosition( 2 );
		else if( ((Element2)superSuper).getTagName().equals( "sub" ) )	result.setVerticalPosition( 1 );
		else												result.setVerticalPosition( 0 );
		// Check strike through setting.
		result.setStrikethrough( s );
		return result;
	}
	/**
	* returns the content as text formated with HTML tags
	**/
	public String getContentText( int position ){
		return document.getContent( position );
	}
	/**
	* @return the default color of the document
	**/
	public Color getDefaultColor(){
		return document.getDefaultColor();
	}
	/**
	* @return the CSS styles of the given element
	**/
	public String getStyleValue( int position ){
		return document.getStyle( position );
	}
	/**
	* returns the element (tag) name of the given element
	**/
	public String getElementName( int position ){
		return document.getElementName( position );
	}
	/**
	 * @return the attributes for the given elements as <b>java.util.Hashtable</b>
	 **/
	public Hashtable getElementAttributes( int position ){
		return document.getElementAttributes( position );
	}
	/**
	* @return the paragraph attributes as <b>java.util.Hashtable</b>
	**/
	public Hashtable getParagraphAttributes( int position ){
		return document.getParagraphAttributes( position );
	}
	/**
	* @return a <b>java.util.Hashtable</b> containing the character attributes for the given position
	**/
	public Hashtable getCharacterAttributes( int position ){
		return document.getCharacterAttributes( position );
	}
	/**
	* @return a <b>java.util.Hashtable</b> containing the table attributes
	**/
	public Hashtable getTableAttributes(){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null ) table = document.getTableAt( caret.getPosition() );
		return document.getTableAttributes( table );
	}
	/**
	 * The rows of the given TableData are added to a java.util.Vector and returned.
	 **/
	public Vector getRowValues( int position ){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null ) table = document.getTableAt( position );
		return table.getRowValues( position, caret.getSelectedCells() );
	}
	/**
	* @return the attributes of a table cell
	**/
	public Hashtable getCellAttributes( int position ){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null ) table = document.getTableAt( position );
		return document.getCellAttributes( table, position );
	}
	/**
	* Variant that returns the attributes of a column as java.util.Hashtable
	**/
	public Hashtable getColumnAttributes( int position ){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null ) table = document.getTableAt( position );
		return document.getColumnAttributes( table, position );
	}
	/**
	* Returns a Vector of java.lang.Boolean indicating if a row is used as row header
	**/
	public Vector getRowHeaders( int position ){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null )	table = document.getTableAt( position );
		ArrayList selection = null;
		boolean sWholeCol = false;
		// Selected cells are passed only when the table is the caret's table; otherwise the list
		// stays null.
		if( table == caret.getTable( false ) )
		{
			selection = caret.getSelectedCells();
		} else {	// table is from cursor position
			sWholeCol = caret.isWholeColumnSelected();
		}
		Vector result = table.getRowHeaders( (List)selection, position );
		// With a whole column selected, the entry at index 1 is forced to false when the result
		// has at least two entries.
		if( sWholeCol && 1 < result.size() ) {
			result.set( 1, Boolean.FALSE );
		}
		return result;
	}
	/**
	* @return a Hashtable containing the <b>TABLE</b> attributes
	**/
	public Hashtable getTableProperties(){
		TableLayout table = context.getTableSelection().getTable();
		if(  table == null ) table = document.getTableAt( caret.getPosition() );
		return document.getTableProperties( table );
	}

	/**
	* @return the layout of the current table, see buildTableLayout
	*/
	public Map getTableLayout(){
		TableLayout table = context.getTableSelection().getTable();
		if(  table == null ) table = document.getTableAt( caret.getPosition() );
    return buildTableLayout( table );
	}
	/**
	* @return a Map holding the row and column count, the number of header rows and columns,
	* the valid cells, the ids of the header cells and the summary of the table, or null if there is no table
	*/
	public Map buildTableLayout( TableLayout table ){
		if( table == null ) return null;
		int[]							    rc = null;
		int[]							    hc = null;
		boolean[][]						vl = null;
		String[][]						ci = null;
		boolean								hasHeaderCells = false;
		{	// Find number of rows and columns.
			// rc is {rows, columns}; hc below is {header rows, header columns}.
			rc = new int[2];
			rc[0] = table.getRowCount();		// number of rows
			rc[1] = table.getColumnCount();	// number of columns
		}
		{	// Collect cell status and id's.
			// Rows with fewer cells than the column count leave their trailing slots false and
			// null.
			vl = new boolean[rc[0]][rc[1]];
			ci = new String[rc[0]][rc[1]];
			for( int r = 0; r < rc[0]; r++ ) {
				TableLayout.Row rowItem = table.getRow( r );
				int cells = rowItem.size();
				for( int c = 0; c < cells; c++ ) {
					TableLayout.Cell cellItem = rowItem.elementAt( c );
					vl[r][c] = cellItem.getState() == 0;
					if( vl[r][c] && cellItem.getElement().getTagName().equals( "th" ) ) {
						hasHeaderCells = true;
						ci[r][c] = cellItem.getAttribute( "id" );
						// A header cell without id gets "", so a non-null entry always means a
						// valid th cell.
						if( ci[r][c] == null ) ci[r][c] = "";
					}
				}
			}
		}
		{	// Compute header values.
			int headerRows = 0;
			int headerCols = 0;
			if( hasHeaderCells ) {
				// count the leading columns made of header cells only
				boolean h = true;
				// A leading column counts as a header column when every cell but the top-left
				// corner is a header cell; the scan stops at the first column that fails.
				for( int c = 0; c < rc[1] && h; c++ ) {
					for( int r = 0; r < rc[0] && h; r++ )
						if( c != 0 || r != 0 ) h = ci[r][c] != null;
					if( h ) headerCols++;
				}
				if( headerCols != rc[1] ) {
					// the last row holding a header cell outside the header columns ends the header rows
					boolean found = false;
					// Scanning up from the last row, the first row with a header cell right of the
					// header columns sets the count. E.g. 4 rows, th only in row 0 and no header
					// column: headerRows is 1.
					for( int r = rc[0]-1; r >= 0; r-- ) {
						for( int c = headerCols; c < rc[1] && !found; c++ )
							found = ci[r][c] != null;
						if( found ) {
							headerRows = r + 1;
							break;
						}
					}
				} else {
					// When every column is a header column, every row is a header row.
					headerRows = rc[0];
				}
			}
			hc = new int[] { headerRows, headerCols };
		}
		HashMap map = new HashMap();
		map.put("rowcolcount", rc);
		map.put("rowcolheader", hc);
		map.put("validcellsinfo", vl);
		map.put("cellids", ci);
		map.put("summary", table.getSummary());
		return map;
	} //buildTableLayout

	/**
	* @return the assigned table ID
	**/
	public String getTableId(){
		TableLayout table = context.getTableSelection().getTable();
		if(  table == null ) table = document.getTableAt( caret.getPosition() );
		return null == table ? null : table.getId();
	}
	/**
	* @return returns a String with four alternative values: left, right, top and bottom, or null
	**/
	public String getTableAlignment(){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null ) table = document.getTableAt( caret.getPosition() );
		if( null != table ){
			// Depths other than 0 to 3 give null.
			switch( table.getDepth() ){
				case 0: return "left";
				case 1: return "right";
				case 2: return "top";
				case 3: return "bottom";
			}
		}
		return null;
	}
	public Hashtable getTableStyle(){
		TableLayout table = context.getTableSelection().getTable();
		if( table == null ) table = document.getTableAt( caret.getPosition() );
		return document.getTableStyle( table );
	}

	/**
	* @param position any position inside the given table will do
	* @return a Hashtable containing all row attributes
	**/
	public Hashtable getRowAttributes( int position ){
		return document.getRowAttributes( position );
	}
	/**
	 * @return the column properties as <b>java.util.Hashtable</b>
	 **/
	public Hashtable getColumnProperties( int position ){
		return document.getColumnProperties( position );
	}
	public Hashtable getCaptionAttributes( int position ){
		return document.getCaptionAttributes( position );
	}
	public void applyFormat( int position, int length, Map attrMap ){
		// listAttributes must be present, and for ordered lists itemAttributes too.
		Map lAtts = (Map)attrMap.get( "listAttributes" );
		Attributes2.BulletStyle style = null;
		String offset = null;
		String numsource = null;
		String anImap;
		// An empty type selects the default style; a missing type leaves style null.
		if( null != (anImap = (String)lAtts.get( "type" )) && 0 >= (anImap).length() ){
			anImap = null;
			style            = Attributes2.BulletStyle.DEFAULT;
		}
		Attributes2.AttributeName attribute;
		if( Boolean.TRUE.equals( attrMap.get( "listOrdered" ) ) ){
			offset      = (String)((Map)attrMap.get( "itemAttributes" )).get( "value" );
			numsource  = (String)lAtts.get( "start" );
			attribute = Attributes2.AttributeName.ORDERED;
			// Each test assigns style before comparing, so the && chain stops with style set to
			// the matching value; no match falls back to DEFAULT.
			if( null != anImap
				&& !anImap.equals( (style = Attributes2.BulletStyle.DECIMAL).getTypeName() )
				&& !anImap.equals( (style = Attributes2.BulletStyle.LOWER_ALPHA).getTypeName() )
				&& !anImap.equals( (style = Attributes2.BulletStyle.UPPER_ALPHA).getTypeName() )
				&& !anImap.equals( (style = Attributes2.BulletStyle.LOWER_ROMAN).getTypeName() )
				&& !anImap.equals( (style = Attributes2.BulletStyle.UPPER_ROMAN).getTypeName() )
			) style            = Attributes2.BulletStyle.DEFAULT;
		} else {
			// Unordered lists pass an empty start and no offset.
			numsource  = "";
			attribute = Attributes2.AttributeName.UNORDERED;
			if( null != anImap
				&& !anImap.equals( (style = Attributes2.BulletStyle.DISC).getTypeName() )
				&& !anImap.equals( (style = Attributes2.BulletStyle.CIRCLE).getTypeName() )
				&& !anImap.equals( (style = Attributes2.BulletStyle.SQUARE).getTypeName() )
			) style            = Attributes2.BulletStyle.DEFAULT;
		}
		applyFormat( position, length, attribute, style, numsource, offset );
	}
	public Hashtable getImageAttributes( int position ){
		return document.getImageAttributes( position );
	}

	/**
	* Returns the character at the given position
	**/
	public char getCharAt( int position ){
		return document.getCharAt( position );
	}
	public String getTextRange( int position, int length ){
		return document.getText( position, length );
	}
	public Vector getLineRange( int position ){
		return document.getLines( position );
	}
	/**
	* The tokens for the given position will be added to a <b>java.util.Vector</b>.
	**/
	public Vector getTokens( int start, boolean end, boolean onlyHeaders ){
		return document.getTokens( start, end, onlyHeaders );
	}
	/**
	* @return the length of the document
	**/
	public int getLength(){
		return document.getLength();
	}
	/**
	 * @return the text inside the <b>BODY</b> tag
	 **/
	public String getDocumentText(){
		return document.getBodyText();
	}
	/**
	* Method will return the start position and the length of the word around the given position.<br>
	* If the given position does not point to a word, this method will return 'null'.
	**/
	public Point findWordBounds( int position ) {
		int start = position;
		int end   = position;
		try {
			// A word is a run of tokens of length 2; any other token at the position gives null.
			if( document.getToken( position ).getLength() != 2 ) return null;
			while(
				document.getToken( position ).getLength() == 2
				&
				position > 0
			)position--;

			while(
				document.getToken( end ).getLength() == 2
				&
				end < document.getLastPosition()
			)end++;

		} catch( Exception exc ){
			// Any exception while scanning, such as a position out of range, gives null.
			return null;
		}
		// The backward scan stops one token before the word, hence +1, unless it reached 0 on a
		// word token. E.g. word tokens 5 to 8 and position 6: position ends at 4, end at 9, giving (5, 4).
		int wordStart = document.getToken( position ).getLength() != 2 ? position + 1 : position;
		return new Point( wordStart, end - wordStart );
	}
	/**
	* Method will return a <b>java.util.Vector<b> of <b>java.lang.String</b>'s containing all
	* matching words for the word at the given position.<br>
	* If an empty java.util.Vector is returned no matching words were found.<br>
	* 'null' is returned if no spell checker is configured
	**/
	public Vector lookupDictionary( int position, int count ) {
		if( dictionary == null ) return null;
		SuggestionSet	 result 	  = new SuggestionSet( count );
		PropSpellingSession   	 dict		  = dictionary;
		Point			 word	  = findWordBounds( position );
		// With no word at the position, suggestions are asked for the empty string.
		String	 wordString	  = "";
		if( word != null ) wordString	  = document.getText( word.x, word.y );
		Vector	 retv 	  = new Vector();
		dict.suggest( wordString, dict.getSearchDepth(), dict.getSearchFlags(), result );
		for( int r = 0; r < result.size(); r++ ) retv.add( result.get( r ) );
		return retv;
	}
	/**
	* Method will add the word at the given position to the dictionary
	**/
	public void addWordToDictionary( int position ) {
		String  wordString	  = "";
		try {
			PropSpellingSession     	 dict		  = dictionary;
			Point			 word	  = findWordBounds( position );
			if( word != null ) wordString	  = document.getText( word.x, word.y );
		    // A null dictionary ends in the catch and is only logged; the empty string is added
		    // when no word is found.
		    dict.getUserWords().addWord( wordString );
		} catch( Exception exc ){
			System.err.println( "Can't add " + wordString + ": " + exc );
		}		
		// Runs whether or not the word was added.
		insertTextAt( context.isActive(), getSource(), false );
	}
	/**
	* Method will send the word at the given position to the online dictionary and add it to the user dictionaries.
	**/
	public void lookupWordOnline( int position, String language ) {
		Point		word	  = findWordBounds( position );
		String 	mWord = "";
		if( word != null ) mWord = document.getText( word.x, word.y );
		// Without a dictionary URL the online lookup is skipped, but the word is still added to
		// the user dictionaries below.
		if( context.getDictionaryUrl() != null ) {
			String             lang    = context.getLanguage().trim();                   // Language
			// The language argument serves as the encoding name for the form data and charset,
			// while LANG comes from the context.
			String             enc     = language != null && language.trim().length() > 0 ? language.trim() : null;  // Encoding
			// Get word string.
			if( word != null ) mWord = document.getText( word.x, word.y );
			try {
				URLConnection      con   = null;                                             // URLConnection
				{ // Open connection.
					URL base = null;
					// If the base URL cannot be built, base stays null and the dictionary URL must
					// be absolute.
					try { base = new URL( context.getBaseUrl().toString() ); } catch( Exception e ) { }
					con = new URL( base, context.getDictionaryUrl() ).openConnection();
					con.setDefaultUseCaches( true );
					con.setUseCaches( true );
				}
				{ // Set query attributes.
					// The body is built in memory first so Content-Length can be set before the
					// connection's output stream is opened.
					ByteArrayOutputStream out     = new ByteArrayOutputStream( 512 );
					// Without an encoding, the one-argument URLEncoder.encode uses the platform
					// default encoding.
					String                dta     = enc != null ? "LANG=" + URLEncoder.encode( lang, enc ) + "&WORD=" + URLEncoder.encode( mWord, enc ) : "LANG=" + URLEncoder.encode( lang ) +  "&WORD=" + URLEncoder.encode( mWord );
					OutputStreamWriter    wri     = null;

					wri = new OutputStreamWriter( out );
					wri.write( dta );
					wri.flush();
					// Set query headers.
					String dataLenth = String.valueOf( out.size() );
					if( getDocumentText2() != null )
					{
						con.setRequestProperty( "Cookie", getDocumentText2() );
					}
					String mediaTypeAndEncoding = "application/x-www-form-urlencoded";
					if( enc != null ) mediaTypeAndEncoding += ";charset=" + EncodingUtil.toCharsetName( enc );

					con.setRequestProperty( "Content-Type", mediaTypeAndEncoding );
					con.setRequestProperty( "Content-Length", dataLenth );
					con.setDoOutput( true );
					con.setDoInput( true );
					con.setUseCaches( false );
					// Write query data.
					out.writeTo( con.getOutputStream() );
				}
				{ // Fetch response data.
					BufferedReader dta     = new BufferedReader( new InputStreamReader( con.getInputStream() ) );
					String         st      = "";
					String         lst     = "";

					try { do {
						st += lst;
						lst = dta.readLine();
						// Non-empty lines get CRLF appended; empty lines are dropped.
						if( lst != null && !lst.equals( "" ) ) lst += "\r\n";
					} while( lst != null );
					} finally { dta.close(); }
				}
			} catch( Exception e ) {
				// Network errors are only printed; the dictionary steps below still run.
				e.printStackTrace();
			}
		}
		try{
			if( dictionary != null ) {	// add the new word to the user dictionary
				// Failures here are ignored and do not stop the in-memory update below.
				String dict = getUserDictionaryPath();
				FileTextLexicon	      add = new FileTextLexicon( dict );
				if( word != null ) mWord = document.getText( word.x, word.y );
				add.addWord( mWord );
			}
		} catch( Exception exc ){ }	// dictionary not existing
		// The word also goes into the checker's in-memory word list; errors there are ignored too.
		MemTextLexicon dict = dictionary != null ? dictionary.getUserWords() : null;
		if( dict != null )
			try {
				// add the new word to the memory dictionary
				dict.addWord( mWord );
			} catch( Exception exc ){ }
		insertTextAt( isBusy(), getSource(), false );
	}
}
