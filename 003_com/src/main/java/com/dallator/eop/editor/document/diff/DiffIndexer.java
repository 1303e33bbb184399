/*
 * Renumbers diff change marks and marked elements by their position in document order and gives
 * related elements a shared group id. apply gathers nodes into a one-based list and may first take
 * 'unchanged' marks inside skipped tags out of it (stripUnchangedMarks). It then reads each node's
 * stored number and grouping key into a map (indexNodes), and finally rewrites numbers and groups
 * from that map (renumberNodes). Nodes sharing a key are tied together by one GroupMap that is the
 * map value of each of them; renumberNodes records positions into it and writes the smallest as
 * rodiff:group. All three passes walk the list from its end down to slot 1, so removing slot i
 * never shifts a node still to be visited.
 */
package com.dallator.eop.editor.document.diff;

import com.dallator.eop.editor.document.HtmlTags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Settings are fixed by the constructor and only read during apply, which implements
 * DocumentProcessor.
 */
public class DiffIndexer 
	implements DocumentProcessor 
{
	/**
	 * Left shift that turns a node's list slot into its index: with the default 0, slot 5 gives 5;
	 * with 2, it gives 20.
	 */
	private int indexShift;
  /**
   * Null unless the two-argument constructor is used, so only that constructor lets the stripping
   * pass run.
   */
  private Collection skipTags;
  /**
   * Stripping runs only when this is above zero; its FLAG_STRIP_TEXT bit also decides whether
   * stripped marks have their text rewritten.
   */
  private long groupThreshold;
  
  public DiffIndexer()
  {
    super();
  }
  
  public DiffIndexer(int indexShift)
  {
    super();
    this.indexShift = indexShift;
  }
  
  public DiffIndexer(Collection skipTags, long groupThreshold)
  {
    super();
    this.groupThreshold = groupThreshold;
    this.skipTags = skipTags;
    
    // captions and titles are always skipped
    skipTags.add("caption");
    skipTags.add("title");
  }

  /**
   * Bits tested against groupThreshold: FLAG_STRIP_TEXT is 4 >> 1 = 2, so a threshold of 3 strips
   * marks and rewrites their text, while 4 strips them from the list only.
   */
  public final static long FLAG_KEEP = 4;
	public final static long FLAG_STRIP_TEXT = FLAG_KEEP >> 1;
  public final static boolean ENABLED = true;

  /**
   * Sentinels compared by identity and never equal to a Long: NO_INDEX is a node with no readable
   * number, NOT_INDEXABLE a mark with an unknown keyword or an unparsable number.
   */
  private final static Object NO_INDEX = Boolean.TRUE;
  private final static Object NOT_INDEXABLE = Boolean.FALSE;
  
  public void apply(Document document, String uri) {
		if (ENABLED && null != "rodiff:group") {

      ArrayList nodes=new ArrayList();
      nodes.add(null);  // index 0 stays empty, the node list is one based
      
      RodiffUtils.collectMatching(document.getDocumentElement(), nodes, null);
      
      // drop 'unchanged' marks inside skipped tags from the node list
      if (0L < this.groupThreshold && null != this.skipTags)
      {
        // Runs before indexing, so removed marks take no slot and the nodes after them are
        // numbered one lower.
        stripUnchangedMarks(nodes, this.skipTags, this.groupThreshold);
      }
      
  		if (nodes.isEmpty()) return;

      // Null when no node got an entry; then nothing is rewritten.
      final Map indices = indexNodes(nodes);

      if (null != indices)
      {
    		renumberNodes(nodes, indices);
      }
	  }
  }


  /**
   * Gives each node the position i << indexShift and rewrites only those whose stored number
   * differs. Group members feed their positions into their shared GroupMap, and the final loop
   * turns each group's result into rodiff:group attributes.
   */
  private void renumberNodes(ArrayList nodes, Map indices)
  {
    int index;    
    long position;
    String value;
    boolean match;
    boolean bogus;
    boolean skip;

    // the last title element in document order
    Element title=null;  
    // every title renumbered so far
    ArrayList titles=new ArrayList();

    GroupMap groups;
    StringBuffer buffer;
    
    // Runs from the last slot down to 1, skipping the empty slot 0.
    for (int i=nodes.size();0<--i;)
    {
      groups = null;
      // Slot 3 with indexShift 2 gives position 12 and value "12".
      position = i << this.indexShift;
      value=String.valueOf(position);
      final Node n=(Node)nodes.get(i);
      Object object=null;
      // For a grouped node the map value is the GroupMap, and the node's own stored number is
      // looked up inside it, where indexNodes kept it.
      if (null!=indices
          && null!=(object=indices.get(n))
          && object instanceof GroupMap)
      {
        groups=(GroupMap)object;
        object=groups.get(n);
      }
      bogus = object == NO_INDEX;
      skip = object == NOT_INDEXABLE;
      // match holds only when the stored number already equals the new position; sentinels never
      // match.
      match = !bogus && !skip && (position==((Number)object).longValue());

      buffer=null;
      
      switch (n.getNodeType())
      {
        case Node.ELEMENT_NODE :
        {
          final Element element = ((Element)n);
          {
            Attr indexAttr=null;
            if (!match)
            {
              // An element with an existing rodiff:index attribute just has it updated, and the
              // title handling below runs only for elements lacking one.
              if (null != (indexAttr=((Element)n).getAttributeNode("rodiff:index")))
              {
                indexAttr.setNodeValue(value);
              }
              else
              {
                boolean capture=false;
                Element previousTitle=null;
                final String name = element.getNodeName();
                // Walking backward, the first title met is the last in document order; title keeps
                // that one, while titles collects each title seen.
                if ("title".equals(name))
                {
                  capture = true;
                  previousTitle = title;
                  if (null == title)
                  {
                    title = element;
                  }
                  titles.add(element);
                }
                // A title handled here leaves whatever group indexNodes found: its group attribute
                // and map entries are dropped, and groups is cleared so it records no position.
                if (capture)
                {
                  element.removeAttribute("rodiff:group");
                  indices.remove(n);
                  if (null!=groups)
                  {
                    groups.remove(n);
                    groups=null;
                  }
                }
                final String group=value;
                element.setAttribute("rodiff:index",value);
                // From the second title met onward, all collected titles get the current index as
                // group; later iterations overwrite it, so they end with the index of the first
                // title in document order.
                if (null!=previousTitle)
                {
                  // all titles share one group
                  for (Iterator t=titles.iterator();t.hasNext();)
                  {
                    ((Element)t.next()).setAttribute("rodiff:group", group);
                  }
                }
              }
            }
          }
          if (null!=groups)
          {
            // Element positions are recorded with the mark flag false, which widens the group's
            // range.
            groups.recordIndex(position, false);
          }
        }
        // Elements are finished here; the text handling below is only for marks.
        continue;
        case Node.COMMENT_NODE :
        case Node.CDATA_SECTION_NODE :
        break;
        case Node.PROCESSING_INSTRUCTION_NODE :
        {
          // A processing instruction keeps keyword and number in its target and the text in its
          // data, so the target is held in buffer.
          buffer=new StringBuffer();
          final String target=((ProcessingInstruction) n).getTarget();
          if (null!=target && 0<target.length())
          {
            buffer.append(target);
          }
        }
        break;
        // Other node types are left untouched.
        default:
        continue;
      }

      String remark = n.getNodeValue();
      String text;
      String kind;
      if (skip)
      {
        // the whole mark becomes the text of an 'unchanged' mark
        if (!match)
        {
          // For a processing instruction, target and data are joined with a space, or the target
          // stands alone when the data is empty.
          if (null==buffer)
          {
            text=remark;
          }
          else
          {
            if (null!=remark && 0<remark.length())
            {
              buffer.append(' ').append(remark);
            }
            text=buffer.toString();
          }
        }
        else
        {
          text=null;
        }
        kind="unchanged";
      }
      else
      {
        if (null!=buffer)
        {
          text=remark;
          remark = buffer.toString();
        }
        else if (match==false)
        {
          // The text is everything after the first space: 'insert3 foo bar' gives 'foo bar'. With
          // no space indexOf gives -1, the increment makes it 0, and the text is empty.
          index=remark.indexOf(' ');
    
          if (0>index++)
          {
            text="";
          }
          else
          {
            text=remark.substring(index);
          }
        }
        else
        {
          text=null; 
        }

        // A mark starting with none of the three keywords is treated as 'unchanged'.
        if (remark.startsWith("unchanged"))
        {
    			kind="unchanged";
        }
        else if (remark.startsWith("insert"))
        {
    			kind="insert";
        }
  			else if (remark.startsWith("delete"))
        {
    			kind="delete";
        }
        else
        {
          kind="unchanged";
        }
      }
      
      if (!match) 
      {
        if (null==buffer)
        {
          // Comment or CDATA text is rebuilt as keyword, new index, space, text: 'delete7 gone' at
          // position 3 becomes 'delete3 gone'.
          final StringBuffer b=new StringBuffer(kind.length() + value.length() + text.length() + 2);
          b.append(kind).append(value).append(' ').append(text);
          n.setNodeValue(b.toString()); 
        } 
        else 
        {
          // DOM gives no way to change a processing instruction's target, so a new one with
          // keyword plus index as target and the old text as data takes the node's place.
          buffer.setLength(0);
          buffer.append(kind).append(value);

          Document doc = n.getOwnerDocument();

          ProcessingInstruction dot = doc.createProcessingInstruction(buffer.toString(), text);
          Node parent=n.getParentNode();
          parent.insertBefore(dot, n);
          parent.removeChild(n);
        }
      }
      // Handled marks leave the index map, so the cleanup loop works on the remaining entries and
      // filters those to elements.
      if (null==groups)
      {
        indices.remove(n);
      }
      else if (kind=="unchanged")
      {
        groups.remove(n);
        indices.remove(n);
      }
      else
			{
        groups.recordIndex(position, true);
			}
    }

    // finally, clean up found groups
    if (!indices.isEmpty())
    {
      Iterator i;
      for (i=indices.entrySet().iterator();i.hasNext();)
      {
        Map.Entry pair=(Map.Entry) i.next();
        final Node object = (Node) pair.getKey();
        // Entries that are not elements are left as they are.
        if (object.getNodeType() != Node.ELEMENT_NODE)
        {
          continue;
        }
        else if (!((pair.getValue()) instanceof GroupMap))
        {
	        ((Element)object).removeAttribute("rodiff:group");
          continue;
        }
        GroupMap gg=(GroupMap)pair.getValue();
        // All members of a group share one GroupMap, which is cleared after its first member is
        // handled, so the other members arrive here and are skipped.
        if (gg.isEmpty())
        {
          continue;
        }
        else if (1<gg.size())
        {
          // The group id is the smallest recorded position; NO_VALUE means no member recorded one,
          // so the attribute is removed instead.
          final long id=gg.getMinIndex();
          final String groupIndex=(Long.MIN_VALUE==id)?null:String.valueOf(id);
          for (Iterator iterator=gg.keySet().iterator();iterator.hasNext();)
          {
            final Object o=iterator.next();
            if (o instanceof Element)
            {
              final Element e=(Element)o;
              if (null!=groupIndex)
              {
                e.setAttribute("rodiff:group",groupIndex);
              }
              else
              {
                e.removeAttribute("rodiff:group");
              }
            }
          }
        }
        else
        {
	        ((Element)object).removeAttribute("rodiff:group");
        }
        gg.clear();
      }
      indices.clear();
    }
  }

  
  /**
   * Takes 'unchanged' marks out of the list when they sit under a title, or under another skip tag
   * with a body element above it. Other marks stay, and with the FLAG_STRIP_TEXT bit the removed
   * marks are also rewritten.
   */
  private final static void stripUnchangedMarks(ArrayList nodes, Collection skiptags, long threshold) 
  {
    int nodecount=nodes.size();
    Node n;
    Node anc;
    Node previous;
    Node parent;
    // The backward walk lets nodes.remove(i) run without shifting slots not yet visited.
    for (int i=nodecount;0<--i;)
    {
      n=(Node)nodes.get(i);
      String remark=null;
      previous=null;  
      switch(n.getNodeType())
      {
        case Node.PROCESSING_INSTRUCTION_NODE :
          // previous is set only for processing instructions, which is how the rewrite below tells
          // the two kinds apart.
          previous=(ProcessingInstruction) n;
          remark=((ProcessingInstruction) n).getTarget();
        break;
        case Node.COMMENT_NODE :
        case Node.CDATA_SECTION_NODE :
          remark=n.getNodeValue();
        break;
        default:
        continue;
      }
      if (remark.startsWith("unchanged"))
      {
        // find the closest ancestor that is a skipped tag
        anc=n;
        // Stops at the nearest ancestor named in skiptags; if there is none, the walk runs past
        // the root and anc ends null.
        while(null!=(anc=anc.getParentNode()))
        {
          String name=anc.getNodeName();
          if (skiptags.contains(name))
          {
            // A title ancestor qualifies at once; anc is set back to the mark itself, which serves
            // only as a non-null flag.
            if ("title".equals(name))
            {
              anc=n;
              break;
            }
            else 
            {
              // Any other skip tag qualifies only if a body element lies above it; otherwise this
              // walk ends with anc null.
              while(null!=(anc=anc.getParentNode()))
              {
                if (HtmlTags.BODY.equals(anc.getNodeName()))
                {
                  // anc is not null, but skip the following condition
                  anc=n;
                  break;
                }
              }
              break;
            }
          }
        }
        if (null==anc)
        {
          // not inside a skipped tag (or that tag is outside the body)
          continue;
        }
        // With FLAG_STRIP_TEXT the keyword and index go. A comment "unchanged3 hello world" keeps
        // "hello world". A processing instruction is replaced by one whose target is the first
        // word of its data and whose data is the rest, or removed when no such word exists.
        if (0L<(threshold & FLAG_STRIP_TEXT))
        {
          // strip out the unchanged keyword
          if (null!=previous)
          {
            // replace the node
            String old=previous.getNodeValue();
            String head;
            String tail;
            int space=old.indexOf(' ');
            if (0>space)
            {
              head=old;
              tail="";
            }
            else
            {
              head=old.substring(0,space);
              tail=old.substring(space+1, old.length());
            }
            Document doc = previous.getOwnerDocument();
      
            parent=previous.getParentNode();
            if (0<head.length())
            {
              ProcessingInstruction instruction = doc.createProcessingInstruction(head, tail);
              parent.insertBefore(instruction,previous);
            }
            parent.removeChild(previous);
          }
          else
          {
            String old=remark;
            int space=old.indexOf(' ');
            if (0>space)
            {
              // A comment without a space holds only keyword and index, so it is emptied.
              n.setNodeValue("");
            }
            else
            {
              final String tail=old.substring(space+1,old.length());
              n.setNodeValue(tail);
            }
          }
        }
        // The mark leaves the list whether or not its text was rewritten, so it gets no new index.
        nodes.remove(i);
      }
    }
  }

  
  /**
   * Maps each listed node to its stored number as a Long, or to a sentinel. Nodes sharing a
   * grouping key get one common GroupMap as their value, and that GroupMap holds each member's
   * former value.
   */
  private final static Map indexNodes(ArrayList nodes)
  {
    final Map mapping = new HashMap((nodes.size()<<1));
    final Map minimap = new HashMap((nodes.size()<<1));
    
    int nodecount=nodes.size();
    for (int i=nodecount;0<--i;)
    {
      Node n=(Node)nodes.get(i);
      String index=null;
      Long go=null; 
      // -1 means no end position yet; a processing instruction sets it to its target length, so
      // the number runs to the target's end.
      int putindex=-1;
      
      switch (n.getNodeType())
      {
        case Node.ELEMENT_NODE :
        {
          Attr attrNode;
          String attribute;
          if (null!=(attrNode=((Element) n).getAttributeNode("rodiff:index"))
              && null!=(attribute=attrNode.getNodeValue())
              && 0<attribute.length())
          {
            try
            {
              final long l=Long.parseLong(attribute);
              // For an element the parsed index is also the grouping key, unless a valid
              // rodiff:group below replaces it.
              go = new Long(l);
              mapping.put(n, go);
            }
            catch (NumberFormatException x)
            {
              mapping.put(n, NO_INDEX);
            }
          }
          else
          {
            mapping.put(n, NO_INDEX);
          }
          // An unparsable group value leaves the key as it was: the index, or null when there was
          // none.
          if (null!=(attrNode=((Element) n).getAttributeNode("rodiff:group"))
              && null!=(attribute=attrNode.getNodeValue())
              && 0<attribute.length())
          {
            try
            {
              final long l=Long.parseLong(attribute);
              go = new Long(l);
            }
            catch (NumberFormatException x)
            {
            }
          }
        }
        break;
        case Node.PROCESSING_INSTRUCTION_NODE :
          // the target carries the change type and the index
          index = ((ProcessingInstruction) n).getTarget();
          putindex = index.length();
        // Processing instructions fall through to share the keyword parsing.
        case Node.CDATA_SECTION_NODE :
        case Node.COMMENT_NODE :
        {
          if (0>putindex)
          {
            index = n.getNodeValue();
          }
          int del = -1;
          // del is the keyword length, where the number starts; it stays -1 for an empty value or
          // an unknown keyword.
          if (null!=index && 0<index.length())
          {
            if (index.startsWith("unchanged"))
            {
              del = "unchanged".length();
            }
            else if (index.startsWith("insert"))
            {
              del = "insert".length();
            }
            else if (index.startsWith("delete"))
            {
              del = "delete".length();
            }
          }
          if (0>del)
          {
            mapping.put(n, NOT_INDEXABLE);
          }
          else
          {
            // For comments the number ends at the first space after the keyword, or at the end:
            // 'insert12 new text' gives del 6, putindex 8 and the number 12. A target 'delete7'
            // gives putindex 7 and the number 7.
            if (0>putindex && 0>(putindex=index.indexOf(' ', del)))
            {
              putindex=index.length();
            }
            if (del>=putindex)
            {
              // the mark carries no index
              mapping.put(n, NO_INDEX);
            }
            else
            {
              try
              {
                final long l=Long.parseLong(index.substring(del, putindex));
                go = new Long(l);
                mapping.put(n, go);
                // Marks never serve as grouping keys, so go is cleared after use.
                go=null;
              }
              catch (NumberFormatException x)
              {
                mapping.put(n, NOT_INDEXABLE);
              }
            }
          }
        }
        break;
        default:
        break;
      }
      
      // minimap maps each key to its first node, and to a GroupMap once a second node shares the
      // key.
      if (null!=go)
      {
        Object object = minimap.get(go);
        if (null==object)
        {
          minimap.put(go, n);
        }
        else if (object instanceof GroupMap)
        {
          // mapping.put returns the node's former value, which goes into the GroupMap while the
          // node's map entry now points to the group.
          GroupMap readmapping;
          (readmapping=((GroupMap)object)).put(n, mapping.put(n, readmapping));
        }
        else
        {
          { // populate a new group map
            // The first node is moved into the new group the same way, so both members keep their
            // own numbers there.
            GroupMap m=new GroupMap();
            minimap.put(go, m);
            m.put(object, mapping.put(object, m));
            m.put(n, mapping.put(n, m));
          }
        }
      }
    }
    minimap.clear();
    // Null tells apply to skip renumbering.
    return mapping.isEmpty() ? null : mapping;
  }

  
  
  /**
   * Maps group members to their former values and tracks the range of positions recorded for the
   * group during renumbering.
   */
  private static class GroupMap
    extends HashMap
  { 
    public final static long NO_VALUE = Long.MIN_VALUE;

    private long minIndex = NO_VALUE;
    /** Highest recorded index; reset to NO_VALUE once a change mark
      * has been recorded, which stops further updates.
      */
    private long maxIndex = NO_VALUE;
  
    long getMinIndex()
    {
      return this.minIndex;
    }

    /**
     * bogus is true for change marks and false for elements. While only element positions arrive,
     * minIndex and maxIndex track their range; the first mark sets minIndex to its position and
     * resets maxIndex, after which every call is ignored. Walking backward, elements at 12 and 8
     * give a minimum of 8, and a mark at 4 then fixes it at 4. If the first call is a mark,
     * maxIndex never leaves NO_VALUE and later calls change nothing.
     */
    void recordIndex(long position, boolean bogus)
    {
      if (Long.MIN_VALUE==this.minIndex)
      {
        this.minIndex=position;
        if (!bogus) 
        { 
          this.maxIndex=position;
        }
      }
      else if (Long.MIN_VALUE!=maxIndex)
      {
        if (bogus)
        {
          maxIndex=Long.MIN_VALUE;
          this.minIndex=position;
        }
        else if (this.minIndex>position)
        {
          this.minIndex=position;
        }
        else if (this.maxIndex<position)
        {
          maxIndex=position;
        }
      }
    }
  }
}
