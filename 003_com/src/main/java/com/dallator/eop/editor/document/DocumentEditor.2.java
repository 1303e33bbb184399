package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.util.LinkedObjectList;
import java.awt.Point;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * The document data model. The HTML document is held as a list of character
 * nodes, each bound to the node of the HTML tree that carries it, and as a
 * list of spans (paragraphs) over these characters.
 */
public class DocumentEditor implements DocumentContext
{
   static final boolean DEBUG = false;

   public boolean dirty = false;
   protected boolean modified = false;
   protected EditorSettings editor = null;

   protected HtmlDocument context = null;
   protected CharacterList text2;
   protected BlockList blocks;
   protected TextAttributes builder = null;
   protected Hashtable attributes = new Hashtable();

   protected HtmlBlockBuilder listener = null;
      
   protected ListFormatter caret = null;
   
   public static final Integer ZERO = new Integer(0);            
   public static final Integer ONE =new Integer(1);
   public static final Integer SEVEN = new Integer(7);

   public Element2 rootNode = null;
   public Vector pendingElements= null;
   
   DiffTracker clipboard;
   private HeaderIndex cursor;
   
   /** The current text parsed. **/
   protected String text = new String();
         
   /** 
    * The title of the document 
    */
   protected String title;
   private HeaderStatus formatter;

   
   //---------------------------------------------------------------------------
   // Main text input functions
   //---------------------------------------------------------------------------
   
   /**
    * Inserts an empty image placeholder element into the display tree, either
    * as a sibling or as a child depending on the block/inline properties of
    * the target element.
    * @param index
    * @return the placeholder
    */
   private TreeNode2 insertPlaceholder(int index)
   {
      // The placeholder goes beside or inside the node that carries the character at index. A
      // block node takes it as a sibling; any other node takes it as a child.
      TreeNode2 node = getChar(index).getDefaultFont();
      Element2 placeholder = new Element2("img");
      placeholder.setEmpty(true);
      if (((Element2)node).isBlock())
      {
         // Add as a sibling
         if (!((Element2)node).getTagName().equals("hr"))
         {
            node.parentNode().insertBefore(placeholder, node);
         }
      }
      else
      {
         // Add as a child node
         Span span = blocks.spanAt(index);
         // The decorator is the node of the previous character in the same span. It stays null
         // when index is the first position of the span.
         TreeNode2 decorator = null;
         if (index != span.getStart())
            decorator = getChar(index - 1).getDefaultFont();
         if ((decorator != null) || (span.getType() == 6) || (span.getType() == 8))
         {
            if ((decorator != null && decorator != node))
            {
               TreeNode2 common = DocumentUtils.findOutermostSibling(decorator, node, false); 
               // The placeholder must follow the decorator's branch, so the decorator is lifted to
               // the child of common that contains it and the placeholder goes right after that
               // child.
               if (decorator.isDescendant(common))
               {
                  // The decorator is below the common node
                  while (decorator.parentNode() != common) decorator = decorator.parentNode();
                  common.insertBefore(placeholder, decorator.nextSibling());
               }
               else
               {
                  common.parentNode().insertBefore(placeholder, common);
               }           
            }
            else
            {
               // The previous character shares this node, so the scan goes forward to the first
               // later character whose node differs.
               int count = this.getItemCount();
               int i = index;
               while (++i < count)
               {
                  TreeNode2 against = getChar(i).getDefaultFont();
                  if (against == node)
                     continue;
                  // If that later node lies inside node, the placeholder goes before the outermost
                  // child of node that holds it, which keeps it ahead of the following text.
                  if (against.isDescendant(node))
                  {
                     node.insertBefore(placeholder, DocumentUtils.findOutermostSibling(node, against, false));
                  }
                  else
                  {
                     node.appendChild(placeholder);   
                  }
                  break;
               }
               // No later character with a different node was found, so the placeholder becomes
               // the last child.
               if (placeholder.parentNode() == null)
                  node.appendChild(placeholder);
            }
         }
         else
         {
            // Insert as the first node (this means the decorator is null)
            span.getNode().insertBefore(placeholder, span.getNode().firstChild());
         }
      }
      // Both return paths bind the new element to the document's id and name tables before handing
      // it back.
      placeholder.bindContext(context.getIds(), context.getNames(), editor);
      return placeholder;         
   }

   
   
   /**
    * Answers whether inserting a character at pos must be refused because of
    * an active element at or before that position.
    * 
    * @param element
    * @param pos
    * @param ch
    * @return
    */
   boolean isCancelledInsert(CharacterNode element, int pos, char ch)
   {
      // A true result refuses the insert. Any node whose parent lies under the document head makes
      // the check answer false, which allows the insert.
      Element2 head = (Element2)context.getHead();
      // A newline is always refused where the edit policy retains the position, before any element
      // is examined.
      if (ch == '\n' && editor.getEditPolicy().isRetainedAt(pos)) 
      {
         return true;
      }
      EditSurface surface = element instanceof EditSurface ? (EditSurface)element : null;
      EditSurface prevSurface = null;
      Element2 node = (Element2)element.getDefaultFont();
      Element2 prevNode = null;
      // The previous character is only considered when pos is not the first position of its cell.
      // At a cell start, prevSurface and prevNode stay null.
      if (pos != getCellAt(pos).getStart())
      {
         CharacterNode pElement = getChar(pos - 1); // Get previous element
         prevSurface = pElement instanceof EditSurface ? (EditSurface)pElement : null;
         prevNode = prevSurface != null ? (Element2)pElement.getDefaultFont() : null;
      }
      if (surface != null && surface.isEditable3())
      {
         // Answer false if the element is a descendant of the head
         if          
         ((null != ((Element2)node.parentNode()).findAncestor(head)) ? true : false)
            return false;       
         if (surface.hasSelection()) 
            return true;
         if (ch =='\n' && surface instanceof ElementItem && ((ElementItem)surface).isActive())
         {
            return true;
         }
         if (surface instanceof ElementItem && ((ElementItem)surface).isActive() == false)
         {
            return true;
         }
      }
      else if (prevSurface != null && prevSurface.isEditable3() == false)
      {
         // Answer false if the element is a descendant of the head
         if          
         ((null != ((Element2)prevNode.parentNode()).findAncestor(head)) ? true : false)
            return false;
         if (ch =='\n' && prevSurface instanceof ElementItem && ((ElementItem)prevSurface).isActive())
         {
            return true;
         }
         if (prevSurface instanceof ElementItem && ((ElementItem)prevSurface).isActive() == false)
         {
            return true;
         }
      }
      else if (prevSurface != null && prevSurface.hasSelection())
      {
         if (null == ((Element2)prevNode.parentNode()).findAncestor(head))
            return true;
      }
      return false;
   }
   
   
   /**
    * A line start boundary is the point before an element following a series
    * of active, editable elements
    * @param pos
    * @param element
    * @return
    */
   private boolean isLineStartBoundary(int pos, CharacterNode element)
   {
      Element2 head = (Element2)context.getHead();
      if (element instanceof ElementItem)
      {
         if (((ElementItem)element).isActive() && ((ElementItem)element).isEditable3())
         {
            return null == ((Element2)element.getDefaultFont().parentNode()).findStyleRun(true, editor);     
         }
      }
      // With no previous character (pos 0), the position always counts as a line start boundary.
      CharacterNode pElement = pos <= 0 ? null : getChar(pos - 1); // Get previous element
      if (pElement == null)
         return true;
      else if (pElement instanceof ElementItem)
      {
         if (((ElementItem)pElement).isActive() && ((ElementItem)pElement).isEditable3() == false)
            return null == ((Element2)pElement.getDefaultFont().parentNode()).findStyleRun(true, editor);     
      }
      
      return false;
   }
   
   
   /**
    * Inserts one character into the text at position. The node carrying the
    * character is taken from the surrounding characters; inside a link the
    * character is added to the link.
    */
   public ItemGroup insertChar(int pos, char c, Span decorator)
   {
      char[] chars = new char[] { c };
      @SuppressWarnings("unused")
      final TreeNode2 node = null;
      final Span span = getCellAt(pos);
      CharacterNode element = getChar(pos);
      // The active element check runs only when the editor has active elements.
      if (editor.hasActiveElements() && isCancelledInsert(element, pos, c))
      {
         return null;
      }
      
      TreeNode2 newNode; // The node to be added
      
      // A newline at a line start boundary skips the removal check. Any other character must pass
      // canRemove. Both paths set modified, and that flag lets insertCharsInLine and insertNodes
      // skip the same check again.
      if (c == '\n' && isLineStartBoundary(pos, element)) // Non-destructive enter
      {
         modified = true;         
      }
      else if (! canRemove(pos, 1, false))
      {
         return null;
      }
      else
      {
         modified = true;
      }
      if (c == '\n')
      {
         newNode = span.getNode();
         // Enter in a single list item does not add a character. If the item's node has a
         // StyledElement child, the paragraph is split; otherwise the item is outdented. Both set
         // dirty.
         if (isSingleListItem(pos))
         {
            @SuppressWarnings("unused")
            final LinkedObjectList children = null;
            LinkedObjectList lop = newNode.getChildren();
            if (lop != null)
            {
               int size = lop.getSize();
               for (int i = 0; i < size; i++)
               {
                  if (lop.elementAt2(i) instanceof StyledElement)
                  {
                     dirty = true;
                     return splitParagraph(pos, span);
                  }
               }
            }
            dirty = true;
            return outdentItem(pos);
         }
      }
      else
      {
         // At a span start, the carrying node depends on the element at pos. An active item uses
         // the span node. An inactive item or a non-change element node uses the parent of its
         // node. Anything else uses the element's own node.
         if (span.getStart() == pos)   // At the beginning of the span
         {
            if ((pos == getFirstIndex() || pos == blocks.spanAt(pos).getStart())
                && element instanceof ElementItem
                && null != ((Element2)element.getDefaultFont()).findStyleRun(true, editor)
                && ((ElementItem)element).isEditable3())
            {
               if (((ElementItem)element).isActive() == false)
               {
                  newNode = blocks.spanAt(pos).getNode();
               }
               else
               {
                  newNode = blocks.spanAt(pos).getNode().parentNode();
               }
            }
            else if (element instanceof ElementItem)
            {
               if (((ElementItem)element).isActive())
               {
                  newNode = span.getNode();
               }
               else
               {
                  newNode = getChar(pos).getDefaultFont().parentNode();
               }
            }
            else if (element instanceof ElementNode && ((ElementNode)element).isChangeNode() == false)
            {
               newNode = element.getDefaultFont().parentNode();
            }
            else
            {
               newNode = element.getDefaultFont();
            }
         }
         else
         {
            // Inside a span the new character normally takes the previous character's node, except
            // after an inactive non-editable item or a non-change element node, where it takes the
            // node of the character at pos.
            if (getChar(pos - 1) instanceof ElementItem && ((ElementItem)getChar(pos - 1)).isEditable3() == false)
            {
               if (((ElementItem)getChar(pos - 1)).isActive())
               {
                  newNode = getChar(pos - 1).getDefaultFont();
               }
               else
               {
                  newNode = element.getDefaultFont();
               }
            }
            else if (getChar(pos - 1) instanceof ElementNode && ((ElementNode)getChar(pos - 1)).isChangeNode() == false)
            {
               newNode = element.getDefaultFont();
            }
            else
            {
               newNode = getChar(pos - 1).getDefaultFont(); // Get style element of previous
            }
            // When the chosen node is inside a style run, the span node is used, or its parent if
            // the previous item is active. That lets the character land outside the run.
            if (null != ((Element2)newNode).findStyleRun(true, editor))
            {
               if (((ElementItem)getChar(pos - 1)).isActive())
               {
                  newNode = span.getNode().parentNode();
               }
               else
               {
                  newNode = span.getNode();
               }
            }
         }
         // Text cannot be a direct child of a block node or sit right beside a formula, so the
         // node is lifted to its parent. An <hr> keeps its own node.
         if ((((Element2) newNode).isBlock()) ||
             (0 < pos && getChar(pos - 1) instanceof FormulaNode) ||
             (pos == 0 && getChar(pos) instanceof FormulaNode))        
         {
            if (!((Element2) newNode).getTagName().equals("hr")) // Check for presence of <hr> tag 
               newNode = newNode.parentNode();
         }
         TreeNode2 target;
         TrackedChange change;
         // Inside a link, or inside a tracked change of type 1 that has a cursor, target is the
         // enclosing element that may need to be left.
         if ((target = ((Element2) newNode).findEnclosing("a")) != null ||
             (editor.isTrackingEnabled() && null != (change = getChangeTracker().findDiff((Element2) newNode)) && 1 == change.getChangeType() && null != (target = change.getCursor())))
         {
            // At the span start the span node carries the character. The insert is refused if that
            // node is itself inside a type 1 tracked change.
            if (pos == span.getStart())
            {
               newNode = span.getNode();
               if (editor.isTrackingEnabled() && null != (change = getChangeTracker().findDiff((Element2) newNode)) && 1 == change.getChangeType())
               {
                  return null;
               }
            }
            else if (pos == span.getEnd() - 1)   // At the end of the span
            {
               if (editor.isTrackingEnabled() && null != (change = getChangeTracker().findDiff((Element2) newNode)) && 1 == change.getChangeType() && span.getNode().contains(target))
               {
                  return null;
               }
               // At the end of the span, typed text goes after the link rather than into it. The
               // insert is refused when a type 1 change covers it and the span node contains the
               // target.
               newNode = target.parentNode();
            }
            else
            {
               TreeNode2 current = element.getDefaultFont();
               // A character at pos outside the target means the insert point is outside the link,
               // so the text goes beside it.
               if (current != newNode && current != target && !current.isDescendant(target))
               {
                  // Outside the target element
                  newNode = target.parentNode();
               }
               else if (editor.isTrackingEnabled() && null != (change = getChangeTracker().findDiff((Element2) newNode)) && 1 == change.getChangeType() && null != change.getCursor())
               {
                  return null;
               }
            }
         }
         // A carriage return becomes a <br> element, except where the carrying node is an <hr>.
         if (c == '\r' && !((Element2) newNode).getTagName().equals("hr"))  // Check for <hr> tag 
         {
            // Create a line break element
            Element2 br =new Element2("br");
            br.setEmpty(true);
            // After an existing <br>, the new one goes right after it so that consecutive breaks
            // stay in typing order.
            if ((pos != span.getStart()) && ((Element2) getChar(pos - 1).getDefaultFont()).getTagName().equals("br"))
            {
               // Adjacent br node
               newNode.insertBefore(br, getChar(pos - 1).getDefaultFont().nextSibling());
               newNode = br;
            }
            else if (!newNode.hasChildren())
            {
               newNode = newNode.appendChild(br);
            }
            else
            {
               newNode = DocumentUtils.placeNodeInParagraph(this, span, newNode, br, pos);
            }
            br.bindContext(context.getIds(), context.getNames(), editor);
         }
      }
      // A null result anywhere above means nothing was inserted.
      return insertCharsInLine(pos, chars, newNode, decorator);
   }
   
   public ItemGroup insertText(int pos, String s)
   {
      return insertTextAt(pos, s, null);
   }
   
   /**
    * Inserts a string at position, recording an undo event.
    */
   public ItemGroup insertTextAt(int pos, String s, TreeNode2 node)
   {
      return insertTextWithUndo(pos, s, node, true);
   }
   
   public ItemGroup insertTextWithUndo(int pos, String text, TreeNode2 node, boolean undo)
   {
      EditOps undoEvent = null;
      if (undo)
      {
         // The undo event is created before the insert but pushed only when the insert returned a
         // group. Redo history is cleared first so that redo cannot follow a new edit.
         undoEvent = EditOpFactory.create(2, 2, editor, pos, text.length(), text);
      }
      ItemGroup span = null;
      if (text != null && 0 < text.length())
      {
         if (node == null)
         {
            span = insertTextAtPosition(pos, text);
         }
         else
         {
            span = insertStyledText(pos, text, node);
         }
      }
      if (null != span && null != undoEvent)
      {
         undoEvent.setData((Object) null);
         editor.getUndoStack().clearRedo();
         editor.getUndoStack().push(undoEvent);
      }
      return span;
   }
   
   public ItemGroup insertTextAtPosition(int pos, String s)
   {
      return insertStyledText(pos, s, null);
   }
   
   
   
   public ItemGroup insertStyledText(int pos, String s, TreeNode2 node)
   {
      return insertStringInLine(pos, s, node, blocks.spanAt(pos));
   }
   
   
   
   public ItemGroup insertChars(int pos, char[] chars, TreeNode2 node)
   {
      return insertCharsInLine(pos, chars, node, blocks.spanAt(pos));
   }
   
   
   public ItemGroup insertStringInLine(int pos, String s, TreeNode2 text, Span decorator)
   {
      return insertCharsInLine(pos, s.toCharArray(), text, decorator);
   }
   
   /**
    * Inserts the characters at position pos with the given node. Inside link
    * text the characters become anchor nodes chained to their neighbours.
    */
   public ItemGroup insertCharsInLine(int pos, char[] chars, TreeNode2 node, Span decorator)
   {
      CharacterNode[] elements = new CharacterNode[chars.length];
      // modified is set by insertChar after its own checks. A direct call checks removability
      // here.
      if (!modified && ! canRemove(pos, 1, false))
      {
         return null;
      }
      
      // Characters become chained anchor nodes only when both pos and pos - 1 are link text, which
      // means the insert falls inside a link.
      if (pos == getFirstIndex() || getKind(pos) != NodeKind.LINK_TEXT || getKind(pos - 1) != NodeKind.LINK_TEXT)
      {
          for (int i = 0; i < chars.length; i++)
              elements[i] = new CharacterNode(chars[i], node);
      }
      else
      {
         AnchorNode lastAnchor = null;
         AnchorNode prev = (AnchorNode)getChar(pos - 1);
         AnchorNode next = (AnchorNode)getChar(pos);
         for (int i = 0; i < chars.length; i++)
         {
            if (chars[i] == '\n')
            {
               elements[i] = new CharacterNode(chars[i], node);
            }
            else
            {               
               // Each new anchor points back to the one made before it and forward to the original
               // character at pos. A newline gets a plain node and does not advance the chain.
               elements[i] =(lastAnchor = new AnchorNode(chars[i], node, null, null, prev, next));
               prev = lastAnchor;
            }
         }
      }
      
      Span[] spans = new Span[1];
      // One span covering all inserted characters is derived from the decorator span.
      spans[0] = BlockList.deriveSpan(decorator, 0, chars.length);
      return insertNodes(pos, elements, spans);
   }
   
   
   public ItemGroup insertNodes(final int pos2, CharacterNode[] nodes, Span[] spans)
   {
      int pos = pos2;
      if (!modified && ! canRemove(pos, 1, false))
      {
         return null;
      }
      char c = 0;
      int length = nodes.length;
      CharacterNode last = getChar(pos); // The original element
      Object snode = null;
      int prev = 0;
      boolean isListItem = false;
      int removed = 0;
      try
      {
         // If the line break test throws, the position is treated as not being a list item.
         if (DocumentUtils.isLineBreakCandidate(getChar(pos)))
         {
             isListItem = true;
         }
      }
      catch (Exception e)
      {
         
      }
      boolean extraBreak = false;
      // Loop the insert for each span
      for (int s = 0; s < spans.length; s++)
      {
         Element2 decorator2 = null;
         // Integer.MIN_VALUE means no depth has been recorded yet for this span.
         int depth = Integer.MIN_VALUE;      // Depth of the decorator below the span node
         Span span = spans[s];
         int count = 0;
         for (int i = span.getStart(); i < span.getEnd(); i++)
         {
            c = nodes[i].getCharacter();
            Span decorator = blocks.spanAt(pos + i);
            if (isVetoedInsert(pos + i, decorator, c))
            {
               extraBreak = true;
            }
            if (c != '\n')
            {            
               CharacterNode element = nodes[i]; 
               // Ordinary insert: the character goes in at pos + i and its span grows by one. If
               // the character at pos is an <hr> or a line break candidate, a new paragraph or
               // span is needed instead.
               if (! (getChar(pos) instanceof HorizontalRuleElement) && ! isListItem)
               {
                  // Insert normal char
                  text2.insert(pos + i, nodes[i]);
                  // A character without a node takes one derived from its neighbours. After the
                  // insert, pos + i + 1 holds the character that was at pos + i.
                  if (nodes[i].getDefaultFont() == null)
                  {
                     Element2 node2 = null;
                     if (pos > decorator.getStart()) node2 = (Element2) getChar(pos + i - 1).getDefaultFont();
                     if (null==decorator2 || !(node2 == decorator2))
                     {
                        decorator2 = (Element2) getChar(pos + i + 1).getDefaultFont();
                        if (null != node2)
                        {
                           if (node2 != decorator2)
                           {
                              // Neighbours with different nodes share their common ancestor. If
                              // they have no common ancestor, the state cannot be handled and an
                              // exception is thrown.
                              decorator2 = (Element2) node2.commonAncestor(decorator2);
                              if (null == decorator2) throw new IllegalStateException("commonNode doesn't exist");
                           }
                           // The previous node climbs through its block ancestors and then its
                           // inline ancestors until it reaches the common node.
                           Element2 node = node2;
                           while ((node != decorator2) && (node.isBlock())) node = (Element2) node.getParent();
                           while ((node != decorator2) && (node.isInline())) node = (Element2) node.getParent();
                           node2 = node;
                           depth = Integer.MIN_VALUE;
                        }
                        else if (Integer.MIN_VALUE == depth)
                        {
                           while ((decorator2.isBlock()) && !(decorator2 instanceof StyledElement)) decorator2 = (Element2) decorator2.getParent();
                           while ((decorator2.isInline()) && !(decorator2 instanceof StyledElement)) decorator2 = (Element2) decorator2.getParent();
                        }
                        else if (0 == depth)
                        {
                           decorator2 = (Element2) decorator.getNode();
                        }
                        else if (0 == depth)
                        {
                           decorator2 = (Element2) decorator.getNode();
                        }
                        else
                        {
                           // Walk down from the span node by the recorded depth
                           Stack stack = new Stack();
                           TreeNode2 root = decorator.getNode();
                           TreeNode2 node = decorator2;
                           while (node != root)
                           {
                              stack.add(node);
                              node = node.parentNode();
                           }
                           for (int j = depth; j > 1; j--)
                           {
                              stack.pop();
                           }
                           decorator2 = (Element2) stack.pop();
                        }
                        // The depth counts the levels from decorator2 up to the span node and
                        // restarts at 0 on each inline node. For example, span node > div > b > i
                        // gives depth 1, the div above the highest inline node.
                        if (depth == Integer.MIN_VALUE)
                        {
                           // Record the depth, reset by inline nodes
                           depth = 0;
                           TreeNode2 top = decorator.getNode();
                           TreeNode2 node3 = decorator2;
                           while (node3 != top)
                           {
                              ++depth;
                              if (((Element2) node3).isInline()) 
                                 depth = 0;
                              node3 = node3.parentNode();
                           }
                           if (null != node2) decorator2 = node2;
                        }
                     } 
                     nodes[i].setNode(decorator2);
                  }
                  blocks.growSpan(pos + i, 1);
               }
               else if (isMergeBlocked(decorator))
               {
                  TreeNode2 node = getChar(pos).getDefaultFont();
                  text2.insert(pos + i - removed, nodes[i]);
                  blocks.growSpan(pos + i - removed, 1);
                  CharacterNode newNode = new CharacterNode('\n', element.getDefaultFont());
                  text2.insert(pos + i + 1 - removed, newNode);
                  blocks.growSpan(pos + i + 1 - removed, 1);
                  blocks.splitSpan(pos + i + 2 - removed, decorator, this, false, false);
                  Element2 para = new StyledElement("p");
                  decorator.addNode(para);
                  decorator.setFlags((byte) 15);
                  if (((Element2)node).hasChild("ul") && ((Element2)node).hasChild("ol"))
                  {
                     if (((Element2)node).getChild("ul").isDescendant((TreeNode2) ((Element2)node).getChild("ol")))
                     {
                        decorator.setListType(BlockList.ListType.UNORDERED);
                     }
                     else
                     {
                        decorator.setListType(BlockList.ListType.ORDERED);
                     }
                  }
                  else if (((Element2)node).hasChild("ul"))
                  {
                     decorator.setListType(BlockList.ListType.UNORDERED);
                  }
                  else if (((Element2)node).hasChild("ol"))
                  {
                     decorator.setListType(BlockList.ListType.ORDERED);
                  }
                  else
                  {
                     decorator.setListType(BlockList.ListType.NONE);
                  }
                  node.parentNode().insertBefore(para, node);
                  // An image keeps its own element, which is moved into the new paragraph below.
                  if (!(element instanceof ImageElement)) // Images are moved below
                  {
                     element.setNode(para);
                  }
                  newNode.setNode(para);
                  para.bindContext(context.getIds(), context.getNames(), editor);
                  if (c =='\r')
                  {
                     // Insert a line break
                     Element2 br =new Element2("br");
                     br.setEmpty(true);
                     decorator.getNode().appendChild(br);
                     br.bindContext(context.getIds(), context.getNames(), editor);
                     getChar(pos + i - removed).setNode(br);
                  }
                  if (element instanceof ImageElement)
                  {
                     Element2 image = (Element2) element.getDefaultFont();
                     if (image.parentNode() != null)
                     {
                        image.parentNode().removeNode(image, false);
                     }
                     decorator.getNode().appendChild(image);
                     image.bindContext(context.getIds(), context.getNames(), editor);
                  }
                  Span prev2;
                  if (lookupRange(pos) != null && null != (prev2 = getPreviousCell(decorator)))
                  {
                     lookupRange(pos + i + 1).findCell(pos + i + 1).addParagraph(prev2);
                  }
                  // This counts the extra newline added above, so the returned group covers it.
                  ++length;
               }
               else
               {
                  // Create a new span for the changes
                  decorator = createSpanFor(decorator);
                  if (!((Element2)element.getDefaultFont()).getTagName().equals("br"))
                  {
                     if (((Element2)element.getDefaultFont()).getTagName().equals("img"))
                     {
                        TreeNode2 image = element.getDefaultFont();
                        if (image.parentNode() != null)
                        {
                           image.parentNode().removeNode(image, false);
                        }
                        decorator.getNode().appendChild(image);
                     }
                     else
                     {
                        element.setNode(decorator.getNode());
                     }
                  }
                  // The character goes at the end of the new span, and pos and the caret move
                  // there.
                  int here = decorator.getEnd() - 1;
                  text2.insert(here + i, nodes[i]);
                  blocks.growSpan(here + i, 1);
                  pos = here;
                  editor.getCaretTracker().setCaret(here);
               }
            }
            else
            {
               TableGrid cell;
               boolean tableEnd = false;
               // For a newline, pos is shifted by the indent level at the insert point. The shift
               // is undone after the loop.
               prev = getLevel (pos + i);                    // get indent at pos.
               pos += prev;
               text2.insert(pos + i, nodes[i]);
               blocks.shiftSpans(pos + i, 1, true);
               if (nodes[i].getDefaultFont() == null)
               {
                  nodes[i].setNode(decorator.getNode());
               }            
               Span decorator3;
               // A newline at the top offset of a table cell splits the span there. The old span
               // then leaves the cell and gets a new <p> before the table.
               if ( (cell = lookupRange(pos + i)) != null && (tableEnd = cell.getTopOffset() == pos + i))
               {
                  decorator3 = blocks.splitSpan(pos + i + 1, decorator, this, false, false);
               }
               else if (pos != getItemCount() - 1 && (getChar(pos + 1) instanceof HorizontalRuleElement || DocumentUtils.isLineBreakCandidate(getChar(pos + 1))))
               {
                  // The next char is an <hr> or a line break candidate: start a new paragraph
                  decorator3 = blocks.splitSpan(pos + i + 1, decorator, this, false, false);
                  Element2 para = new StyledElement("p");
                  decorator.addNode(para);
                  decorator.setFlags((byte) 15);
                  decorator.setListType(BlockList.ListType.NONE);
                  TreeNode2 node = getChar(pos + 1).getDefaultFont();
                  node.parentNode().insertBefore(para, node);
                  getChar(pos).setNode(para);
                  para.bindContext(context.getIds(), context.getNames(), editor);
                  
                  Element2 listType = para.findChild(null, Span.LIST_TAGS, false, null);
                  if (null != listType)
                  {
                     decorator.setListType("ol".equals(listType.getTagName()) ? BlockList.ListType.ORDERED : BlockList.ListType.UNORDERED);
                  }
                  else 
                  {
                     decorator.setListType(BlockList.ListType.NONE);
                  }
                  if (pos == 0)
                  {
                     editor.getCaretTracker().setCaret(0);
                     dirty = true;
                  }
                  else
                  {
                     editor.getCaretTracker().setCaret(decorator.getStart() - 1);
                  }
                  
               }
               else
               {
                  int here = pos;
                  if (prev != 0)
                  {
                     decorator3 = blocks.splitSpan(here + prev + i + 1, decorator, this, true, true);
                  } 
                  else
                  {
                     // endOfSpan is computed before the split, because the split changes the span
                     // ends.
                     boolean endOfSpan = decorator.getEnd() - 1 == here + i + 1;
                     decorator3 = blocks.splitSpan(here + i + 1, decorator, this, true, false);
                     Element2 c3 = (Element2)decorator.getNode();
                     Element2 c4 = (Element2)decorator3.getNode();
                     // Copy the attributes of the original node to the new one
                     if (editor.getEditPolicy().isRetained() && endOfSpan && length == 1 && c3.getTagName().equals(c4.getTagName()))
                     {
                        DocumentUtils.copyElementAttributes(c3, c4, editor);
                        if (decorator.getLength() > 1)
                        {
                           // Inline styles come from the last character before the newline. A
                           // one-character span clones its attribute map instead.
                           decorator3.setAttributes(DocumentUtils.collectInlineStyles((Element2)getChar(decorator.getEnd() - 2).getDefaultFont()));
                        }
                        else
                        {
                           decorator3.setAttributes((Map) ((HashMap)decorator.getAttributes()).clone());
                        }
                     }
                  }
               }
               if (cell != null)
               {
                  TableGrid.Cell added = cell.findCell(pos + i);
                  added.addParagraph(decorator3);
                  if (tableEnd)
                  {
                     if (cell.getNestedTable() != null)
                     {
                        TableGrid.Cell nestedCell = cell.getNestedCell();
                        added.removeParagraph(decorator);
                        nestedCell.addParagraph(decorator);
                     }
                     else
                     {
                        added.removeParagraph(decorator);
                     }
                     StyledElement newNode = new StyledElement("p");
                     decorator.addNode(newNode);
                     decorator.setFlags((byte) 15);
                     decorator.setListType(BlockList.ListType.NONE);
                     TreeNode2 newNode2 = cell.getTableNode();
                     newNode2.parentNode().insertBefore(newNode, newNode2);
                     newNode.bindContext(context.getIds(), context.getNames(), editor);
                     // The indent is reset unless the table node has list children.
                     if (!((Element2)newNode2).hasChild("ul") && !((Element2)newNode2).hasChild("ol"))
                     {
                        decorator.setIndent(0);
                     }
                     getChar(pos).setNode(newNode);
                  }
               }
               if (nodes[i].getDefaultFont() == null)
               {
                  nodes[i].setNode(decorator.getNode());
               }
            }
            count++;
         } // End i (each char)
      } // End s (each span)      
              
      // Correct the table range size for all spans in the last range
      ensureRangeEnd(pos + nodes.length - 1);        
      int l = length;
      if (extraBreak)
      {
         // A vetoed insert also covers the following cell and its newline in the refreshed spans.
         length = length + getCellAt(pos + 1).getLength() + 1;
      }
      // An extra span is included when a newline was inserted, or the insert started at an <hr> or
      // a list item.
      Span[] list = blocks.spansFrom(pos, c != '\n' && ! (last instanceof HorizontalRuleElement) && ! isListItem ? length : length + 1);
      int size = l;
      // Each unit of indent added to pos counts twice in the reported size, and pos is moved back
      // by the same amount.
      if (prev != 0)
      {
         size += (prev*2);
         pos -= prev;
      }
      if (pos == 0)
      {
         removed = 0;
      }
      // With an extra break, the primary group is pushed to the view first, and the returned
      // intermediate group covers the next cell plus 3 positions.
      if (extraBreak)
      {
         ItemGroup group =new ItemGroup(pos - removed, size, list, ItemGroup.PRIMARY);
         editor.getViewState().update(group, true, true, false);
         int span = getCellAt(pos + 1).getLength() + 3;
         Span[] results = blocks.spansFrom(pos, span + 1);
         return new ItemGroup(pos, span, results, ItemGroup.INTERMEDIATE);
      }
      return new ItemGroup(pos - removed, size, list, ItemGroup.PRIMARY);
   }
   
   /**
    * Inserts a new paragraph after a table when pos is the last position of
    * its last cell.
    * @param pos the position of the caret
    */
   public ItemGroup breakParagraph(int pos )
   {
      // Nothing is done unless pos is a removable break and the caret tracker is not empty.
      if (!isRemovableBreak(pos) || editor.getCaretTracker().isEmpty())
      {
         return null;
      }
      TableGrid cell = lookupRange(pos);
      TableGrid nestedCell = cell.getNestedTable();
      // The paragraph is added only when a nested table is present.
      if (nestedCell == null)
      {
         return null;
      }
      int count = cell.getRowCount();
      cell.getColumnCount();
      TableGrid.Cell nested = cell.getRow(count - 1).getLastCell();
      // A merged cell (state 1) is replaced by the cell at its recorded position, so the end
      // position is read from that cell.
      if (nested.getMergeState() == 1)
      {
         Point offset = nested.getPosition();
         nested = cell.getRow(offset.y).getCell(offset.x);
      }
      // pos must be the last position of the table's last cell. Otherwise nothing is inserted.
      if (nested.getEndPosition() - 1  != pos  )
      {
         return null;
      }
      // The undo event is pushed before the tree and text are changed.
      EditOps undoEvent = EditOpFactory.create(2, 4, editor, pos, 1, null);
      editor.getUndoStack().push(undoEvent);
      StyledElement newNode = new StyledElement("p");
      TableGrid.Cell target = nestedCell != null ? nestedCell.findCell(pos) : null;
      TreeNode2 newNode2 = target != null ? target.getParentElement() : cell.getTableNode().parentNode();
      // The new <p> goes right after the table node, inside the nested cell's element when that
      // cell is found.
      newNode2.insertBefore(newNode, cell.getTableNode().nextSibling());
      ((Element2) newNode).bindContext(context.getIds(), context.getNames(), editor);
      Span decorator = getCellAt(pos);
      // The newline at pos + 1 carries the new paragraph, and the split at pos + 1 gives it its
      // own span.
      text2.insert(pos + 1, new CharacterNode('\n', newNode));
      blocks.growSpan(pos, 1);
      Span newSpan = blocks.splitAt(pos + 1, decorator, this, false);
      newSpan.addNode(newNode);
      newSpan.setFlags((byte) 15);
      newSpan.setListType(BlockList.ListType.NONE);
      if (target != null)
      {
         target.addParagraph(newSpan);
      }
      return new ItemGroup(pos + 1, 1, new Span[] { decorator, newSpan }, ItemGroup.PRIMARY);
   }
}
