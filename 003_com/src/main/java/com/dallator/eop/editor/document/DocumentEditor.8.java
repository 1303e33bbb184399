package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.format.BlockFormat;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The DocumentEditor contains the document model and the set of operations to manipulate the document.
 */

public class DocumentEditor implements  DocumentContext{

    /**
     * Set by insertLink when it had to create a new paragraph.
     */
    public boolean dirty = false;

    protected boolean modified = false;

    /**
     * The editor object (global settings)
     */
   protected com.dallator.eop.editor.EditorSettings editor;

   protected HtmlDocument context;

    /**
     * The list of CharacterNodes (or subclasses) that holds all characters of the document.
     */
   protected CharacterList text2;

    /**
     * The BlockList that holds all formats of the text in the document
     */
   protected BlockList blocks;

   protected TextAttributes builder;

   protected Hashtable attributes = new Hashtable();

    /**
     * Created by createSelection2 on first use; null until then.
     */
    protected CaretNavigator renderer;

    protected HtmlBlockBuilder listener;

    protected ListFormatter caret;

   public final static Integer CODE_TWO = new Integer(2);
    public final static Integer BOLD = new Integer(3);
    public final static Integer FIVE = new Integer(5);
    public final static Integer SEVEN = new Integer(7);
    public final static Integer CODE_EIGHT = new Integer(8);

   public Element2 activeElement = null;

   public Vector storedItems = null;

   private State state;

   protected String text = new String();

    /**
     * Applies the format of the given span to all blocks overlapping the given range.
     * @param selection Span whose format is applied.
     * @param start Start of the range.
     * @param length Length of the range. If the length is equal to 0, the block of the character at
     * start is used, or the block before it if start is the end of the text.
     * @param markup If set, neighbouring blocks of the same list are not included.
     * @param indent Keep the list type of the reformatted blocks.
     * @param reserve If set, neighbouring blocks of the same list are not included.
     * @param coalesce Give list blocks that keep their format the list type of the given span.
     * @return An item group describing the affected range.
     */
    public ItemGroup expandSelection( Span selection, int start, int length, boolean markup, boolean indent, boolean reserve, boolean coalesce) {

       int chunk = 0;
       int minChunk = 0;
       Object nextBlock = null;

       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getSpans( start, length);
       } else {
           // There is no character at the end of the text, so a zero length there uses the last
           // character's block. Example: with 10 characters and start 10, the spans of index 9 are
           // used.
           if( start == text2.length()) {
               // special for last block
               affectedBlocks = blocks.getSpans( start - 1, 1);
           } else {
               affectedBlocks = blocks.getSpans( start, 1);
           }
       }

       // A Vector copy, so neighbours can be prepended and appended while affectedBlocks keeps the
       // original range.
       Vector smartBlocks = new Vector();
       for( int i = 0; i < affectedBlocks.length; i++) {
           smartBlocks.addElement( affectedBlocks[i]);
       }

       // extend over the neighbouring blocks of the enclosing list
       if( ! markup && selection.getListType() != BlockList.ListType.NONE && !reserve) {
           int first = affectedBlocks[0].getStart();
           // An ordered list ancestor takes precedence, and ul is looked up only if there is none.
           // Without either, no neighbours are added.
           Element2 enclosing = ((Element2)((Span) smartBlocks.elementAt(0)).getElement()).findAncestor( "ol");


           if( enclosing == null) {
               enclosing = ((Element2)((Span) smartBlocks.elementAt(0)).getElement()).findAncestor( "ul");
           }
           if( first > 0 && enclosing != null) {
               // Walk back one block at a time while the preceding block still belongs to the
               // enclosing list. first moves to that block's start whether or not it was added, so
               // a block at another indent is passed over but does not end the walk. The walk ends
               // at index 0 or at the first block outside the list.
               while( first > 0 && getCellAt( first - 1).getElement().isDescendantOf( enclosing)) {
                   // insert them only, if they have the same level
                   if( getCellAt( first - 1).getIndent() == ((Span) smartBlocks.elementAt(0)).getIndent()) {
                       boolean doNotAddBlock = false;
                       int firstLineIndex = getCellAt( first - 1).getStart();
                       int currIndex = ((Span) smartBlocks.elementAt(0)).getStart();
                       // Check if one index is in a Range
                       if( hasRange( firstLineIndex) || hasRange( currIndex)) {
                           // A neighbour is skipped when hasRange gives different answers for the
                           // two indices. It is also skipped when both lie in grids and the
                           // neighbour's grid returns unequal cells for them. When neither index
                           // lies in a grid, the neighbour is always added.
                           if( lookupRange( firstLineIndex)!=null && lookupRange( currIndex)!=null)
                               if( !lookupRange(firstLineIndex).getCell( firstLineIndex).equals( lookupRange( firstLineIndex).getCell( currIndex)))
                                   doNotAddBlock=true;
                           if( hasRange( firstLineIndex) != hasRange( currIndex))
                               doNotAddBlock=true;
                       }
                       if( !doNotAddBlock) smartBlocks.insertElementAt( getCellAt( first - 1), 0);

                   }
                   first = getCellAt( first - 1).getStart();
               }
           }

           int last = affectedBlocks[ affectedBlocks.length - 1].getEnd();
           if( last < getItemCount() && enclosing != null) {
               // The same walk forwards: last moves to the end of each following block of the
               // list, added or not, until getItemCount() is reached.
               while( last < getItemCount() && getCellAt( last + 1).getElement().isDescendantOf( enclosing)) {
                   // insert them only, if they have the same level
                   if( getCellAt( last + 1).getIndent() == ((Span) smartBlocks.elementAt(0)).getIndent()) {
                       boolean doNotAddBlock = false;
                       int lastLineIndex = getCellAt( last + 1).getStart();
                       int currIndex = ((Span) smartBlocks.elementAt(0)).getStart();
                       // Check if one index is in a Range
                       if( hasRange( lastLineIndex) || hasRange( currIndex)) {
                           if( lookupRange( lastLineIndex)!=null && lookupRange( currIndex)!=null)
                               if( !lookupRange(lastLineIndex).getCell( lastLineIndex).equals( lookupRange( lastLineIndex).getCell( currIndex)))
                                   doNotAddBlock=true;
                           if( hasRange( lastLineIndex) != hasRange( currIndex))
                               doNotAddBlock=true;
                       }
                       if( !doNotAddBlock) smartBlocks.addElement( getCellAt( last + 1));

                   }
                   last = getCellAt( last + 1).getEnd();
               }
           }
       }
       // Read after the extension, so offset is the start of the first block, prepended neighbours
       // included.
       int offset = ((Span) smartBlocks.elementAt(0)).getStart();
       for( int block = 0; block < smartBlocks.size(); block++) {
           // Locked blocks are never reformatted; with coalesce, a locked list block only takes
           // the list type of the selection.
           if( ((Element2)((Span) smartBlocks.elementAt( block)).getElement()).isLocked()) {
               if( coalesce && BlockList.isType((Span) smartBlocks.elementAt( block), "list")) {
                   ((Span) smartBlocks.elementAt( block)).setListType( selection.getListType());
               }
           } else {
               // Whatever setFormat does to the style byte, the block ends up with the style it
               // had before. With indent, its list type is kept the same way.
               byte style = ((Span) smartBlocks.elementAt( block)).getStyle();
               BlockList.ListType kind = null;
               if( indent) {
                   kind = ((Span) smartBlocks.elementAt( block)).getListType();
               }
               blocks.setFormat( ((Span) smartBlocks.elementAt( block)).getStart(), selection);
               ((Span) smartBlocks.elementAt( block)).setStyle( style);
               if( indent) {
                   ((Span) smartBlocks.elementAt( block)).setListType( kind);
               }
               refreshSpan((Span) smartBlocks.elementAt( block));
                    }
       }
       // length now runs from offset to the end of the last block, neighbours included, and no
       // longer equals the argument.
       length = ((Span) smartBlocks.elementAt( smartBlocks.size() -1)).getEnd() - offset;
       // Widen the range by one on each side, unless a table grid starts or ends there
        int minIndex = offset - 1;
        int maxIndex = offset+length+1;
        // The window around the reformatted blocks grows by one index on each side. On the left,
        // the extra index is dropped when it would be negative, or when the grid found there
        // starts exactly at offset. On the right, it is dropped when it reaches getSize(), or when
        // the grid found there ends exactly at offset + length. Example: offset 10, length 5 and
        // no grids give minIndex 9, maxIndex 16 and a group of length 7.
        if (minIndex >= 0) {
            TableGrid minRange = lookupRange(minIndex);
            if (minRange != null) {
                if (minRange.getFirstIndex() == offset) minIndex++;
            }
        } else minIndex = offset;
        if (maxIndex < getSize()) {
            TableGrid maxRange = lookupRange(maxIndex);
            if (maxRange != null) {
                if (maxRange.getLastIndex() == offset + length) maxIndex--;
            }
        } else maxIndex--;
        return new ItemGroup( minIndex, maxIndex - minIndex, getCellRange( minIndex, maxIndex - minIndex), ItemGroup.INTERMEDIATE);
   }

    /**
     * Removes the style information of all characters of the given range.
     * @param start Start of the range.
     * @param length Length of the range.
     */
    public ItemGroup clearRange( int start, int length, TextAttributes teStyle) {
       int pos = start;
       int basicStyle = 0;
       int mask = 0;
       Object previous = null;
       Object style = null;
       while( pos < start + length) {

           // Each run of characters with equal style is found first, then every character in it
           // gets the same value.
           int orig = pos;
           TextAttributes currentStyle = getStyleAt2( pos);
           while( pos < start + length && currentStyle.equals( getStyleAt2( pos))) {
               pos++;
           }
           int lastStyle = pos;
           for( int check = orig; check < lastStyle; check++) {
               text2.get( check).setValue2( style);
           }
       }
        // The boundary check starts at the last character of the range.
        updateBoundary(start +length-1);
       Span[] affectedBlocks = blocks.getSpans( start, length);
        return new ItemGroup( start, length, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    /**
     * Changes the style of all blocks containing characters of the given range.
     * @param start Start of the range to apply the style to.
     * @param length Length of the range to apply the style to. If the length is equal to 0, the block of
     * the character at start is used, or the block before it if start is the end of the text.
     * @return An item group describing the affected blocks.
     */
    public ItemGroup setBlockStyle( int start, int length, byte style) {
       int savedSize = 0;
       int paragraphCount = 0;
       Object newBlocks = null;
       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getSpans( start, length);
       } else {
           if( start == text2.length()) {
               // special for last block
               affectedBlocks = blocks.getSpans( start - 1, 1);
           } else {
              affectedBlocks = blocks.getSpans( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
       for( int block = 0; block < affectedBlocks.length; block++) {
           if( ! ((Element2) affectedBlocks[ block].getElement()).isLocked()) {
               // A block made of a single hr character keeps its style; every other unlocked block
               // takes the new one.
               if( affectedBlocks[ block].getLength() != 1 || !((Element2)getChar( affectedBlocks[ block].getStart()).getElement()).getTagName().equals( "hr")) {
                    affectedBlocks[ block].setStyle( style);
               }
           }
           // div blocks always get style 8
           if (((Element2) affectedBlocks[ block].getElement()).getTagName().equals( "div")) {
               // This runs outside the lock check, so a locked div block is changed too, and it
               // overrides the style set just above.
               affectedBlocks[block].setStyle((byte) 8);
           }
        }
       return new ItemGroup( offset, newLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    /**
     * Sets the given list type on all spans of the given vector and looks up the blocks of the given range.
     * @param start Start of the range.
     * @param length Length of the range. If the length is equal to 0, the block of the character at
     * start is used, or the block before it if start is the end of the text.
     * @return An item group describing the affected blocks.
     */
        public ItemGroup applyListType( int start, int length, Vector attribs, BlockList.ListType listType) {
       int savedSize = 0;
       int paragraphCount = 0;
       Span[] newBlocks = new Span[attribs.size()];
       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getSpans( start, length);
       } else {
           if( start == text2.length()) {
               // special for last block
               affectedBlocks = blocks.getSpans( start - 1, 1);
           } else {
              affectedBlocks = blocks.getSpans( start, 1);
           }
       }

        // The list type goes to the spans in attribs, not to affectedBlocks; affectedBlocks only
        // supplies the range of the returned group.
        int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
         // Apply the attributes
            for( int block = 0; block < attribs.size(); block++) {
                ((Span) attribs.elementAt( block)).setListType(listType);
              }
       refreshBlocks(offset, newLength);
       return new ItemGroup( offset, newLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    // Looks up the spans of the range; the result is not used.
    public void refreshBlocks(int start, int length) {
       Object newBlocks = null;
       if( length != 0) {
           blocks.getSpans( start, length);
       } else {
           if( start == text2.length()) {
               // special for last block
               blocks.getSpans( start - 1, 1);
           } else {
              blocks.getSpans( start, 1);
           }
       }

   }

    /**
     * Applies the block format (element 1) and alignment (element 0) of each vector to the corresponding
     * block of the given range.
     * @param start Start of the range to apply the style to.
     * @param length Length of the range to apply the style to. If the length is equal to 0, the block of
     * the character at start is used, or the block before it if start is the end of the text.
     * @return An item group describing the affected blocks.
     */
        public ItemGroup applyProperties( int start, int length, Vector[] attribs) {
       int savedSize = 0;
       int paragraphCount = 0;
       Object newBlocks = null;
       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getSpans( start, length);
       } else {
           if( start == text2.length()) {
               // special for last block
               affectedBlocks = blocks.getSpans( start - 1, 1);
           } else {
              affectedBlocks = blocks.getSpans( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
        int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;

            for( int block = 0; block < affectedBlocks.length; block++) {
                // attribs needs one entry per affected block, each holding a BlockFormat.Alignment
                // at 0 and a Byte at 1. Fewer entries or other types end in an exception.
                applyBlockFormat(((Byte) attribs[block].elementAt(1)).byteValue(), null, affectedBlocks[block].getStart(), affectedBlocks[block].getLength(), false);
                // Set after applyBlockFormat, so the span ends with this style byte whatever that
                // call did.
                affectedBlocks[block].setStyle(((Byte) attribs[block].elementAt(1)).byteValue());
                applyAlignment((BlockFormat.Alignment) attribs[block].elementAt(0), affectedBlocks[block].getStart(), affectedBlocks[block].getLength());
              }
        return new ItemGroup( offset, newLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }


    /**
     * Applies the given alignments to the blocks containing characters of the given range.
     * @param start Start of the range to apply the style to.
     * @param length Length of the range to apply the style to. If the length is equal to 0, the block of
     * the character at start is used, or the block before it if start is the end of the text.
     * @return An item group describing the affected blocks.
     */
        public ItemGroup applyBlockKinds( int start, int length, BlockFormat.Alignment[] kinds) {

       int savedSize = 0;
       int paragraphCount = 0;
       Object newBlocks = null;
       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getSpans( start, length);
       } else {
           if( start == text2.length()) {
               // special for last block
               affectedBlocks = blocks.getSpans( start - 1, 1);
           } else {
              affectedBlocks = blocks.getSpans( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
         // Apply the attributes
            for( int block = 0; block < affectedBlocks.length; block++) {
                // kinds needs at least as many entries as there are affected blocks, in block
                // order.
                applyAlignment(kinds[block], affectedBlocks[block].getStart(), affectedBlocks[block].getLength());
            }
       return new ItemGroup( offset, newLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    /**
     * Changes the list kind of all blocks containing characters of the given range.
     * @param start Start of the range to apply the style to.
     * @param length Length of the range to apply the style to. If the length is equal to 0, the block of
     * the character at start is used, or the block before it if start is the end of the text.
     * @return An item group describing the affected blocks.
     */
        public ItemGroup applyKinds( int start, int length, BlockList.ListType[] kinds, String styleVal) {
       int savedSize = 0;
       int paragraphCount = 0;
       Object newBlocks = null;
       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getSpans( start, length);
       } else {
           if( start == text2.length()) {
               // special for last block
               affectedBlocks = blocks.getSpans( start - 1, 1);
           } else {
              affectedBlocks = blocks.getSpans( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
       // Indent step: a plain block that becomes a block or list gains 40 and its margin is set to
       // 0. A list block that becomes NONE or ITEM loses 40 and gets the default margin back only
       // once its indent reaches 0. Example: indent 80 drops to 40 and keeps its margin; 40 drops
       // to 0 and regains it.
       int indent = 40;
        // Apply the attributes
            for( int block = 0; block < affectedBlocks.length; block++) {
                // Check if kinds have changed and then indent or de indent the block accordingly
                if(BlockList.isType( affectedBlocks[block], "plain") && (kinds[block]==BlockList.ListType.BLOCK || kinds[block]==BlockList.ListType.LIST || kinds[block]==BlockList.ListType.BLOCK)) {
                    affectedBlocks[block].setIndent(affectedBlocks[block].getIndent()+indent);
                    affectedBlocks[block].setMargin(0);
                } else if ((kinds[block]==BlockList.ListType.NONE || kinds[block]==BlockList.ListType.ITEM) && BlockList.isType( affectedBlocks[block], "list")) {
                    affectedBlocks[block].setIndent(affectedBlocks[block].getIndent()-indent);
                    if(affectedBlocks[block].getIndent()==0)
                        affectedBlocks[block].setMargin(editor.getDefaultMargin());
                }

            // Runs for every block whether or not the indent changed. The element's styles are
            // then resolved again against the base URL and style sheet.
            applyListKind(kinds[block], affectedBlocks[block].getStart(), affectedBlocks[block].getLength(), false, styleVal);
            affectedBlocks[block].setListType(kinds[block]);
            ((Element2)affectedBlocks[ block].getElement()).applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);
            }
        return new ItemGroup( offset, newLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    /**
     * Snaps the given range with the caret navigator, records the selection command and returns the
     * spans of the range.
     * @param start Start of the range.
     * @param length Length of the range.
     * @return The item group of the range, or null if the length is 0 or the range cannot be snapped.
     */
   public ItemGroup createSelection2( int start, int length) {
       if( length == 0) {
           return null;
       }
        // Create the navigator if necessary
       if (renderer==null)
            renderer = new CaretNavigator( this);

        // The range is passed as a Point of start and end. A null result means it cannot be
        // snapped, and no edit is recorded.
        Point snapRange = renderer.snapCaret( new Point(start, start+length));
       if( null == snapRange) {
           return null;
       }

       // The edit holds the requested start and length as well as the snapped range, and is added
       // before the spans are computed.
       editor.getController().getUndoManager().addEdit( EditOps.createCommand(
          14,
          0,
          editor,
          start,length,
          snapRange
       ));

        return renderer.computeSpans( start, length);
   }

    /**
     * Makes the character after the given index (if it is a line break or a dummy following text) and the
     * last character of the document belong to the element of their block.
     * @param index Index of the character to check after.
     */
    protected void updateBoundary( int index) {
       // Check if we are as last entry in list
       if( index+1 == getItemCount()) {
          // There is no following character to rebind, and the last-character check below is
          // skipped as well.
          return;
        }

       CharacterNode node = text2.get( index);
       CharacterNode nextNode = text2.get( index+1);
       NodeKind kind = node.getNodeKind();
       // A line break or dummy right after text or link text takes the element of the block at
       // index + 1.
       if( ((kind == NodeKind.TEXT) ||
           (kind == NodeKind.LINK_TEXT)) &&
           ( nextNode.getCharacter() == '\n' || nextNode.getNodeKind()==NodeKind.DUMMY)) {
               Span span = getCellAt( index + 1);
               if( nextNode.getElement() != span.getElement()) {
                   nextNode.setElement( span.getElement());
               }
       }
        // Check the last char always
       CharacterNode last = this.text2.last();
       Span span = blocks.getLastSpan();
       if( last.getElement() != span.getElement()) {
           last.setElement( span.getElement());
       }
   }

    /**
     * Insert the text of the given string into the document at the given position
     * @param ds Text to insert
     * @param data Element of the inserted characters.
     * @param offset Position at which to insert the string.
     */
    public void insertText( String ds, TreeNode2 data, int offset) {
       int length = ds.length();
       Object object = null;
        for( int i = 0; i < length; i++) {
           // Inserting at offset + i keeps the string's order, and the blocks are notified once
           // afterwards. Line breaks go in as plain characters and do not split a block here.
           AnchorNode node = new AnchorNode(ds.charAt( i), data);
           text2.insert( offset + i, node);
       }
       blocks.charsInserted( offset, length);
   }

    /**
     * Re-creates the characters of the range (at most its first block) with the elements supplied by the
     * given range editor.
     * @param offset Start of the range.
     * @param length Length of the range.
     * @param range Supplies the new elements.
     * @return An ItemGroup describing the affected blocks.
     */
    public ItemGroup updateRange( int offset, int length, RangeEditor range) {
       int customLength = length;
       Span[] temp = blocks.getSpans( offset, length);
       // When the range spans several blocks, only the part inside the first block is re-created.
       if( 1 < temp.length) {
            // there are more blocks - so we only use the first block
           customLength = temp[0].getEnd() - offset;
       }
        ArrayList images = new ArrayList();
        range.begin( offset);
       for( int i = 0; i < customLength; i++) {
           CharacterNode character = getChar( offset + i);
           char c = character.getCharacter();
           // A line break or hard ruler ends the walk early; customLength then counts only the
           // characters before it.
           if( c == '\n') {
               customLength = i;
               break;
           }
           Element2 node = range.getElementFor( offset + i, character);

           NodeKind type = character.getNodeKind();
           // Text and image characters are replaced by new nodes carrying the new element, and
           // images keep source, size, alt, border, align and remote flag. Link characters keep
           // their node and only get the new element.
           if( type==NodeKind.TEXT) {
               AnchorNode newNode = new AnchorNode(c, node);
               text2.remove( offset + i);
               text2.insert( offset + i, newNode);
            } else if( type==NodeKind.IMAGE) {
                   ImageElement oldImage = (ImageElement) getChar( offset + i);
                   char ic = oldImage.getCharacter();
                   ImageElement2 newNode = new ImageElement2(oldImage.getSource(), node, oldImage.getSourceUrl(), oldImage.getWidth(), oldImage.getHeight(), oldImage.getAlt(),
                                   oldImage.getBorder(), oldImage.getAlign(), null, null, null, null, editor.getImageContext());
                   newNode.setRemote(oldImage.isRemote());
                   newNode.setCharacter(ic);
                       text2.remove( offset + i);
                       text2.insert( offset + i, newNode);
               } else
            if( type==NodeKind.LINK_IMAGE || type ==NodeKind.LINK_TEXT) {
                   AnchorNode anchor = (AnchorNode) getChar( offset + i);
                   anchor.setElement( node);
                   // Positions of pending linked images are handed to finish.
                   if( type ==NodeKind.LINK_IMAGE && ((ImageElement2)anchor).isPending()) images.add( new Integer( offset + i));
               } else
               if( type == NodeKind.HARD_RULER) {
                   customLength = i;
                   break;
               }
       }
       // end is called only when at least one character was re-created; finish runs in every case.
       if( customLength != 0) {
           range.end( offset + customLength);
       }
       range.finish( images, this);
       // The group length is the shortened customLength, while its spans come from the full
       // original range.
       return new ItemGroup( offset, customLength, temp, ItemGroup.INTERMEDIATE);
   }

    /**
     * Wrap the characters in the given range into a link with the parameters as attributes.
     * @param offset Begin of range to be turned into link.
     * @param length Length of the range.
     * @param href URL of the link.
     * @param target Frame name of the link.
     * @return An ItemGroup describing the affected blocks.
     */
    public ItemGroup wrapInLink( int offset, int length, String href, String target) {
       int customLength = length;

        Object style = null;
       AnchorNode last = null;

       Element2 link = new Element2("a");
       link.getAttributes().setAttribute( "href", href);
       // A null or blank target adds no target attribute.
       if( target != null && target.trim().length() > 0) {
           link.getAttributes().setAttribute( "target", target);
       }
       LinkBuilder range = new LinkBuilder( this, link, true);

       range.begin( offset);
       AnchorNode previous = null;
        for( int i = 0; i < length; i++) {
           CharacterNode character = getChar( offset + i);
           char c = character.getCharacter();
           if( c == '\n') {
               customLength = i;
               break;
           }
           Element2 node = range.getElementFor( offset + i, character);
            NodeKind type = character.getNodeKind();
           if( type==NodeKind.TEXT) {
            // Each new link character gets the previous one, chaining the link's characters in
            // document order.
            AnchorNode newNode = new AnchorNode(c, node, href, target, last, null);
            text2.remove( offset + i);
               text2.insert( offset + i, newNode);
               last = newNode;
               } else if( type==NodeKind.IMAGE) {
                   ImageElement oldImage = (ImageElement) getChar( offset + i);
                   char ic = oldImage.getCharacter();
                   ImageElement2 newNode = new ImageElement2(oldImage.getSource(), node, oldImage.getSourceUrl(), oldImage.getWidth(), oldImage.getHeight(), oldImage.getAlt(),
                                   oldImage.getBorder(), oldImage.getAlign(), href, target, last, null, editor.getImageContext());
                   newNode.setRemote(oldImage.isRemote());
                   newNode.setCharacter(ic);
                       text2.remove( offset + i);
                       text2.insert( offset + i, newNode);
                   last = newNode;
               } else
            if( type==NodeKind.LINK_IMAGE || type ==NodeKind.LINK_TEXT) {
                   AnchorNode anchor = (AnchorNode) getChar( offset + i);
                   anchor.setElement( node);
                   // Characters already in a link drop their old link attributes and take the new
                   // href and target.
                   anchor.setLinkAttributes( new AttributeSet2());
                   anchor.setHref( href);
                   anchor.setTarget( target);
                   last = anchor;
               } else
               if( type==NodeKind.UNSUPPORTED_TAG || type==NodeKind.HARD_RULER ||
                   type==NodeKind.CUSTOM_TAG) {
                   customLength = i;
                   break;
               }
       }

       if( customLength != 0) {
           range.end( offset + customLength);
       }

       // The spans come from the full requested length even when the link was cut short; the group
       // length is customLength.
       Span[] affectedBlocks = blocks.getSpans( offset, length);

        return new ItemGroup( offset, customLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }


    /**
     * Insert characters of the given string into the document as links with the parameters as attributes.
     * @param text String to turn into a link.
     * @param href URL of the link.
     * @param target Frame name of the link.
     * @param offset Position at which to insert the link.
     * @return An ItemGroup describing the affected blocks, or null if nothing can be inserted there.
     */
    public ItemGroup insertLink( String text, String href, String target, int offset) {
       int length = text.length();
       Object nextBlock = null;
       boolean appendSpace = false;

       // When canMerge refuses the position, null is returned and nothing is changed.
       if( !canMerge( offset,1, false)) {
           return null;
       }

       Element2 myLink = new Element2("a");
       myLink.getAttributes().setAttribute( "href", href);
       if( target != null && target.trim().length() > 0) {
           myLink.getAttributes().setAttribute( "target", target);
       }
       // The cell case: offset is at the start of a block whose first character is a table cell
       // node, or whose element is a cell.
       boolean testCell = offset==blocks.getSpan(offset).getStart() &&
                   (((getChar(offset) instanceof TableCellNode) || ((Element2)blocks.getSpan( offset).getElement()).isCell()));
       TreeNode2 start = null;
       if (!testCell) {
          // Outside a cell, start is the element of the preceding character; it stays null when
          // offset equals cursor().
          if (offset != cursor()) {
               CharacterNode first = getChar(offset - 1);
               start = first.getElement();

           }
       } else {
           Span span = blocks.getSpan(offset);
           Span myPrevSpan = null;
           boolean isHrRange = false;
           CharacterNode ch = getChar(offset);
           if (span != blocks.getFirstSpan()) {
               myPrevSpan = blocks.getPreviousSpan(span);
               if (myPrevSpan.getStyle() == 6) isHrRange = true;
           }
           // In a cell, the link goes one position before the end of the previous block and the
           // caret follows. This does not happen when the cell block is the first block or the
           // previous block has style 6.
           if ( span != blocks.getFirstSpan() && isHrRange!=true) {
               offset = myPrevSpan.getEnd() - 1;

               // move the caret to the end of the previous block
               editor.getCaret().moveTo(offset);
               start = blocks.getSpan(offset).getElement();
           } else {
               // Otherwise a line break and a new paragraph element are put in front of the cell's
               // element. The paragraph gets style 15 and no list type, and the link goes into it.
               // appendSpace later widens the returned group by two positions.
               appendSpace = true;
               // we really have to insert a new paragraph into the document
               CharacterNode ts = new CharacterNode('\n', ch.getElement());
               text2.insert(offset, ts);
               blocks.charsInserted(offset, 1);
               blocks.insertSpan(offset + 1, span, this, false, false);
               Element2 paragraph = new StyledElement( "p");
               span.setElement( paragraph);
               span.setStyle( (byte) 15);
               span.setListType( BlockList.ListType.NONE);
               TreeNode2 newP = ch.getElement();
               newP.getParent().insertBefore( paragraph, newP);
               ts.setElement( paragraph);
               paragraph.applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);

               start = span.getElement();
               editor.getCaret().moveTo(offset);
           }
       }


 		// Now we have to see where we might insert the link
       TreeNode2 end = getChar(offset).getElement();
       Object insertPoint = null;

       boolean compatible = false;
       // When start and end are the same element, scan forward for the first character with
       // another element. If that element is nested in end, the link goes before the child leading
       // to it; otherwise the link is appended to end.
       if( start == end) {
           compatible = false;
           for( int checked = offset+1; checked < getItemCount()-1; checked++) {
               TreeNode2 mine = getChar(checked).getElement();
               if( mine == end) {  // still in paragraph
               } else if( mine.isDescendantOf( end)) {
                   compatible = true;
                   end.insertBefore( myLink, TreeNode2.childTowards( end, mine));
                   myLink.applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);
                   break;
               } else break;
           }
           if( ! compatible) {
               end.appendChild( myLink);
               myLink.applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);
           }
       } else if( null != start && start.isDescendantOf( end)) {
           TreeNode2 keep = TreeNode2.childTowards( end, start);
           if( null != keep.getNextSibling()) {
               end.insertBefore( myLink, keep.getNextSibling());
           } else {
               end.appendChild( myLink);
           }
           myLink.applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);
       } else if( end.hasChildren()) {
           end.insertBefore( myLink, end.getFirstChild());
           myLink.applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);
       } else {  // append the link
                    end.appendChild( myLink);
           myLink.applyStyles( context.getBaseUrl(),context.getStyleSheet(),editor);
       }

       Object previous = null;
       AnchorNode last = null;
       // The characters are inserted only after the link element is placed, and the blocks are
       // notified once for all of them.
       for( int i = 0; i < length; i++) {
           AnchorNode node2 = new AnchorNode(text.charAt( i), myLink, href, target, last, null);
           text2.insert( offset + i, node2);
       }
       blocks.charsInserted( offset, length);

       if( appendSpace) {
           // dirty records that a paragraph was added along with the link.
           dirty = true;
           length += 2;
       }

       Span[] affectedBlocks = blocks.getSpans( offset, length);
       return new ItemGroup( offset, length, affectedBlocks, ItemGroup.PRIMARY);
   }

    /**
     * Change the href of the link specified by the character at the given position.
     * @param offset Index of a character belonging to the link.
     * @param ds New href of the link.
     */
    public void setText( int offset, String ds) {
       // Only link text and link images carry an href; other positions are left unchanged.
       NodeKind kind = getKind(offset);
       if( kind != NodeKind.LINK_TEXT && kind != NodeKind.LINK_IMAGE) {
           return;
       }
       ((AnchorNode) text2.get( offset)).setHref( ds);
   }

    /**
     * Returns the href of the link specified by the character at the given position.
     * @param offset Index of a character belonging to the link.
     * @return The href, or null if the character is no link.
     */
    public String getText( int offset) {
       NodeKind kind = getKind(offset);
       if( kind != NodeKind.LINK_TEXT && kind != NodeKind.LINK_IMAGE) {
           return null;
       }
       return  ((AnchorNode) text2.get( offset)).getHref();
   }

    /**
     * Change the alternative text of the link specified by the character at the given position.
     * @param offset Index of a character belonging to the link.
     * @param ds New alternative text of the link.
     */
    public void setAltText( int offset, String ds) {
       NodeKind kind = getKind(offset);
       if( kind != NodeKind.LINK_TEXT && kind != NodeKind.LINK_IMAGE) {
           return;
       }
       ((AnchorNode) text2.get( offset)).setAltText( ds);
   }

    /**
     * Returns the alternative text of the link specified by the character at the given position.
     * @param offset Index of a character belonging to the link.
     * @return The alternative text, or null if the character is no link.
     */
    public String getAltText2( int offset) {
       NodeKind kind = getKind(offset);
       if( kind != NodeKind.LINK_TEXT && kind != NodeKind.LINK_IMAGE) {
           return null;
       }
       return  ((AnchorNode) text2.get( offset)).getAltText();
   }

    /**
     * Insert the text of the given string into the document at the given position. A line break may only
     * be the last character of the string; otherwise nothing is inserted.
     * @param position Position at which to insert the string.
     * @param s Text to insert.
     * @param d Element of the inserted characters.
     * @param resolve Adjust the position of a line break before inserting it.
     * @return The distance between the start and the end of the insertion.
     */
    public int insertString( int position, String s, TreeNode2 d, boolean resolve) {
       int testLength = s.indexOf( '\n');
       // Example: "ab\n" is accepted, while "a\nb" returns 0 with nothing inserted.
       if( testLength != -1 && testLength != (s.length()-1)){
           return 0;
       }
       int currentPos = position;
       char[] str = s.toCharArray();
       Object object = null;
       for( int i = 0; i < str.length; i++) {
           if( str[ i] != '\n') {
               CharacterNode node = new CharacterNode( str[ i], d);
               text2.insert( currentPos, node);
               blocks.charsInserted( currentPos, 1);
           } else {  // insert new span
               // The line break takes the element of the block at the insert point rather than d,
               // and the block is split right after it, at currentPos + 1.
               Span span = blocks.getSpan( currentPos);
               CharacterNode node = new CharacterNode( str[ i], span.getElement());
               // With resolve, getInsertOffset may move the break, and that shift is counted in
               // the return value. Example: "ab\n" at 5 with a shift of 2 puts the break at 9 and
               // returns 5.
               if( resolve) {
                   currentPos += getInsertOffset( currentPos, false);
               }
               text2.insert( currentPos, node);
               blocks.charsInserted( currentPos, 1);
               blocks.insertSpan( currentPos + 1, span, this, false, false);
           }
           currentPos++;
       }
       return currentPos - position;
   }

    public Object getData( TextAttributes style) {
        return null;
    }

    public Object getExtra( int pos) {
       return null;
    }

    public void insertBlock( int offset, Span span) {
       blocks.insertSpan( offset, span, this, false, false);
   }

    public void insertChar( int offset, CharacterNode data) {
       text2.insert( offset, data);
       blocks.charsInserted( offset, 1);
   }

    public CharacterNode getChar( int pos) {
       return text2.get( pos);
   }

    public void setChar( int offset, CharacterNode node) {
       text2.set( offset, node);
    }

    // Returns true if the string is no valid URL.
    private boolean isMalformedUrl( String url) {
           // Any exception from the URL constructor counts as malformed, so a reference without a
           // protocol, such as a bare file name, is treated as invalid.
           try {
               new URL(url);
               return false;
           } catch( Exception ex) {
               return true;
           }
    }
    /**
     * Collects the image characters whose source URL lies outside the base URL configured for the given
     * key and, if a maximum size is configured, whose file size is below it.
     */
    public java.util.Vector findExternalImages( String baseUrl) {
       java.util.Vector results = new java.util.Vector();
       Hashtable baseUrlAttribs = editor.getSettings( baseUrl);
       String myBase = null;
       // Without a baseurl setting, every remote image passes the prefix test.
       if( baseUrlAttribs != null && baseUrlAttribs.get("baseurl") != null) {
           myBase=(String)baseUrlAttribs.get("baseurl");
       }
       for( int i=0; i < getSize(); i++) {
           CharacterNode actual = text2.get( i);
           NodeKind kind = actual.getNodeKind();
           // Only PageSettings characters are considered, and the base test is a plain string
           // prefix comparison of the source URL.
           if( (kind == NodeKind.IMAGE ||
                kind == NodeKind.LINK_IMAGE)
               && actual.getCharacter()!='b'
               && actual instanceof PageSettings && ((PageSettings) actual).isRemote() && ((PageSettings) actual).getSourceUrl() != null
               && ( myBase== null || !((PageSettings) actual).getSourceUrl().toString().startsWith( myBase))
               && !isMalformedUrl( ((PageSettings) actual).getAttribute("src"))) {
                       if (baseUrlAttribs != null && baseUrlAttribs.get("maxsize") != null) {
                           // A maxsize that is not a number, or is -1, sets no limit; otherwise
                           // the file size must be strictly smaller. Example: maxsize 1000 keeps a
                           // size of 999 and drops 1000.
                           int myMaxFileSize=-1;
                           try
                               { myMaxFileSize = new Integer((String)baseUrlAttribs.get("maxsize")).intValue(); } catch (java.lang.NumberFormatException nfex) {}
                           if (myMaxFileSize == -1) results.addElement( actual);
                           else if ( ((PageSettings) actual).getFileSize() < myMaxFileSize) {
                               results.addElement(actual);
                           }
                       } else results.addElement( actual);
               }
       }
       return results;
    }

}
