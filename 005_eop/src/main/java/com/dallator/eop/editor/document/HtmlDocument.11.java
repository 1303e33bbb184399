/*
 * Holds an HTML editing document: a parsed tree (caret) with its root, body, style sheet and
 * media, a character buffer, a paragraph manager of segments, and a vector of table layouts
 * (blocks). Many editing methods follow one path: they build an undoable edit through
 * ElementFactory.createElement with numeric codes, register it with the editor's undo manager,
 * change the table or element, re-apply CSS with DocumentOps.applyStyleRecursive, and return a
 * Selection over the changed range. Table lookups go from an offset to its node, gather the
 * enclosing table, row and cell elements with collectNodes, and map them to layout objects with
 * resolveTable against blocks. addSortedTable keeps blocks ordered by offset. dispose nulls the
 * fields, after which the document cannot be used again.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlTree;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.document.html.TagElement;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class HtmlDocument implements DocumentModel
{

    public static final int DEFAULT_MODE = 0;

	/**
	 * Parsed tree that supplies the root, body, style sheet and media used whenever styles are
	 * re-applied.
	 */
	protected HtmlTree caret;

	protected CharBuffer characters;

	protected ParagraphManager elements;

	/**
	 * TableLayout objects, ordered by start offset through addSortedTable; findTableByNode and
	 * findTableStart depend on that order.
	 */
	protected Vector blocks;

	protected Hashtable attributeCache;

	protected Hashtable elementCache;

	protected HistoryRecorder history;

	protected com.dallator.eop.editor.EditorContext editor;

	protected boolean dirty = false;

	protected CellResolver cellResolver;

	protected BlockInserter selection;

	protected ListFormatter objectInserter;

	protected BlockquoteEditor mutator;

	public static Integer COLOR_SELECT = new Integer( 0 );

	public static Integer FONT_SIZE = new Integer( 1 );

	public static Integer FONT_FACE_KEY = new Integer( 2 );

	public static Integer FONT_SUBSCRIPT = new Integer( 6 );

	public static Integer FONT_SUPERSCRIPT = new Integer( 7 );

	public static Integer EIGHT_VALUE = new Integer( 8 );

	private ChangeTracker context;

	protected String lastPageName = new String();

	protected String lastPageUrl = new String();

	protected String currentUrl;

    protected com.dallator.eop.editor.css.HtmlImporter loader;

	public Vector spans = null;

	public int changeCount = 0;

    public boolean busy = false;

	private PageHelper helper = null;

	/**
	 * The cursor's own range wins when it sits in this same table, giving cell attributes;
	 * otherwise the row at v supplies them.
	 */
	public Hashtable getAttributes( TableLayout table, int v )
	{
		if( null != table )
		{
			com.dallator.eop.editor.EditorCursor cursor = editor.getCursor();
			if( cursor.isInTable() && cursor.getTable( false ) == table ) return table.getCellAttributes( editor.getCursor().getRange(), v );
		}
		if( null == table ) return null;
		int						row = table.getRowIndex( v );
		// Cloned, so the caller can edit the returned table without touching the row's own
		// attributes.
		return (Hashtable) table.getRow( row ).getAttributes().clone();
	}

	/**
	 * Each prop value is a Vector of [value, Boolean flag], and only entries whose flag is
	 * Boolean.TRUE are applied.
	 */
	public Selection setRowAttributes( TableLayout table, int v, Hashtable prop )
	{
		TableLayout.Row		   	row = table.getRowAt( v );
		int						rIdx = table.indexOf( row );
		Object				target;
		List						details = null;

		// A row-group change records the whole table for undo; any other change records the table,
		// its nesting depth and the row's spanning cells.
		if( prop.containsKey( "tablerowgroup" ) )
		{
			target = table;
			details = new ArrayList( 1 );
			details.add( new Integer( rIdx ) );
		} else
		{
			// table, nesting depth and the cells of the row that span rows
			details = new ArrayList( 3 );
			details.add( table );
			details.add( new Integer( DocumentOps.countNestedTables( table ) ) );
			int						cnt = row.getCellCount();
			List					list = new ArrayList( cnt );
			details.add( list );
			for( int i = 0; i < cnt; i++ )
			{
				// Only cells spanning more than one row are recorded, as (cell index, row index);
				// a cell at index 2 spanning three rows in row 4 gives Point(2, 4).
				if( 1 != row.getCell( i ).getRowSpan() ) list.add( new Point( i, rIdx ) );
			}

			target = details;
		}
		UndoableEdit2 op = ElementFactory.createElement( 10, 8, editor, v, 0, target );
		editor.getUndoManager().addEdit( op );
		// The edit is kept only for row-group changes, so the commit below runs only for those.
		if( target != table ) op = null;
		boolean				styleChanged = false;
		for( Enumeration e = prop.keys(); e.hasMoreElements(); )
		{
			String key = (String) e.nextElement();

			// Spans are never set through this path; they are skipped.
			if( key.equalsIgnoreCase( "rowspan" ) || key.equalsIgnoreCase( "colspan" ) ) continue;
			// Style, class or row-group changes can alter computed styles, so the whole table is
			// restyled once after the loop.
			if( key.equals( "style" ) || key.equals( "class" ) || "tablerowgroup".equals( key ) ) styleChanged = true;
			if( prop.get( key ) != null )
			{
				try
				{
					Vector aValue = (Vector) prop.get( key );
					// The flag is compared by reference with Boolean.TRUE.
					if( (Boolean) aValue.elementAt( 1 ) == Boolean.TRUE )
					{
						if( "tablerowgroup".equals( key ) )
							table.setRowGroup( details, aValue.elementAt( 0 ) );
						else
							table.setRowAttribute( rIdx, key, (String) aValue.elementAt( 0 ) );
					}
				} catch( Exception ex )
				{
					// A value that is not a Vector of this shape throws a cast or index exception
					// and that key is skipped.
					continue;
				}
			}
		}
		if( styleChanged ) DocumentOps.applyStyleRecursive( table.getElement(), caret.getStyleSheet(), caret.getMedia(), editor );
		Selection				result = new Selection( table.getStartOffset(), table.getLastOffset(), table.getSegments(), Selection.ITEM );
		// Custom colours come from the same prop table and are handed on even when absent (null).
		editor.setCustomColors( (Vector) prop.get( "customcolor" ) );
		if( null != op ) op.commit( null );
		return result;
	}

	/**
	 * Builds a new name-to-value table from the table's attributes; Hashtable.put throws
	 * NullPointerException on a null value.
	 */
	public Hashtable collectAttributes( TableLayout table )
	{
		Hashtable				values = new Hashtable();
		Enumeration 				iterator = table.attributeNames();
		while( iterator.hasMoreElements() )
		{
			String				pName = (String) iterator.nextElement();
			Object				value = table.getAttribute( pName );
			values.put( pName, value );
		}
		return values;
	}

	/**
	 * Unlike collectAttributes, returns whatever getAttributeTable gives instead of building a new
	 * table.
	 */
	public Hashtable getElementAttributes( TableLayout table )
	{
        return table.getAttributeTable();
	}

	/**
	 * prop holds two tables: "tableAttributes" of plain strings and "cellAttributes" of [value,
	 * flag] vectors as in setRowAttributes.
	 */
	public Selection applyTableAttributes( TableLayout table, int v, Hashtable prop )
	{
		int						nCnt = DocumentOps.countNestedTables( table );

		List					applyList = new ArrayList();
		applyList.add( table );
		applyList.add( new Integer( nCnt ) );

		// Edit code 10/7 records the table and its nesting depth before anything changes.
		UndoableEdit2			op = ElementFactory.createElement( 10, 7, editor, v, 0, applyList );
		editor.getUndoManager().addEdit( op );

		// Clearing first means any attribute missing from prop, or given as an empty string, ends
		// up unset; "border" = "" leaves no border.
		table.clearAttributes();

		Hashtable tableProperties = (Hashtable) prop.get( "tableAttributes" );
		Hashtable cellProperties = (Hashtable) prop.get( "cellAttributes" );
		Enumeration pNameTags = tableProperties.keys();
		while( pNameTags.hasMoreElements() )
		{
			String pName = (String) pNameTags.nextElement();
			if( getAllowedAttributes( "table" ).contains( pName ) )
			{
				if( ((String) tableProperties.get( pName )).length() != 0 )
					table.setAttribute( pName, (String) tableProperties.get( pName ) );
			} else
			{
				// Names not allowed for table are reported on standard output and otherwise
				// ignored.
				System.out.println( pName + " attribute is not allowed for table element" );
			}
		}
		pNameTags = cellProperties.keys();
		while( pNameTags.hasMoreElements() )
		{
			String				pName = (String) pNameTags.nextElement();
			Vector				aValue = (Vector) cellProperties.get( pName );
			if( aValue.elementAt( 1 ) == Boolean.TRUE )
			{
				Object					value = aValue.firstElement();
				// A null value with a TRUE flag is passed through as null to the cell.
				table.setCellAttribute( pName, null == value ? null : (String) value );
			}
		}

		DocumentOps.applyStyleRecursive( table.getElement(), caret.getStyleSheet(), caret.getMedia(), editor );
		return new Selection( table.getStartOffset(), table.getLastOffset(), table.getSegments(), Selection.GROUP );
	}

	/**
	 * Records the same undo data as applyTableAttributes, then normalizes the table and marks it
	 * changed.
	 */
	public Selection createBlockTable( TableLayout table, int v )
	{
		int						nCnt = DocumentOps.countNestedTables( table );

		List					applyList = new ArrayList();
		applyList.add( table );
		applyList.add( new Integer( nCnt ) );

		UndoableEdit2			op = ElementFactory.createElement( 10, 7, editor, v, 0, applyList );
		editor.getUndoManager().addEdit( op );

		table.normalize();
		table.setChanged( true );
		return new Selection( table.getStartOffset(), table.getLastOffset(), table.getSegments(), Selection.GROUP );
	}

    // Joins two segments and removes the character between them; returns the removed offset.
    int swapCells( Segment a, Segment b )
    {
        // A horizontal rule is never treated as a spacer, whatever its type and style.
        boolean                 remove = ((Element2) a.getNode()).getTagName().equals("hr");
        // The removed character is the one just before a for a spacer, otherwise the one just
        // before b; with a at 10 and b at 15 that is 9 or 14.
        boolean                 spacer = (a.getType() == 1 && a.getStyle() == 6 && !remove );
        int                     r;
        if( spacer )                r = a.getOffset() - 1;
        else                        r = b.getOffset() - 1;

        elements.merge( a, b );
        elements.remove( b );
        characters.delete( r );
        // The offset shift follows the deletion so element offsets match the buffer that is now
        // one character shorter.
        elements.shift( r, 1 );

        if( spacer )
            elements.moveAfter( b, a );
        return r;
    }


	/**
	 * v must lie inside a table, since the table found for it is used at once.
	 */
	public Selection fitCellContent( int v, int w, boolean fit )
	{
		TableLayout				table = getTableOf( v );
		int						row = table.getRowIndex( v );
		TableLayout.Row			n = table.getRow( row );
		int						cell = n.getCellIndex( v );

		UndoableEdit2			op = ElementFactory.createElement( 10, 12, editor, v, 0, table );
		editor.getUndoManager().addEdit( op );

		Selection               result;
		if( fit )
			result = table.resizeCell( new Point( cell, row ), w );
		else
		{
			int						maxWidth = editor.getView().getSize().width;
			// Without fitting, the cell's minimum is the table's minimum width clamped to the
			// view; a view of 800 with a minimum of 950 gives 800.
			int						minWidth = com.dallator.eop.editor.util.TableWidths.minimumWidth( table.getModel(), maxWidth );
			if( minWidth > maxWidth ) minWidth = maxWidth;
			result = table.resizeCell( new Point( cell, row ), w, minWidth );
		}
		// Committed only after the resize so the edit captures the finished state.
		op.commit( null );

		return result;
	}

	public Selection[] insertElement(
		int v,
		int w,
		Hashtable type
		)
	{
        return insertElementAttributes( v, w, type, false );
	}

	/**
	 * silent skips the undo record; insertElement always passes false.
	 */
	public Selection[] insertElementAttributes(
		int v,
		int w,
		Hashtable type,
        boolean silent
		)
	{
		Hashtable				values = null;
		// An existing element at v has its non-null attributes stored under "linkattribute" so the
		// undo edit can restore them.
		if( getElementAt( v ) instanceof ElementNode )
		{
			ElementNode             node = (ElementNode) getElementAt( v );
			Hashtable				props = new Hashtable();
			AttributeList	       list = node.getAttributeList();
			for( Enumeration names = list.names(); names.hasMoreElements(); )
			{
				String					key = (String) names.nextElement();
				if( list.get( key ) != null ) props.put( key, list.get( key ) );
			}
			values = new Hashtable();
			values.put( "linkattribute", props );
		}

        if( !silent )
        {
            UndoableEdit2           op = ElementFactory.createElement( 8, 2, editor, v, w, values );
            editor.getUndoManager().addEdit( op );
        }

        String                  href = (String) type.get( "name" );

		Selection[]	results = new Selection[ 2 ];
        int                     o = w;
        int                     p = v;
		// With an empty range an image placeholder is inserted to carry the anchor, marked 'b',
		// and the anchor then covers that one character at its start.
		if( w == 0 )
		{
			Selection res = insertImage( v, editor.getResourceLoader().getBaseUrl(), "icons/eb.gif", null, 0 );
			p = res.getStart();
			results[ 0 ] = res;
			getElementAt( res.getStart() ).setMarker( 'b' );
			o = 1;
		}

		// Wrapping happens only when the target is not already a link or image link; otherwise
		// results[1] stays null.
		if( getElementAt( p ).getKind() != NodeKind.LINK && getElementAt( p ).getKind() != NodeKind.IMAGE_LINK )
			results[ 1 ] = insertAnchor( p, o, (String) null, (String) null );


        editor.getCursor().setPosition( p );

		// The anchor name comes from the "name" entry of type; the allowed "a" attributes are then
		// copied, skipping empty strings.
		setAnchorName( p, href );
		NodeKind            kind = getKindAt( p );
		if( kind == NodeKind.LINK || kind == NodeKind.IMAGE_LINK )
		{
			Element2           item = ((ElementNode) getElementAt( p )).getElement();
			ElementAttributes  attributes = item.getAttributes();
			for( Enumeration iterateElements = type.keys(); iterateElements.hasMoreElements(); )
			{
				String pName = (String) iterateElements.nextElement();
				if( getAllowedAttributes( "a" ).contains( pName ) )
				{
					if( ((String) type.get( pName )).length() != 0 ) attributes.set( pName, (String) type.get( pName ) );
				} else
				{
					System.out.println( pName + " attribute is not allowed for a element" );
				}
			}

			DocumentOps.applyStyleRecursive( item, caret.getStyleSheet(), caret.getMedia(), editor );
			context.setModified( true );
		}

		return results;
	}

	/**
	 * href and target are read from type and used to build the anchor.
	 */
	public Selection insertLink(
		int v,
		int w,
		Hashtable type
		)
	{
		String href = (String) type.get( "href" );
		String target = (String) type.get( "target" );
		int                     x = v;
		// With a selection the start offset is first passed through resolveOffset.
		if( ! editor.getCursor().isCollapsed() )
		{
            x = resolveOffset( x );
		}
		
		UndoableEdit2			op = ElementFactory.createElement( 8, 1, editor, x, w, new Hashtable() );
		editor.getUndoManager().addEdit( op );

		Selection              result;
		// A collapsed cursor or one-character range gets a new anchor and the cursor moves to it;
		// a wider selection is linked through linkSelection with the normalized and the raw href.
		if( editor.getCursor().isCollapsed() || w == 1 )
		{
			result = insertAnchor( x, w, href, target );
            editor.getCursor().setPosition( x );
		} else
		{
			result = linkSelection( com.dallator.eop.editor.DocumentEditor2.normalizePath( href ), href, target, x );
		}
		NodeKind            kind = getKindAt( x );
		if( kind == NodeKind.LINK || kind == NodeKind.IMAGE_LINK )
		{
			ElementNode             anchor = (ElementNode) getElementAt( x );
			boolean					b_styled = false;
			for( Enumeration iterateElements = type.keys(); iterateElements.hasMoreElements(); )
			{
				String					pName = (String) iterateElements.nextElement();
				// Restyling is only needed when style or class is among the attributes set.
				if( pName.equals( "style" ) || pName.equals( "class" ) ) b_styled = true;
				if( getAllowedAttributes( "a" ).contains( pName ) )
				{
					if( ((String) type.get( pName )).length() != 0 ) anchor.setAttribute( pName, (String) type.get( pName ) );
				} else
				{
					System.out.println( pName + " attribute is not allowed for a element" );
				}
			}
			if( b_styled ) DocumentOps.applyStyleRecursive( (Element2) anchor.getNode(), caret.getStyleSheet(), caret.getMedia(), editor );
		}
		return result;
	}

	// Keeps the table list ordered by offset; a table overlapping the last one is not added.
	protected void addSortedTable( TableLayout n )
	{
		if( ! blocks.isEmpty() )
		{
			TableLayout             cmp;
			int                     index = 0;
			int                     start = n.getStartOffset();
			int                     end = n.getEndOffset();
			int                     cStart = 0;
			int                     cEnd = 0;
			boolean done = false;
			Enumeration iterator = blocks.elements();
			while( iterator.hasMoreElements() )
			{
				cmp = (TableLayout) iterator.nextElement();
				cStart = cmp.getStartOffset();
				cEnd = cmp.getEndOffset();
				// n goes before the first table starting at or after n's end; with tables [0,10]
				// and [20,30], n = [12,18] lands at index 1.
				if( end <= cStart )
				{
					blocks.insertElementAt( n, index );
					done = true;
					break;
				}
				index += 1;
			}
			// No such table: n is appended only if the last table ends at or before n's start, so
			// n = [25,40] is dropped because 30 > 25.
			if( ! done )
				if( cEnd <= start )
					blocks.addElement(
						n
						);
		}
		else
			blocks.addElement(
				n
				);
	}

	/**
	 * Rebuilds blocks in offset order by re-adding each table; tables that overlap one already
	 * placed are dropped.
	 */
	public void reorderTables()
	{
		Vector					v = (Vector) blocks.clone();
		blocks.removeAllElements();
		Enumeration enum0 = v.elements();
		while( enum0.hasMoreElements() )
			addSortedTable( (TableLayout) enum0.nextElement() );
	}

	public boolean hasTableAt( int index )
	{
		return getTableOf( index ) != null;
	}

	/**
	 * Unlike getTableOf, goes through findTable on the node at index.
	 */
	public TableLayout getTableAt( int index )
	{
		return findTable( getElementAt( index ).getNode() );
	}

	/**
	 * Matches by element identity, scanning from the end of blocks.
	 */
	private TableLayout findTableByNode( Node2 node )
	{
		if( 0 >= blocks.size() ) return null;
		for( int index = blocks.size() - 1; index >= 0; index-- )
		{
			TableLayout n = (TableLayout) blocks.get( index );
			if( null == n ) continue;
			if( n.getElement() == node ) return n;
		}

		return null;
	}

	/**
	 * find and return the table contains the element
	 *
	 * @param node the node to start from
	 */
	public TableLayout findTable( Node2 node ) throws NullPointerException
	{
		// With no node or no tables there is nothing to climb, so the lookup goes straight to
		// blocks.
		if( null == node || 0 >= blocks.size() ) return findTableByNode( node );

		boolean					isTable = false;
		Node2					current = node;
		if( ! (isTable = "table".equals( ((Element2) current).getTagName() )) )
		{
			// A non-table start climbs to the nearest TagElement before searching for table
			// ancestors.
			while( ! (current instanceof TagElement) )
				current = current.getParent();
		}

		Element2                element = (Element2) current;
		// Each pass searches above the last table found, so the loop ends on the outermost
		// enclosing table below the root.
		while( true )
		{
			current = element;
			element = element.findAncestor( "table", null, ! isTable, caret.getRoot() );
			if( null == element ) break;
			isTable = true;
		}
		// With no table found the original node is looked up as is.
		return findTableByNode( isTable ? current : node );
	}

	/**
	 * Shared list reused by collectNodes when no cache is given; the next such call overwrites its
	 * contents.
	 */
	private ArrayList	cachedList = new ArrayList();

	/**
	 * Returns null when start is null or equals end; a null end means the tree root.
	 */
	public ArrayList collectNodes(
		Node2 start, Node2 end, ArrayList cache
		) throws NullPointerException
	{
		if( start == end || null == start ) return null;
		if( null == end ) end = caret.getRoot();

		boolean					useCached;
		// A caller's list is cleared before use, while the shared list is passed as it stands.
		if( (useCached = null == cache) ) cache = cachedList;
		else
			cache.clear();

		ArrayList				result = ((Element2) start).collectAncestors(
			TableLayout.TABLE_TAGS, true, end, cache
			);
		if( null != result && useCached )
		{
			// If collectAncestors returned a different list, it becomes the new shared list.
			if( cachedList != result ) cachedList = result;
		}
		return result;
	}

	// Replaces the collected table, row and cell elements by their table objects, outermost last.
	public TableLayout resolveTable( ArrayList nodes, Object parent
		) throws NullPointerException
	{
		if( null == nodes ) return null;
		else if( 0 >= nodes.size() ) return null;

		TableLayout             table = null;
		TableLayout.Row			row = null;
		TableLayout.Cell		cell = null;
		int						type = 0; // 0 init, 1 table, 2 row, 3 cell
		if( null != parent )
		{
			if( parent instanceof TableLayout.Cell )
			{
				cell = (TableLayout.Cell) parent;
				type = 3;
			} else if( parent instanceof TableLayout )
			{
				table = (TableLayout) parent;
				type = 1;
			} else if( parent instanceof TableLayout.Row )
			{
				row = (TableLayout.Row) parent;
				type = 2;
			}
		}

		// Walks from the outermost entry inward; each tag must be the next level of the current
		// container: table, then tr, then td or th, then a table nested in that cell.
		for( int i = nodes.size() - 1; i >= 0; i-- )
		{
			boolean				process = true;
			Element2                node = (Element2) nodes.get( i );
			String					node_value = node.getTagName();
			if( 1 == type && null != table && "tr".equals( node_value ) )
			{
				parent = row = table.findRow( node );
				type = 2;
			} else if( 2 == type && null != row && ("td".equals( node_value ) || "th".equals( node_value )) )
			{
				parent = cell = row.findCell( node );
				type = 3;
			} else if( "table".equals( node_value ) )
			{
				// A top-level table is found in blocks, a nested one through its cell; a table
				// directly after a table or row is rejected.
				if( 0 == type )
					table = findTableByNode( node );
				else if( 3 == type && null != cell )
					table = cell.findTable( (Node2) node );
				else
					process = false;
				parent = table;
				type = 1;
			} else
				process = false;
			if( null != parent && process )
				nodes.set( i, parent );
			else
			{
				StringBuffer				buffer = new StringBuffer( "Can't find " + node.toString() + " inside " );
				if( null == parent )
					buffer.append( "null" );
				else
				{
					switch( type )
					{
					case 1:
						{
							buffer.append( table.toString() );
							break;
						}
					case 2:
						{
							buffer.append( row.toString() );
							break;
						}
					case 3:
						{
							buffer.append( cell.toString() );
							break;
						}
					}
				}
				// Any unexpected tag, or a row, cell or table that cannot be found, throws with a
				// message naming the node and its container.
				throw new NullPointerException( buffer.toString() );
			}
		}
		// The last table set in the walk is returned, which is the innermost one.
		return table;
	}

	public Object resolveNode( Node2 start, Object parent,
		Node2 end, ArrayList cache
		) throws NullPointerException
	{

		if( null == start ) return null;
		else if( null == end )
		{
			end = caret.getRoot();
			if( null != parent )
			{
				if( parent instanceof TableLayout.Cell ) end = ((TableLayout.Cell) parent).getElement();
				else if( parent instanceof TableLayout.Row ) end = ((TableLayout.Row) parent).getElement();
				else if( parent instanceof TableLayout ) end = ((TableLayout) parent).getElement();
				else
					parent = null;
			}

		}

		ArrayList				nodes;
		// start must lie strictly inside end, or null is returned.
		if( start == end || ! (start).isInside( end )
			|| null == (nodes = collectNodes( start, end, cache )) ) return null;

		resolveTable( nodes, parent );

		// Index 0 is the entry nearest start, already mapped to its layout object.
		Object obj = nodes.get( 0 );

		// The shared list is emptied when no cache was supplied.
		if( null == cache ) nodes.clear();
		return obj;
	}

	/**
	 * Returns the resolved table path, the shared list when lookups pass no cache, so a later
	 * lookup overwrites it.
	 */
	public final ArrayList getTablePath(
		int v
		)
        throws Exception
	{
		ArrayList				found = null;
		try
		{
			found = collectNodes( getElementAt( v ).getNode(), null, null );
			resolveTable( found, null );
		} catch( IndexOutOfBoundsException e )
		{
			found = null;
		} catch( Exception Th )
		{
			if( null != found ) found.clear();
			throw Th;
		}
		return found;
	}

	public TableLayout getTableOf( int index )
	{
		ArrayList				found = null;
		TableLayout				table = null;
		try
		{
			// Same walk as getTablePath, but the shared list is cleared before returning and other
			// failures are wrapped in RuntimeException.
			found = collectNodes( getElementAt( index ).getNode(), null, null );
			table = resolveTable( found, null );
		} catch( IndexOutOfBoundsException e )
		{
			table = null;
			return table;
		} catch( Exception Th )
		{
            if( null != found ) found.clear();
			throw new RuntimeException( Th );
		}
		if( null != found ) found.clear();
		return table;
	}

	/**
	 * Returns the start of the first table beginning at or after index, or -1; with tables at 5
	 * and 40, index 10 gives 40 and index 50 gives -1.
	 */
	public int findTableStart(
		int index
		)
	{
		int                     start;

		Enumeration enum0 = blocks.elements();
		start = -1;
		while( enum0.hasMoreElements() )
		{
			TableLayout table = (TableLayout) enum0.nextElement();
			start = table.getStartOffset();
			if( start >= index )
			{
				break;
			} else
				start = -1;
		}
		return start;
	}

	public void dispose()
	{
		// Tokens holding images, objects or controls are disposed by their kind before the buffer
		// itself.
		if( characters != null )
		{
			for( int i = 0; i < characters.getTokenCount(); i++ )
			{
				Token token = characters.getToken( i );
				NodeKind kind = token.getKind();
				if( kind == NodeKind.IMAGE || kind == NodeKind.OBJECT )
					((ImageElement) token).dispose();
				else if( kind == NodeKind.IMAGE_LINK )
					((ImageContent) token).dispose();
				else if( kind == NodeKind.CONTROL )
					((ContentBuilder) token).dispose();
			}

			characters.dispose();
			characters = null;
		}
		editor = null;
		if( elements != null )
		{
			if( elements.index != null )
			{
				elements.index.dispose();
				elements.index = null;
				elements = null;
			}
		}
		if( elementCache != null ) elementCache.clear();
		if( attributeCache != null ) attributeCache.clear();
		if( blocks != null )
		{
			blocks.removeAllElements();
			blocks = null;
		}
		if( loader != null )
		{
			loader.dispose();
			loader = null;
		}
		caret = null;
		attributeCache = null;
		// Each helper is disposed and nulled behind a null check, so a second dispose call skips
		// it.
		if( null != helper )
		{
			helper.dispose();
			helper = null;
		}
		if( selection != null )
		{
			selection.dispose();
			selection = null;
		}
		if( objectInserter != null )
		{
			objectInserter.dispose();
			objectInserter = null;
		}
		if( mutator != null )
		{
			mutator.dispose();
			mutator = null;
		}
		if( context != null )
		{
			context.dispose();
			context = null;
		}
	}

	/**
	 * Creates the BlockInserter on first need and keeps it in the selection field.
	 */
	void ensureTracker()
	{
		if( selection == null ) selection = new BlockInserter( this );
	}

	public void refreshSelection()
	{
		// Skipped until a root and media exist; otherwise the whole tree is restyled.
		if( caret.getRoot() == null || caret.getMedia() == null )
			return;
		DocumentOps.applyStyleRecursive( (Element2) caret.getRoot(), caret.getStyleSheet(), caret.getMedia(), editor );
	}

	/**
	 * Returns the parsed tree held in caret.
	 */
	public HtmlTree getSelection()
	{
		return caret;
	}

	public Selection createTag( String tagName, String tagId, CharStyle node )
	{
		return createElement( tagName, tagId, false, node, null );
	}

	/**
	 * The id is passed as the string "null".
	 */
	public Selection createBooleanTag( String type, boolean bool_value, CharStyle node )
	{
		return createElement( type, "null", bool_value, node, null );
	}

	public Selection createElement( String type, String id, CharStyle node, Object values )
	{
		return createElement( type, id, false, node, values );
	}

	public void dumpSelection()
	{
		System.out.println( caret );
	}

    /**
     * Imports text into a cleared tree and returns a page selection over the whole content.
     */
    private Selection parseDocument( String text ) throws Exception
	{
		caret.clear();
        int                    flags = 0;
		// Bit 1 is the only flag set for the import.
		flags |= 1;

        loader = new com.dallator.eop.editor.css.HtmlImporter(
			editor, editor.getBaseUrl(), text, flags, this, - 1
			);

		// When the importer repaired the markup but it is still not well-formed, the tree is
		// cleared and the text imported again with a fresh importer.
		if( loader.wasRepaired() )
		{
			if( ! loader.isWellFormed() )
			{
				loader.close();
				caret.clear();
				loader = new com.dallator.eop.editor.css.HtmlImporter(
					editor, editor.getBaseUrl(), text, flags, this, - 1
					);
			}
			loader.finish( null );
			// A repaired import differs from the given text, so the document is marked modified.
			context.setModified( true );
		}
		lastPageName = loader.getPageName();
		lastPageUrl = loader.getPageUrl();
		loader.close();
		// With no body the content is reset instead.
		if( caret.getBody() == null )
			return resetContent();
		Segment[] segList = elements.getSegments(
			0, getLength()
			);
		// The end is inclusive, so a length of 120 gives a page selection from 0 to 119.
		Selection selection = new Selection( 0, getLength() - 1, segList, Selection.PAGE );
		return selection;
	}
}
