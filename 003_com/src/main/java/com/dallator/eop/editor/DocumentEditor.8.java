package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentTree;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.FormulaNode;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.StyledSection;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.attributes.Selector;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.CellSplitMode;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentEditor
{

	EditorSettings document;

	EditorView selectionController;

	EditorModel selection;

	DocumentContext model;

	private Vector changes;

	private String url = null;

	SpellCheckThread attributes;

	com.b.d.ab handler;

	private String lastInput;

	private String[] defaultAttributes = new String[]
	{ "", "" };

	private Runnable pendingTask;

	private static final boolean debug = false;

	private String highlightColor = "red";

	private void applySelection( ItemGroup group, int aCellStart, Color color )
	{
		// The view is updated in two passes, with the caret shown and the selection and background
		// applied in between; the selection is cleared at the end.
		selectionController.setDocumentFull( group, true, false, false );

		ScrollControl scroll = selectionController.getCaretPainter();
		if( scroll != null )
		{
			scroll.setVisible( true );
		}

		// A negative cell start leaves the selection alone, and a null color keeps the background.
		if( 0 <= aCellStart )
		{
			selection.setSelected( aCellStart, true );
		}
		if( null != color )
		{
			selectionController.setBackground( color );
		}
		selectionController.setDocumentFull( group, false, true, true );

		selection.clearSelection();
	}

	public void insertTag( int position, Hashtable atributesValues )
	{
		// The command is created and added before the attributes change and completed with setData
		// after it; deleteElement, applyCellSplit and updateAttribute keep the same order.
		Selectable command = EditOps.createCommand( 3, 1, document, position, 1, null );
		document.getUndoHistory().add( command );

		model.setAttributes( position, atributesValues );

		command.setData( null );
	}

	public void moveCaret( int position, boolean select )
	{
		selectPosition( position, select, false );
	}

	public void selectPosition( int position, boolean select, boolean toEnd )
	{
		int offset = model.getStart();
		int end = model.getEnd();
		// The end offset is exclusive; positions outside the range are ignored without moving the
		// caret.
		if( position < offset || position >= end )
		{
			return;
		}

		// A modified selection is reset to its own offset and painted at once before the new
		// position is applied.
		if( selection.isModified() )
		{
			selection.setOffset( selection.getOffset() );
			selectionController.getCanvas().paint( selectionController.getCanvas().getGraphics() );
		}

		ScrollControl scroll = selectionController.getCaretPainter();
		if( scroll != null )
		{
			scroll.setVisible( true );
		}

		selection.selectLineRange( position, select, toEnd );
		selectionController.setDocumentFull( null, false, true, true );
		// The scroll control is updated only when the selection is extended.
		if( select )
		{
			if( scroll != null )
			{
				scroll.update();
			}
		}
	}

	/**
	 * Returns the start and end offsets of the nearest enclosing block element that
	 * spans from the given position, or null if there is none.
	 */
	public int[] findElementSpan( int aPosition )
	{
		Element2 node;
		int[] range;
		try
		{
			range = new int[]
			{ aPosition, aPosition };

			CharacterNode item = model.getNodeAt( aPosition );
			elements: for( node = (Element2) item.getDefaultFont(); null != node; node = (Element2) node.getParent() )
			{
				// Each block ancestor moves range[0] back to its previous offset before its
				// closing item is looked for, so a failed ancestor still widens the start.
				if( node.isBlock() && !node.isRoot() )
				{
					int columnIndex;
					if( 0 <= ( columnIndex = DocumentUtils.findPreviousOffset( node, range[0], model ) ) )
					{
						ElementItem element;
						CharacterNode lineNode;
						range[0] = columnIndex;
						if( ( lineNode = model.getNodeAt( columnIndex ) ) instanceof ElementItem && null != ( element = ( (ElementItem) lineNode ).getParentItem() ) )
						{
							// This is a linear scan forward to the end of the document for the
							// item that closes the block.
							for( int index = range[1]; index < model.getEnd(); index++ )
							{
								if( element == model.getNodeAt( index ) )
								{
									range[1] = index;
									break elements;
								}
							}
						}
					}
				}
			}
			if( null == node )
			{
				range = null;
			}
		}
		catch( Exception retVal )
		{
			// Any exception, including a failed cast of a non-element ancestor, gives null in
			// place of a partial range.
			range = null;
		}

		return range;
	}

	public void deleteElement( boolean entireChangeNode, int lineIndex, int[] rangeIndices )
	{
		int endOffset;
		CharacterNode charItem = model.getNodeAt( lineIndex );
		TreeNode2 element = charItem.getDefaultFont();
		// When no span is passed, the last group fills rangeIndices from findElementSpan; its
		// result does not decide the branch, and a null span ends the method below.
		if( !( charItem instanceof ElementItem ) || 0 < lineIndex && model.getNodeAt( lineIndex - 1 ).getDefaultFont().contains( element ) && ( null != rangeIndices || null != ( rangeIndices = findElementSpan( lineIndex ) ) || null == rangeIndices ) )
		{
			if( null == rangeIndices )
			{
				return;
			}
			lineIndex = rangeIndices[0];
			element = model.getNodeAt( lineIndex ).getDefaultFont();
		}
		Element2 parent = (Element2) element;
		// the nearest ancestor carrying the property decides how the deletion is done
		boolean value = false;
		for( ; null != element; element = element.getParent() )
		{
			String entry;
			if( null != ( entry = ( (Element2) element ).getProperty( "ro-deleteableusingaction" ) ) )
			{
				value = Boolean.valueOf( entry ).booleanValue();
				break;
			}
		}
		if( entireChangeNode )
		{
			if( null != rangeIndices )
			{
				endOffset = rangeIndices[1];
			}
			else
			{
				endOffset = lineIndex + 1;
				lineIndex = DocumentUtils.findPreviousOffset( parent, lineIndex, model );
			}
			// endOffset becomes a length from lineIndex. Example: lineIndex 10 moved back to 4,
			// with a next offset of 15 after 11, gives 11 characters.
			endOffset = DocumentUtils.findNextOffset( parent, endOffset, model ) - lineIndex;
		}
		else
		{
			// Without entireChangeNode only the single node at lineIndex is removed.
			endOffset = 1;
		}
		EditOps.DivCommand command = (EditOps.DivCommand) EditOps.createCommand( 4, 2, document, lineIndex, endOffset, null );
		int version = model.getVersion();
		ItemGroup modifiedParts = model.deleteRange( lineIndex, endOffset, value );
		// An unchanged version means nothing was deleted, so the command is dropped before it
		// reaches the undo history and the view is left as it was.
		if( version == model.getVersion() )
		{
			return;
		}

		document.getUndoHistory().mergeNext().add( command );

		command.setData( null );

		selectionController.setDocumentFull( modifiedParts, true, false, false );
		if( !entireChangeNode && parent instanceof StyledElement )
		{
			selectionController.setDocumentFull( null, true, false, false );
		}
		ScrollControl scroll = selectionController.getCaretPainter();
		if( scroll != null )
		{
			scroll.setVisible( true );
		}
		selectionController.setDocumentFull( modifiedParts, false, true, true );

		if( modifiedParts != null && modifiedParts.getPoints() != null && modifiedParts.getPoints().length > 1 )
		{
			int anchorOffset = lineIndex;
			Point[] rowSpan = modifiedParts.getPoints();
			int i = 0;
			// One of the points must have an x equal to lineIndex, or the index runs past the
			// array. Example: x values 3, 7, 10 and lineIndex 10 step back twice, giving an anchor
			// of 8.
			while( lineIndex != rowSpan[i++].x )
			{
				anchorOffset--;
			}
			selection.setAnchor( anchorOffset );
		}

		selection.clearSelection();
	}

	public void deleteNodeAt( int aPosition )
	{
		applySelection( model.getGroupAt( aPosition ), -1, null );
	}

	public void removeNodeBefore( int aPosition )
	{
		applySelection( model.removeNode( aPosition ), -1, null );
	}

	public void unwrapNodes( HashMap elementToType )
	{
		boolean scrollUpdatePending = true;

		// Only the nearest StyledElement ancestor of each key counts; keys without one add
		// nothing, and shared ancestors collapse in the set.
		HashSet keys = new HashSet( elementToType.size() );
		Iterator it = elementToType.keySet().iterator();
		while( it.hasNext() )
		{
			for( TreeNode2 node = (TreeNode2) it.next(); null != node; node = node.getParent() )
			{
				if( node instanceof StyledElement )
				{
					keys.add( node );
					break;
				}
			}
		}
		// With no StyledElement found, no undo batch is opened and the view is not touched.
		if( !keys.isEmpty() )
		{
			ItemGroup updated = null;
			ScrollControl scroll = selectionController.getCaretPainter();
			document.getUndoHistory().setBatching( true );

			List spans = ( (DocumentTree) model ).filterCells( keys );
			// Spans are handled from last to first so that inserting or removing at one span
			// leaves the offsets of the earlier spans unchanged.
			for( int rangeIndex = spans.size() - 1; 0 <= rangeIndex; rangeIndex-- )
			{
				Span span = (Span) spans.get( rangeIndex );
				if( null != span )
				{
					TreeNode2 group = span.getStartNode();
					TreeNode2 node = group;
					int startOffset = span.getEndOffset();
					boolean leftSide = false;
					int pos = span.getStartOffset();
					// walk backwards through the span and unwrap each listed element once
					while( !leftSide )
					{
						int next = pos;
						pos = next - 1;
						TreeNode2 currentNodOffsetGroup;
						// On the last pass the span's start node stands in for a lookup, so
						// elements still open at the span boundary are closed too.
						if( leftSide = startOffset >= next )
						{
							currentNodOffsetGroup = group;
						}
						else
						{
							currentNodOffsetGroup = model.getNodeAt( pos ).getDefaultFont();
						}
						if( currentNodOffsetGroup != node )
						{
							TreeNode2 commonRoot = currentNodOffsetGroup.commonAncestor( node );
							while( commonRoot != node )
							{
								// Removing from the map makes each listed element unwrap only
								// once; ancestors not in the map are passed over on the way to the
								// common ancestor.
								if( null == elementToType.remove( node ) )
								{
									node = node.getParent();
									continue;
								}

								// The region of the previous edit goes to the view before the next
								// edit replaces it; the caret is shown only before the first of
								// these updates, and the last region goes to applySelection.
								if( null != updated )
								{
									if( scrollUpdatePending )
									{
										if( scroll != null )
										{
											scroll.setVisible( true );
										}
										scrollUpdatePending = false;
									}
									selectionController.setDocumentFull( updated, true, true, false );
								}

								Map m = ( (Element2) node ).getAttributeSet().getMap();
								if( null != m && 0 < m.size() && m.containsKey( "href" ) )
								{
									// A copy is edited, so the element's own attribute map keeps
									// name and id.
									Hashtable inserted = new Hashtable( m );
									inserted.remove( "name" );
									inserted.remove( "id" );
									updated = model.insertNode( pos + 1, inserted );
								}
								else
								{
									updated = model.removeNode( pos + 1 );
								}
								// At most one element is unwrapped per offset step.
								break;
							}
							node = currentNodOffsetGroup;
						}
					}
				}
			}
			document.getUndoHistory().setBatching( false );
			applySelection( updated, -1, null );
		}
	}

	public DocumentTree.HeaderIndex getViewModel()
	{
		return model.getHeaderIndex();
	}

	public void wrapWithTag( int position, Hashtable attributes )
	{
		applySelection( model.wrapNode( position, attributes ), -1, null );
	}

	public void applyCellSplit( int aPosition, CellSplitMode pMode ) throws Exception
	{
		byte splitMode;
		Selectable command;
		ItemGroup item = null;
		{
			if( pMode.equals( CellSplitMode.LIST ) )
			{
				item = StyledSection.KIND_LIST;
			}
			else if( pMode.equals( CellSplitMode.IMAGE ) )
			{
				item = StyledSection.KIND_IMAGE;
			}
			else if( pMode.equals( CellSplitMode.CODE ) )
			{
				item = StyledSection.KIND_CODE;
			}
			else if( pMode.equals( CellSplitMode.TABLE ) )
			{
				item = StyledSection.KIND_TABLE;
			}
			else
			{
				// An unknown mode only beeps and returns before any undo entry is made.
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			TableGrid table = model.getTableAt( aPosition );
			command = EditOps.createCommand( 10, 11, document, aPosition, 0, table );

			document.getUndoHistory().add( command );

			ItemGroup descr = table.neighbourCell( new Point( table.getCellIndexAt( aPosition ), table.getRowIndexAt( aPosition ) ), item );
			selectionController.setDocumentFull( descr, true, false, false );

			splitMode = 0;
			ItemGroup rowSelection = table.getCellAt( descr.getIndex() ).getSelectionForCell();
			// When the cell's own selection has points it replaces the region, and splitMode 1
			// makes the final view pass take the first flag.
			if( rowSelection.getPoints() != null )
			{
				descr = rowSelection;
				splitMode = 1;
			}
			refreshElement( table, false );

			command.setData( null );

			ScrollControl scroll = selectionController.getCaretPainter();
			if( scroll != null )
			{
				scroll.setVisible( true );
			}

			selection.setSelected( table.getCellAt( descr.getIndex() ).getStartPosition(), true );
			selectionController.setDocumentFull( descr, splitMode == 1, true, true );
			selection.clearSelection();
		}
	}

	public void wrapSelectedNodes() throws Exception
	{
		byte splitParameter;
		Selectable selectionCommand;
		{
			ArrayList selectionLines = selection.getLines();
			// Fewer than two selected lines leaves everything unchanged.
			if( null == selectionLines || selectionLines.size() <= 1 )
			{
				return;
			}

			TableGrid grid = model.getTableAt( selection.getFlags() );
			selectionCommand = EditOps.createCommand( 10, 11, document, selection.getFlags(), 0, grid );

			document.getUndoHistory().add( selectionCommand );

			// The caret and selection are reset before the grid selects the points.
			selection.setSelection( -1, -1 );
			selection.setOffset( -1 );
			ItemGroup selectedRegion = grid.selectPoints( selectionLines );
			selectionController.setDocumentFull( selectedRegion, true, false, false );

			splitParameter = 0;
			ItemGroup rowSelection = grid.getCellAt( selectedRegion.getIndex() ).getSelectionForCell();
			if( rowSelection.getPoints() != null )
			{
				selectedRegion = rowSelection;
				splitParameter = 1;
			}
			refreshElement( grid, false );

			selectionCommand.setData( null );

			ScrollControl scroll = selectionController.getCaretPainter();
			if( scroll != null )
			{
				scroll.setVisible( true );
			}

			selection.setSelected( grid.getCellAt( selectedRegion.getIndex() ).getStartPosition(), true );
			selectionController.setDocumentFull( selectedRegion, splitParameter == 1, true, true );
			selection.clearSelection();
		}
	}

	public void applyRangeAction( int position, int type, CellSplitMode rangeStartOrEndOffset )
	{
		boolean expand = true;
		// Every mode other than SHRINK expands the range.
		if( rangeStartOrEndOffset.equals( CellSplitMode.SHRINK ) )
		{
			expand = false;
		}
		applySelection( model.expandRange( position, type, expand ), position, null );
	}

	public boolean canUndo()
	{
		return document.getEditHistory().hasUndo();
	}

	public boolean isDocumentEmpty()
	{
		return model.isEmpty();
	}

	public boolean isEditableAt( int aCurrentOffset )
	{
		return model.hasRangeAt( aCurrentOffset );
	}

	public boolean isWithinBlock( int aCaretOffset )
	{
		return DocumentUtils.isBoundaryParagraph( (DocumentTree) model, model.getSpan( aCaretOffset ), 0 );
	}

	public boolean isResizableAt( int currentOffset )
	{
		CharacterNode node = model.getNodeAt( currentOffset );
		if( node instanceof ElementItem )
		{
			return ( (ElementItem) node ).hasContent();
		}
		else
		{
			return false;
		}
	}

	public boolean isBreakableAt( int position )
	{
		CharacterNode item = model.getNodeAt( position );
		if( item instanceof ElementItem )
		{
			return ( (ElementItem) item ).isAllowed();
		}
		else
		{
			return false;
		}
	}

	public boolean isSpacerAt( int anOffset )
	{
		CharacterNode item = model.getNodeAt( anOffset );
		if( item instanceof ElementNode )
		{
			return ( (ElementNode) item ).isChangeNode();
		}
		else
		{
			return false;
		}
	}

	public Element2 findElementById( String id )
	{
		return getViewModel().lookupElement( id, true, true );
	}

	public int getColumnIndexAt( int position )
	{
		CharacterNode item = model.getNodeAt( position );
		if( item instanceof ElementNode )
		{
			return ( (ElementNode) item ).getChangeType();
		}
		else
		{
			// -1 is returned for any node that is not an ElementNode.
			return -1;
		}
	}

	public String getSerializedHtml( boolean selectedOnly, Point range, String style )
	{
		EditorModel selection;
		// a range equal to the current empty selection is widened to the selected table or cell
		if( null != range && null != ( selection = document.getEditorModel() ) && selection.isEmpty() && range.x == selection.getOffset() && range.y == selection.getAnchor() )
		{
			TableGrid table;
			if( null != ( table = selection.getDocumentNode( true ) ) )
			{
				range.x = table.getTopOffset();
				range.y = table.getTableHeight();
			}
			else
			{
				TableGrid.Cell cell;
				if( null != ( cell = selection.getNodeStyle() ) )
				{
					range.x = cell.getStartPosition();
					range.y = cell.getSpanLength();
				}
			}
		}

		boolean addXsl = false;
		long flags = 0L;
		if( isTracking() )
		{
			// While tracking is on, flag 4 is passed to the serializer.
			flags = 4L;
		}
		return model.serialize( selectedOnly, range, flags, addXsl, null, null, style );
	}

	public String getHtmlFragment( String style)
	{
		return model.serialize( false, null, 0, false, null, null, style );
	}

	public Color getBackgroundColor()
	{
		return model.getDefaultColor();
	}

	public String getText()
	{
		return model.getPlainText();
	}

	public boolean hasContentBetween( int dropOffset, int selectedTypeLength )
	{
		return model.isMarkedRange( dropOffset, selectedTypeLength );
	}

	public boolean isInsideAnchor( int offset )
	{
		Element2 element = (Element2) model.getNodeAt( offset ).getDefaultFont();
		if( element instanceof StyledElement )
		{
			return false;
		}
		boolean retValue = null != element.findAncestor( (Element2) model.getRootNode().getNextSibling() ) && null == ( (Element2) model.getSpan( offset ).getStartNode() ).findAncestor( (Element2) model.getRootNode().getNextSibling() );
		return retValue;
	}

	public ElementSettings getElementAt( int offset )
	{
		return model.getSettings( offset );
	}

	public String[] getStyleProperties( String tagName )
	{
		Enumeration e;
		Selector ss;
		Rule block2;
		Rule rules = null;
		if( document.getStyleSheet().getTagRules( tagName ) == null )
		{
			Rule rules2 = (Rule) DefaultStylesheet.findBlock( tagName );
			if( rules2 != null )
			{
				// A missing property appears as the text null in this joined entry.
				String fontStyle = rules2.getProperty( "font-style" ) + ";" + rules2.getProperty( "font-weight" ) + "," + rules2.getProperty( "text-decoration" );
				// Entries are the joined font style, size, family, color, background color and
				// class description, in that order.
				return new String[]
						{
								fontStyle, rules2.getProperty( "font-size" ), rules2.getProperty( "font-family" ), rules2.getProperty( "color" ), rules2.getProperty( "background-color" ), rules2.getProperty( "ro-classdescription" )
						};
			}
			else
			{
				// An unknown tag gives six nulls, not null itself.
				return new String[]
						{
								null, null, null, null, null, null
						};
			}
		}
		else
		{
			e = document.getStyleSheet().getTagRules( tagName ).elements();
			block2 = (Rule) DefaultStylesheet.findBlock( tagName );
			for( ss = null; e.hasMoreElements(); )
			{
				ss = (Selector) e.nextElement();
				if( ss.getSpecificity() == 1 )
				{
					rules = ss.getStyle();
					break;
				}
			}
			if( document.getStyleSheet().getClassRules( tagName ) != null )
			{

				// A class rule of specificity 1, when present, replaces the tag rule found above;
				// only the first such rule of each kind is taken.
				e = document.getStyleSheet().getClassRules( tagName ).elements();

				for( ss = null; e.hasMoreElements(); )
				{
					ss = (Selector) e.nextElement();
					if( ss.getSpecificity() == 1 )
					{
						rules = ss.getStyle();
						break;
					}
				}
			}

			Rule block = DefaultStylesheet.mergeStyles( block2, rules, null );
			String size;
			// relative font sizes are resolved against the element at the current offset
			if( null != ( size = block.getProperty( "font-size" ) ) && -1 != size.indexOf( '%' ) )
			{
				size = Integer.toString( StyleImageUtil.parseFontSize( size, (Element2) document.getNodeTree().getNodeAt( getStyleSheet().getOffset() ).getDefaultFont().getParent() ).intValue() );
			}
			// Example: italic, bold and underline join as "italic;bold,underline".
			String fontStyle = block.getProperty( "font-style" ) + ";" + block.getProperty( "font-weight" ) + "," + block.getProperty( "text-decoration" );
			return new String[]
					{
							fontStyle, size, block.getProperty( "font-family" ), block.getProperty( "color" ), block.getProperty( "background-color" ), block.getProperty( "ro-classdescription" )
					};
		}
	}

	public int getStartOffset()
	{
		return model.getStart();
	}

	public NodeKind getCaretBiasAt( int position )
	{
		return model.getKindAt( position );
	}

	public String getTextAt( int aOffsetInText, int endOffsetInText )
	{
		CharacterNode leaf = model.getNodeAt( aOffsetInText );
		String retVal = null;
		if( leaf instanceof FormulaNode )
		{
			retVal = ( (FormulaNode) leaf ).getHtml( true );
		}
		return retVal;
	}

	public boolean updateAttribute( int aOffSetInText, int currentCTypeInText, String newHtml, String oldFormula )
	{
		boolean retvalue = false;
		CharacterNode leaf = model.getNodeAt( aOffSetInText );
		if( leaf instanceof FormulaNode )
		{
			String formula = ((Element2)leaf.getDefaultFont()).getFormulaSource();
			if( formula.equals( oldFormula ) )
			{
				if( !canInsertAt(aOffSetInText, 1))
				{
					java.awt.Toolkit.getDefaultToolkit().beep();
					// A formula that cannot be changed here beeps and returns false without the
					// HTML fallback below.
					return retvalue;
				}
				else
				{
					Selectable command = EditOps.createCommand( 3, 1, document, aOffSetInText, 1, null );
					retvalue = ( (FormulaNode) leaf ).parseHtml( newHtml );
					if( retvalue )
					{
						command.setData( null );

						// requestMerge precedes add so the formula edit joins the undo entry
						// requested for merging.
						document.getUndoHistory().requestMerge();
						document.getUndoHistory().add( command );

						ItemGroup region = new ItemGroup( aOffSetInText, 1, model.getSpanRange( aOffSetInText, 1 ), ItemGroup.INTERMEDIATE );

						ScrollControl scroll = selectionController.getCaretPainter();
						if( scroll != null )
						{
							scroll.setVisible( true );
						}

						selectionController.setDocumentFull( region, true, true, true );

						if( scroll != null )
						{
							scroll.setVisible( true );
						}

						selection.clearSelection();
					}
				}
			}
		}
		// Any other failure, including a changed formula source, falls back to inserting the HTML;
		// an error there is only printed and false is still returned.
		if( false == retvalue )
		{
			try
			{
				insertHtmlAt( aOffSetInText, currentCTypeInText, newHtml, true );
			}
			catch( Exception ex )
			{
				System.err.println( "insertHTML( " + aOffSetInText + ", " + currentCTypeInText + " ) :" );
				System.err.println( newHtml );
				ex.printStackTrace();
			}
		}
		return retvalue;
	}

	public int findBlockStart( int lineOffset )
	{
		NodeKind kind;
		Element2 element;
		if( ( ( kind = getCaretBiasAt( lineOffset ) ) == NodeKind.UNSUPPORTED_TAG && !isSpacerAt( lineOffset ) ) || kind == NodeKind.CUSTOM_TAG )
		{
			// The offset is already a block start and is returned unchanged.
			return lineOffset;
		}
		else if( ( element = (Element2) model.getNodeAt( lineOffset ).getDefaultFont() ).isBlock() )
		{
			int lowerBound = 0;
			element = (Element2) model.getNodeAt( lineOffset ).getDefaultFont();
			kind = getCaretBiasAt( lineOffset );
			// move back through the block until an offset of a stopping kind is reached
			while( lineOffset > lowerBound && ( kind != NodeKind.UNSUPPORTED_TAG || isSpacerAt( lineOffset ) ) && kind != NodeKind.CUSTOM_TAG )
			{
				if( model.getNodeAt( --lineOffset ).getDefaultFont() == element )
				{
					kind = getCaretBiasAt( lineOffset );
				}
			}
			return lineOffset;
		}
		else
		{
			// -1 means the offset lies outside any block element.
			return -1;
		}
	}

	/**
	 * Returns the temporary files that are still referenced by images in the document,
	 * keyed by their absolute path, or null if there are none.
	 */
	public HashMap findLocalImages()
	{
		HashMap<String, File> retValue = null;
		List filenames;
		if( null != ( filenames = document.getTempFiles() ) && !filenames.isEmpty() )
		{
			HashMap<String, File> tmpFiles = new HashMap<String, File>( filenames.size() * 2, 0.5F );
			Iterator fnIt = filenames.iterator();
			while( fnIt.hasNext() )
			{
				try
				{
					File current = new File( (String) fnIt.next() );
					if( current.exists() && current.isFile() )
					{
						// Files are keyed by their URL text so they can be matched against the src
						// attribute of img elements; entries that are missing or not plain files
						// are left out.
						tmpFiles.put( current.toURL().toString(), current );
					}
				}
				catch( MalformedURLException ex )
				{}
				catch( RuntimeException ex )
				{}
			}
			int imgCount = tmpFiles.size();
			if( 0 < imgCount )
			{
				int offset = getStartOffset();
				TreeNode2 partNode = null;
				Element2 imgNode = null;
				// The walk runs from the last character back to the start offset; consecutive
				// offsets with the same element or the same img are looked at only once.
				t_loopOfElements: for( int i = getCharCount(); offset < i; )
				{
					try
					{
						TreeNode2 currentPart;
						if( null != ( currentPart = model.getNodeAt( --i ).getDefaultFont() ) && partNode != currentPart )
						{
							partNode = currentPart;
							Element2 currentImg;
							if( null != ( currentImg = ( (Element2) partNode ).findElement( "img", null, true, null ) ) && imgNode != currentImg )
							{
								Object obj;
								imgNode = currentImg;
								if( null != ( obj = tmpFiles.remove( imgNode.getAttributeSet().getProperty( "src" ) ) ) )
								{
									if( null == retValue )
									{
										retValue = new HashMap<String, File>( imgCount * 2, 0.5F );
									}
									retValue.put( ( (File) obj ).getAbsolutePath(), (File) obj );
									if( tmpFiles.isEmpty() )
									{
										// The walk stops as soon as every temporary file has been
										// matched.
										break t_loopOfElements;
									}
								}
							}
						}
					}
					catch( RuntimeException x )
					{}
				}
			}
		}

		return retValue;
	}

}
