package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditProcessor;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.PositionEvent;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.PositionSource;
import com.dallator.eop.editor.ServiceHandler;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.format.BlockFormat;
import com.dallator.eop.editor.net.DocumentLoader;
import com.dallator.eop.editor.net.UrlUtil;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.ImageUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class HtmlDocument implements DocumentModel
{

  public boolean modified = false;

  protected boolean locked = false;

  /**
   * The editor that "owns" this document. 
   */
  protected EditorContext editor;
  
  public final static int NONE = 0;
  
  /**
   * Used to access the HTML structure for this document.
   */
  protected com.dallator.eop.editor.document.html.HtmlDocument caret;
  
  /**
   * The structure that holds the characters in the document.
   */
  protected CharBuffer characters;
  
  /**
   * Holds all of the document's segments.
   */
  protected ParagraphManager elements;
  
  /**
   * Holds all the blocks in the document.
   */
  protected Vector blocks;
  
  protected Hashtable attributeCache;
  protected Hashtable elementCache;

  protected CharStyle defaultStyle;
  protected Segment currentElement;
  protected Hashtable attributes = new Hashtable();



  protected HistoryRecorder history;
  protected CellResolver cellResolver;
  protected BlockInserter selection;
  protected ObjectInserter objectInserter;
  protected BlockquoteEditor mutator;
  /**
   * Attribute keys 0 to 10. Hashtable compares Integer keys by value, so any Integer of the same
   * value finds the same entry.
   */
  public static Integer COLOR_SELECT = new Integer( 0 );
  public static Integer FONT_FACE_KEY = new Integer( 1 );
  public static Integer FONT_SIZE = new Integer( 2 );
  public static Integer BOLD_KEY = new Integer( 3 ); 
  public static Integer FONT_UNDERLINE = new Integer( 4 );
  public static Integer FIVE_VALUE = new Integer( 5 );
  public static Integer FONT_SUBSCRIPT = new Integer( 6 );
  public static Integer FONT_SUPERSCRIPT = new Integer( 7 );
  public static Integer EIGHT_VALUE = new Integer( 8 );
  public static Integer FONT_STRIKETHROUGH = new Integer( 9 );
  public static Integer BACKGROUND_COLOR = new Integer( 10 );

  /**
   * Listens to caret moves and refreshes the document state whenever the
   * caret offset changes.
   */
  class CaretPositionListener implements PositionListener
  {
    int lastPosition = 0;
    public void positionChanged( PositionEvent c )
    {
      int position = c.getOffset();
      // A first event at offset 0 matches the initial lastPosition and triggers no update.
      if( position != lastPosition )
      {
        lastPosition = position;
        updateCaretState();
      }
    }

  }

  boolean useNativeListEditing = true;

  public Element2 cachedContainer = null;
  public Vector nodeList = null;
  public int state = 0;
  public int changeCount = 0;
  public Node2 selectionBounds = null;
  private ChangeTracker context;
  protected DocumentLoader loader;
  boolean loaded = true;
  protected String lastPageName = new String();
  protected String lastPageUrl = new String();
  protected String currentUrl;
  public Element2 currentElement2;
  public boolean busy = false;
  private ArrayList cachedList = new ArrayList();

  private PageHelper helper = null;

  /**
   * Creates an empty document model.
   */
  public HtmlDocument( EditorContext context )
  {
		editor = context;
		caret = new com.dallator.eop.editor.document.html.HtmlDocument();
		characters = new CharBuffer();
		elements = new ParagraphManager();
		blocks = new Vector();
		attributeCache = new Hashtable();
		elementCache = new Hashtable();

		initialize();
  }

  /**
   * Builds the initial document: a body holding one empty paragraph.
   */
  public void initialize()
  {
		currentElement = ParagraphManager.createParagraph( ParagraphManager.ListType.NORMAL,
		  (byte) 15, BlockFormat.Alignment.LEFT, 0, 0, 0, 0,
		  editor.getDefaultFont(), 0, 1 );

		Element2 body = (Element2)caret.getBody();
		body.bind( caret.getStyleSheet(), caret.getSettings(), editor );

		Element2 paraElement = new com.dallator.eop.editor.document.html.HtmlElement( "p" );

		body.appendChild( paraElement );
		paraElement.bind( caret.getStyleSheet(), caret.getSettings(), editor );

		// The document starts with one '\0' token owned by the p element, so a fresh document has
		// length 1. The first segment spans [0, 1) to cover that token.
		characters.add( new CharacterNode( '\0', paraElement ) );

		elements.addParagraph(
		  ParagraphManager.createSegment( currentElement, 0, 1 ), 0, 1 );

		elements.lastSegment().setParent( paraElement );

		ensureChangeTracker();
  }

  /**
   * Returns true for an empty range and false when offset1 exceeds offset2. Any exception yields
   * false, and every path that does not return true falls through to false.
   */
  public boolean canMergeRange(int offset1, int offset2){
	  if (offset1 == offset2) return true;
	  if (offset1 > offset2) return false;

	  boolean result = false;
	  	  
	  try{
	      Node2 root = caret.getBody();
	      Node2 common = root;
	      // Only an offset2 strictly inside the document narrows common. At 0 or at the end it
	      // stays the body.
	      if (0 < offset2 && offset2 < charCount()){
	  	      common = charAt(offset2).getParent();
	  	      Node2 startAncestor = charAt(offset2 - 1).getParent().commonAncestor(common);
		        // When findAncestor reports a table for common and offset1 is not a segment start,
		        // common becomes null, which ends in false.
		        if (((Element2) common).findAncestor(
		  	      "table", null, true, startAncestor) != null &&
		        	segmentAt(offset1).getStart() != offset1){
		        	common = null;
		        }
		      if (common != null){
		          common = ((Element2)startAncestor).findAncestor(
		                  null, TableLayout.ROW_TAGS, true, root);
		          if (common == null) common = root;
		          else if ((offset1 < offset2) && 
		                 ((Element2)common).findAncestor(null, 
		                         TableLayout.CELL_TAGS, true, common.getParent()) == null){
		              common = null;
		          }
		      }
	      }
	      
	      if (common != null){
	          Node2 firstParent = charAt(offset1).getParent();
	          Node2 firstRow = ((Element2)firstParent).findAncestor(
	    	      null, TableLayout.ROW_TAGS, true, root);
	          Node2 firstCell;
	          if (firstRow == null) firstCell = root;
	          else firstCell = ((Element2)firstRow).findAncestor(
	    	      null, TableLayout.CELL_TAGS, true, firstRow.getParent());
		      
	          // The first cell is the body when offset1 lies in no row. A row without a cell
	          // ancestor ends in false.
	          if (firstCell == null){
	    		  return false;
	    	  }else if (firstCell == common){
	    		  return true;
	    	  }else if (firstCell.isDescendantOf(common)){
				  if (0 == offset1){
					  return true;
				  } else {
					  Node2 beforeParent = charAt(offset1 - 1).getParent();
					  beforeParent = beforeParent.commonAncestor(firstCell);
					  if ((common.contains(beforeParent)) || 
							  (null == ((Element2)beforeParent).findAncestor("table", null, true, common))){
						  return true;
					  }
				  }
		      }
      }
      
	  }catch(Exception e){
	  }
	  
	  return result;
  }
  
  /**
   * Registers a listener that reacts to caret position changes.
   */
  public void attachTo( PositionSource source )
  {
    // Each call registers a new listener with its own last position.
    source.addPositionListener( new CaretPositionListener() );
  }

  /**
   * Returns the current editor context that is
   * the owner of this document.
   */
  public EditorContext getEditor()
  {
    return editor;
  }

  public boolean canEditRange( int start, int extent, boolean full )
  {
    return canEditRange( start, extent, full, false );
  }

  /**
   * Refuses ranges that begin at a leading list edge, end at a trailing table edge or start at a
   * floating block. The last offset checked is offset + extent - 1, so an empty range checks the
   * token before offset.
   */
  public boolean canApplyRange(int offset, int extent, boolean forceEnabling){
	Element2 root = (Element2)caret.getBody();
	int stop = offset + extent;
	Element2 lastElement = null;
	Element2 currElement = null;
	
	if (isLeadingBlockEdge(offset) ||
		isTrailingBlockEdge(offset+extent-1) ||
	    isFloatingBlockAt(offset)){
		return false;
	}
	
	for (int lcv = offset; lcv < stop; lcv++){
		currElement = (Element2)charAt(lcv).getParent();
		// Tokens whose parent lies inside the last accepted element skip the enclosing-block
		// lookup.
		if (null != lastElement && currElement.isInside(lastElement)){
			continue;
		}
		Element2 block = currElement.enclosingBlock(root);
		// If there is a block between this and the next element
		// for this range then it's not editable.
		if((null != block) && (!block.isLocked())){
		  lastElement = currElement;
		}else {
			// A refusal sets modified only when forceEnabling is off.
			if (!forceEnabling) modified = true;
			return false;
		}
	}
	return true;
  }
  
  /**
   * True only at an opening, non-collapsed marker whose element's parent has no enclosing block
   * below the body.
   */
  private boolean isFloatingBlockAt(int offset){
	 Token currChar = charAt(offset);
     Element2 currElement = (Element2)currChar.getParent();
	 if ((currChar instanceof MarkerToken) &&
		 ((MarkerToken)currChar).isOpening() &&
		 !((MarkerToken)currChar).isCollapsed() &&
		 (null == ((Element2)currElement.getParent()).enclosingBlock(
			 (Element2)caret.getBody())))
	 {
		return true;
	 }
	 
	 return false;
  }
  
  private boolean isLeadingBlockEdge(int offset){
	 Segment segment = segmentAt(offset);
     Element2 currElement = (Element2)segment.getElement();
     
     boolean isListSegment = TreeHelper.isNestedIn(
    	this, segment, 1);
     boolean isTableSegment = TreeHelper.isNestedIn(
    	this, segment, 2);
     
	 // The list and table test reduces to isListSegment alone, and offset must be the segment
	 // start.
	 if ((currElement.isContainer()) &&
		 (segment.getStart() == offset) &&
		 (((isListSegment && !isTableSegment) ||
		 (isTableSegment && isListSegment)))){
		return true;
	 }
	 
	 return false;
  }
  
  private boolean isTrailingBlockEdge(int offset){
	 Segment segment = segmentAt(offset);
     Element2 currElement = (Element2)segment.getElement();
     
     boolean isListSegment = TreeHelper.isNestedIn(
    	this, segment, 1);
     boolean isTableSegment = TreeHelper.isNestedIn(
    	this, segment, 2);
     
	 // The list and table test reduces to isTableSegment alone, and offset must be the segment's
	 // last offset.
	 if ((currElement.isContainer()) &&
        (segment.getEnd() - 1 == offset) &&
		(((!isListSegment && isTableSegment) ||
		(isTableSegment && isListSegment)))){
		return true;
	 }
	 
	 return false;
  }
  
  /**
   * Decides whether [start, start + extent) may be edited. The read-only check is skipped when
   * full or forceEnabling is set. Offsets at or past the end are always editable: with length 5,
   * start 5 returns true.
   */
  public boolean canEditRange( int start, int extent, boolean full, 
                                boolean forceEnabling )
  {
    if (!forceEnabling && !full && getContext().isReadOnly())
    {
        return false;
    }

    if (start > length() - 1)
    {
      return true;
    }

    // In restricted mode a full edit always passes. Otherwise the block rules of canApplyRange
    // replace everything below.
    if (editor.isRestricted())
    {
      return ((full) ? true : canApplyRange(start, extent, forceEnabling));
    }

    boolean nestedEdit = false;
    // bed lets the scan below pass over exactly one locked or guarded token. The first such token
    // clears it, so a second one in the range blocks the edit.
    boolean bed = false;
    modified = false;
    Token charAt = charAt(start);
    Token charBefore = (start > 0) ? charAt(start - 1) : null;

    // While block notifications are suppressed, no boundary allowance is granted and no blocked
    // notice is sent.
    if (editor.getBlockNotifier().isSuppressed())
    {
        nestedEdit = true;
    }
    else
    {
      // If the range is at the start of a segment then check to see if there
      // is a block exactly at this point, otherwise look at the previous char
      if ((start == firstIndex()) || (start == elements.getSegment(start).getStart()))
      {
        if ((charAt instanceof MarkerToken &&
             ((Element2)charAt.getParent()).isLocked() &&
             ((MarkerToken)charAt).isOpening() &&
             !forceEnabling))
        {
            if (!((MarkerToken)charAt).isWrapper())
            {
                bed = true;
            }
        }
        else
        {
          if (((Element2)charAt.getParent()).isGuarded())
          {
            bed = true;
          }
        }
      }
      else
      {
        if (!((Element2)charBefore.getParent()).isLocked() && !forceEnabling)
        {
          if (!((Element2)charBefore.getParent()).isGuarded())
          {
            bed = true;
          }
        }
        else
        {
          if ((charBefore instanceof MarkerToken &&
               ((Element2)charBefore.getParent()).isLocked() &&
               !((MarkerToken)charBefore).isOpening() &&
               !forceEnabling))
          {
            if (!((MarkerToken)charBefore).isWrapper())
            {
              bed = true;
            }
          }
        }

      }

      // With forceEnabling and a one-token range, a locked marker or the last token of its segment
      // also earns the allowance.
      if (forceEnabling && extent == 1)
      {
  	    	  
        Token current = charAt;
        if (current instanceof MarkerToken && ((Element2)current.getParent()).isLocked())
        {
            bed = true;
        }

        if(!bed &&
          (start == segmentAt(start).getEnd() - 1))
        {
            bed = true;
        }

      }

    }

    for (int lcv = start, len = (start + extent);
         lcv < len; lcv++)
    {
      // Tokens never belong to blocks, so use their parent.
      Element2 parent = (Element2)((Token)charAt(lcv)).getParent();

      // && binds tighter than ||, so a locked parent blocks even with forceEnabling, while a
      // guarded parent blocks only without it.
      if (parent.isLocked() ||
          (parent.isGuarded()) && !forceEnabling)
      {
        if (!bed)
        {
          // A full check refuses silently and leaves modified false. Any other check sets modified
          // to true.
          if (!full)
          {
            if (!forceEnabling && !nestedEdit)
            {
              editor.getBlockNotifier().notifyBlocked(start);
            }
            modified = true;
          }
          return false; // start/extent spans a block-inserter, cannot be edited.
        }
        bed = false;
      }
    }
    
    return true; // start/extent does not span a block-inserter, can be edited.

  }

  public boolean isRangeEditable(int start, int extent)
  {
    // Beeps and stops at the first locked or protected token. An empty range is editable.
    for (int lcv = start; lcv < start + extent; lcv++){
        Token currChar = charAt(lcv);
    	if (((Element2)currChar.getParent()).isLocked() ||
        		((currChar instanceof MarkerToken) &&
                ((MarkerToken)currChar).isProtected())){
    		
    		Toolkit.getDefaultToolkit().beep();
    		return false;
    	}
    }
    return true;
  }
  
  /**
   * True only for an opening, non-collapsed wrapper marker.
   */
  public boolean isWrapperAt(int offset){
	  Token element = charAt(offset);
     if (!(element instanceof MarkerToken)) return false;
     MarkerToken b = (MarkerToken)element;
     return ((b.isOpening()) &&
    		 (b.isWrapper()) &&
    		 (!b.isCollapsed()));
  }
  
  /**
   * True when the token before offset is a wrapper marker that either closes or opens collapsed.
   * Offset 0 or below has no such token.
   */
  public boolean isTrailingWrapper(int offset){
	  if(offset <= 0) return false;
	  offset--;
	  Token element = charAt(offset);
	  if (!(element instanceof MarkerToken)) return false;
	  MarkerToken b = (MarkerToken)element;
	  return (((b.isOpening() && b.isOpening() &&
	  		    b.isCollapsed()) || (!b.isOpening())) &&
	  		    b.isWrapper());
  }
  
  public Node2 getListBlock(int offset, boolean haveSelection){
	  // The marker in question is the one just before the offset.
	  int delta = -1;
	  // Returns null when offset - 1 falls outside the buffer, as at offset 0. With a selection
	  // only a collapsed marker counts; without one only a closing marker does.
	  if (!(firstIndex() <= offset + delta && characters.size() > offset + delta))
		  return null;
	  Token element = charAt(offset + delta);
      if (!(element instanceof MarkerToken)){
        return null;
      }else{
		  MarkerToken b = (MarkerToken)element;
		  if ((haveSelection && b.isCollapsed()) ||
			   (!haveSelection && !b.isOpening())) return b.getParent();
      }
      
      return null;
  }
  
  public boolean checkSelectionAt(int x, int y){
	  // The resolver is created on first use and shared with isOnSelectionHandle.
	  if (null == cellResolver){
		  cellResolver = new CellResolver(this);
	  }
	  return cellResolver.isInCell(x, y);
  }
  
  public boolean isOnSelectionHandle(int x, int y){
	  if (null == cellResolver){
		  cellResolver = new CellResolver(this);
	  }
	  Point location = cellResolver.locate(x, y);
	  // Only a located point with y equal to -1 counts as a handle.
	  return ((location != null) && (location.y == -1));
  }
  
  /**
   * Returns the text color of the document body, or black if it cannot be
   * read.
   * 
   * @return The text color of the document body.
   */
  public Color getCurrentColor()
  {
		Element2 body = (Element2)caret.getBody();
		try
		{
			// A CSS color wins over the body text attribute. Any failure while reading or parsing
			// yields black.
			String attr = body.getStyle().getValue( "color" );
			if( attr == null )
			{
				attr = body.getBodyAttributes().getValue( "text" );
			}
			return ColorUtil.parseColor( attr );
		}catch(Exception e)
		{
			return Color.black;
		}
  }

  /**
   * Returns the background color of the document body, or white if none is
   * set.
   * 
   * @return The background color of the document body.
   */
  public Color getCurrentBackground()
  {
		Color color = ((Element2)caret.getBody()).getBackground();
		
		return ((color == null) ? Color.white : color );
  }

  public String getCurrentName()
  {
    return ((Element2)caret.getBody()).getName();
  }

  /**
   * Returns the font family of the document body.
   * 
   * @return The font family of the document body.
   */
  public String getCurrentFont()
  {
    return ((Element2)caret.getBody()).getFontFamily();
  }

  /**
   * Returns the image of the document body.
   */
  public Image getCurrentImage()
  {
    return ((Element2)caret.getBody()).getImage(editor);
  }

  /**
   * Returns the current segment.
   * 
   * @return The current segment.
   */
  public Segment getCurrentElement()
  {
    return currentElement;
  }

  /**
   * Returns true if this document is empty, false otherwise.
   * 
   * @return Returns true if this document is empty, false otherwise.
   */
  public boolean isEmpty()
  {
    // After initialize this is false, since the buffer already holds one token.
    return (characters.size() == 0);
  }

  /**
   * Segments in the document are enumerated through this.
   * 
   * @return An Enumeration of the document's segments.
   */
  public Enumeration elementEnumeration()
  {
    return elements.segments();
  }

  /**
   * Returns an Enumeration of blocks in this document.
   * 
   * @return An Enumeration of blocks in this document.
   */
  public Enumeration blockEnumeration()
  {
    return blocks.elements();
  }

  /**
   * Returns an Enumeration of tokens in the document.
   * 
   * @return An Enumeration of tokens.
   */
  public Enumeration tokenEnumeration()
  {
    return characters.tokens();
  }

  /**
   * Returns the segment that contains the specified index.
   * 
   * @param start The index in question.
   * @return The segment that contains the specified index.
   */
  public EditProcessor getEditProcessor(int start)
  {
    return elements.getSegment(start);
  }

  /**
   * Returns true if the index is the first index in a segment, false otherwise.
   * 
   * @param index The index in question.
   * @return Returns true if the index is the first index in a segment, false
   *         otherwise.
   */
  public boolean isSegmentStart(int index)
  {
    return (elements.getSegment(index).getStart() == index);
  }

  /**
   * Returns the segment that contains the specified index.
   * 
   * @param start The index in question.
   * @return The segment that contains the specified index.
   */
  public Segment segmentAt(int start)
  {
    return elements.getSegment(start);
  }

  /**
   * Returns the last segment in the document.
   * 
   * @return The last segment.
   */
  public Segment lastSegment()
  {
    return elements.lastSegment();
  }

  /**
   * Returns previous segment in the document.
   * 
   * @return The previous segment, or null if s is null.
   */
  public Segment previousSegment(Segment s)
  {
    if (null == s)
    {
      return null;
    }
    return elements.previous(s);
  }

  /**
   * Returns the next segment in the document.
   * 
   * @return The next segment in the document.
   */
  public Segment nextSegment(Segment s)
  {
    if (null == s)
    {
      return null;
    }
    return elements.next(s);
  }

  /**
   * Returns the index of the given segment.
   * 
   * @param r The segment in question.
   * @return The index of the segment.
   */
  public int segmentIndex(Segment r)
  {
    return elements.indexOf(r);
  }

  /**
   * Returns the paragraph at the given offset.
   * 
   * @param offset The offset in question.
   * @return The paragraph at the offset.
   */
  public Segment paragraphAtOffset(int offset)
  {
    return elements.paragraphAt(offset);
  }

  /**
   * Returns the segments covering the given range.
   * 
   * @param first The first offset.
   * @param last The second range value.
   * @return An array of the segments covering the range.
   */
  public Segment[] segmentsIn(int first, int last)
  {
    return elements.getSegments(first, last);
  }

  /**
   * Returns all segments owned by the blocks in the given collection.
   * 
   * @param blocks The blocks to inspect.
   * @return All segments owned by blocks in the given collection.
   */
  public List segmentsOwnedBy(Collection blocks)
  {
    // Results keep document order, and membership is decided by the collection's contains.
    List segments = new ArrayList(blocks.size());
    for( Enumeration lcv = elements.segments(); lcv.hasMoreElements(); )
    {
      Segment segment = (Segment)lcv.nextElement();
      if( blocks.contains(segment.getElement()))
      {
        segments.add(segment);
      }
    }
    return segments;
  }

  /**
   * Returns the number of segments in the document.
   * 
   * @return The number of segments in the document.
   */
  public int segmentCount()
  {
    return elements.count();
  }

  public boolean isAfterSegment(Segment a, Segment b){
    return elements.isAfter(a,b);
  }
  
  /**
   * Returns the first index in this document.
   * 
   * @return The first index in this document.
   */
  public final int firstIndex()
  {
    return 0;
  }

  /**
   * The number of characters in this document.
   * 
   * @return The number of characters in this document.
   */
  public int length()
  {
    return characters.size();
  }

  /**
   * Returns the index of an object instance, matching is done with comparison
   * using ==.
   * 
   * @param match An object reference.
   * @return The index of the object or -1 if not in this document.
   */
  public int indexOfChar(Token match)
  {
    return characters.indexOf(match);
  }

  /**
   * Returns the index to insert the object at, as found by the character
   * buffer's search.
   * 
   * @param search The token to search for.
   * @param bias The search bias.
   * @param after Whether to count through the searched object.
   * @return The insert index.
   */
  public int insertIndexOf(Token search, int bias, boolean after)
  {
    return characters.searchIndex(search, bias, after);
  }

  /**
   * The total number of characters in this document.
   * 
   * @return The total number of characters in this document.
   */
  public int charCount()
  {
    return characters.size();
  }

  /**
   * Returns the quantum for inserting a block in this editor document.
   * 
   * @param offset The offset used to locate the ending segment.
   * @param body The body for this insertion.
   * @return A delta quantum for inserting the block.
   */
  public DeltaQuantum insertBlock(int offset, Node2 body)
  {
    // One BlockInserter is created on first use and reused by insertEmptyBlock.
    if( selection == null )
    {
      selection = new BlockInserter(this);
    }
    return selection.insert(offset, body);
  }

  /**
   * Returns the quantum for inserting an empty block in this editor document.
   * 
   * @param offset The offset used to locate the ending segment.
   * @return A delta quantum for inserting the block.
   */
  public DeltaQuantum insertEmptyBlock(int offset)
  {
    // A null body asks the inserter for an empty block.
    Node2 mementoBody = null;
    if (selection == null)
    {
        selection = new BlockInserter(this);
    }
    return selection.insert(offset, mementoBody);

  }

  /**
   * Returns the nearest element that matches the criteria of the specified
   * query element.
   * 
   * @param query The query element.
   * @param start The starting segment.
   * @return The nearest matching element.
   */
  Element2 findNearestElement( Element2 query, Segment start )
  {
    // Any segment type other than 6 answers at once from the start segment's own element. Only
    // type 6 searches backwards.
    Node2 result = null;
    if( start == null )
    {
      return null;
    }
    else if( start.getType() != 6 )
    {
    	if(start.getElement().getParent() == query)
    	{
    		return (Element2)start.getElement().getContainer();
    	}
    	else if(Node2.findMatch(query, start.getElement()) != null)
    	{
    		return (Element2)Node2.findMatch(query,
    		  start.getElement()).getContainer();
    	}
    	return (Element2)start.getElement().getContainer();
    }

    // The search begins with the segment before start, so start itself is never scanned.
    for( Segment s = start; (s = elements.previous( s )) != null; )
    {
      result = Node2.findMatch( query,
      	s.getElement() );
      // A match on the segment element ends the loop, while a match on a token parent returns
      // directly.
      if( result != null )
      {
        break;
      }
      Node2 parent = null;
      // Tokens are read from the segment end backwards, and findMatch runs only when the parent
      // differs from the previous token's.
      for( int lcv = s.getStart(), i = s.getEnd() - 1; i >= lcv; i-- )
      {
        Node2 next = charAt( i ).getParent();
        if( next != parent )
        {
          if(((result = Node2.findMatch( query,
          	next )) != null))
          {
          	return (Element2)result;
          }
          else
          {
            parent = next;
          }
        }
      }
    }

    return (Element2)result;
  }

  /**
   * Adjusts the offset if it inside an element and not at the start or end
   */
  public int adjustOffset(int offset)
  {
    Segment s = segmentAt(offset);
    charAt(offset);

    // At a segment start, an open, non-collapsed wrapper marker is stepped over: start 10 with a
    // wrapper opening at 10 gives 11.
    if (offset == s.getStart())
    {
      // empty list check
      Token first = charAt(offset);
      if ((first instanceof MarkerToken &&
           !((MarkerToken)first).isCollapsed() &&
           ((MarkerToken)first).isWrapper() &&
           ((MarkerToken)first).isOpening() ))
      {
        offset++;
      }
    }
    else if ((offset - 1 >= s.getStart()) &&
             (offset == s.getEnd() - 1))
    {
      Token last = charAt(offset - 1);
      if ((last instanceof MarkerToken &&
           ((MarkerToken)last).isWrapper() &&
           (!((MarkerToken)last).isOpening() ||
           (((MarkerToken)last).isOpening() &&
            ((MarkerToken)last).isCollapsed()))))
      {
        offset--;
      }
    }

    return offset;
  }

  /**
   * Returns the quantum for replacing an object reference.
   *
   * @param offset The offset of the object whose value is to be changed.
   * @param values A hashtable containing the values to set.
   * @return A delta quantum for changing an object's value.
   */
  public DeltaQuantum updateObject(int offset, Hashtable values)
  {
    // Only ObjectToken offsets are updated; anything else returns null. Attributes are applied
    // first, so getSource, getWidth and getHeight below already give the new values.
    Token to = charAt(offset);
	if ( !(to instanceof ObjectToken)) return null;
    ObjectToken io = (ObjectToken)to;
    String oldSource = io.getSource();
    io.setAttributes(values);

    Image img = null;
    Image lastImg = null;
	int width = io.getWidth();
	int height = io.getHeight();
    MediaTracker tracker = new MediaTracker(editor.getComponent());

    // The same source with a kept original means a resize only. The original is rescaled and
    // nothing is fetched.
    if (oldSource.equals(io.getSource()) && io.getOriginalImage() != null){

    	// We are simply altering the size of the picture
    	lastImg = io.getOriginalImage();

		// A missing dimension is copied from the original, not scaled in proportion. Width 200 and
		// height 0 on a 400x300 original gives 200x300. When both are set, the requested size is
		// used as is.
		if ((width > 0) || (height > 0)){
			// If the picture already exists, lets try a
			// quick resize operation..
			if (width <= 0){
				width = lastImg.getWidth(null);
			}else if (height <= 0){
				height = lastImg.getHeight(null);
			}
			img = lastImg.getScaledInstance(width, height,
				Image.SCALE_DEFAULT);
			tracker.addImage(img, 1);
			try{
				// waitForAll blocks the calling thread until the scaled image is ready; an
				// interrupt is swallowed.
				tracker.waitForAll();
			}catch (Exception ie){
			}
			tracker.removeImage(img);

		}

    }else{
    	// We are loading a new picture (or original could not be found...)
    	URL root = editor.getBaseUrl();

	    String nextUrl = io.getSource();
        URL url = null;
        URL lowerUrl = null;
        try{
          // If either URL cannot be built, lowerUrl stays null. The lookup below then throws and
          // is caught, and the missing-image path is taken.
          url = new URL(root, nextUrl);
          lowerUrl = new URL(root,
            UrlUtil.normalize(nextUrl));
          io.setUrl(url);

        }catch (Exception e){
	        e.printStackTrace();
        }

        try{
          // The prefix keeps the port as URL.getPort gives it, which is -1 when the URL names
          // none. A service matches only when its prefix has exactly this form.
          String prefix = lowerUrl.getProtocol()+"://"+lowerUrl.
                    getHost()+":"+lowerUrl.getPort();
		      ServiceHandler ph = null;

          // Services are tried in the order IMAGE, LOAD, OBJECT, and the first with a matching
          // prefix loads the image. With no match the AWT toolkit fetches it directly.
          if (editor.getService("IMAGE") != null &&
        	prefix.equals(editor.getService("IMAGE").getPrefix())){
            ph = editor.getService("IMAGE");
          }
          else if (editor.getService("LOAD") != null &&
        	prefix.equals(editor.getService("LOAD").getPrefix())){
            ph = editor.getService("LOAD");
          }
          else if (editor.getService("OBJECT") != null &&
        	prefix.equals(editor.getService("OBJECT").getPrefix())){
            ph = editor.getService("OBJECT");
          }

          if (ph != null){
        	ph.setPath(lowerUrl.getPath());
        	lastImg = ph.loadImage();
          }else{
            lastImg = Toolkit.getDefaultToolkit().getImage(lowerUrl);
          }

	    }catch (Exception e){
	        e.printStackTrace();
        }

        //We now want to load the new picture immediately.
        //Further, if width and height are specified, we
        //want to make a image object that is resized.

        if ((width > 0 || height > 0) && lastImg != null){
        	if (width <= 0){
				width = lastImg.getWidth(null);
			}else if (height <= 0){
				height = lastImg.getHeight(null);
			}
        	img = lastImg.getScaledInstance(width, height,
			  Image.SCALE_DEFAULT);
			// Both the original and the scaled copy are tracked, so waitForAll returns only once
			// both are loaded.
			tracker.addImage(lastImg, 0);
			tracker.addImage(img, 1);
        }else{
        	img = lastImg;
        	tracker.addImage(lastImg, 0);
        }
        try{
        	tracker.waitForAll();
        }catch (Exception ie){
        }
        tracker.removeImage(lastImg);
        if (img != lastImg){
	    	tracker.removeImage(img);
        }

    }

    // Inject the new image into the object, and return a new delta quantum.
    if (lastImg != null && lastImg.getWidth(null) > 0 && lastImg.getHeight(null) > 0)
    {
      io.setImage(img);
      io.setOriginalImage(lastImg);
      io.setLoaded(true);
    }
    else
    {
      int w = io.getWidth();
      int h = io.getHeight();
      // The placeholder is at least 16 by 16 when the object has no size.
      if (w <= 0)
      {
        w = 16;
      }
      if (h <= 0)
      {
        h = 16;
      }

      io.setImage(
      	ImageUtil.createMissingImage(editor.getComponent(), w, h,
      	io.getLabel()));
      io.setOriginalImage( (Image) null);
      io.setLoaded(false);
    }

	return new DeltaQuantum(offset, 1, segmentsIn(offset, 1),
              DeltaQuantum.UPDATE);
  }

  /**
   * Returns the quantum for inserting an image.
   *
   * @param offset The offset to insert the image at.
   * @param url The relative URL of the image on the target server.
   * @param width The width of the image being inserted.
   * @param height The height of the image being inserted.
   * @param name The name of the image being inserted (optional).
   * @param hspace The hspace of the image being inserted (optional).
   * @return A delta quantum for inserting the image.
   */
  public DeltaQuantum insertImage(int offset, String url,
    int width, int height, String name, int hspace){
    return insertImage(offset, null, url, width, height, name, hspace, null);
  }

  /**
   * Returns the quantum for inserting an image.
   *
   * @param offset The offset to insert the image at.
   * @param url The relative URL of the image on the target server.
   * @param width The width of the image being inserted.
   * @param height The height of the image being inserted.
   * @param name The name of the image being inserted (optional).
   * @param hspace The hspace of the image being inserted (optional).
   * @return A delta quantum for inserting the image.
   */
  public DeltaQuantum insertImage(int offset, Image image, String url,
    int width, int height, String name, int hspace){
    return insertImage(offset, image, url, width, height, name, hspace, null);
  }

  /**
   * Returns the quantum for inserting an image.
   *
   * @param offset The offset to insert the image at.
   * @param url The relative URL of the image on the target server.
   * @param width The width of the image being inserted.
   * @param height The height of the image being inserted.
   * @param name The name of the image being inserted (optional).
   * @param hspace The hspace of the image being inserted (optional).
   * @param id The ID of the image element (if an image is to be copied, etc).
   * @return A delta quantum for inserting the image.
   */
  public DeltaQuantum insertImage(int offset, String url,
    int width, int height, String name, int hspace, String id){
      return insertImage(offset, null, url, width, height, name, hspace, id);
  }

	/**
	 * Returns the quantum for inserting an image.
	 * 
	 * @param offset The offset to insert the image at.
	 * @param image The image to be inserted.
	 * @param url The relative URL of the image on the target server.
	 * @param width The width of the image being inserted.
	 * @param height The height of the image being inserted.
	 * @param name The name of the image being inserted (optional).
	 * @param hspace The hspace of the image being inserted (optional).
	 * @param id The ID of the image element (if an image is to be copied, etc).
	 * @return A delta quantum for inserting the image.
	 */
	public DeltaQuantum insertImage( int offset, Image image, String url, int width,
		int height, String name, int hspace, String id )
	{
		// adjustOffset moves the offset off wrapper markers before the image is placed.
		int location = adjustOffset( offset );
		if( location == -1 )
		{
			return null;
		}

		URL root = editor.getBaseUrl();
		ImageLoader handler = null;

		Image loadedImage = image;

		URL nextUrl = null;
		URL lowerUrl = null;
		try
		{
			nextUrl = new URL( root, url );
			lowerUrl = new URL( root,
			  UrlUtil.normalize( url ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		if( image != null )
		{
			// A supplied image is rescaled only when a size is given and differs from it. A single
			// -1 dimension keeps the aspect ratio, as getScaledInstance fills it in: 400x300 with
			// width 200 and height -1 gives 200x150.
			if( width != -1 || height != -1 )
			{
				if( !(loadedImage.getWidth( null ) == width &&
				  loadedImage.getHeight( null ) == height) )
				{
					// The view is marked busy while waitForAll blocks for the scaled copy.
					editor.getView().setBusy( true );
					MediaTracker tracker = new MediaTracker( editor.getView().getComponent() );
					loadedImage = loadedImage.getScaledInstance( width, height,
					  Image.SCALE_DEFAULT );
					tracker.addImage( loadedImage, 0 );
					try
					{
						tracker.waitForAll();
					}
					catch( Exception ie )
					{
					}
					editor.getView().setBusy( false );
				}
			}
		}
		else
		{
			// Without an image, a placeholder of the requested size is inserted now and handler
			// fetches the real picture later.
			handler = new ImageLoader( editor.getView().getComponent(), editor );
			loadedImage = ImageUtil.createPlaceholder( editor.getView().getComponent(), width, height );
		}

		Node2 parent = createImageElement( location );
		ImageToken io = new ImageToken( loadedImage, parent,
		  nextUrl, url, width, height, name, hspace, id, editor.getImageContext()  );
		
		if (image == null) {
		    io.setLoaded(false);
		}
		else {
		    io.setLoaded(true);
            io.setOriginalImage(image);
		}

		Token[] tokens = { io };
		Segment oldSegment = segmentAt( location );
		Segment segments[] =
			{ ParagraphManager.createSegment( oldSegment, 0, 1 ) };

		elements.getSegment( location );

		DeltaQuantum delta = insertTokens( location, tokens, segments );
		delta.setObject( io );

	    // Set the size and download the image from remote here.
	    if (handler != null){
		    // The loader starts only after insertTokens has placed the token. Its target offset is
		    // read back with offsetOf rather than taken from location.
		    int objectOffset = offsetOf( io );
		    handler.setTarget(lowerUrl,
		      segmentAt(objectOffset), objectOffset, width, height);
		    handler.start();
	    }

	    return delta;
	}

  /**
   * Returns the quantum for inserting an already loaded image.
   * 
   * @param offset The offset to insert the image at.
   * @param image The image to be inserted.
   * @param url The URL of the image, relative to the editor's code base.
   * @param name The name of the image being inserted.
   * @param hspace The hspace of the image being inserted.
   * @return A delta quantum for inserting the image.
   */
  DeltaQuantum insertImage(int offset, Image image, String url, String name, int hspace){

    // For images already in memory. The URL resolves against the code base, not the document base
    // URL, and width and height are left at 0.
    int location = adjustOffset(offset);
    if (location == -1) return null;
    Node2 parent = createImageElement(location);
    URL absoluteLocation = null;

    try
    {
      absoluteLocation = new URL(editor.getCodeBase(), url);
    }
    catch (Exception e)
    {}

    ImageToken io = new ImageToken( image, parent, absoluteLocation,
		  url, 0, 0, name, hspace, null, editor.getImageContext() );
    io.setLoaded(true);

    Token[] tokens = { io };
    Segment oldSegment = segmentAt( location );
    Segment[] segments =
    	{ ParagraphManager.createSegment( oldSegment, 0, 1 ) };

    return insertTokens( location, tokens, segments );
  }

	/**
	 * Creates an img element for the given offset and places it in the
	 * document tree.
	 * 
	 * @param offset The offset of the image.
	 * @return The newly created img element.
	 */
	private Node2 createImageElement( int offset )
	{
		Node2 pold = charAt( offset ).getParent();
		Element2 current = new Element2( "img" );
		current.setAtomic(true);
		
		// An atomic parent other than hr gets the img as its preceding sibling. Next to an hr this
		// branch inserts nothing.
		if( ((Element2)pold).isAtomic() )
		{
			if (((Element2)pold).getTagName().equals("hr") == false)
			{
				pold.getParent().insertBefore( current, pold );
			}
		}
		else
		{
			Segment s = elements.getSegment( offset );
			Node2 pfirst = null;
			if( offset != s.getStart() )
			{
				pfirst = charAt( offset - 1 ).getParent();
			}
			if( pfirst != null || s.getType() == 6 || s.getType() == 8 )
			{
				// When the previous token shares the parent or there is none, the scan looks for
				// the next token with a different parent. If that parent is nested in the start
				// parent, the start parent is split there. Otherwise the img is appended to the
				// start parent.
				if( pfirst == null || pfirst == pold )
				{
					int len = length();
					int lcv = offset;
					Node2 start = pold;
					// Find the next token with a different parent.
					while( ++lcv < len )
					{
						pold = charAt( lcv ).getParent();
						if( pold == start )
						{
							continue;
						}
						if( pold.isDescendantOf( start ) )
						{
							start.insertBefore(current, TreeHelper.findSplitPoint(start, pold, false));
						}
						else
						{
							start.appendChild(current);
						}
						break;
					}
					// Reaching the end without a different parent appends the img to the parent of
					// the last token.
					if( current.getParent() == null )
					{
						pold.appendChild( current );
					}
				}
				else
				{
					// Otherwise the img goes right after the previous token's branch under the
					// split point. When the previous token lies outside the split point, it goes
					// right before the split point.
					Node2 parseResult = TreeHelper.findSplitPoint( pfirst, pold, false );
					if( pfirst.isDescendantOf( parseResult ) )
					{
						while( pfirst.getParent() != parseResult )
						{
							pfirst = pfirst.getParent();
						}
						parseResult.insertBefore( current, pfirst.nextSibling() );
					}
					else
					{
						parseResult.getParent().insertBefore( current, parseResult );
					}
				}
				
			}
			else
			{
				// At a segment start in a segment whose type is neither 6 nor 8, the img becomes
				// the first child of the segment element.
				s.getElement().insertBefore(current, s.getElement().firstChild());
			}
		}
		
		// Binding follows placement, as in initialize, where the paragraph is bound after joining
		// the body.
		current.bind(caret.getStyleSheet(), caret.getSettings(),
		  editor);
		  return current;
	}
}
