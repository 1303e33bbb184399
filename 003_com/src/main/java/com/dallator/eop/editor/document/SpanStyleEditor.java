/*
 * Applies or removes one inline style property, the first entry of the marker span's style, over a
 * run of characters in the edited element tree. prepareRemoval builds a stack of elements (nodes)
 * from an outer element down to the current character's parent, and createNode then returns the
 * element each following character should hang under. createNode calls prepareRemoval itself when
 * the stack is empty, and prepareInsertion closes, splits or copies the range at its end offset.
 * The modified flag picks one of two paths for every entry point. The modified path wraps content
 * in the marker span and keeps a parallel offset list (leftRange). The other path splits or clones
 * an existing element that already carries the property. The records table is shared by both
 * paths: it maps span elements changed by wrapInSpan to what replaced them, so their children can
 * be reattached as later characters are resolved.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * State is carried between calls for one range: nodes holds the element chain, outermost first;
 * startIndex is where the range began; index and endIndex bound the cell returned by getCellAt.
 * this.node is the element whose direct characters resolve to the marker, and applied records
 * whether the last apply call split an ancestor chain.
 */
class SpanStyleEditor extends EditAction
{
  /**
   * Maps an original span element to a SpanRecord. wrapInSpan adds entries, while
   * replaceRecordedNode, prepareRemoval and getTargetNode read them, and getTargetNode drops them
   * for elements it pops off the stack.
   */
  Hashtable records = new Hashtable();
  /**
   * Set by applySpanStyle from findStyledAncestor; updateSpanAfterEdit compares a character's
   * parent with it to send characters sitting directly in that element to its parent instead.
   */
  HtmlElement ancestor = null;//the nearest styled ancestor of a span element
  
  SpanStyleEditor(DocumentEditor editor, HtmlElement marker, boolean modified)
  {
    super(editor);

    this.marker = marker;
    this.modified = modified;
    // Every applyStyles call in this class receives these two tables, so restyling uses the
    // context captured when the editor was built.
    attributes = editor.context.getIds();
    styles = editor.context.getNames();
    // Only the modified path (applyLineStyle, getTargetNode, closeSpanRange, unwrapSpans,
    // refreshLineStyle) reads leftRange, so it is created only in that case.
    if (modified)
      leftRange = new LinkedObjectList();
    // The marker's tag name is kept so that the unmodified path can test whether a character lies
    // in, or under, an element of the same tag.
    text = marker.getTagName(); 
  }

  /**
   * Checks whether the style of the outer span is already carried by the inner span.
   * Returns the outer span if the inner span carries nothing else, a clone of the inner
   * span without that style if it carries more, and the inner span otherwise.
   */
  protected HtmlElement mergeRedundantStyle(HtmlElement outer, HtmlElement inner)
  {
    // An inner span with no style is returned unchanged; the early return also keeps innerMap from
    // being read while unset.
    Map outerMap, innerMap;
    outerMap = outer.getStyle().getMap();
    if (inner.getStyle() != null)
    {
      innerMap = inner.getStyle().getMap();
    }
    else
    {
      return inner;
    }
    
    Iterator styleIterator = outerMap.entrySet().iterator();
    String name = null, value = null;
    // Only the first entry of the outer style is examined, so the marker is expected to carry a
    // single property.
    if (styleIterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)styleIterator.next();
      name = (String)entry.getKey();
      value = (String)entry.getValue();
    }

    boolean isTextDecoration = name.equals("text-decoration");
    // For properties other than text-decoration, only the presence of the key in the inner span
    // counts, not its value. For text-decoration, the outer value must occur inside the inner
    // value, as checked by hasTextDecoration.
    if (name != null && innerMap.get(name) != null && (!isTextDecoration || hasTextDecoration(inner, value)))  
    {//the outer style should be removed
      // The inner span adds nothing when that property is its only style entry and style is its
      // only attribute, and, for text-decoration, the values are identical. In that case the outer
      // span is returned to stand in for it.
      if (innerMap.size() == 1 && inner.getAttributes().size() == 1 && (!isTextDecoration || innerMap.get("text-decoration").equals(value)))
        return outer;
      // The trimmed result is a clone, so the inner element in the tree is left untouched until a
      // caller swaps it in.
      HtmlElement mergedInner = (HtmlElement)inner.clone();
      if (isTextDecoration && !innerMap.get("text-decoration").equals(value))
      {
        // Drops the outer word from a combined value and rejoins the rest with commas, e.g. outer
        // "underline" and inner "underline line-through" give ["underline", "line-through"], then
        // "line-through".
        String[] values = ((String)innerMap.get("text-decoration")).split("[\b\t\n\f\r, ]+");  
        //remove the value from the word combination
        StringBuffer newValue = new StringBuffer();
        for (int i=0;i<values.length;i++)
        {
          if (!values[i].equals(value))
          {
            if (newValue.length()>0)
              newValue.append(",");
            newValue.append(values[i]);
          }
        }//loop
        mergedInner.getStyle().setProperty(name, newValue.toString());
      }
      else
      {//remove style key
        mergedInner.getStyle().remove(name);
      }
      // Once the last property is gone, the style attribute is set to null rather than left as an
      // empty string.
      if (mergedInner.getStyle().size() != 0)
        mergedInner.getAttributes().setProperty("style", mergedInner.getStyle().toString());
      else
        mergedInner.getAttributes().setProperty("style", null);
      return mergedInner;
    }
    return inner;
  }
  
  /**wrap span actually only conducts removing span style*/
  private HtmlElement wrapInSpan(HtmlElement node, boolean isTop)
  {
    // Only span elements are touched; any other tag comes back as is, and the caller treats it as
    // an ordinary element.
    HtmlElement stylele = node;
    if (!stylele.getTagName().equals("span"))
      return stylele;
    stylele = mergeRedundantStyle(marker, stylele);
    // Whatever mergeRedundantStyle returns other than the node itself is noted in records, so that
    // later descent through replaceRecordedNode knows where the node's children now belong.
    if (stylele != node)
    {
      if (stylele != marker)
      {
        // A trimmed copy takes the node's place in its parent and is restyled. The record points
        // at the copy, so the node's first child is later appended under it.
        node.getParent().replaceChild(stylele, node, false);
        records.put(node, new SpanRecord(stylele));
        stylele.applyStyles(attributes, styles, editor.editor);
      }
      else
        if (isTop)//cancel the span
        {
          // For the top of a chain the node stays in the tree, recorded with the marker as its
          // replacement; prepareRemoval and getTargetNode check for this and swap the node for the
          // marker.
          records.put(node, new SpanRecord(stylele));
        }
        else
        {
          // Below the top, the redundant span is removed after recording its parent and its next
          // sibling. replaceRecordedNode later inserts the child before that sibling, which puts
          // the child where the span stood.
          records.put(node, new SpanRecord((HtmlElement)node.getParent(), node.nextSibling()));
          node.getParent().removeNode(node, false);
        }
    }
    
    return stylele;
  }

  /**
   * Attaches newNode to the node recorded for oldNode, before the recorded sibling if there is one.
   * @param oldNode
   * @param newNode
   */
  private void replaceRecordedNode(TreeNode2 oldNode, TreeNode2 newNode)
  {
    // Nothing happens when oldNode has no record. Example: a span S under P followed by N is
    // recorded as (P, N); its child C is then placed by P.insertBefore(C, N). A record whose
    // second field is null appends C to the replacement instead.
    Object record = null;
    if ((record = records.get(oldNode)) != null)
    {
      SpanRecord sparec = (SpanRecord)record;
      TreeNode2 parent = sparec.replacement;
      if (sparec.originalParent == null)
        parent.appendChild(newNode);
      else
        parent.insertBefore(newNode, sparec.originalParent);
    }    
  }

  //merges the style of the span into its only child span, which then takes the place of the span
  private boolean mergeIntoPreviousSpan()
  {
    // A merge needs the span to be already linked after a chain split (applied), to hold exactly
    // one child that is a span, and that child must own the first character of the range.
    if (applied && marker.getChildren() != null && marker.getChildren().getSize()==1)
    {
      HtmlElement prev = (HtmlElement)marker.firstChild();
      if (prev.getTagName().equals("span"))
      {
        // If the range begins elsewhere, the child does not cover the whole range, so its style
        // cannot be widened to the marker's.
        if (editor.getChar(startIndex).getParent() != prev)//not the first char of this span
          return false;
        Map prevMap = null;
        if (prev.getStyle() != null)
          prevMap = prev.getStyle().getMap();
        // A child without a style gets a fresh Rule filled with the marker's whole style map.
        if (prevMap == null)
        {
          prev.setRule(new Rule());
          prev.getStyle().setAttributes(marker.getStyle().getMap());
        }
        else
        {
          // Only the marker's first property is copied. text-decoration values are joined with a
          // space, e.g. "underline" plus "line-through" gives "underline line-through"; other
          // properties overwrite the child's value.
          Map.Entry style = (Map.Entry)marker.getStyle().getMap().entrySet().iterator().next();
          Object styleName = style.getKey();
          Object styleValue;
          if ("text-decoration".equals(styleName) && null!=(styleValue=prevMap.get(styleName)))
            prevMap.put(styleName, (String)styleValue+" "+(String)style.getValue());
          else
            prevMap.put(styleName, style.getValue());
        }
        // The style attribute is rewritten from the Rule so the element's serialized form matches
        // the map just changed.
        prev.getAttributes().setProperty("style", prev.getStyle().toString());
        // The child moves into the marker's position and the marker is unlinked, leaving a single
        // span with both styles.
        marker.getParent().insertBefore(prev, marker);
        marker.getParent().removeNode(marker, false);
        prev.applyStyles(attributes, styles, editor.editor);
        return true;
      }
    }
    return false;
  }
  
  private boolean hasTextDecoration(HtmlElement node, String value)
  {
    // This is a plain substring test, so any text-decoration string containing value counts.
    // Callers make sure the node has a style before calling.
    String textDecoration = node.getStyle().getProperty("text-decoration");
    if (textDecoration != null && (textDecoration.equals(value) || textDecoration.indexOf(value) != -1))
      return true;
    return false;
  }
  
  private HtmlElement findStyledAncestor(HtmlElement newSpan, HtmlElement start)
  {
    // Only the first property of newSpan is matched, with text-decoration compared by
    // hasTextDecoration.
    String name = (String)newSpan.getStyle().getMap().keySet().iterator().next();
    boolean isTextDecoration = name.equals("text-decoration");
    String values = newSpan.getStyle().getProperty(name);
    String tag = newSpan.getTagName();
    
    // The start element itself is returned when it has the same tag and carries the property.
    if (start.getTagName().equals(tag) && start.getStyle() != null && start.getStyle().getProperty(name) != null &&
        (!isTextDecoration || hasTextDecoration(start, values)))
      return start;
    HtmlElement ancestor = start.findAncestor(tag);
    // The walk goes up through same-tag ancestors and skips those lacking the property. It stops
    // at the first StyledElement of that tag even if it lacks the property, and yields null when
    // none is found.
    while (ancestor != null && !(ancestor instanceof StyledElement) && (ancestor.getStyle()==null || ancestor.getStyle().getProperty(name)==null
        || (isTextDecoration && !hasTextDecoration(ancestor, values))))
      ancestor = ancestor.findAncestor(tag);
    return ancestor;
  }

  //unwrap a sequence of nested spans where a new span is going to be inserted
  private int unwrapSpans(int ri, int offset)
  {
    // Returns the stack index from which copyRange must continue; 0 when the range does not start
    // where the first stacked element started.
    int si;
    TreeNode2 top = (TreeNode2)nodes.getFirst();//the top-level node of the ancestor stack
    if (startIndex == ((Integer)leftRange.elementAt(0)).intValue())//insertion from the beginning of a new line
    {
      //ri is the range index of an ancestor node in the ancestor stack
      //j is the first range index with node that is recorded to span replacement mapping
      int j = ri;
      // j is the first stack index up to ri whose element has a record, defaulting to ri.
      for (int i=0; i<=ri; i++)
        if (records.get(nodes.elementAt(i)) != null)//span split point found
        {
          j = i;
          break;
        }
      //k: the first range index whose offset differs from the next one
      int k;
      // k is the first index whose entry offset differs from the next one; if all are equal it
      // ends at ri.
      for (k=0; k<=ri-1; k++)
        if (((Integer)leftRange.elementAt(k)).intValue() != ((Integer)leftRange.elementAt(k+1)).intValue())
          break;
      // si is min(j, k+1). Example: entry offsets [5,5,9], ri=2, no records: j=2, k stops at 1
      // since 5≠9, so si=2 and nodes[1] becomes the twig.
      si = ((j>k+1)?k+1:j);
      if (si>0)
      {
        TreeNode2 twig = (TreeNode2)nodes.elementAt(si-1);
        // nodes[0], nested inside the marker by prepareRemoval, is lifted out into the marker's
        // place and the marker is detached, so it can be reinserted deeper.
        marker.getParent().insertBefore(marker.removeNode(top, false), marker);
        marker.getParent().removeNode(marker, false);
        
        for (int i=0; i<si; i++)
          ((HtmlElement)nodes.elementAt(i)).applyStyles(attributes, styles, editor.editor);
        // The marker becomes the first child of the twig, so it starts where the shared-offset
        // part of the stack began.
        twig.insertBefore(marker, twig.firstChild());
        marker.applyStyles(attributes, styles, editor.editor);
        
        //from the split point to the end of range,
        //attach all nodes that hang free to the new span
        HtmlElement lastMoved = null;
        // Every character from the twig's entry offset up to offset is brought under the marker in
        // one of three ways, depending on how deep its parent sits below the twig.
        for (int i=((Integer)leftRange.elementAt(si-1)).intValue(); i<offset; i++)
        {
          CharacterNode leaf = editor.getChar(i);
          HtmlElement leaf_parent = (HtmlElement)leaf.getParent();
          // A character directly in the twig is reparented to the marker.
          if (leaf_parent == twig)
          {
            leaf.setParent(marker);
          }
          else
            if (leaf_parent.getParent() == twig)//cut the leaf's parent from the ancestor chain
            {
              marker.appendChild(twig.removeNode(leaf_parent, false));
              leaf_parent.applyStyles(attributes, styles, editor.editor);
            }
            else
              if (leaf_parent != lastMoved && leaf_parent.isDescendant(twig))
              {//leaf_parent can be wrapped as a whole into span
                TreeNode2 tn = leaf_parent;
                Vector uncommon = new Vector();
                uncommon.addElement(tn);
                boolean isAncestor = false;
                //collect the ancestor chain between twig and leaf_parent
                while (tn.getParent() != twig)
                {
                  tn = tn.getParent();
                  if (tn == marker)//leaf_parent is already inside the span
                  {
                    isAncestor = true;
                    break;
                  }
                  uncommon.insertElementAt(tn, 0);
                }
                if (!isAncestor)
                {
                  marker.appendChild(twig.removeNode((TreeNode2)uncommon.firstElement(), false));
                  
                  for (int j2=0, count=uncommon.size(); j2<count; j2++)
                  {
                    HtmlElement node = (HtmlElement)uncommon.elementAt(j2);
                    node.applyStyles(attributes, styles, editor.editor);
                  }
                  // Consecutive characters of the same parent then skip the chain walk.
                  lastMoved = leaf_parent;
                }
              }              
        }
      }
    }
    else//insertion from the middle of a line
    {
      si = 0;
    }
    return si;
  }
  
  private void closeSpanRange(int endOffset, TreeNode2 spanNode)
  {
    // An empty stack means no range is open, so there is nothing to close.
    if (nodes.getSize() == 0)
      return;
    // eri becomes the deepest stacked element that contains spanNode, the element of the opening
    // tag just met.
    int eri = nodes.getSize()-1;//end range index;  
      
    //search the proper end range index, which is less than the max
    while (eri>=0 && !spanNode.isDescendant((TreeNode2)nodes.elementAt(eri)))
      eri--;    
    // The new tag lies outside the whole stack, so the marker must be finished on its own.
    if (eri<0)
    {                  
      if (marker.getParent() == null)
      {
        TreeNode2 top = (TreeNode2)nodes.getFirst();
        Span block = editor.blocks.findParagraphAt(index);
        // For a paragraph whose getKind() is 6 and whose parent is top, insertMarker places the
        // marker using endOffset; otherwise it is appended to top.
        if (block.getKind() == 6 && top == block.getParent())
          insertMarker(top, endOffset);
        else
          top.appendChild(marker);
        marker.applyStyles(attributes, styles, editor.editor);
        // Every character of [startIndex, endOffset) that canEnclose accepts is reparented to the
        // marker.
        for (int i=startIndex; i<endOffset; i++)
        {
          CharacterNode leaf = editor.getChar(i);
          if (canEnclose(leaf))
            leaf.setParent(marker);
        }
        DocumentUtils.splitListItemsAt(startIndex, index, editor);
      }
      else//the span is already in the tree
      {
        // When the marker is already linked, it can only be merged with a single child span.
        if (mergeIntoPreviousSpan())
          DocumentUtils.splitListItemsAt(startIndex, index, editor);
      }
    }
    else
    {
      // After a chain split, unwrapSpans repositions the marker and copyRange handles the stack
      // from the returned index to eri.
      if (applied)
      {
        int newEri = unwrapSpans(eri, endOffset);
        if (newEri <= eri)
        {
          copyRange(newEri, eri, endOffset, endIndex);
        }          
      }
      else
        if (nodes.getSize()>1 && eri>=1)
          copyRange(1, eri, endOffset, endIndex);
        else//close spans
          if (marker.getParent() == null && startIndex!=endOffset)//no close if the span is already inserted
          {
            // Without a split, the marker is inserted before the child of top that holds spanNode,
            // so that element stays after the span; it is appended when spanNode is outside top.
            // This is skipped for a zero-length range.
            TreeNode2 top = (TreeNode2)nodes.getFirst();
            if (spanNode.isDescendant((TreeNode2)nodes.getFirst()))
            {
              TreeNode2 tn = spanNode;
              while (tn.getParent()!=top)
                tn = tn.getParent();
              top.insertBefore(marker, tn);
            }
            else
              top.appendChild(marker);
            marker.applyStyles(attributes, styles, editor.editor);
            for (int i=startIndex; i<endOffset; i++)
            {
              CharacterNode leaf = editor.getChar(i);
              if (canEnclose(leaf))
                leaf.setParent(marker);
            }
          }
    }
    // All stacks are emptied so that the next range starts from scratch.
    nodes.clear();
    if (oldRange != null)
      oldRange.clear();
    leftRange.clear();
  }

  private boolean containsStyleValue(HtmlElement leaf, String styleKey, String styleValue)
  {
    // Walks from leaf up through its parents. The nearest element that defines styleKey decides
    // the answer, and outer elements are not consulted; the result is false when no element
    // defines it.
    while (leaf != null)
    {
      Rule irule = leaf.getStyle();
      if (irule != null && irule.getProperty(styleKey) != null)
      {
        // A match of the whole value ignores case.
        if (irule.getProperty(styleKey).equalsIgnoreCase(styleValue))
          return true;
        else if (styleKey.equals("text-decoration"))
        {//check whether the final style value is a word combination
          String v = irule.getProperty(styleKey);
          // Comma- and space-separated lists are split here, so each word is matched on its own.
          if (v.indexOf(",")!=-1 || v.indexOf(" ")!=-1)
          {
            // Example: "underline, overline" splits into ["underline", "overline"], so "overline"
            // matches; this word test is case-sensitive.
            String[] values = v.split("[\b\t\n\f\r, ]+");  
            for (int i=0; i<values.length; i++)
              if (values[i].equals(styleValue))
                return true;
          }
        }
        return false;
      }
      leaf = (HtmlElement)leaf.getParent();
    }
    return false;
  }
  
  public boolean applyLineStyle(int offset)
  {
    boolean splittedAncestor = false;
    // Sets the cell bounds and pushes the element chain for offset onto nodes with leftRange
    // entries; returns true when an ancestor chain was split.
    CharacterNode currentChar = editor.getChar(offset);
    TreeNode2 current = currentChar.getParent();
    span = editor.getCellAt(offset);
    index = span.getStart();
    endIndex = span.getEnd();
    
    oldRange = null;
    Map imap = marker.getStyle().getMap();
    String styleKey = (String)imap.keySet().iterator().next();
    String styleValue = marker.getStyle().getProperty(styleKey);
    // An hr, or a character whose nearest definition already has the value, needs no span; the
    // stack is left empty, so callers return the character's own parent.
    if (((HtmlElement)current).getTagName().equals("hr") || containsStyleValue((HtmlElement)current, styleKey, styleValue))
    {
      nodes.clear();
      return false;
    }
    else
    {//one line might be covered by two or more styled components
      CharacterNode previousChar = null;
      //find the last character before offset that is not a newline
      if (offset > index)
      {
        // Skips newlines before offset; the loop stops at index 0 rather than at the cell start.
        int i = offset - 1;
        previousChar = editor.getChar(i);
        while (previousChar.getChar() == 0x0A && i>0)
        {
          previousChar = editor.getChar(--i);
        }
      }
      
      // A tag marker that is not an empty tag (isEmptyTag) starts a range on its own node, with no
      // wrapping.
      if (currentChar instanceof EditSurface && !((EditSurface)currentChar).isEmptyTag())
      {
        nodes.append(current);
        leftRange.append(new Integer(offset));
      }
      else//insert from existing position
      {
        if (previousChar == null)//existing position in an independent range
        {
          // At the start of a cell, a StyledElement parent is pushed alone.
          if (current instanceof StyledElement)
          {
            nodes.append(current);
            leftRange.append(new Integer(offset));
          }
          else//wrap node (and its successors) that is in a span covered line
          {
            // Otherwise the code climbs to the child of the nearest StyledElement, wraps it as the
            // top, and pushes every element from there down to current with the same offset.
            splittedAncestor = true;
            TreeNode2 ancestor = current;
            TreeNode2 topAncestor = current;
            while (!(topAncestor instanceof StyledElement))
            {
              ancestor = topAncestor;
              topAncestor = topAncestor.getParent();
            }
            wrapInSpan((HtmlElement)ancestor, true);
            nodes.append(ancestor);
            leftRange.append(new Integer(offset));
            TreeNode2 node = ancestor;
            // The descent follows firstChild, so it expects each element on the chain to begin
            // with the next one.
            while (ancestor != current)
            {
              ancestor = ancestor.firstChild();
              replaceRecordedNode(node, ancestor);
              node = ancestor;
              wrapInSpan((HtmlElement)ancestor, false);
              nodes.append(ancestor);
              leftRange.append(new Integer(offset));
            }
          }
        }
        else
        if (current instanceof StyledElement || current == previousChar.getParent())
        {//line range is a separate range already
          // Current already forms its own range, or shares the previous character's parent, so it
          // is pushed without wrapping.
          nodes.append(current);
          leftRange.append(new Integer(offset));
        }
        else//line range is in a style range or a part of style range
          if (current.isDescendant(previousChar.getParent()))
          {
            //first ancestor whose parent is an ancestor of the previous character's node
            TreeNode2 ancestor = DocumentUtils.findOutermostSibling(previousChar.getParent(), current, true);
            // Current sits inside the previous character's parent: the outermost element between
            // them is wrapped as the top, unless it is a StyledElement.
            if (!(ancestor instanceof StyledElement))
            {
              wrapInSpan((HtmlElement)ancestor, true);
              nodes.append(ancestor);
              leftRange.append(new Integer(offset));
            }
            TreeNode2 node = ancestor;
            while (ancestor != current)//from next ancestor to the current node
            {
              ancestor = ancestor.firstChild();
              replaceRecordedNode(node, ancestor);
              node = ancestor;
              wrapInSpan((HtmlElement)ancestor, false);
              nodes.append(ancestor);
              leftRange.append(new Integer(offset));
            }
            splittedAncestor = true;
          }
          else
          {
            TreeNode2 ancestor = current;
            TreeNode2 topAncestor = current;
            // Climbs from current until the previous character's parent contains topAncestor;
            // ancestor stays one level below it.
            while (!previousChar.getParent().contains(topAncestor))
            {
              ancestor = topAncestor;
              topAncestor = topAncestor.getParent();
            }
            boolean wasSplit = splittedAncestor;
            // Only a climb of at least one level counts as a split and wraps the outer element.
            if (topAncestor != current)
              splittedAncestor = true;
            if (!(ancestor instanceof StyledElement))
            {
              if (splittedAncestor)
              {
                if (wasSplit)
                  wrapInSpan((HtmlElement)ancestor, false);
                else
                  wrapInSpan((HtmlElement)ancestor, true);
              }
              nodes.append(ancestor);
              leftRange.append(new Integer(offset));
            }
            TreeNode2 node = ancestor;
            while (ancestor != current)
            {
              ancestor = ancestor.firstChild();
              replaceRecordedNode(node, ancestor);
              node = ancestor;
              wrapInSpan((HtmlElement)ancestor, false);
              nodes.append(ancestor);
              leftRange.append(new Integer(offset));
            }
          }
      }
    }
    // prepareRemoval stores this as applied, which selects how the marker is linked.
    return splittedAncestor;
  }
  
  public boolean applySpanStyle(int offset)
  {
    // currentNode is reset because the clone or move steps below set it as the insertion point for
    // later pieces.
    currentNode = null;
    CharacterNode currentChar = editor.getChar(offset);
    HtmlElement current = (HtmlElement)currentChar.getParent();
    // A StyledElement parent, a parent outside the marker's tag, or the absence of a matching
    // ancestor all leave the stack empty and return false.
    if (current instanceof StyledElement)
      return false;
    if (current.hasAncestor(text) || current.getTagName().equals(text))
      ancestor = findStyledAncestor(marker, current);
    else
      return false;
    if (ancestor == null)
    {
      return false;
    }
    
    span = editor.getCellAt(offset);
    index = span.getStart();
    endIndex = span.getEnd();
    
    //one line might be covered by two or more styled components
    CharacterNode previousChar = null; 
    HtmlElement previous = null;
    boolean splittedAncestor = false;
    if (offset > index)
    {//find the last character before offset that is not a newline
      int i = offset - 1;
      previousChar = editor.getChar(i);
      // Unlike applyLineStyle, this scan stops at the cell start.
      while (previousChar.getChar() == 0x0A && i>index)
        previousChar = editor.getChar(--i);
      previous = (HtmlElement)previousChar.getParent();
    }
    else
      previousChar = null;

    HtmlElement stylele = current;
    if (previousChar == null)//offset at new line beginning
    {
      // At a cell start the code climbs from current towards the styled ancestor, stopping early
      // at a StyledElement.
      splittedAncestor = true;
      TreeNode2 ancestor1 = current;//from the current node to the first ancestor satisfying style
      while (!(ancestor1 instanceof StyledElement) && stylele!=ancestor)
      {
        stylele = (HtmlElement)ancestor1;
        ancestor1 = ancestor1.getParent();
      }
      // Unless the ancestor held nothing but the marker's property, a copy without it goes before
      // the ancestor and the ancestor is moved inside that copy.
      if (stylele == ancestor)
      {
        TreeNode2 newAnchor;
        //split node from ancestor chain if style has been changed
        if ((newAnchor = mergeRedundantStyle(marker, ancestor)) != marker)
        {
          ancestor.getParent().insertBefore(newAnchor, ancestor);
          newAnchor.appendChild(ancestor.getParent().removeNode(ancestor, false));//ancestor chain after cut
          ((HtmlElement)newAnchor).applyStyles(attributes, styles, editor.editor);
        }
      }
    }    
    else
    if (previous != current)//different line
    {
      stylele = current;
      if (stylele != ancestor)
      {
        //check from current ancestor to offset
        HtmlElement ancestor1 = current;
        // Climbs from current, pushing each element, until it meets the styled ancestor, the
        // previous character's parent, or an element containing it.
        while (ancestor1 != ancestor && ancestor1 != previous &&
            !(previous!=null && previous.isDescendant(ancestor1)))
        {
          stylele = ancestor1;//node chain breaking point up to offset
          nodes.insertAt(stylele, 0);
          ancestor1 = (HtmlElement)ancestor1.getParent();
        }
        // Reaching the ancestor while the previous character lies outside it means the chain is
        // split here.
        if (ancestor1 == ancestor && previous!=null && !previous.contains(ancestor1))
          splittedAncestor = true;//ancestor chain split
        // Without a split, the reached element is detached from its parent and the chain continues
        // from the element the climb stopped at.
        if (!splittedAncestor && stylele.isDescendant(ancestor1))
        {
           ancestor1.removeNode(stylele, false);
           stylele = ancestor1;
        }
        else
        if (splittedAncestor)
        {
          stylele = ancestor1;
          TreeNode2 newStyle;
          //split node from system styled element if style has been changed
          if ((newStyle = mergeRedundantStyle(marker, ancestor)) != marker)
          {
            ancestor.getParent().insertBefore(newStyle, ancestor);
            newStyle.appendChild(ancestor.getParent().removeNode(ancestor, false));//ancestor chain after cut
            ((HtmlElement)newStyle).applyStyles(attributes, styles, editor.editor);
            stylele = ancestor;
          }
        }
      }
      else
      {
        if (!previous.isDescendant(current))
        {
          splittedAncestor = true;
          TreeNode2 newStyle;
          //split node from ancestor chain if style has been changed
          if ((newStyle = mergeRedundantStyle(marker, ancestor)) != marker)
          {
            ancestor.getParent().insertBefore(newStyle, ancestor);
            newStyle.appendChild(ancestor.getParent().removeNode(ancestor, false));//ancestor chain after cut
            ((HtmlElement)newStyle).applyStyles(attributes, styles, editor.editor);
          }
        }
        
      }
    }
    else//same line range
    {
      stylele = current;
    }
    // Pushes the remaining chain up to the styled ancestor; pushing any element clears the split
    // flag.
    while (stylele != ancestor)//from stylele up to the styled ancestor
    {
      splittedAncestor = false;
      nodes.insertAt(stylele, 0);
      stylele = (HtmlElement)stylele.getParent();
    }
    // nodes[0] is now the styled ancestor, followed by elements down to the character's parent.
    nodes.insertAt(stylele, 0);
    if (nodes.getSize()>1)
    {
      if (!splittedAncestor)
      {//duplicate the chain below the ancestor
        // Without a split, nodes[1..] are cloned into a new chain right after the styled ancestor.
        // Example: [A, B, C] gives B' after A and C' under B', with oldRange [B', C'].
        HtmlElement n2 = (HtmlElement)nodes.elementAt(1);
        this.node = ((TreeNode2)nodes.getFirst()).getParent();
        HtmlElement clonedAncestor = (HtmlElement)n2.clone();
        oldRange = new LinkedObjectList();
        oldRange.append(clonedAncestor);
        this.node.insertBefore(clonedAncestor, ((TreeNode2)nodes.getFirst()).nextSibling());
        currentNode = clonedAncestor;
        clonedAncestor.applyStyles(attributes, styles, editor.editor);
        // Every clone is recorded in oldRange, keeping its size equal to the number of stacked
        // elements below the ancestor.
        for (int i=2; i<nodes.getSize(); i++)
        {
          TreeNode2 node = (TreeNode2)((HtmlElement)nodes.elementAt(i)).clone();
          clonedAncestor.appendChild(node);
          clonedAncestor = (HtmlElement)node;
          oldRange.append(clonedAncestor);
          clonedAncestor.applyStyles(attributes, styles, editor.editor);
        }
      }
      else//move the chain below the ancestor behind it
      {
        TreeNode2 top = ((TreeNode2)nodes.getFirst());
        // With a split, nodes[1] is moved out of the styled ancestor to just after it and becomes
        // currentNode.
        top.getParent().insertBefore(top.removeNode((TreeNode2)nodes.elementAt(1), false), top.nextSibling());
        currentNode = (TreeNode2)nodes.elementAt(1);
        for (int i=1; i<nodes.getSize(); i++)
          ((HtmlElement)nodes.elementAt(i)).applyStyles(attributes, styles, editor.editor);
      }
    }
    return splittedAncestor;
  }

  @Override
  public void prepareRemoval(int offset)
  {
    // startIndex is set after applyLineStyle, so the zero-length checks elsewhere compare against
    // this offset.
    if (modified)
    {
      applied = applyLineStyle(offset);
      startIndex = offset;
      
      if (applied)
      {
        TreeNode2 ancestor;
        TreeNode2 towing;
        Object record;
        ancestor = (TreeNode2)nodes.getFirst();
        // The top element was recorded with the marker as its replacement, so it held only the
        // marker's style; the marker replaces it directly.
        if ((record = records.get(ancestor)) != null && ((SpanRecord)record).replacement == marker)
        {
          ancestor.getParent().replaceChild(marker, ancestor, false);
          marker.applyStyles(attributes, styles, editor.editor);
          for (int i=1; i<=nodes.getSize()-1; i++)
            ((HtmlElement)nodes.elementAt(i)).applyStyles(attributes, styles, editor.editor);
        }
        else
        {
          // Otherwise the top, or its recorded replacement, is swapped for the marker and nested
          // inside it; every stacked element's replacement other than the marker is restyled.
          towing = ancestor;
          if ((record = records.get(towing)) != null)
            towing = ((SpanRecord)record).replacement;
          towing.getParent().replaceChild(marker, towing, false);
          marker.appendChild(towing);
          marker.applyStyles(attributes, styles, editor.editor);
          HtmlElement stylele = null;
          for (int i=0; i<nodes.getSize(); i++)
          {
            if ((record = records.get(nodes.elementAt(i))) != null)
              stylele = ((SpanRecord)record).replacement;
            else
              stylele = (HtmlElement)nodes.elementAt(i);
            if (stylele != marker)
            { 
              stylele.applyStyles(attributes, styles, editor.editor);
            }
          }
        }
      }
      else
      if (nodes.getSize()>1)
      {
        // Without a split, the second stacked element is the one nested in the marker; nodes[0]
        // remains its container.
        TreeNode2 towing = (TreeNode2)nodes.elementAt(1);
        HtmlElement ancestor;
        Object record;
        if ((record = records.get(towing)) != null)
        {
          // A replacement other than the marker is swapped out and nested under the marker.
          if ((ancestor = ((SpanRecord)record).replacement) != marker)
          {
            ((TreeNode2)nodes.getFirst()).replaceChild(marker, ancestor, false);
            marker.appendChild(ancestor);
          }
          else
          {
            // When the replacement is the marker, the marker is inserted before the node held in
            // the record's second field.
            towing = ((SpanRecord)record).originalParent;
            ((TreeNode2)nodes.getFirst()).insertBefore(marker, towing);
          }
        }
        else
        {
          ((TreeNode2)nodes.getFirst()).replaceChild(marker, towing, false);
          marker.appendChild(towing);
        }
        marker.applyStyles(attributes, styles, editor.editor);
        HtmlElement stylele = null;
        for (int i=1; i<nodes.getSize(); i++)
        {
          if ((record = records.get(nodes.elementAt(i))) != null)
            stylele = ((SpanRecord)record).replacement;
          else
            stylele = (HtmlElement)nodes.elementAt(i);
          if (stylele != marker)
          { 
            stylele.applyStyles(attributes, styles, editor.editor);
          }
        }
      }
      // Characters whose parent equals this.node are later resolved to the marker by
      // getTargetNode.
      this.node = marker.getParent();
    }
    else
    {
      startIndex = offset;
      applied = applySpanStyle(offset);
    }
  }
  
  /**
   * Returns the element that the character at index belongs to after the line style is applied.
   */
  public HtmlElement getTargetNode(int index, CharacterNode currentChar)
  {
    // Characters of non-empty tags and newlines keep their own parent; any other character may
    // extend, shorten or restart the stack.
    HtmlElement ancestor = (HtmlElement)currentChar.getParent();
    if (currentChar instanceof EditSurface && !((EditSurface)currentChar).isEmptyTag())
    {
      if (((EditSurface)currentChar).isOpeningTag())
      {
        // An opening tag whose element is not the sole stacked element ends the current span, and
        // a copy of the marker starts a new range at this tag.
        if (nodes.getSize() != 1 || nodes.getFirst() != ancestor)
        {
          closeSpanRange(index, ancestor);
          marker = (HtmlElement)marker.clone();//continue with a copy of the span
          prepareRemoval(index);
        }
        // A tag at the start of the range is moved past, so the span never begins with it.
        if (index == startIndex)
          startIndex++;
      }
      else
        if (index == startIndex)
        {//no range has been covered, forget previous range
          // A closing tag reached before any content discards the stack, so the next character
          // starts a fresh range.
          nodes.clear();
          leftRange.clear();
        }
      return ancestor;
    }
    else
      if (currentChar.getChar() == 0x0A)
        return ancestor;
      else
    {
      HtmlElement v = ancestor;
      // An empty stack is built on demand; if it stays empty, the style needs no change for this
      // character.
      if (nodes.getSize() == 0)//if no range inserted currently, create ranges of node chain 
      {
        prepareRemoval(index);
        if (nodes.getSize() == 0)
        {
          return v;
        }
      }

      boolean isBeforeCurrentRange = false;//beyond the range
      // Characters at or past endIndex lie outside the current cell.
      if (index >= endIndex)
        isBeforeCurrentRange = true;

      Object record = null;
      // Direct children of this.node go into the marker, while recorded elements go to their
      // replacement.
      if (ancestor == this.node)
        v = marker;
      else
      {
        if ((record = records.get(ancestor)) != null)
          v = ((SpanRecord)record).replacement;
      }
      if (ancestor != (TreeNode2)nodes.getLast() || isBeforeCurrentRange)
      {
        // The character is deeper inside the last stacked element, so the stack grows down to its
        // parent.
        if (!isBeforeCurrentRange && ancestor.isDescendant((TreeNode2)nodes.getLast()))
        {
          TreeNode2 oldNode = (TreeNode2)nodes.getLast();
          // findOutermostSibling gives the element under the last stacked node that leads to the
          // character.
          HtmlElement newAncestor = (HtmlElement)DocumentUtils.findOutermostSibling(oldNode, ancestor, true);
          replaceRecordedNode(oldNode, newAncestor);
          nodes.append(newAncestor);
          leftRange.append(new Integer(index));          
          
          TreeNode2 topAncestor;
          HtmlElement anchor;
          // If the marker is not linked yet, it is placed now: it replaces the element or takes
          // its slot and holds it, and all characters from startIndex up to index move into it.
          if (!applied && marker.getParent() == null)
          {
            topAncestor = (TreeNode2)nodes.getFirst();
            anchor = wrapInSpan(newAncestor, true);
            if (anchor == marker)
            {
              newAncestor.getParent().replaceChild(marker, newAncestor, false);
              marker.applyStyles(attributes, styles, editor.editor);
            }
            else
            {
              topAncestor.insertBefore(marker, anchor);
              topAncestor.removeNode(anchor, false);
              marker.appendChild(anchor);
            }
            marker.applyStyles(attributes, styles, editor.editor);
            this.node = topAncestor;
            for (int i=startIndex; i<index; i++)
            {
              CharacterNode leaf = editor.getChar(i);
              if (canEnclose(leaf))
                leaf.setParent(marker);
            }
          }
          else
          {
            // With the marker already placed, a wrapped element hanging directly under this.node
            // is moved inside the marker.
            anchor = wrapInSpan(newAncestor, false);
            if (anchor != marker && anchor.getParent() == this.node)
            {
              this.node.removeNode(anchor, false);
              marker.appendChild(anchor);
            }
          }
          if (anchor != marker)
            anchor.applyStyles(attributes, styles, editor.editor);
          
          //later ancestors are all linear
          HtmlElement oldAncestor = newAncestor;
          // The rest of the chain is followed through firstChild, each element being pushed,
          // reattached and wrapped.
          while (newAncestor != ancestor)
          {
            newAncestor = (HtmlElement)newAncestor.firstChild();
            nodes.append(newAncestor);
            leftRange.append(new Integer(index));
            replaceRecordedNode(oldAncestor, newAncestor);
            oldAncestor = newAncestor;
            anchor = wrapInSpan(newAncestor, false);
            if (anchor != marker)
              anchor.applyStyles(attributes, styles, editor.editor);
          }
          
          if (records.get(ancestor) != null)
            v = ((SpanRecord)records.get(ancestor)).replacement;
        }
        else
          if (nodes.getSize()>0)
          {
            TreeNode2 topAncestor = (TreeNode2)nodes.getFirst();
            int eri = nodes.getSize()-1;//search the proper end range index, which is less than the max
            // Pops stacked elements until one is contained by the character's parent; popped
            // elements also lose their records. Past the cell everything is popped.
            while (eri>=0)
            {
              TreeNode2 oldNode = (TreeNode2)nodes.getLast();
              if (!isBeforeCurrentRange && ancestor.contains(oldNode))
                break;
              if (records.get(oldNode) != null)
              {
                records.remove(oldNode);
              }
              nodes.removeAt(eri);
              leftRange.removeAt(eri);
              eri--;
            }
            // Nothing shared is left, so the current span must be closed before starting again.
            if (eri<0)//close span
            {
              boolean linkDocument = false;
              if (marker.getParent() == null)
              {
                if (isBeforeCurrentRange)
                {
                  //check whether need to link document
                  for (int i=this.index; i<index; i++)
                  {
                    CharacterNode leaf = editor.getChar(i);
                    // The span is linked only if some character from the cell start up to index is
                    // already in the marker, or is content other than a newline and other than a
                    // non-empty tag.
                    if (leaf.getParent().isDescendant(marker) ||
                       (!(leaf instanceof EditSurface) || ((EditSurface)leaf).isEmptyTag()) && leaf.getChar()!='\n')
                    {
                      linkDocument = true;
                      break;
                    }
                  }
                  if (linkDocument)
                  {
                    TreeNode2 nextAncestor = topAncestor;
                    int next = index-1;
                    // Scans forward from index-1 to the first character whose parent differs from
                    // the top, and placeMarker uses that parent and offset.
                    while (nextAncestor == topAncestor && next < endIndex-1)
                      nextAncestor = editor.getChar(next++).getParent();
                    placeMarker(nextAncestor, topAncestor, next);                
                  }
                }
                else
                {
                  // Within the cell, the marker is simply appended to the top.
                  topAncestor.appendChild(marker);
                  linkDocument = true;
                }
                if (linkDocument)
                {
                  // The last character is excluded past the cell, and so is a trailing non-empty
                  // tag. Example: index 12 past the cell gives last 11, and 10 if char 11 is such
                  // a tag, so chars startIndex..9 move.
                  int last = ((isBeforeCurrentRange)?index-1:index);
                  CharacterNode lastLeaf = editor.getChar(index-1);
                  if (lastLeaf instanceof EditSurface && !((EditSurface)lastLeaf).isEmptyTag())
                    last--;
                  for (int i=startIndex; i<last; i++)
                  {
                    CharacterNode leaf = editor.getChar(i);
                    if (canEnclose(leaf))
                      leaf.setParent(marker);
                  }
                  marker.applyStyles(attributes, styles, editor.editor);
                }
              }
              else
                linkDocument = true;
              
              // After linking, a span wrapping a lone span is merged, list items are split at the
              // range start, and a fresh marker copy is taken for the next range.
              if (linkDocument)
              {
                mergeIntoPreviousSpan();
                DocumentUtils.splitListItemsAt(startIndex, this.index, editor);
                marker = (HtmlElement)marker.clone();
              }
              // The stack is rebuilt at index and the character is resolved again against it.
              prepareRemoval(index);
              return getTargetNode(index, currentChar);
            }
            
            
            // The stack still shares an element with the character but stops above its parent, so
            // the missing chain is added.
            if (ancestor != (TreeNode2)nodes.getLast())
            {
              //find the node which is hanging between the last stacked node and ancestor
              TreeNode2 oldNode = (TreeNode2)nodes.getLast();
              ancestor = (HtmlElement)DocumentUtils.findOutermostSibling(oldNode, ancestor, true);
              replaceRecordedNode(oldNode, ancestor);
              HtmlElement wrapped;
              boolean detached = false;
              if (eri == 0 && !applied)
              {
                // At the stack root, before any split, the element is wrapped as the top. If only
                // the marker's style remains and the marker is linked, the element is detached and
                // its first child goes straight into the marker.
                wrapped = wrapInSpan(ancestor, true);
                if (wrapped == marker)
                {
                  if (marker.getParent() != null)
                  {
                    ancestor.getParent().removeNode(ancestor, false);
                    detached = true;
                  }
                  else
                  {
                    ancestor.getParent().replaceChild(marker, ancestor, false);
                    marker.applyStyles(attributes, styles, editor.editor);
                  }
                }
              }
              else
              {
                wrapped = wrapInSpan(ancestor, false);
              }              
              // A wrapped root-level element is moved from nodes[0] into the marker; elsewhere,
              // elements directly under this.node are moved instead.
              if (!applied && eri == 0 && wrapped != marker)
              {
                marker.appendChild(((TreeNode2)nodes.getFirst()).removeNode(wrapped, false));
              }
              else if (wrapped != marker && wrapped.getParent() == this.node)
              {
                this.node.removeNode(wrapped, false);
                marker.appendChild(wrapped);
              }
              if (wrapped != marker)
                wrapped.applyStyles(attributes, styles, editor.editor);
              nodes.append(ancestor);
              leftRange.append(new Integer(index));

              TreeNode2 oldAncestor = ancestor;
              while (ancestor != currentChar.getParent())
              {
                ancestor = (HtmlElement)ancestor.firstChild();
                nodes.append(ancestor);
                leftRange.append(new Integer(index));
                // The first child of a detached element is moved into the marker once; deeper
                // elements are reattached through their records.
                if (detached)
                {
                  marker.appendChild(ancestor.getParent().removeNode(ancestor, false));
                  detached = false;
                }
                else
                {
                  replaceRecordedNode(oldAncestor, ancestor);                 
                }
                oldAncestor = ancestor;
                HtmlElement node = wrapInSpan(ancestor, false);
                if (node != marker)
                  node.applyStyles(attributes, styles, editor.editor);
              }
              if (records.get(currentChar.getParent()) != null)
                v = ((SpanRecord)records.get(currentChar.getParent())).replacement;
            }
            else//current is independent
            {
              // The character's parent is already the last stacked element, so only the marker or
              // a replacement can differ.
              if (currentChar.getParent() == this.node)
                return marker;
              if ((record = records.get(currentChar.getParent())) != null)
                v = ((SpanRecord)record).replacement;
            }
          }
      }
      return v; 
    }
  }

  public HtmlElement updateSpanAfterEdit(int index, CharacterNode currentChar)
  {
    // Used when the style is not being added: it resolves characters against the chain split or
    // cloned by applySpanStyle.
    HtmlElement ancestor = (HtmlElement)currentChar.getParent();
    if (currentChar.getChar() == 0x0A || ancestor.getTagName().equals("hr"))
      return ancestor;
    
    HtmlElement v = ancestor;
    boolean isBeforeCurrentRange = false;
    if (index >= endIndex)
      isBeforeCurrentRange = true;

    // With no stack, only characters inside the marker's tag start one; the recursive call then
    // resolves against the new stack.
    if (nodes.getSize() == 0)//if no range inserted currently, create ranges of node chain 
    {
      if (ancestor.getTagName().equals(text) || ancestor.hasAncestor(text))
      {
        applied = applySpanStyle(index);
        if (nodes.getSize() == 0)
          return ancestor;
        v = updateSpanAfterEdit(index, currentChar);
      }
    }
    else
      if (!isBeforeCurrentRange && ancestor == (TreeNode2)nodes.getLast())
      {
        // Characters directly in the styled ancestor go to its parent, which places them outside
        // that element.
        if (ancestor == this.ancestor)//system style has been updated, just reconnect the chain
        {
          v = (HtmlElement)v.getParent();
        }
        else
          if (oldRange != null && oldRange.getSize()>0 && oldRange.getSize() == nodes.getSize()-1)
          {
            // When the clone chain covers every stacked element below the ancestor, the last clone
            // takes the character.
            v = (HtmlElement)oldRange.getLast();
          }
      }
      else 
        if (!isBeforeCurrentRange && ancestor.isDescendant((TreeNode2)nodes.getLast()))
        {
          HtmlElement newAncestor = (HtmlElement)DocumentUtils.findOutermostSibling((TreeNode2)nodes.getLast(), ancestor, true);
          // With an aligned clone chain, the new branch is moved under the last clone.
          if (oldRange != null && oldRange.getSize()>0 && oldRange.getSize() == nodes.getSize()-1)
          {//just cut the below chain and connect to oldRange head
            ((TreeNode2)oldRange.getLast()).appendChild(((TreeNode2)nodes.getLast()).removeNode(newAncestor, false));
          }
          else
            if (newAncestor.getParent() == (TreeNode2)nodes.getFirst())
            {//insert the prefix freely hanging ancestors
              // Otherwise a branch hanging directly under nodes[0] is moved out to just after
              // currentNode, or after nodes[0], and becomes currentNode, so later branches keep
              // their order.
              TreeNode2 f_top = (TreeNode2)nodes.getFirst();
              if (currentNode == null)
                currentNode = f_top;
              f_top.getParent().insertBefore(f_top.removeNode(newAncestor, false), currentNode.nextSibling());
              currentNode =  newAncestor;
            }
          // The branch and its firstChild chain down to the parent are pushed and restyled; the
          // character keeps its own parent.
          nodes.append(newAncestor);
          newAncestor.applyStyles(attributes, styles, editor.editor);          
          //later ancestors are all linear
          while (newAncestor != ancestor)
          {
            newAncestor = (HtmlElement)newAncestor.firstChild();
            newAncestor.applyStyles(attributes, styles, editor.editor);
            nodes.append(newAncestor);
          }
        }
        else//outer node
        {
          TreeNode2 topAncestor = (TreeNode2)nodes.getFirst();
          int eri = -1;
          if (nodes.getSize()>0)
          {
            eri = nodes.getSize()-1;//search the proper end range index, which is less than the max
            while (eri>=0)
            {
              TreeNode2 oldNode = (TreeNode2)nodes.getLast();
              if (!isBeforeCurrentRange && ancestor.contains(oldNode))
                break;
              nodes.removeAt(eri);//erase end range
              // oldRange is trimmed along with nodes while their sizes stay aligned. Example:
              // sizes 3 and 2 with eri=2 become 2 and 1.
              if (oldRange != null && oldRange.getSize()>0 && oldRange.getSize() == eri)
                oldRange.removeAt(eri-1);//erase end range
              eri--;
            }
          }
          // No stacked element is shared with the character any more.
          if (eri<0)//no common ancestor
          {
            if (applied)
            {
              // After a split, the first stacked element is removed from its parent.
              topAncestor.getParent().removeNode(topAncestor, false);
            }
          
            // A character still inside the marker's tag starts a new stack; one outside it only
            // triggers a list-item split within the cell.
            boolean contour = !ancestor.getTagName().equals(text) && !ancestor.hasAncestor(text);
            
            if (!contour)//styled element
            {
              //step into next level
              applied = applySpanStyle(index);
              if (nodes.getSize() == 0)
                return (HtmlElement)currentChar.getParent();
              v = updateSpanAfterEdit(index, currentChar);
            }
            else
            if (index>0 && !isBeforeCurrentRange)
            {
              DocumentUtils.splitListItemsAt(index, this.index, editor);
              v = (HtmlElement)currentChar.getParent();
            }
          }
          else
          {
            // The same chain extension as above is applied once popping stops above the
            // character's parent.
            if (ancestor != (TreeNode2)nodes.getLast())
            {
              //find the outermost ancestor between the last stacked node and ancestor
              HtmlElement newAncestor = (HtmlElement)DocumentUtils.findOutermostSibling((TreeNode2)nodes.getLast(), ancestor, true);
              if (oldRange != null && oldRange.getSize()>0 && oldRange.getSize() == nodes.getSize()-1)
              {//just cut the below chain and connect to oldRange head
                ((TreeNode2)oldRange.getLast()).appendChild(((TreeNode2)nodes.getLast()).removeNode(newAncestor, false));
              }
              else
                if (newAncestor.getParent() == (TreeNode2)nodes.getFirst())
                {//insert the prefix freely hanging ancestors
                  TreeNode2 f_top = (TreeNode2)nodes.getFirst();
                  if (currentNode == null)
                    currentNode = f_top;
                  f_top.getParent().insertBefore(f_top.removeNode(newAncestor, false), currentNode.nextSibling());
                  currentNode =  newAncestor;
                }
              nodes.append(newAncestor);
              newAncestor.applyStyles(attributes, styles, editor.editor);          
              //later ancestors are all linear
              while (newAncestor != ancestor)
              {
                newAncestor = (HtmlElement)newAncestor.firstChild();
                newAncestor.applyStyles(attributes, styles, editor.editor);
                nodes.append(newAncestor);
              }
            }
            else
            if (ancestor == this.ancestor)//system style
            {
              v = (HtmlElement)v.getParent();
            }
            else
              if (oldRange != null && oldRange.getSize()>0 && oldRange.getSize() == nodes.getSize()-1)
              {//just reconnect the chain
                v = (HtmlElement)oldRange.getLast();
              }               
          }
        }
    return v; 
  }

  @Override
  public HtmlElement createNode(int index, CharacterNode currentChar)
  {
    // The modified flag chooses the path, matching the choice made in prepareRemoval and
    // prepareInsertion.
    if (modified)
      return getTargetNode(index, currentChar);
    else
      return updateSpanAfterEdit(index, currentChar);
  }
  
  public void refreshLineStyle(int offset)
  {
    CharacterNode currentChar = null;
    if (nodes.getSize() == 0)
      return;

    // currentChar stays null at or past the cell end.
    if (offset < endIndex)
      currentChar = editor.getChar(offset);
    
    if (currentChar != null && !(currentChar instanceof CharNode))//content
    {
      // A content character ends the range at offset.
      TreeNode2 top = (TreeNode2)nodes.getFirst();
      TreeNode2 towing = currentChar.getParent();
      if (marker.getParent() == null)
      {
        // A range with no characters yet leaves the tree untouched.
        if (offset == startIndex)//zero-length insertion
          return;
      
        // endOffset advances past characters still directly in the top, and placeMarker uses the
        // first parent that differs.
        int endOffset = offset+1;
        while (towing == top && endOffset<endIndex)
        {
          towing = editor.getChar(endOffset++).getParent();
        }
        
        boolean linkDocument = placeMarker(towing, top, endOffset);      
        marker.applyStyles(attributes, styles, editor.editor);
        
        // The characters from startIndex up to offset, minus a trailing non-empty tag, move into
        // the marker.
        int last = offset;
        CharacterNode lastLeaf = editor.getChar(last-1);
        if (lastLeaf instanceof EditSurface && !((EditSurface)lastLeaf).isEmptyTag())
          last--;
        for (int i=startIndex; i<last; i++)
        {
          CharacterNode leaf = editor.getChar(i);
          if (canEnclose(leaf))
            leaf.setParent(marker);
        }
        // List items are split at the range start, and also at endOffset when placeMarker reported
        // a link.
        DocumentUtils.splitListItemsAt(startIndex, index, editor);
        if (linkDocument)
          DocumentUtils.splitListItemsAt(endOffset, index, editor);
      }
      else
      {
        // Finds the deepest stacked element that is, or contains, the parent of the character at
        // offset.
        int eri = nodes.getSize()-1;//end range index;  
        while (eri>=0 && towing!=nodes.elementAt(eri) && !towing.isDescendant((TreeNode2)nodes.elementAt(eri)))
          eri--;
        if (eri<0)
        {
          // No shared element: the marker is merged if possible, with an extra list split at
          // offset when that happened.
          boolean keyMatched = mergeIntoPreviousSpan();
          DocumentUtils.splitListItemsAt(startIndex, index, editor);
          if (keyMatched)
            DocumentUtils.splitListItemsAt(offset, index, editor);            
        }
        else
        {
          // Without a split, copyRange starts at stack index 1; after a split, it starts where
          // unwrapSpans says, and applied is cleared.
          int newEri = 1;
          if (applied)
          {  
            newEri = unwrapSpans(eri, offset);
            applied = false;
          }
          if (newEri <= eri)
          {
            copyRange(newEri, eri, offset, endIndex);
          }
          mergeIntoPreviousSpan();
          DocumentUtils.splitListItemsAt(startIndex, index, editor);
        }
      }
    }
    else//currentChar is null or CharNode
    {
      // At the cell end, or at a CharNode, the marker is linked if needed and the range is filled.
      if (!applied && marker.getParent() == null)//the span is not linked into the document tree
      {
        if (offset == startIndex)//zero-length insertion
          return;
        
        // A CharNode gets the marker appended to nodes[0]; otherwise placeMarker positions it at
        // offset.
        if (currentChar instanceof CharNode)
          ((TreeNode2)nodes.getFirst()).appendChild(marker);
        else
          placeMarker(editor.getChar(offset).getParent(), (TreeNode2)nodes.getFirst(), offset);

        // The last non-empty tag before offset is excluded, as in getTargetNode.
        int last = offset;
        CharacterNode lastLeaf = editor.getChar(last-1);
        if (lastLeaf instanceof EditSurface && !((EditSurface)lastLeaf).isEmptyTag())
          last--;
        for (int i=startIndex; i<last; i++)
        {
          CharacterNode leaf = editor.getChar(i);
          if (canEnclose(leaf))
            leaf.setParent(marker);
        }

        marker.applyStyles(attributes, styles, editor.editor);
      }
      else
      if (applied && editor.getChar(startIndex).getParent()!=marker)
        mergeIntoPreviousSpan();
      // The list split at the range start is always done on this branch.
      DocumentUtils.splitListItemsAt(startIndex, index, editor);
    }
  }

  public void refreshLegacyStyle(int offset)
  {
    // Ends a range on the unmodified path; an empty stack means none was opened.
    if (nodes.getSize() == 0)
      return;

    if (offset < endIndex)
    {
      CharacterNode currentChar = editor.getChar(offset);
      TreeNode2 top = null;
      if (!(currentChar instanceof CharNode))//content
        top = currentChar.getParent();
      int eri = nodes.getSize()-1;//end range index;  
      
      // The search is skipped for a CharNode, which leaves eri at -1.
      if (top != null)
        while (eri>=0 && top!=nodes.elementAt(eri) && !top.isDescendant((TreeNode2)nodes.elementAt(eri)))
          eri--;
      else
        eri = -1;
      
      if (eri>=0)
      {
        // Stack elements 0..eri are cloned into a chain placed after currentNode, or after
        // nodes[0], and kept in oldRange. Example: [A, B, C] with eri=1 gives A' with B' under it.
        TreeNode2 ancestor = (TreeNode2)nodes.elementAt(0);
        TreeNode2 anchor = ancestor.getParent();
        //duplicate nodes from first range index to eri
        TreeNode2 newAnchor = (TreeNode2)((HtmlElement)ancestor).clone();
        if (oldRange == null)
          oldRange = new LinkedObjectList();
        else
          oldRange.clear();
        oldRange.append(newAnchor);
        if (currentNode == null)
          currentNode = ancestor;
        anchor.insertBefore(newAnchor, currentNode.nextSibling());
        ((HtmlElement)newAnchor).applyStyles(attributes, styles, editor.editor);
        
        for (int i=1; i<=eri; i++)
        {
          TreeNode2 node = (TreeNode2)((HtmlElement)nodes.elementAt(i)).clone();
          newAnchor.appendChild(node);
          newAnchor = node;
          oldRange.append(newAnchor);
          ((HtmlElement)newAnchor).applyStyles(attributes, styles, editor.editor);
        }
        TreeNode2 n_anchor = null;
        int next = offset;
        // Characters from offset onward are handed to adjustNodeChain until it returns null or the
        // cell ends, and offset moves to the first character not adjusted.
        while (next < endIndex)
        {
          CharacterNode leaf = editor.getChar(next);
          n_anchor = DocumentUtils.adjustNodeChain(nodes, oldRange, leaf, n_anchor, editor);
          if (n_anchor == null)
            break;
          next++;
        }
        offset = next;
      }
      else
        if (applied)
        {
          DocumentUtils.splitListItemsAt(startIndex, index, editor);            
        }
    }
    
    if (applied)
    {
      // After a split, the first stacked element is removed from its parent.
      TreeNode2 top = (TreeNode2)nodes.getFirst();
      top.getParent().removeNode(top, true);
    }
    
    
    // A range ending inside the cell clears the stacks and splits list items at the new offset.
    if (offset < endIndex)
    {
      nodes.clear();
      if (oldRange != null)
        oldRange.clear();
      DocumentUtils.splitListItemsAt(offset, index, editor);
    }
  }

  @Override
  public void prepareInsertion(int offset)
  {
    // The same flag that chose the path in prepareRemoval and createNode decides how the range is
    // closed.
    if (modified)
    { 
      refreshLineStyle(offset);
    }
    else
    {
      refreshLegacyStyle(offset);
    }
  }
  
  /**
   * Tells how children of a changed span are reattached. replacement is the element they go under:
   * a trimmed copy, the marker, or the removed span's parent. The second field is the sibling to
   * insert before, or null to append.
   */
  class SpanRecord
  {
    HtmlElement replacement = null;
    TreeNode2 originalParent = null;
    
    SpanRecord(HtmlElement replacement) {
      // Records made this way append children to the replacement.
      this(replacement, null);
    }
    
    SpanRecord(HtmlElement replacement, TreeNode2 originalParent)
    {
      this.replacement = replacement;
      this.originalParent = originalParent;
    }
    
    public HtmlElement getReplacement()
    {
      return replacement;
    }
    
    public TreeNode2 getOriginalParent()
    {
      return originalParent;
    }
  }
}//class SpanStyleEditor
