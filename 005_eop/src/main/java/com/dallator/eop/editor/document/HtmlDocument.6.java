/*
 * Restructures an HTML editing tree in response to editor commands: lifting list items out of
 * their lists, setting paragraph alignment, syncing the head's style element, applying a CSS
 * class, and changing a paragraph's block tag. Paragraphs are Segment objects that carry a start
 * and end token offset, a parent element and a kind byte, and each token from charAt also points
 * at a parent element. Every edit first rewires the element tree, then re-points the affected
 * tokens and segments at their new parents. It then calls DocumentOps.applyStyleRecursive with the
 * caret tree's tag and name indexes so styling follows the new structure.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlTree;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.format.TextFormat.Alignment;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Document model over an HtmlTree; the public methods read the tree through caret and paragraph
 * ranges through elements.
 */
public class HtmlDocument implements DocumentModel {

  /**
   * Editor passed to every applyStyleRecursive call; updateStyleElement also reads its text.
   */
  protected    EditorContext      editor;
  /**
   * Tree supplying the tag and name indexes for restyling, plus the body and root elements.
   */
  protected    HtmlTree           caret;
  /**
   * Splits a start/length range into paragraph Segments for setAlignment and setBlockType.
   */
  protected    ParagraphManager    elements;
  protected    BlockInserter         selection;

  public  static Integer FONT_FACE_KEY  = new Integer( 2 );
  public  static Integer FONT_SUPERSCRIPT  = new Integer( 7 );

  public Vector   spans  = null;

  /**
   * Walks the segments in two passes. The first pass finds the outermost 'li' that holds any of
   * them. The second pass runs from last to first: segments outside that item only get their list
   * type refreshed and are restyled, while list-styled segments inside it are lifted one level out
   * of their list.
   */
  void normalizeLists( Segment[] segments ) {
    Element2   impactedItem = null;
    Object      startOffset = null;
    Object      endOffset = null;
    // Find the outermost list item enclosing the selected segments
    for ( int i=0; i < segments.length; i++ ) {
      // Each nearest 'li' lookup passes the enclosing 'table' found the same way as its last
      // argument.
      Element2  parent = ( Element2 )segments[i].getParent();
      Element2  item = (Element2)parent.findElement( "li", null, true, parent.findElement( "table", null, true, null ) );
      // Segments that findElement places in no list item play no part in choosing the impacted
      // item.
      if ( item == null ) continue;
      if ( impactedItem == null ) {
        impactedItem = item;
      } else {
        // Keeps the outer item. If segment A lies in li X and segment B in li Y, which contains X,
        // then X is taken first and replaced by Y, because X is a descendant of Y.
        if ( impactedItem.isDescendantOf( (Node2)item )) {
          impactedItem = item;
        }
      }
    }
    // Next, adjust list levels for all segments that don't fall within that list item
    for ( int i=segments.length - 1; i >= 0; i-- ) {
      Element2  segmentItem = ( Element2 )segments[i].getParent();
      // The same 'li' lookup as in the first pass; only segments whose nearest item is the
      // impacted one take the outdent branch.
      if ( impactedItem != segmentItem.findElement( "li", null, true, segmentItem.findElement( "table", null, true, null ))) {
        updateListType( segments[i] );
        // Clean attributes
        DocumentOps.applyStyleRecursive( (Element2)segments[i].getParent(), caret.getTagIndex(), caret.getNameIndex(), this.editor );
      } else if (ParagraphManager.matchesStyle( segments[i], "list" )) {
        // The outdent only runs when the segment's element also has an 'li' descendant; that
        // descendant is the entry that gets moved.
        if (ParagraphManager.matchesStyle( segments[i], "list" ) && (segmentItem.findDescendant( "li" ) != null )) {
          // Move the list entry out of its enclosing list
          Element2      listItem = (Element2)getParentList( (Node2)segmentItem );
          Element2      listEntry = segmentItem.findDescendant( "li" );
          if ( listEntry.getParent() != listItem ) {
            listEntry = ( Element2 )Node2.getChildUnder( (Node2)listItem, (Node2)listEntry );
          }
          // Climbs from the list's parent through 'li' ancestors until it reaches an 'ol' or 'ul'.
          // Any other tag on the way, such as a 'td', marks the list as derived and stops the
          // climb at that element.
          boolean   derived = false;
          Element2   derivedParent = (Element2)listItem.getParent();
          while ( derivedParent != null && !derivedParent.getTagName().equals( "ol" ) && !derivedParent.getTagName().equals( "ul" )) {
            if ( !derivedParent.getTagName().equals( "li" )) {
              derived = true;
              break;
            }
            derivedParent = ( Element2 )derivedParent.getParent();
          }
          Node2       newParent = listItem.getParent();
          // In the derived case the entry is moved into that non-list ancestor rather than into
          // the list's own parent.
          if ( derived ) {
            newParent = (Node2)derivedParent;
          }
          // Determine where to place the list around the item
          Node2       container = Node2.getChildUnder( newParent, (Node2)listItem );
          if ( !derived ) {
            // Counts the segments directly under newParent. With fewer than two, the target moves
            // to listItem's parent list when it has one.
            Vector  nodes = getNodesMatching( newParent, 0, depthLimit(), false );
            int      samepar = 0;
            for ( int j = 0; j < nodes.size(); j++ ) {
              Segment    segment = ( Segment )nodes.elementAt( j );
              if ( segment.getParent() != newParent ) {
                continue;
              }
              samepar++;
            }
            if (( samepar < 2 ) && ( !derived )) {
              if (getParentList( (Node2)listItem ) != null ) {
                newParent = (Node2)getParentList( (Node2)listItem );
              }
            }
            container = Node2.getChildUnder( newParent, (Node2)listItem );
            // When the entry is the list's first child, the reference moves one sibling forward,
            // so insertBefore places the entry after listItem's container instead of before it.
            if ( listEntry == listItem.getFirstChild() ) {
              container = (Node2)container.getNextSibling();
            }
          }
          // Determine if the next segment outside the list shares the enclosing list item
          HtmlElement    existingList = null;
          boolean   adjacent = false;
          Segment   nextSegment;
          // Steps forward to the first segment whose parent lies outside listItem; nextSegment
          // stays null when every following segment is inside it.
          for ( nextSegment = nextSegment( segments[i] ); nextSegment != null; nextSegment = nextSegment( nextSegment )) {
            if ( !nextSegment.getParent().isDescendantOf( (Node2)listItem )) {
              break;
            }
          }
          // That segment counts as adjacent when its parent is an 'li' whose nearest list item
          // (bounded by the table) is the same one listItem resolves to.
          if (nextSegment != null && ((HtmlElement)nextSegment.getParent()).getTagName().equals( "li" ) && ( listItem.findElement( "li", null, true, segmentItem.findElement( "table", null, true, null )) == ((Element2)nextSegment.getParent()).findElement( "li", null, true, segmentItem.findElement( "table", null, true, null )))) {
            adjacent = true;
          }
          // Move the siblings following the list into a new 'li' element
          if ( adjacent || listItem.getNextSibling() != null && ((Element2)listItem.getParent()).getTagName().equals( "li" ) ) {
            existingList = new HtmlElement( "li" );
            // Every sibling after listItem moves into the new 'li'. afterSibling is read before
            // removal because removeChild changes the sibling links.
            Node2   nextSibling = listItem.getNextSibling();
            while ( nextSibling != null ) {
              Node2   afterSibling = (Node2)nextSibling.getNextSibling();
              existingList.appendChild( nextSibling.getParent().removeChild( (Node2)nextSibling, false ) );
              nextSibling = afterSibling;
            }
            // Tokens of the adjacent segment that pointed at its old parent, and the segment
            // itself, are re-pointed at the new 'li' so they follow the moved siblings.
            if (nextSegment != null && adjacent) {
              for ( int k = nextSegment.getStart(); k < nextSegment.getEnd(); k++ ) {
                Token token = this.charAt( k );
                if ((Element2)token.getParent() != nextSegment.getParent()) {
                  continue;
                }
                token.setParent( existingList );
              }
              nextSegment.setParent( existingList );
            }
          }
          // Entry at the front of the list. Unless derived, and when more entries follow, the list
          // is detached from its parent and appended inside the entry, so the rest of the list
          // nests under it. The entry is then detached and placed before the adjusted reference.
          if ( listEntry == listItem.getFirstChild() ) {
            if (!derived && listEntry.getNextSibling() != null) {
              listEntry.appendChild( listEntry.getParent().getParent().removeChild( listEntry.getParent(), false ) );
            }
            if (listEntry.getParent() != null) {
              listEntry.getParent().removeChild( (Node2)listEntry, false );
            }
            newParent.insertBefore( (Node2)listEntry, (Node2)container );
          } else if ( listEntry == listItem.getLastChild() ) {
            if (listEntry.getParent() != null) {
              listEntry.getParent().removeChild((Node2)listEntry, false );
            }
            if ( container == newParent.getLastChild() ) {
              newParent.appendChild( (Node2)listEntry );
            } else {
              newParent.insertBefore( (Node2)listEntry, (Node2)((Node2)container).getNextSibling() );
            }
          } else {
            // Split the list into two halves
            if ( listEntry.getParent().equals( (Node2)listItem )) {
              HtmlElement splitList = new HtmlElement( listItem.getTagName() );
              splitList.getAttributes().copyFrom( listItem.getAttributes().map );
              Node2  nextSibling;
              Node2  nextChild = listEntry.getNextSibling();
              // nextSibling is read before removal, and the loop stops at the first node no longer
              // parented by listItem.
              while ( nextChild != null ) {
                nextSibling = (Node2)nextChild.getNextSibling();
                if ( nextChild.getParent() != listItem ) break;
                listItem.removeChild( (Node2)nextChild, false );
                splitList.appendChild( (Node2)nextChild );
                nextChild = (Node2)nextSibling;
              }
              if ( !derived ) {
                listEntry.appendChild( (Node2)splitList );
                if ( listItem == newParent.getLastChild() ) {
                  newParent.appendChild( (Node2)listItem.removeChild( (Node2)listEntry, false ) );
                } else {
                  newParent.insertBefore( (Node2)listItem.removeChild( (Node2)listEntry, false ), (Node2)((Node2)container).getNextSibling() );
                }
              } else {
                if ( listItem == newParent.getLastChild() ) {
                  newParent.appendChild( (Node2)splitList );
                } else {
                  newParent.insertBefore( (Node2)splitList, (Node2)((Node2)container).getNextSibling() );
                }
                newParent.insertBefore( (Node2)listItem.removeChild( (Node2)listEntry, false ), (Node2)splitList );
              }
              DocumentOps.applyStyleRecursive( splitList, caret.getTagIndex(), caret.getNameIndex(), this.editor );
            }
          }
          // The 'li' gathered from listItem's later siblings is placed directly after the moved
          // entry and restyled.
          if ( existingList != null ) {
            newParent.insertBefore( (Node2)existingList, (Node2)listEntry.getNextSibling() );
            DocumentOps.applyStyleRecursive( existingList, caret.getTagIndex(), caret.getNameIndex(), this.editor );
          }
          // Unwrap the list entry when it no longer sits inside a list
          boolean      superfluous = false;
          // The entry counts as superfluous when hasTag reports both a list tag and 'table', and
          // that table lies inside the entry's parent list.
          if (( listEntry.hasTag( "ol" ) || listEntry.hasTag( "ul" )) && listEntry.hasTag( "table" )) {
            Element2       parentList = getParentList( (Node2)listEntry );
            if ( listEntry.getChildByTag( "table" ).isDescendantOf( (Node2)parentList )) {
              superfluous = true;
            }
          }
          // The entry is unwrapped when it is superfluous or now sits somewhere other than an 'ol'
          // or 'ul'.
          if (superfluous || !((Element2)newParent).getTagName().equals( "ol" ) && !((Element2)newParent).getTagName().equals( "ul" )) {
            Node2       listItemElement = segmentItem.findDescendant( "li" );
            boolean      nested = false;
            // nested becomes true as soon as the 'li' has any HtmlElement child; text-only
            // children leave it false.
            if ( listItemElement.hasChildren() ) {
              Enumeration   iter = listItemElement.getChildren().elements();
              while ( iter.hasMoreElements() ) {
                Node2   child = (Node2)iter.nextElement();
                if ( child instanceof HtmlElement ) {
                  nested = true;
                }
              }
            }
            // A plain item turns into a 'p' and its segment into kind 15, the kind setBlockType
            // maps to "p"; outside the derived case, its list alignment is reset to NORMAL.
            if (segmentItem.getTagName().equals( "li" ) || nested) {
              if (!nested) {
                segmentItem.setTagName( "p" );
                if ( !derived ) {
                  segments[i].setAlignment( ParagraphManager.ListType.NORMAL );
                }
                segments[i].setKind( (byte)15 );
              } else {
                // An item with element children is dissolved. Its token range runs from the first
                // to the last segment that getNodesMatching finds under it, and by default its
                // content moves into its own parent.
                Element2       superItem = segmentItem.findDescendant( "li" );
                Vector   nestedSegs = this.getNodesMatching( (Node2)superItem, 0, depthLimit(), true );
                int      nestedStart = ( (Segment)nestedSegs.firstElement() ).getStart();
                int      nestedEnd = ( (Segment)nestedSegs.lastElement() ).getEnd();
                Node2        superParent = superItem.getParent();
                boolean    endOfList = false;
                // When the preceding container segment encloses the item, collect the loose content in a new paragraph
                if ( this.previousSegment( segments[i] ) != null) {
                  if ( this.previousSegment( segments[i] ).getKind() == 6 ) {
                    if ( superItem.isDescendantOf( this.previousSegment( segments[i] ).getParent() ) ) {
                      endOfList = true;
                      superParent = new HtmlElement( "p" );
                      superItem.getParent().insertBefore( (Node2)superParent, (Node2)superItem );
                    }
                  }
                }
                // Only tokens whose parent is the item itself are re-pointed, together with the
                // segment at each such offset.
                for ( int j = nestedStart; j < nestedEnd; j++ ) {
                  Token   token = this.charAt( j );
                  Segment segment = this.segmentAt( j );
                  if ( (Element2)token.getParent() != superItem ) continue;
                  token.setParent( superParent );
                  segment.setParent( superParent );
                }
                Enumeration    nestedChildren = null;
                if (!superItem.hasChildren()) {
                  nestedChildren = null;
                } else {
                  nestedChildren = superItem.getChildren().elements();
                }
                // Each pass removes one child, so the loop ends when the item is empty. With
                // endOfList, element children go before the item in its parent and other nodes go
                // into the new 'p'; each moved child is then cleared by clearChildrenRecursive.
                while (nestedChildren != null && superItem.hasChildren() ) {
                  Node2  nestedChild = (Node2)nestedChildren.nextElement();
                  if ( endOfList ) {
                    if ( nestedChild instanceof HtmlElement ) {
                      superItem.getParent().insertBefore( superItem.removeChild( (Node2)nestedChild, false ), (Node2)superItem );
                    } else {
                      superParent.insertBefore( superItem.removeChild( (Node2)nestedChild, false ), (Node2)superItem );
                    }
                  } else {
                    superParent.insertBefore( superItem.removeChild( (Node2)nestedChild, false ), (Node2)superItem );
                  }
                  DocumentOps.clearChildrenRecursive( (Element2)nestedChild );
                }
                // The emptied item is detached from the tree.
                superItem.getParent().removeChild( (Node2)superItem, false );
              }
            } else {
              // Without an 'li' tag and without element children, segmentItem is moved out of the
              // entry and inserted into the entry's parent relative to the entry.
              listEntry.getParent().insertChild( (Node2)listEntry.removeChild( (Node2)segmentItem, false ), (Node2)listEntry, false );
            }
          }
          // Refreshed after the tree change so the segment's list type matches its new position.
          updateListType( segments[i] );
          // If the list has now become empty it is removed
          Segment    firstSegment;
          // Steps back and forward from this segment while the neighbouring segments' parents
          // contain listItem, giving the token range firstLimit..secondLimit that the old list
          // covered.
          for ( firstSegment = segments[ i ]; previousSegment( firstSegment ) != null; firstSegment = previousSegment( firstSegment ) ) {
            if ( !previousSegment( firstSegment ).getParent().contains( (Node2)listItem ) ) {
              break;
            }
          }
          int firstLimit = firstSegment.getStart();
          Segment       lastSegment;
          for ( lastSegment = segments[i]; nextSegment( lastSegment ) != null; lastSegment = nextSegment( lastSegment ) ) {
            if ( !nextSegment( lastSegment ).getParent().contains( (Node2)listItem ) ) {
              break;
            }
          }
          int    secondLimit = lastSegment.getEnd();
          Node2  currentList;
          Node2  removeParent;
          boolean list = false;
          // The element that performs the removal comes from the previous segment, or from this
          // one when it is first; the next segment's parent, or null, is passed along to
          // moveElement.
          currentList = ( previousSegment( segments[i] ) == null ? segments[i].getParent() : previousSegment( segments[i] ).getParent() );
          removeParent = ( nextSegment( segments[i] ) == null ? null : nextSegment( segments[i] ).getParent() );
          // list becomes true if any token in that range still has listItem as its direct parent.
          for ( int j=firstLimit; j < secondLimit; j++ ) {
            Token    token = this.charAt( j );
            if ( token.getParent() == listItem ) {
              list = true;
            }
          }
          // listItem is removed through moveElement only when it has no children and no token
          // points at it.
          if (( !listItem.hasChildren()) && !list) {
            currentList.moveElement( (Node2)listItem, removeParent, segments );
          }
        }
        // Clean attributes
        DocumentOps.applyStyleRecursive( (Element2)segments[i].getParent(), caret.getTagIndex(), caret.getNameIndex(), this.editor );
      }
    }
  }

  /**
   * Maps LEFT, CENTER, RIGHT and JUSTIFY to an "align" value. Any other alignment leaves attribute
   * null, which clears alignment: on supported tags the null is written as the value, and
   * list-styled paragraphs are unwrapped.
   */
  public void setAlignment( Alignment type, int start, int length ) {
    String attribute = null;
    if ( type.equals( Alignment.LEFT )) {
      attribute = "left";
    } else if ( type.equals( Alignment.CENTER )) {
      attribute = "center";
    } else if ( type.equals( Alignment.RIGHT )) {
      attribute  = "right";
    } else if ( type.equals( Alignment.JUSTIFY )) {
      attribute = "justify";
    }
    // Treat an empty selection as one character
    if ( length == 0 ) {
      length = 1;
    }
    Segment[]    segments = this.elements.getParagraphsInRange( start, length );
    HtmlElement  created = null;
    // Tag names are matched with surrounding underscores, so "p" looks for "_p_" and never matches
    // inside "_pre_" or "_span_".
    String      elementSupport = "_h1_h2_h3_h4_h5_h6_p_span_div_td_";
    // Add the appropriate attribute
    for ( int i=0; i < segments.length; i++ ) {
      // When clearing alignment on a segment that has one, the target climbs to the nearest
      // ancestor carrying "align"; if none has it, the segment's own parent is used.
      HtmlElement  parent = (HtmlElement)((HtmlElement)segments[i].getParent());
      if ( !segments[i].getAlignment().equals( Alignment.NONE ) && ( attribute == null )) {
        while ( parent != null && ( parent.getAttributes().get( "align" ) == null )) {
          parent = (HtmlElement)parent.getParent();
        }
        if ( parent == null ) {
          parent = (HtmlElement)((HtmlElement)segments[i].getParent());
        }
      }
      if ( elementSupport.indexOf( new StringBuffer().append( "_" ).append( parent.getTagName() ).append( "_" ).toString()) != -1) {
        // Check whether a neighbouring container segment directly encloses this paragraph
        boolean   previousContainer = false;
        boolean    followingContainer = false;
        Segment    previous = this.previousSegment( segments[i] );
        Segment    following = this.nextSegment( segments[i] );
        // A neighbouring segment of kind 8, 7 or 6 (div, pre and none in setBlockType) whose
        // parent is this paragraph's grandparent marks the paragraph as directly enclosed by that
        // container. The following segment is checked only when the previous one does not match.
        if ( previous != null && (( previous.getKind() == 8 || previous.getKind() == 7 || previous.getKind() == 6 )) && previous.getParent() != null) {
          Node2  container = previous.getParent();
          if ( segments[i].getParent().getParent() == container ) {
            previousContainer = true;
          }
        }
        if (!previousContainer) {
          if (( following != null ) && (following.getKind() == 8 || following.getKind() == 7 || following.getKind() == 6) && ( following.getParent() != null )) {
            Node2    container = following.getParent();
            if ( segments[i].getParent().getParent() == container ) {
              followingContainer = true;
            }
          }
        }
        // Clearing alignment on a list-styled 'p' that no such container encloses removes the 'p'.
        // The segment becomes kind 6 under the grandparent, and tokens on HtmlElement parents,
        // except 'hr', move up. For other tokens, the top-level node under the 'p' holding each
        // one is collected once and appended at the end of the grandparent.
        if ( attribute == null && ParagraphManager.matchesStyle( segments[i], "list" ) && parent.getTagName().equals( "p" ) && !previousContainer && !followingContainer ) {
          segments[i].setParent( parent.getParent() );
          segments[i].setKind( (byte)6 );
          Vector   separateNodes = new Vector();
          for ( int j=segments[i].getStart(); j < segments[i].getEnd(); j++ ) {
            Token   token = this.charAt( j );
            Element2       element = (Element2)token.getParent();
            if ( element instanceof HtmlElement ) {
              if ( !((Element2)token.getParent()).getTagName().equals( "hr" )) {
                token.setParent( parent.getParent() );
              }
            } else {
              if (!(element.isDescendantOf( parent ) && ( !separateNodes.contains( Node2.getChildUnder( parent, element ) )))) {
                continue;
              }
              separateNodes.addElement( Node2.getChildUnder( parent, element ) );
            }
          }
          for ( int k = 0; k < separateNodes.size(); k++ ) {
            parent.removeChild( (Node2)separateNodes.elementAt(k), false );
            parent.getParent().appendChild( (Node2)separateNodes.elementAt(k) );
          }
          parent.getParent().removeChild( (Node2)parent, false );
        } else {
          // For all other supported tags, align is set directly; when attribute is null, null is
          // stored.
          parent.getAttributes().set( "align", attribute );
        }
        DocumentOps.applyStyleRecursive( parent, caret.getTagIndex(), caret.getNameIndex(), this.editor );
      } else if ( parent.getTagName().equals( "hr" )) {
        // An 'hr' accepts every value except justify. equalsIgnoreCase on a null attribute returns
        // false, so a clear still reaches the 'hr'.
        if (!"justify".equalsIgnoreCase( attribute )) {
          parent.getAttributes().set( "align", attribute );
          DocumentOps.applyStyleRecursive( parent, caret.getTagIndex(), caret.getNameIndex(), this.editor );
        }
      } else {
        // Protected content detection
        boolean    canManipulate = true;
        // Protected content for which DocumentOps.needsSeparator returns true is left untouched.
        if ( parent.isProtected() && DocumentOps.needsSeparator( this, segments[i], 0 )) {
          canManipulate = false;
        }
        if (canManipulate) {
          created = new HtmlElement("p");
          created.getAttributes().set("align", attribute);
          // A kind 7 (pre) segment is aligned through its nearest 'div' ancestor. When the climb
          // reaches 'body' or the root instead, the element is wrapped in a new aligned 'div'
          // inserted at its old position.
          if (segments[i].getKind() == 7) {
            if (attribute != null) {
              HtmlElement containerParent;
              for (containerParent = parent; containerParent != null && !containerParent.getTagName().equals("body") && !containerParent.getTagName().equals("div") ; containerParent = (HtmlElement)containerParent.getParent()) {
              }
              if ( containerParent != null && !containerParent.getTagName().equals( "body" )) {
                containerParent.getAttributes().set( "align", attribute );
              } else {
                created = new HtmlElement( "div" );
                created.getAttributes().set( "align", attribute );
                parent.getParent().insertBefore( (Node2)created, (Node2)parent );
                parent.getParent().removeChild( (Node2)parent, false );
                created.appendChild( (Node2)parent );
              }
            } else {
              // To clear a pre's alignment, the nearest ancestor below 'body' that carries "align"
              // gets null stored; nothing changes if there is none.
              while ((parent != null && !parent.getTagName().equals("body")) && parent.getAttributes().get("align") == null) {
                parent = (HtmlElement)parent.getParent();
              }
              if (parent != null && !parent.getTagName().equals("body")) {
                parent.getAttributes().set("align", attribute);
              }
            }
          } else {
            // Other content is wrapped in the new aligned 'p'. Tokens on HtmlElement parents,
            // except 'hr', are re-pointed at it, and for the remaining tokens the top-level node
            // under the old parent is moved into it once.
            Vector   separateNodes = new Vector();
            for ( int j=segments[i].getStart(); j < segments[i].getEnd(); j++ ) {
              Token   token = this.charAt( j );
              Element2       element = (Element2)token.getParent();
              if ( element instanceof HtmlElement ) {
                if ( !((Element2)token.getParent()).getTagName().equals( "hr" )) {
                  token.setParent( created );
                }
              } else {
                if (!(element.isDescendantOf( parent ) && ( !separateNodes.contains( Node2.getChildUnder( parent, element ) )))) {
                  continue;
                }
                separateNodes.addElement( Node2.getChildUnder( parent, element ) );
              }
            }
            for ( int k = 0; k < separateNodes.size(); k++ ) {
              parent.removeChild( (Node2)separateNodes.elementAt(k), false );
              created.appendChild( (Node2)separateNodes.elementAt(k) );
            }
            // The new 'p' goes after the following block, or first in the parent when there is
            // none. If the following block is an 'hr', the 'hr' takes the alignment instead
            // (cleared for CENTER) and the 'p' is not inserted.
            Node2  followingNode = findFollowingBlock( parent, segments[i] );
            if ( followingNode != null ) {
              if ( ((Element2)followingNode).getTagName().equals( "hr" )) {
                if (!type.equals( Alignment.CENTER )) {
                  ((Element2)followingNode).getAttributes().set( "align", attribute );
                } else {
                  ((Element2)followingNode).getAttributes().set( "align", null );
                }
              } else {
                parent.insertBefore( (Node2)created, (Node2)((Node2)followingNode).getNextSibling() );
              }
            } else {
              parent.insertBefore( (Node2)created, (Node2)parent.getFirstChild() );
            }
            // The segment moves to the new 'p' as kind 15 unless the following block was an 'hr'.
            if ( followingNode != null ) {
              if (!((Element2)followingNode).getTagName().equals( "hr" )) {
                segments[i].setParent( created );
                segments[i].setKind( (byte)15 );
              }
            } else {
              segments[i].setParent( created );
              segments[i].setKind( (byte)15 );
            }
          }
        }
        if ( created != null ) {
          DocumentOps.applyStyleRecursive( (Element2)created, caret.getTagIndex(), caret.getNameIndex(), this.editor );
        } else {
          DocumentOps.applyStyleRecursive( (Element2)segments[i].getParent(), caret.getTagIndex(), caret.getNameIndex(), this.editor );
        }
      }
    }
  }

  /**
   * Each name in the vector is reapplied over the whole body. A 'style' element is then added to
   * 'head' with type text/css when the editor text is non-empty, or removed when it is null or
   * empty. head must exist under the root.
   */
  public void updateStyleElement( Vector elements ) {
    for ( int i=0; i < elements.size(); i++ ) {
      DocumentOps.applyStyleRecursive( (Element2)caret.getBody(), (String)elements.elementAt(i), caret.getTagIndex(), caret.getNameIndex(), editor );
    }
    String   style = editor.getText().toString();
    boolean     styleSet = false;
    if (( style != null ) && ( style.length() != 0)) {
      styleSet = true;
    }
    // See if a style tag is already present
    Element2  head = ((Element2)caret.getRoot()).findChildNamed( "head" );
    if ( styleSet ) {
      if ( head.findChildNamed( "style" ) == null ) {
        Element2  newStyle = (Element2)head.appendChild( (Node2)new Element2( "style" ));
        newStyle.getAttributes().set( "type", "text/css" );
      }
    } else {
      if ( head.findChildNamed( "style" ) != null ) {
        head.removeChild( head.findChildNamed( "style" ), false );
      }
    }
  }

  public void onSelectionChanged( int offset, int length ) {
  }

  public void onRangeRemoved( int start, int end ) {
  }

  /**
   * Applies a class from a selector and returns a Selection widened to the tokens inside the
   * styled element.
   */
  public Selection applyCssClass( String selector, int start, int end ) {
    String    tagName = null;
    String    className = selector;
    if ( selector != null ) {
      // The tag is cut at the first dot and the classes follow it. "p.note" gives tag "p" and
      // class "note", and "div.a.b" gives tag "div" and classes "a b". A selector
      // without a dot is used whole as the class name, and a null selector sets a null class.
      if ( selector.lastIndexOf( "." ) != -1 ) {
        tagName = selector.substring( 0, selector.indexOf( "." ));
        className = selector.substring( selector.indexOf( "." ) + 1 ).replace( '.', ' ' );
      }
    }
    Element2  style;
    // Without a tag name, or with "*", the token's own element is styled
    if ( tagName != null && !tagName.equalsIgnoreCase( "*" )) {
      style = ((Element2)this.charAt( start ).getParent()).findElement( tagName, null, true, null );
    } else {
      style = (Element2)this.charAt( start ).getParent();
    }
    if ( style == null ) {
      style = (Element2)this.charAt( start ).getParent();
    }
    style.getAttributes().set( "class", className );
    DocumentOps.applyStyleRecursive( style, caret.getTagIndex(), caret.getNameIndex(), this.editor );
    // Widen the range to the neighbouring tokens inside the styled element
    int    adjustedStart = start;
    Token    firstToken = this.charAt( start );
    while ( firstToken.getParent().contains( (Node2)style ) && ( adjustedStart > 0 ) && this.charAt( adjustedStart - 1 ).getParent().contains( (Node2)style )) {
      adjustedStart--;
      firstToken = this.charAt( adjustedStart );
    }
    int    adjustedLimit = start;
    Token    secondToken = this.charAt( start );
    while (( secondToken.getParent() == style || secondToken.getParent().isDescendantOf( (Node2)style )) && ( adjustedLimit < (this.segmentCount() - 1)) && this.charAt( adjustedLimit + 1 ).getParent().contains( (Node2)style )) {
      adjustedLimit++;
      secondToken = this.charAt( adjustedLimit );
    }
    // With no segments in the range, the segment at the start offset is used, and a zero length
    // becomes 1, so the Selection never comes back empty.
    Segment[]    selArray = this.getSegments( adjustedStart, adjustedLimit - adjustedStart );
    if ( selArray.length == 0 ) {
      selArray = new Segment[] { this.segmentAt( adjustedStart ) };
    }
    int    length = adjustedLimit - adjustedStart;
    if ( length == 0 ) {
      length++;
    }
    return new Selection( adjustedStart, length, selArray, Selection.ITEM );
  }

  /**
   * Maps block kinds to tags: 0 to 5 give h1 to h6, 15 gives p, 7 gives pre, 8 gives div and 6
   * gives "none", which removes the block wrapper. Other kinds leave name null.
   */
  public void setBlockType( byte kind, int start, int length ) {
    String    name = null;
    switch ( kind ) {
      case 0:
        name = "h1";
        break;
      case 1:
        name = "h2";
        break;
      case 2:
        name = "h3";
        break;
      case 3:
        name = "h4";
        break;
      case 4:
        name = "h5";
        break;
      case 5:
        name = "h6";
        break;
      case 15:
        name = "p";
        break;
      case 7:
        name = "pre";
        break;
      case 8:
        name = "div";
        break;
      case 6:
        name = "none";
        break;
    }
    // Treat an empty selection as one character
    if ( length == 0 ) {
      length = 1;
    }
    Segment[]    segments = this.elements.getParagraphsInRange( start, length );
    Node2  created = null;
    // Unlike setAlignment's list, this one includes 'pre' and 'hr' and leaves out 'td'.
    String      elementSupport = "_h1_h2_h3_h4_h5_h6_p_pre_div_span_hr_";
    for ( int i=0; i < segments.length; i++ ) {
      Element2  container = (Element2)segments[i].getParent();
      // Protected content detection
      if (container.isProtected() && DocumentOps.needsSeparator(this, segments[i], 0)) {
        continue;
      }
      // Unwrapping: tokens directly under a supported container move to its parent. For a token on
      // a deeper element, cloneUnder produces a node that is inserted before the container and
      // restyled; a supported container is then removed, and its segment re-pointed at the
      // container's parent.
      if (name.equals("none")) {
        Vector   separateNodes = new Vector();
        for ( int j=segments[i].getStart(); j < segments[i].getEnd(); j++ ) {
          Token   token = this.charAt( j );
          Element2     element = (Element2)token.getParent();
          if ( element == container ) {
            if ( elementSupport.indexOf( new StringBuffer().append( "_" ).append( element.getTagName() ).append( "_" ).toString()) != -1) {
              token.setParent( container.getParent() );
            }
          } else {
            if (element.isDescendantOf( container )) {
              Element2  elementClone = (Element2)Element2.cloneUnder( container, element );
              container.getParent().insertBefore( (Node2)elementClone, (Node2)container );
              separateNodes.addElement( (Node2)elementClone );
            }
          }
        }
        if ( elementSupport.indexOf( new StringBuffer().append( "_" ).append( container.getTagName() ).append( "_" ).toString()) != -1) {
          segments[i].setParent( container.getParent() );
        }
        for ( int k = 0; k < separateNodes.size(); k++ ) {
          DocumentOps.applyStyleRecursive( (Element2)separateNodes.elementAt(k), caret.getTagIndex(), caret.getNameIndex(), this.editor );
        }
        if ( elementSupport.indexOf( new StringBuffer().append( "_" ).append( container.getTagName() ).append( "_" ).toString()) != -1) {
          container.getParent().removeChild( (Node2)container, false );
        }
      } else if ( segments[i].getKind() != 6 ) {
        container.setTagName( name );
        segments[i].setKind( kind );
        created = container;
      } else {
        // Loose content of kind 6 is wrapped in a new element of the requested tag. It is skipped
        // when protected, or when it has depth 1 and its first token sits on an 'hr'.
        boolean    canManipulate = true;
        if ( container.isProtected() && DocumentOps.needsSeparator( this, segments[i], 0 )) {
          canManipulate = false;
        }
        if ( canManipulate && ( segments[i].getDepth() != 1 || !((Element2)this.charAt( segments[i].getStart() ).getParent()).getTagName().equals( "hr" ))) {
          // endSegment starts at the paragraph's end offset and decides where the new element
          // goes.
          int endSegment = segments[i].getEnd();
          created = new HtmlElement( name );
          Vector   separateNodes = new Vector();
          // Tokens on HtmlElement parents move into the new element, and the top-level node under
          // the container holding each remaining token is moved in once.
          for ( int j=segments[i].getStart(); j < segments[i].getEnd(); j++ ) {
            Token   token = this.charAt( j );
            Element2        element = (Element2)token.getParent();
            if ( element instanceof HtmlElement ) {
              token.setParent( created );
            } else {
              if (!(element.isDescendantOf( container ) && ( !separateNodes.contains( Node2.getChildUnder( container, element ) )))) {
                continue;
              }
              separateNodes.addElement( Node2.getChildUnder( container, element ) );
            }
          }
          for ( int k = 0; k < separateNodes.size(); k++ ) {
            container.removeChild( (Node2)separateNodes.elementAt(k), false );
            created.appendChild( (Node2)separateNodes.elementAt(k) );
          }
          // Find the next block unit for the beginning of an insertion
          if (endSegment + 1 > segmentCount()) {
            container.appendChild( created );
            segments[i].setParent( created );
          } else {
            // Skips forward over segments whose first token's parent has a supported block tag. If
            // a later segment remains, the element goes after the following block or first in the
            // container; otherwise it is appended.
            while ((endSegment < segmentCount()) && (elementSupport.indexOf(new StringBuffer().append("_").append(((Element2)this.charAt( endSegment ).getParent()).getTagName()).append("_").toString()) != -1)) {
              endSegment = this.segmentAt( endSegment ).getEnd();
            }
            Node2  followingNode = findFollowingBlock( container, segments[i] );
            if ( endSegment < segmentCount() ) {
              if ( followingNode != null ) {
                container.insertBefore( created, (Node2)((Node2)followingNode).getNextSibling() );
              } else {
                container.insertBefore( created, (Node2)container.getFirstChild() );
              }
            } else {
              container.appendChild( created );
            }
            segments[i].setParent( created );
          }
        }
      }
      // Outside the unwrap case, the created or renamed element is restyled, or the container when
      // created is still null.
      if (!name.equals("none")) {
        if ( created != null ) {
          DocumentOps.applyStyleRecursive( (Element2)created, caret.getTagIndex(), caret.getNameIndex(), this.editor );
        } else {
          DocumentOps.applyStyleRecursive( container, caret.getTagIndex(), caret.getNameIndex(), this.editor );
        }
      }
    }
  }

}
