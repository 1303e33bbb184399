package com.dallator.eop.editor.document.diff;

import java.awt.Point;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableDiffer implements DocumentProcessor  {

  public TableDiffer()
  {
    super();
  }

  public void apply(Document document, String uri) {
    NodeList tables = document.getElementsByTagName("table");
    for (int i=0, imax=tables.getLength(); i<imax;i++) {
      markTable((Element) tables.item(i));
    }
  }


  private static void markTable(Element element)
  {
    // Each section's rows form their own list. Without a tbody, the rows placed directly in the
    // table form one list.
    NodeList theads = childElements(element, "thead");
    if (0<theads.getLength()) 
    {
      for (int i=0, imax=theads.getLength();i<imax;i++) 
      {
        markRows(childElements((Element) theads.item(i), "tr"));
      }
    }
    NodeList tfoots = childElements(element, "tfoot");
    if (0<tfoots.getLength()) 
    {
      for (int i=0, imax=tfoots.getLength();i<imax;i++) 
      {
        markRows(childElements((Element) tfoots.item(i), "tr"));
      }
    }
    NodeList tbodies = childElements(element, "tbody");
    if (0<tbodies.getLength())
    {
      for (int i=0, imax=tbodies.getLength();i<imax;i++) 
      {
        markRows(childElements((Element) tbodies.item(i), "tr"));
      }
    }
  	else
    {
      markRows(childElements(element, "tr"));
    }
  }


  private static RowList childElements(Element parent, String name)
  {
    RowList children = new RowList();
    for (Node n = parent.getFirstChild(); null!=n; n = n.getNextSibling())
    {
      if (n instanceof Element && name.equals(n.getNodeName()))
      {
        children.add(n);
      }
    }
    return children;
  }
  
  
  private static void markRows(NodeList rowlist)
  {
    final int ROW_COUNT=rowlist.getLength();
    Point current=null;
    Point grouprow=null;
    List groups=new ArrayList();
    
    List delete=new ArrayList();
    List insert=new ArrayList();
    
    // per row index, the largest row span found in the cells of that row
    final List ROWSPANS = new ArrayList(rowlist.getLength());
    for (int i=0;i<ROW_COUNT;i++)
    {
      final Element ROW = ((Element) rowlist.item(i));
      
      // Spans are stored with add(index, ...), so rows must be recorded in order with no gap. Rows
      // skipped by jumping to a group's end were already recorded by findRowGroup.
      grouprow = findRowGroup(ROW, rowlist, ROWSPANS, i);
      
      // A group that starts right after the previous one is merged into it. current is the same
      // Point already stored in groups, so raising its end widens that group: groups 2..4 and 5..6
      // become 2..6. A row without marks resets current and ends the merge.
      if (null!=current && null!=grouprow) {
        i=(current.y=grouprow.y);
      } else if (null!=grouprow && 
      		((grouprow.x == grouprow.y) && 
      		(ROW.hasAttribute("rodiff:delete") || ROW.hasAttribute("rodiff:insert"))))
      {
        // A single-row group whose row itself carries an insert or delete mark is not regrouped.
        grouprow=null;
        current=null;
      } else {
        current=grouprow;
        if (null==current)
        {
        	if (ROW.hasAttribute("rodiff:delete"))
          {
            delete.add(new Integer(i));
          } else {if (ROW.hasAttribute("rodiff:insert"))
          {
            insert.add(new Integer(i));
          }}
        	if (null==current) continue;
        }
        // continue after the last row covered by the group
        i=grouprow.y;
        groups.add(grouprow);
      }
    }
    
    if (groups.size()>0)
    {
      Point sequence;
      for (Iterator i=groups.iterator(); i.hasNext();)
      {
        sequence=(Point)i.next();
        markGroup(sequence, rowlist);
      }
    }
  }

  

  /**
   * Returns null when neither the row nor its cells carry an insert or delete mark. Otherwise x
   * and y are the first and last rows tied to it by row spans. Example: row 1 with rowspan 3
   * covers rows 1..3, so for index 2 the result is 1..3.
   */
  private static Point findRowGroup(Element row, NodeList rows, List rowspans, int index)
  {
    Point grouprow=null;
    if (recordRowSpan(row, rowspans, index))
    {
      grouprow=new Point();
      grouprow.x=index;
      grouprow.y=index;
      // first search backward to see if this row 
      // may be contained by a rowspan
      for (int i=index;0<i--;)
      {
        // Comparing against the moving x also catches chains. If row 0 spans 2 rows it reaches row
        // 1, which has become x, so x drops to 0.
        int span = i + ((Integer) rowspans.get(i)).intValue()-1;
        if (span>=grouprow.x)
        {
          // the row starts at the current row
          // or at an earlier one (or both - there
          // may be nested rowspans)
          grouprow.x = Math.min(grouprow.x, i);
          grouprow.y = Math.max(grouprow.y, span);
        }
      }
      // now that the uppermost row index is found,
      // search for the bottom row
      for (int i=index, rowcount=rows.getLength();i<rowcount;i++)
      {
        if (i>grouprow.y) break;
        if (i>=rowspans.size()
            || null==rowspans.get(i))
        {
          // Rows below the current one have no span yet. Recording them here keeps the list in row
          // order.
          recordRowSpan((Element) rows.item(i), rowspans, i);
        }
        int span = i + ((Integer) rowspans.get(i)).intValue()-1;
        grouprow.y = Math.max(grouprow.y, span);
      }
    }
    return grouprow;
  }


  /**
   * Stores the largest rowspan of the row's element children at index, at least 1. Returns whether
   * the row or any cell carries an insert or delete mark. A rowspan of 0 or less leaves 1, and a
   * non-numeric one throws NumberFormatException.
   */
  private static boolean recordRowSpan(Element row, List rowspans, int index)
  {
    final NodeList CELLS = row.getChildNodes();
    int da_max=1;
    int size=CELLS.getLength();

    boolean hasdelta=row.hasAttribute("rodiff:insert")
      || row.hasAttribute("rodiff:delete");

    for (int i=0; i<size; i++)
    {
      Node n= CELLS.item(i);
      if (n instanceof Element)
      {
        Element cell=(Element) n;
        String rowspan=null;
        String attributes;
        // Without a rowspan of its own, a rowspan kept in the cell's former attributes still ties
        // the rows together.
        if (RodiffUtils.hasSpecifiedAttribute(cell, "rowspan"))
        {
          rowspan = cell.getAttribute("rowspan");
        } 
        else if (cell.hasAttribute("rodiff:old-attributes")
                 && 0<=(attributes=cell.getAttribute("rodiff:old-attributes")).indexOf("rowspan"))
        {
          // build and maintain a separate attribute collection here
          // because its quite possible the rowspan
          // attribute was set in the cell and that value should
          // not be overwritten
          Map collection = new HashMap();
          RodiffUtils.updateAttributeMap(attributes, collection, true);
          rowspan =(String) collection.get("rowspan");
        }
        else
        {
          rowspan=null;
        }
        if (null!=rowspan && 0<rowspan.trim().length())
        {
          da_max=Math.max(da_max, Integer.parseInt(rowspan));
        }
        if (hasdelta==false)
        {
          hasdelta=cell.hasAttribute("rodiff:insert")
            || cell.hasAttribute("rodiff:delete");
        }
      }
    }
    rowspans.add(index, new Integer(da_max));
    return hasdelta;
  }



  /**
  * Marks clones of the group's former rows as deleted and the
  * group's current rows as inserted, in two consecutive groups.
  */
  private static void markGroup(Point seq, NodeList ROWS)
  {
    final List NEWROWS = new ArrayList();
    final List ROWLIST = new ArrayList();
    final Node ROW0 = ROWS.item(seq.x);
    final Node SECTION = ROW0.getParentNode();

    
    // collect clones of all rows that were not inserted;
    // rows marked as deleted are taken out of the table
    Element row;
    // Clones go before the group's first row. If that row is deleted, the insertion point moves to
    // its next element sibling, and again for each following deleted row.
    Node afterboundary=ROW0;
    for (int i=seq.x; i<=seq.y;i++)
    {
      row = (Element) ROWS.item(i);
      ROWLIST.add(row);
      // Inserted rows stay in the insert group and get no clone.
      if (row.hasAttribute("rodiff:insert"))
      {
        continue;
      }
      else if (row.hasAttribute("rodiff:delete"))
      {
        if (afterboundary==row)
        {
          Node next=row.getNextSibling();
          while (null!=next && !(next instanceof Element))
          {
            next=next.getNextSibling();
          }
          afterboundary=next;
        }
        // Deleted rows leave the table and fall through to be cloned, so they appear only in the
        // delete group.
        Node parent=row.getParentNode();
        parent.removeChild(row);
        ROWLIST.remove(row);
      }
      NEWROWS.add(row.cloneNode(true));
    }
    
    
    Node parent=SECTION;
    
    Iterator i=NEWROWS.iterator();
    Node nu;
    while (i.hasNext())
    {
      nu=(Node)i.next();
      // Every clone goes before the same boundary, so the clones keep the original row order.
      parent.insertBefore(nu, afterboundary);
    }

    // clean up the cloned table cells before they're marked as deleted
    normalizeCells(NEWROWS);

    // the clones form one delete group, the remaining rows the following insert group
    final long GROUP_INDEX=nextGroupId(ROWLIST);
    // The insert group always takes the id after the delete group: for id 7 the clones get group 7
    // and the remaining rows group 8.
    final String GROUP = String.valueOf(GROUP_INDEX);
    final String NEW_GROUP = String.valueOf(GROUP_INDEX+1L);
    
    i=NEWROWS.iterator();
    while (i.hasNext())
    {
      nu=(Node) i.next();
      
      ((Element) nu).setAttribute("rodiff:delete", "true");
      if (null=="rodiff:group")
      {
        ((Element) nu).setAttribute("rodiff:index", GROUP);
      }
      else
      {
        ((Element) nu).setAttribute("rodiff:group", GROUP);
      }
    }

    i=ROWLIST.iterator();
    while (i.hasNext()) 
    {
      row = (Element) i.next();
      
      row.setAttribute("rodiff:insert", "true");
      if (null=="rodiff:group")
      {
        row.setAttribute("rodiff:index", NEW_GROUP);
      }
      else
      {
        row.setAttribute("rodiff:group", NEW_GROUP);
      }
    }
  }



  /**
   * Returns the last row of the latest group ending above row, or -1 when row lies inside a group
   * or no group precedes it. Groups must be sorted by start row. With groups 0..1 and 4..6, row 3
   * gives 1 and row 5 gives -1.
   */
  private static int findPreviousGroupEnd(int row, List GROUPS)
  {
    int position=-1;
    Iterator group=GROUPS.iterator();
    Point sequence;
    while (group.hasNext())
    {
      sequence=(Point) group.next();
      if (sequence.x>row)
      {
        break;
      }
      else if (sequence.x<=row && sequence.y>=row)
      {
        // the row is part of another group
        position=-1;
        break;
      }
      else
      {
        position=sequence.y;
      }
    }
    return position;
  }


  /**
   * Grows by one the rowspan of each cell reaching the row at from, or formerly reaching it and
   * now ending right above it. It then drops rowspan from the cell's old and new attribute
   * records. With ignore set, no count changes; only the records are cleaned. rowspans needs an
   * entry for every row visited.
   */
  private static void adjustRowSpans(NodeList rows, int from, int to, List rowspans, boolean ignore)
  {
    // walk upward from the row above 'from' down to the row after 'to',
    // adjusting the cells whose row span reaches the changed row
    Node row;
    Node next;
    Element cell;
    int deleteBoundary=from-1;
    int terminationBoundary=to;
    for (int r=from-1; r>terminationBoundary; r--)
    {
      if (r+((Integer) rowspans.get(r)).intValue()-1 < deleteBoundary)
      {
        // the row does not extend to the newly inserted row
        continue;
      }
      row = rows.item(r);
      next = row.getFirstChild();
      while (null!=next)
      {
        if (next instanceof Element)
        {
          cell=(Element) next;
          if (RodiffUtils.hasSpecifiedAttribute(cell, "rowspan"))
          {
            boolean adjust=false;
            if (!ignore)
            {
              // a) the row span covers the row at 'from'
              // b) the row span ends right above it, but the
              //    former row span did cover it
              int rowspan=Integer.parseInt(cell.getAttribute("rowspan"));
              // For r=2 and rowspan 3 the cell ends at row 4; with from=4 the rowspan becomes 4.
              int last = r + rowspan - 1;
              if (last>=from)
              {
                rowspan+=1;
                cell.setAttribute("rowspan", String.valueOf(rowspan));
                adjust=true;
              }
              else if (last==from-1)
              {
                String olds=null;
                String attribute=null;
                if (cell.hasAttribute("rodiff:old-attributes")
                    && 0<=(attribute=cell.getAttribute("rodiff:old-attributes")).indexOf("rowspan"))
                {
                  // build and maintain a separate attribute collection here
                  // because its quite possible the rowspan
                  // attribute was set in the cell and that value should
                  // not be overwritten
                  Map collection = new HashMap();
                  RodiffUtils.updateAttributeMap(attribute, collection, true);
                  olds=(String) collection.get("rowspan");
                  if (null!=olds &&
                      r+Integer.parseInt(olds)-1 >= from) 
                  {
                    rowspan+=1;
                    cell.setAttribute("rowspan", String.valueOf(rowspan));
                    adjust=true;
                  }
                }
              }
            }
            if (adjust || ignore)
            {
              StringWriter writer=new StringWriter();
              if (cell.hasAttribute("rodiff:old-attributes"))
              {
                String attributes = cell.getAttribute("rodiff:old-attributes");
                if (attributes.length()>0) 
                {
                  RodiffUtils.writeAttributesExcept(attributes, "rowspan", writer);
                  cell.setAttribute("rodiff:old-attributes", writer.toString());
                }
              }
              if (cell.hasAttribute("rodiff:new-attributes"))
              {
                writer=new StringWriter();
                String attributes = cell.getAttribute("rodiff:new-attributes");
                if (attributes.length()>0) 
                {
                  RodiffUtils.writeAttributesExcept(attributes, "rowspan", writer);
                  cell.setAttribute("rodiff:new-attributes", writer.toString());
                }
              }
            }
          }
        }
        next = next.getNextSibling();
      }
    }
  }

  
  /**
   * Applies the change element handling to every element of the
   * list, without collecting group indices.
   */
  private static void normalizeCells(List cells)
  {
    for (int i=0;i<cells.size();i++)
    {
      if (cells.get(i) instanceof Element)
      {
        RodiffUtils.applyChangeElement((Element) cells.get(i), false, null);
      }
    }
  }

  
  /**
   * Returns slot 0 of the pair filled by applyChangeElement over the list's elements. It stays -1
   * when nothing sets it.
   */
  private static long nextGroupId(List rows)
  {
    final long[] GROUP_MINMAX = new long[]{-1, -1};
    for (int i=0;i<rows.size();i++)
    {
      if (rows.get(i) instanceof Element)
      {
        RodiffUtils.applyChangeElement((Element) rows.get(i), true, GROUP_MINMAX);
      }
    }
    return GROUP_MINMAX[0];
  }

  
  /**
   * Wraps a live row list. The length is fixed when the list is built. Each node is cached the
   * first time its index or a higher one is read, so indices already read keep returning the same
   * row while markGroup inserts clones and removes rows.
   */
  private static class RowList
    extends ArrayList
    implements NodeList
  {
    int declaredLength = -1;
    NodeList source = null;
    
    RowList()
    {
      super();
    }
    
    RowList(NodeList source) 
    {
      super();
      declaredLength=source.getLength();
      this.source=source;
    }
    
    public int getLength()
    {
      if (null==source)
      {
        return this.size();
      }
      else
      {
        return declaredLength;
      }
    }
    
    public Node item(int index)
    {
      if (index>=this.size())
      {
        Node current=null;
        for (int i=this.size();i<=index;i++)
        {
          current=source.item(i);
          this.add(current);
        }
        return current;
      }
      else
      {
        return (Node) this.get(index);
      }
    }
  }
}
