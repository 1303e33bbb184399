package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.StyleRule;
import com.dallator.eop.editor.document.changes.Change;
import com.dallator.eop.editor.document.nodes.DocumentNode;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.view.EditorView;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

public class TableGrid
   implements Cloneable {

   public static final String[] tableTags = {"","","",""};


   static final String FULL_WIDTH = "100%";
   static final String DEFAULT_SPACING = "20";

   public static final int ALIGN_LEFT = 1;
   public static final int ALIGN_DEFAULT = 1;
   public static final int ALIGN_BOTTOM = 1;
   public static final int ALIGN_NONE2 = 0;
   public static final int ALIGN_CENTER = 1;
   public static final int ALIGN_END = 2;
   public static final String ALIGN_RIGHT = "right";

   /**
    * String value for the <code>valign</code> attribute.
    */
   public static final String VALIGN_TOP = "top";
   /**
    * String value for the <code>valign</code> attribute.
    */
   public static final String VALIGN_BOTTOM = "bottom";

   public static final int SPAN_NONE = 0;
   public static final int VALIGN_MIDDLE = 1;
   public static final int SPAN_BOTH = 2;
   public static final int SPAN_NONE2 = 0;

   private Map attributes;

   DocumentContext model = null;

   BlockList renderer;

   private boolean dirty = false;

   StyledElement owner = null;

   private String cachedText = null;

   private class CellPosition extends Point
      implements Comparable {

      CellPosition(int x,int y) {
         super(x,y);
      }

      public int compareTo(Object object) {
         if (! (object instanceof CellPosition)) {
            return 0;
         } else {
            if (x < ((CellPosition)object).x) {
               return -1;
            } else if (x > ((CellPosition)object).x) {
               return 1;
            } else {
               if (y < ((CellPosition)object).y) {
                  return -1;
               } else if (y > ((CellPosition)object).y) {
                  return 1;
               } else {
                  return 0;
               }
            }
         }
      }
   }

   private Comparable[] comparableArray;

   private Map elementMap;

   private int[] indices = null;

   private int indexCount = 0;

   private EditorView.Entry viewEntry = null;

   private boolean valid = true;

   class SortedElementList
      extends Vector {

      void insertSorted(Span span) {
         if (span == null) {
            return;
         }
         if (isEmpty()) {
            add(span);
         } else {
            if (0==span.getDepth()) {
               add(0,span);
            } else {
               int thisStart = span.getStart();
               int thisEnd = span.getEnd();
               int i = 0;
               boolean inserted = false;
               int start = 0;
               int end = 0;
               for (Enumeration enumeration = elements(); enumeration.hasMoreElements();) {
                  Span element = ((Span) enumeration.nextElement());
                  start = element.getStart();
                  end = element.getEnd();
                  if (thisEnd <= start) {
                     add(i,span);
                     inserted = true;
                     break;
                  } else {
                     i++;
                  }
               }
               if (! (inserted)) {
                  if (end <= thisStart) {
                     add(span);
                     inserted = true;
                  }
               }
            }
         }
      }
   }

   public class Cell {
      private boolean reachable = true; /** Default: always reachable. */
      private ArrayList innerTables;
      private int rowSpanIndex=-1;
      private int colSpanIndex=-1;



      StyledElement owner=null;

      Vector paragraphs = null;

      private int rowCount;

      private Point position = null;

      private int columnCount = 0;


      int colSpan = -1;

      int vAlign = 1;

      private boolean valignResolved = true;

      private boolean widthResolved = true;

      private String width=null;

      private String height = null;

      Color backgroundColor = null;

      private int innerTableCount = 0;

      private final Map attributeKinds = new HashMap();





      Cell copyTo(TableGrid grid) {
         Cell element = null;
         if (0 != getRowCount()) {
            element = grid.new Cell(null, null, 0, null);
            element.setRowCount(1);
            element.setPosition(position.x, position.y);
         } else {
            if (grid != TableGrid.this) {
               element = grid.new Cell(getWidth(), getHeight(), getColumnSpan(), getParentElement());
               while (! (paragraphs.isEmpty())) {
                  element.setParagraph(removeParagraph(0));
               }
            } else {
               element = this;
            }
         }
         return element;
      }

      public Point getPosition() {
         return position;
      }

      public void setPosition(int x, int y) {
          if (position == null){
              position = new Point();
          }
          position.x = x;
          position.y = y;

      }

      public void setRowCount(int rowCount) {
          this.rowCount = rowCount;
      }

      public int getRowCount() {
          return rowCount;
      }

      public int getColumnSpan() {
         if (null != owner) {
            if ("".equals(owner.getTextContent())) {
               columnCount = 0;
            } else {
               columnCount = 1;
            }
         }
         return columnCount;
      }

      public void setColumnSpan(int columnSpan) {
          columnCount = columnSpan;
      }

      public void attachTo(StyledElement element) {
         owner = element;
         element.getAttributeSet().setAttribute("width", width);
         element.getAttributeSet().setAttribute("height", height);
      }

      public StyledElement getParentElement() {
          return owner;
      }



      public void resetState() {
          colSpanIndex = rowSpanIndex = -1;
          widthResolved = true;
          valignResolved = true;
          if (owner != null) {
              Change change = owner.getChange();
              Change recorded = ((StyledElement)owner).getRecordedChange();
              boolean active = ((StyledElement)owner).isRecording();
              ((StyledElement)owner).clearRecording();
              ((StyledElement)owner).setChange(change);
              ((StyledElement)owner).setRecordedChange(recorded);
              ((StyledElement)owner).setRecording(active);
          }
      }

      public ItemGroup createGroup() {
          if (paragraphs.size() == 1){
              return null;
          }else{
              int depth = getStartPosition();
              Vector spans = new Vector();
              Vector tailElements = new Vector();
              Vector pointList = new Vector();

              Span lastSpan = null;
              Span element = null;
              for (Object object : paragraphs){
                  if (object instanceof Span){
                      spans.add(object);
                  }
              }
              TableGrid nestedTable = null;
              int offset = 0;
              for (Object object : paragraphs){
                  if (object instanceof Span){
                      final Span structuredDocument = (Span)object;
                      if (lastSpan == null && nestedTable == null){
                          lastSpan = structuredDocument;
                      } else if (lastSpan == null && nestedTable != null){
                          if (((Span)object).getDepth() == 1 && ((Span)object).getCode() == 6 && !((Element2)structuredDocument.getNode()).getHref().equals("")){
                              Span ne = nestedTable.getLastRowBounds();
                              final int position = ((DocumentEditor)model).moveCell(ne, structuredDocument);
                              pointList.add(new Point(position + offset, 1));
                              offset++;
                              tailElements.add(object);
                          } else {
                              nestedTable = null;
                              lastSpan = structuredDocument;
                          }
                      } else {
                          if (lastSpan.getDepth() == 1 && lastSpan.getCode() == 6 && !((Element2)(lastSpan.getNode())).getHref().equals("") || ((Span) object).getDepth() == 1 && ((Span) object).getCode() == 6 && !((Element2) (((Span) object)).getNode()).getHref().equals("")){
                              final int position = ((DocumentEditor)model).moveCell(lastSpan, ((Span) object));
                              pointList.add(new Point(position + offset, 1));
                              offset++;
                              tailElements.add(object);
                          } else if (lastSpan.getDepth() > 1 && lastSpan.getCode() == 6 && !((Element2)(lastSpan.getNode())).getHref().equals("") || ((Span) object).getDepth() > 1 && ((Span) object).getCode() == 6 && !((Element2) (((Span) object)).getNode()).getHref().equals("")){
                              TableGrid.this.mergeRuns(lastSpan, ((Span) object), getParentElement(), getParentElement());
                              lastSpan = ((Span)object);
                          } else {
                              lastSpan = ((Span)object);
                          }
                      }
                  } else {
                      nestedTable = (TableGrid)object;
                      // A link span followed by a nested table moves into that table's first cell.
                      if (lastSpan != null && lastSpan.getDepth() == 1 && lastSpan.getCode() == 6 && !((Element2) (lastSpan.getNode())).getHref().equals("")){
                          Cell last = nestedTable.getCellAtOrigin(nestedTable.getTopOffset());
                          element = last.newParagraph();
                          final int position = ((DocumentEditor)model).moveCell(lastSpan, element);
                          pointList.add(new Point(position + offset, 1));
                          offset++;
                          tailElements.add(element);
                          spans.add(element);
                          lastSpan.setNode(element.getNode());
                          last.detachSpan(element);
                          last.addParagraph(lastSpan);
                      }
                      lastSpan = null;
                  }
              }
              for (Span s : (Vector<Span>)tailElements){
                  detachSpan(s);
              }

              Span[] spanArray = null;
              if (spans.size() > 0){
                 Enumeration enumeration = spans.elements();
                  SortedElementList list = new SortedElementList();
                  while (enumeration.hasMoreElements()) {
                      list.insertSorted(((Span)enumeration.nextElement()));
                   }
                   spanArray = new Span[list.size()];
                   list.copyInto(spanArray);
              }
              Point[] pointArray = null;
              if (pointList.size() > 0){
                  pointArray = new Point[pointList.size()];
                  pointList.copyInto(pointArray);
              }
              final ItemGroup group = new ItemGroup(depth, pointArray, spanArray, ItemGroup.DEFAULT);
              group.setTag(this);
              return group;
          }
      }

      public void copyAttributes(AttributeSet2 attributeSet) {


          try {
            for (Object t : attributeSet.getMap().keySet()) {
               String key = (String)t;
               String property = attributeSet.getProperty(key);
               setAttribute(key, property);
            }
          } catch (ConcurrentModificationException e) {
          }

      }

      public void setAttribute(String key, String value) {
         String element = "";
         if (getColumnSpan() == 1) {
            element = "";
         }

         if (! (model.getAllowedChildren(element).contains(key))) {

            System.out.println(key + " attribute is not allowed for " + element + " element");

            return;
         }
         if (null != owner) {

            owner.getAttributeSet().setAttribute(key, value);
            if (key.equals("style")) {
               StyleRule selector = ((DocumentEditor)model).editor.getStyleSheet().parseSelector(value);
               ((StyledElement)owner).setStyle(selector);

            } else if (key.equals("width")) {
               if (value != null) {
                  int index;

                  if ( (index = value.trim().indexOf("")) != -1) {
                     value = value.substring(0, index);
                  }

               }

            }
         }

         resetState();
         if (key.equals("width")) {
            width = value;
            widthResolved=false;
         }
      }

      public String getAttribute(String name) {
         String width = null;
         if (rowCount==0) {

            if (name.equals("width")) {
               width = owner.getAttributeSet().getProperty(name);
               if (null != width && width.endsWith("")) {
                  width = width.substring(0, width.length() - 2);
               }
               return width;
            } else {
               return owner.getAttributeSet().getProperty(name);
            }
         } else {
            return TableGrid.this.getRow(position.y).cellAt(position.x).getAttribute(name);
         }
      }

      AttributeSet2 getAttributeSet() {
         if (rowCount==0) {
            return this.owner.getAttributeSet();
         } else {
            return TableGrid.this.getRow(position.y).cellAt(position.x).getAttributeSet();
         }
      }

      public void reset() {
          if (owner != null) {
              owner.setStyle((StyleRule)null);
              AttributeSet2.clear(owner.getAttributeSet());
          }
          resetState();
      }

      public void setAttributes(Map map) {
          if (owner != null){
              StyledElement element = ((StyledElement)owner);
              element.getAttributeSet().setAttributes(map);
          }
      }


      public int getWidthType() {

         if (colSpanIndex != -1) {
            return colSpanIndex;
         }

         String width = getWidth();
         if (width == null) {
            setWidthType(0);
            return 0;
         }

         if (width.indexOf("%") != -1) {
            setWidthType(2);
            return 2;
         }

         setWidthType(1);
         return 1;

      }

      private void setWidthType(int colSpanIndex) {
         this.colSpanIndex = colSpanIndex;
      }


      public int getWidthValue() {

         if (rowSpanIndex != -1) {
            return rowSpanIndex;
         }


         String width = getWidth();
         if (width == null) {
            setWidthValue(0);
            return 0;
         }

         width = width.trim();

         int value;
         if (width.endsWith("%")) {
            value = Integer.valueOf(width.substring(0, width.length() - 1));
         } else if (width.endsWith("") || width.endsWith("")) {
            value = Integer.valueOf(width.substring(0, width.length() - 2).trim());
         } else {
            value = Integer.valueOf(width);
         }

         setWidthValue(value);
         return value;

      }

      private void setWidthValue(int rowSpanIndex) {
         this.rowSpanIndex = rowSpanIndex;
      }




      public boolean hasChildren() {
         return innerTableCount > 0;
      }

      public Map getAttributeValues() {

         Map elements = new HashMap();
         for (Iterator iterator = attributeKinds.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Object kind = attributeKinds.get(key);
            elements.put(key, resolveAttribute((String)key, (Integer)kind));
         }

         return elements;

      }

      private Object resolveAttribute(String attributeName, Integer kind) {

         String property = owner.getProperty(attributeName);
         Object value = new Object();
         if (kind.equals(DefaultStylesheet.ZERO)) {
            try {
               if (null != property) {
                  value = ColorParser.parseColor(property);
               } else {
                  value = Color.BLACK;
               }
            } catch (Exception e) {
               value = Color.BLACK;
            }
         } else if (kind.equals(DefaultStylesheet.TWO)) {
            if (null != property) {
               try {
                  value = StyleImageUtil.parseBorderWidth(property);
               } catch (Exception e) {
                  value = new Integer(1);
               }
            } else {
               value = new Integer(1);
            }
         }
         else {
            String tableBorder = getTableNode().getAttributeSet().getProperty("border");
            Integer b = (null != tableBorder) ? StyleImageUtil.parseBorderWidth(tableBorder) : new Integer(0);
            int border = (null != b) ? b.intValue() : 0;
            value = (null != property) ? property : ((border == 0) ? "none" : "solid");
         }

         return value;
      }

      public String toString() {
         if (0 == getRowCount()) {
            return "CellElement@" + hashCode() + " : " + getStartPosition() + " - " + getEndPosition() + " : " + getParentElement();
         } else{
            return "CellElement@" + hashCode() + " : INVALID CELL";
         }

      }
   }

   public class Row {

      StyledElement element = null;
      private int valignValue = 1;
      private boolean valignStale = true;

      Vector cells = null;

      private boolean rowDirty = true;

      public Row(StyledElement element) {
         cells = new Vector();
         this.element = element;
      }

      protected void addCell(Cell cell) {
         cells.addElement(cell);
      }


      protected void insertCell(Cell cell,int index) {
         cells.insertElementAt(cell,index);
      }

      protected void mergeRow(int start,Row row,int end) {

      }

      Row copyTo(TableGrid grid) {
         Row element = null;
         if (grid != TableGrid.this) {
            element = grid.new Row(getOwner());
            while (! (cells.isEmpty())) {
               element.addCell(((Cell) cells.remove(0)).copyTo(grid));
            }
         } else {
            element = this;
         }
         return element;
      }

      /**
       * Returns <code>false</code> if a real cell of this row is unreachable,
       * fails the check against <code>nodes</code>, or belongs to another row element.
       * @param nodes List the list the cells are checked against.
       */
      public boolean allCellsAttached(List nodes) {
         int i = cells.size() - 1;
         Cell cell = null;
         while (0 <= i) {
            cell = (Cell) (cells.get(i));
            if ( (0 == cell.getRowCount()) && ( (! (((TableGrid.Cell) (cell)).reachable && ((TableGrid.Cell) (cell)).isInList(nodes))) || (element != (cell.getParentElement().getStyleOwner())))) {
               return false;
            }
            i--;
         }
         return true;
      }

      public void removeCell(int cell) throws ArrayIndexOutOfBoundsException {
         cells.removeElementAt(cell);
      }

      int sumCellOffsets(int offset) {
         int sum = 0;
         for (Enumeration e = cells.elements(); e.hasMoreElements(); sum += ((Cell) e.nextElement()).spanOffset(offset + sum)) {
            ;
         }
         return sum;
      }

      public Cell[] cellsInRange(int start, int length) {

         Vector cellElements = new Vector();

         int end = start + length;
         boolean foundSpan = false;
         for (int i = 0; ( (i < cells.size()) && (start < end)); i++) {
            Cell cellElement = (Cell) cells.elementAt(i);
            if (cellElement.getRowCount() == 0) {
               if ( (cellElement.getStartPosition() <= start) && (start < cellElement.getEndPosition())) {
                  cellElements.addElement(cellElement);
                  start = cellElement.getEndPosition();
                  foundSpan = true;
               }
            } else if (foundSpan) {
               cellElements.addElement(cellElement);
            }
         }
         Cell[] cells = new Cell[cellElements.size()];
         cellElements.copyInto(cells);

         return cells;

      }


      public Cell[] getCells() {
         Cell[] cellArray = new Cell[cells.size()];
         cells.copyInto(cellArray);
         return cellArray;
      }

      public Span[] getSpanBlocks() {

         return renderer.getRange(getStartColumn(), getSpanLength());
      }


      public int indexOfCell(Cell cell) {
         return cells.indexOf(cell);
      }


      public Cell findCell(int i) {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (0 < i) {
               i--;
               continue;
            }
            if (cellElement.getRowCount() == 0) {
               return cellElement;
            }
         }
         return null;
      }

      public Cell findSingleCell() {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (cellElement.getRowCount() == 0) {
               int rowCount = cellElement.getRowSpan();
               if (rowCount == 1) {
                  return cellElement;
               }
            }
         }
         return null;
      }

      public boolean hasCellLayout() {
         return findSingleCell() != null;
      }


      public boolean hasSpanningCells() {

         boolean spanning = false;
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if ( (cellElement.getRowCount() == 0 && cellElement.getRowSpan() > 1) || (cellElement.getRowCount() == 1)) {
               spanning = true;
               break;
            }
         }



         return spanning;
      }

      public Cell firstCell() throws NoSuchElementException {
         return (Cell) cells.firstElement();
      }

      public Cell lastCell() throws NoSuchElementException {
         return (Cell) cells.lastElement();
      }

      public Cell lastEligibleCell() {
         for (int i = cells.size() - 1; i >= 0; i--) {
            Cell cellElement = (Cell) cells.elementAt(i);
            if (cellElement.getRowCount() == 0) {
               return cellElement;
            }
         }
         return null;
      }

      public Cell cellAt(int cellIndex) throws ArrayIndexOutOfBoundsException {
         return (Cell) cells.elementAt(cellIndex);
      }

      public int getStartColumn() {

        Cell firstEligibleCell = findCell(0);
         if (null != firstEligibleCell) {
            return firstEligibleCell.getStartPosition();
         }

         return -1;
      }

      public int getEndColumn() {
         Cell lastEligibleCell = lastEligibleCell();
         if (null != lastEligibleCell) {
            return lastEligibleCell.getEndPosition();
         }

         return -1;
      }


      public int getSpanLength() {
         Cell firstEligibleCell = findCell(0);
         if (null != firstEligibleCell) {

            return lastEligibleCell().getEndPosition() - firstEligibleCell.getStartPosition();


         }

         return 0;

      }

      public void setHeight(String value) {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            cellElement.setAttribute("height", value);
         }
      }

      public String maxHeight(int ratio) {
         String value = null;
         int max = 0;


         if (null != value) {
            if (value.indexOf("%") == -1) {
               try {
                  max = Integer.parseInt(value);
               } catch (NumberFormatException e) {
               }
            } else if (ratio == -1) {
               value = null;
            }
         }
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (cellElement.getRowCount() == 0) {
               String height = cellElement.getHeight();
               if (cellElement.getRowSpan() > 1) {
                  continue;
               }
               if ( (null == height) || (height.indexOf("%") != -1)) {
                  continue;
               }
               try {
                  int cellHeight = Integer.parseInt(height);
                  if (cellHeight > max) {
                     max = cellHeight;
                     value = height;
                  }
               } catch (Exception exception) {}
            }
         }
         return value;
      }


      public String getHeightValue() {
         String value = getAttribute("height");
         if (null == value) {
            value = DEFAULT_SPACING;
         }
         return value;
      }

      public int size() {
         return cells.size();
      }

      public int countCells() {
         int cells = 0;
         for (Enumeration enumeration = this.cells.elements(); enumeration.hasMoreElements();) {
            if ( (((TableGrid.Cell) (enumeration.nextElement())).getRowCount()) == 0) {
               cells++;
            }
         }
         return cells;
      }

      public boolean spansRow(int row) {
         final int start = getStartColumn();
         final int end = getEndColumn();
         return start<=row && end>row;
      }

      public Cell findCellByNode(DocumentNode node) {

         if (null != node) {
            for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
               Cell cellElement = (Cell) enumeration.nextElement();
               if (cellElement.getParentElement() == node) {
                  return cellElement;
               }
            }
         }
         return null;
      }

      public Cell findCellContaining(int position) {
         if (!(spansRow(position))) {
            return null;
         }
         Cell plan = null;
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            Cell cellElement = (Cell) enumeration.nextElement();
            if (cellElement.getRowCount() == 0 && cellElement.containsPosition(position)) {
               plan = cellElement;
               break;
            }
         }
         return plan;
      }

      public Cell findCellSpanAt(int position) {

         if (!(spansRow(position))) {
            return null;
         }
         Cell plan = null;
         for (Enumeration e = cells.elements(); e.hasMoreElements();) {
            Cell cellElement = (Cell) e.nextElement();
            if (cellElement.getRowCount() == 0 && cellElement.containsPosition(position)) {
               plan = cellElement.getSpanCell(position);
               break;
            }
         }
         return plan;
      }

      public int indexOfCellAt(int position) {

         Cell plan = findCellContaining(position);
         if (plan == null) {
            return -1;
         }
         return cells.indexOf(plan);
      }


      public Cell createCell(String height, String width, StyledElement owner) {

         Cell cellElement = new Cell(width, height, 0, owner);
         addCell(cellElement);
         return cellElement;
      }

      public void setBackgroundColor(Color color) {
         for (Enumeration enumeration = cells.elements(); enumeration.hasMoreElements();) {
            ((Cell) enumeration.nextElement()).setBackgroundColor(color);
         }
      }

      public Color getBackgroundColor() {

        Color color = null;
        try {
            String value = this.getOwner().getProperty("background-color");
            if (value == null) {
               value = (this.getOwner().getStyles()).getProperty("background");
               if (value == null) {
                  value = this.getOwner().getAttributeSet().getProperty("bgcolor");
               }
            }
            color = ColorParser.parseColor(value);
         } catch (Exception e) {
         }
         return color;

      }

      public Hashtable collectAttributes() {

         Hashtable result = new Hashtable();
         for (Enumeration e = cells.elements(); e.hasMoreElements();) {
            Cell plan = (Cell) e.nextElement();
            if (plan.getRowCount() == 1) {
               continue;
            }

            for (Object key : plan.getAttributeSet().getMap().keySet()) {
               key = (String) key;
               if (result.containsKey(key)) {
                  continue;
               }
               Vector vector = new Vector();
               String value = plan.getAttribute((String) key);
               vector.addElement(value);
               vector.addElement(isUniformAttribute((String) key));
               result.put(key, vector);
            }
         }
         return result;
      }


      public Boolean isUniformAttribute(String attr) {
         Enumeration enumeration = cells.elements();
         String cmp = null;
         String current = null;
         boolean uniform = true;
         for (boolean done = true; enumeration.hasMoreElements();) {
            Cell plan = (Cell) enumeration.nextElement();
            if (plan.getRowCount() == 1) {
               continue;
            }
            current = plan.getAttribute(attr);
            if (!done && ( (cmp != null && ! (cmp.equals(current))) || (current != null && ! (current.equals(cmp))) || (cmp != null && current == null) || (cmp == null && current != null))) {
               uniform = false;
               break;
            }
            cmp = current;
            done = false;
         }
         return (uniform ? Boolean.TRUE : Boolean.FALSE);
      }

      public int getVerticalAlign() {

        if (!valignStale)   return valignValue;

         String valign = getAttribute("valign");
         if (null != valign && (! (valign.equals("middle")))) {
            if (valign.equals("bottom")) {
               valignValue = TableGrid.this.ALIGN_END;
            } else if (!valign.equals("top") && !valign.equals("baseline")) {
               valignValue = TableGrid.this.VALIGN_MIDDLE;
            } else {
               valignValue = TableGrid.this.ALIGN_NONE2;
            }
         } else {
            valignValue = TableGrid.this.VALIGN_MIDDLE;
         }
         valignStale = false;
         return valignValue;
      }

      public void setElement(StyledElement element) {
          this.element = element;
      }

      public StyledElement getOwner() {
          return element;
      }

      public void setAttribute(String name, String value) {
         getStyleHolder().setAttribute(name, value);
         markDirty();
      }

      public String getAttribute(String name) {
         return getStyleHolder().getProperty(name);
      }

      public AttributeSet2 getStyleHolder() {
         return element.getAttributeSet();
      }

      public void clearAttributes() {
         AttributeSet2.clear(getStyleHolder());
         markDirty();
      }

      public void setAttributes(Map attributes) {
         getStyleHolder().setAttributes(attributes);
      }


      public void markDirty() {
         valignStale = true;
      }

      public String toString() {
         return "RowElement@" + hashCode() + " : " + getStartColumn() + " - " + getEndColumn() + " : " + getOwner();
      }
   }


}
