package com.dallator.eop.editor.document;

import com.dallator.eop.editor.DocumentState;
import com.dallator.eop.editor.EditorElement;
import com.dallator.eop.editor.EditorPane;
import com.dallator.eop.editor.TablePosition;
import com.dallator.eop.editor.document.dom.CaretContext;
import com.dallator.eop.editor.document.HtmlElement;
import com.dallator.eop.editor.document.style.ComputedStyle;
import com.dallator.eop.editor.format.BlockFormat;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Representation of the document.
 */
public class HtmlDocument implements DocumentModel {

  public boolean modified = false;
  protected boolean dirty = false;

  /**Parent editor.*/
  protected EditorPane editor;
  
  protected CaretContext caret;
  protected Segment currentElement;
  protected BlockInserter selection;

  public static Integer COLOR_SELECT = new Integer(0);

  public static Integer FONT_FACE_KEY = new Integer(2);

  public static Integer FIVE_VALUE = new Integer(5);

  public static Integer FONT_SUBSCRIPT = new Integer(6);

  public HtmlElement cachedContainer = null;
  public Vector spans = null;
  public int changeCount = 0;

  private ChangeTracker context;

  protected String text;

  public HtmlElement lastlistAttributes;

  public boolean inUpdate = false;


  /**
   * Updates the element (an image, table or cell) attributes at offset position.
   * @param origOffset The offset of the element.
   * @param attributes Attribute list containing the new data for the
   *                               element.
   */
  public Selection updateElementAttributes(int origOffset, Hashtable attributes) {

    // The token at origOffset decides which branch runs, both for how the attributes are written
    // and for how much of the document the returned Selection covers.
    Token tok = charAt(origOffset);

    // If it is a editable element
    if (tok instanceof ContentBuilder) {
      // Update the element properties
      ((ContentBuilder)tok).setAttributes(
        (Hashtable)attributes.get("attributes"));
      ((ContentBuilder)tok).refresh();

    // Most likely read-only text, <script>, <style>, etc
    }
    else if (tok instanceof ReadOnlySpan) {
      ((ReadOnlySpan)tok).setAttributes(
        (Hashtable)attributes.get("attributes"));
    }
    else {

      try {
        // Get the element and update the attributes
        ElementListener.notifyChange(
          ((HtmlElement)tok.getElement()).getAttributes());
        ((HtmlElement)tok.getElement()).
          getAttributes().putAll((Hashtable)attributes.get("attributes"));

      } catch (Exception e) {}
    }

    // Apply the attributes to the current element.
    ComputedStyle change = resolveStyle(
        (HtmlElement)tok.getElement());
    ((HtmlElement)tok.getElement()).applyStyle(change);

    // Apply the changes to the separate elements.
    DocumentOps.applyStyleRecursive(
        (HtmlElement)tok.getElement(), caret.getDot(),
        caret.getMark(), editor);

    int startOffset = origOffset;
    int spanLen = 1;

    // Collect the segements which should be updated
    if ((tok instanceof TagToken) &&
        ((TagToken)tok).isEmptyTag()) {

      // Nothing
    }
    // If it is an editable element
    else if ((tok instanceof TagToken) &&
             ((TagToken)tok).isStartTag()) {

      // If the tag is read-only, then select all of the subsequent elements
      // to make up to the end tag.
      if (tok instanceof ContentBuilder) {

        int n = countSegments(
            ((ContentBuilder)tok).
            getPartner());

        // n is used as the offset of the matching end tag. The range runs from the start tag up to
        // but not including it, e.g. start tag at 10 and partner at 14 gives spanLen 4, covering
        // 10..13.
        spanLen = n - origOffset;

        ((ContentBuilder)tok)
            .getPartner().refresh();
      }
      else {

        int n = countSegments(
            ((ReadOnlySpan)tok).getPartner());

        spanLen = n - origOffset;
      }
    }
    // If the tag is read-only, then select all of the preceding elements
    // to make up to the start tag.
    else if ((tok instanceof TagToken) &&
        (((TagToken)tok).isStartTag() == false)) {
      int n = 1;

      if (tok instanceof ContentBuilder) {

        n = countSegments(
            ((ContentBuilder)tok).
            getPartner());


        // For an end tag the range starts at the partner's offset, e.g. partner at 10 and end tag
        // at 14 gives startOffset 10 and spanLen 4.
        spanLen = origOffset - n;

        ((ContentBuilder)tok).getPartner().refresh();
      }
      else {

        n = countSegments(
            ((ReadOnlySpan)tok).getPartner());

        spanLen = origOffset - n;
      }

      startOffset = n;
    }
    else {

      HtmlElement currentElement = (HtmlElement)charAt(origOffset).getElement();

      // We have a image
      if ((charAt(origOffset) instanceof ImageElement) && currentElement.isEmptyElement()
      && currentElement.getTagName().equals("img")) {

        int width = 0, height = 0;

        ImageElement fe = (ImageElement)charAt(origOffset);
        Image image = fe.getImage();

        width = fe.getImageWidth();
        height = fe.getImageHeight();

        // Fall back to the size of the image itself.
        if (0 >= width) {

          width = image.getWidth(null);
        }
        if (0 >= height) {

          height = image.getHeight(null);
        }

        // Every width, height and border value is parsed before the old image is removed, so a
        // non-numeric value throws here and leaves the image untouched. The catch below also makes
        // the method return null in that case.
        try {
          int newWidth = -1, newHeight = -1;
          int newBorder = -1;
          String newAlign = null;

          String tmp = (String)((Hashtable)attributes.get("attributes")).get("width");

          if ((null != tmp) && (0 != tmp.length())) {
            newWidth = Integer.parseInt(tmp);
          }

          tmp = (String)((Hashtable)attributes.get("attributes")).get("height");
          if ((null != tmp) && (0 != tmp.length())) {
            newHeight = Integer.parseInt(tmp);
          }

          // A width that matches the size currently shown, which may be the image's own size from
          // the fallback above, counts as unchanged. The element's own width attribute is kept
          // instead, or -1 when it has none.
          if (newWidth == width) {

            tmp = fe.getAttribute("width");
            newWidth = -1;
            if ((null != tmp) && (0 != tmp.length())) {
              newWidth = Integer.parseInt(tmp);
            }
          }

          // Same rule as for width: a height equal to the shown height falls back to the element's
          // attribute, or -1 when it has none.
          if (newHeight == height) {

            tmp = fe.getAttribute("height");
            newHeight = -1;
            if ((null != tmp) && (0 != tmp.length())) {
              newHeight = Integer.parseInt(tmp);
            }
          }


          tmp = (String)((Hashtable)attributes.get("attributes")).get("border");
          if ((null != tmp) && (0 != tmp.length())) {

            newBorder = Integer.parseInt(tmp);
          }

          tmp = (String)((Hashtable)attributes.get("attributes")).get("align");
          if ((null != tmp) && (0 < tmp.length())) {

            newAlign = tmp;
          }

          // Delete the image element
          Selection delRange = removeRange(origOffset, 1);

          editor.getSelectionManager().select(delRange, true, false, false);
          editor.setUpdatesEnabled(false);

          // Inserts new image
          Selection imgRange = insertImage(origOffset,
            (String)((Hashtable)attributes.get("attributes")).get("src"),
            newWidth, newHeight,
            (String)((Hashtable)attributes.get("attributes")).get("alt"),
            newBorder, newAlign);

          editor.getSelectionManager().select(imgRange, true, false, false);
          DocumentState ds = editor.getSelectionManager().getState();
          if (null != ds) {
            ds.setChanged(true);
          }
          
          editor.getSelectionManager().select(imgRange, false, true, true);
          editor.getTablePosition().refresh();
          editor.setUpdatesEnabled(true);

        }
        catch(Exception pe) {
        }
        // Replacing an image always returns null, never a Selection, even when the replacement
        // succeeded.
        return null;
      }

      // Otherwise, select the entire container
      int start = origOffset;
      int end = origOffset;

      // Walks back while the preceding token belongs to the element or its descendants. It stops
      // on the first token of the element, or at 0.
      while ((start > 0) && (
        (charAt(start - 1).getElement()==currentElement) ||
         charAt(start - 1).getElement().isDescendantOf(currentElement))) {
         start--;
       }

      startOffset = start;

      // Walks forward to the first token outside the element, or to the token count. With the
      // element at 6..8, offset 6 and token 5 outside, start stops at 6 and end at 9, so
      // startOffset is 6 and spanLen 3.
      while ((end < getTokenCount()) && (
        (charAt(end).getElement()==currentElement) ||
         charAt(end).getElement().isDescendantOf(currentElement)))
         end++;

      start = end-1;
      spanLen = end - startOffset;
    }

    // Return the affected selection
    return new Selection(startOffset, spanLen, getSegmentsInRange(startOffset, spanLen), Selection.UPDATE);
  }

  /**
   * Retrieves the attribute value at offset position.
   * @param offset The offset in corresponding text element.
   * @return Table with list attributes.
   */
  public Hashtable getListAttributes(int offset)	{

    Hashtable table = null;

    try {
      EditorElement segment = getElementAt(offset);

      // Check that the element at offset position is an ordered or
      // unordered list block
      BlockFormat.BlockType type = segment.getBlockType();

      boolean ordered = BlockFormat.BlockType.ORDERED_LIST.equals(type);
      if ((ordered || BlockFormat.BlockType.UNORDERED_LIST.equals(type))) {

        // Check to make sure that the list is actually inside a LI no inner
        // tables.
        HtmlElement cfe = (HtmlElement)((Segment)segment).getNode();
        HtmlElement li = cfe.findAncestor("li", null, true, null);
        if (null != li) {

          // A table between the block and its li disqualifies it. Only a list block directly
          // inside an li, with no nested table, reports list attributes.
          if (null == cfe.findAncestor("table", null, true, li)) {

            // Create a hashtable and populate it with the contents of the
            // attribute list
            table = new Hashtable();
            table.put("listOrdered",
                ordered ? Boolean.TRUE : Boolean.FALSE);
            // The attribute maps are copied into new HashMaps, so later edits to the elements do
            // not change the returned table.
            table.put("itemAttributes", new HashMap(li.getAttributes().getMap()));
            // The li's parent is taken as the list element whose attributes are reported.
            cfe = (HtmlElement)li.getParent();
            table.put("listAttributes", new HashMap(cfe.getAttributes().getMap()));
          }
        }
      }
    }
    catch(Exception e) {
      table = null;
    }

    return table;
  }

  /**
   * Retrieves the comment text of the comment at offset.
   * @param offset The offset in corresponding text element.
   * @return Hashtable containing the comment text.
   */
  public Hashtable getCommentAttributes(int offset)	{

    // Create a hashtable and populate it with the contents of the attribute
    // list
    Hashtable table = new Hashtable();
    Token tok = charAt(offset);

    if ((tok instanceof ReadOnlySpan) &&
        ((ReadOnlySpan)tok).isComment()) {
      // For any token that is not a comment the table stays empty, not null.
      table.put("comment", ((ReadOnlySpan)tok).getComment());
    }

    return table;
  }

  /**
   * Updates the comment text of the comment at offset.
   * @param offset The offset in corresponding Text.
   * @param attributes The new comment text.
   */
  public void setCommentAttributes(int offset, Hashtable attributes)	{

    Token tok = charAt(offset);

    // Offsets that do not hold a comment are ignored without notice.
    if ((tok instanceof ReadOnlySpan) &&
        ((ReadOnlySpan)tok).isComment()) {
      ((ReadOnlySpan)tok).setComment((String)attributes.get("comment"));
    }
  }

  /**
   * Retrieves the attributes of the <a> anchor at offset position.
   * @param offset The offset in corresponding Text.
   * @return Hashtable containing the node attributes.
   */
  public Hashtable getLinkAttributes(int offset) {

    Hashtable attrHash = new Hashtable();

    // The token at offset must be an ElementNode; any other token throws ClassCastException.
    ElementNode elem = (ElementNode)charAt(offset);
    AttributeList attList = elem.getAttributeList();

    // Create a hashtable and populate it with the contents of the
    // attribute list
    Enumeration aNames = attList.getNames();
    while (aNames.hasMoreElements()) {
      String aName = (String)aNames.nextElement();
      if (attList.getValue(aName) != null) {
        attrHash.put(aName, attList.getValue(aName));
      }
    }
    return attrHash;
  }

  /**
   * Updates the attributes of the link at position offset.
   * @param offset The offset in corresponding Text.
   * @param AttrValues The attributes values of AttributeList.
   */
  public Selection updateLinkAttributes(int offset, Hashtable AttrValues) {


    ElementNode elem = (ElementNode)charAt(offset);
    String orig_htmlName = elem.getHtmlName();
    String orig_bookmark = elem.getBookmark();
    AttributeList attList = elem.getAttributeList();

    String htmlName = (String) AttrValues.get("name");

    Hashtable linkUndoable = new Hashtable();
    Hashtable linkattribute = new Hashtable();

    AttributeList origList = null;

    // Remember the original bookmark
    String bookmark = null;

    // Without an html name, the bookmark is taken from the name attribute. It is looked up again
    // below with the original value.
    if (orig_htmlName == null){
      bookmark = attList.getValue("name");
    }
    else {
      bookmark = new String(orig_htmlName);
    }

    origList = elem.getAttributeList();

    // Create a hashtable and populate it with the contents of the
    // attribute list
    Enumeration aNames = origList.getNames();
    while (aNames.hasMoreElements()) {
      String aName = (String)aNames.nextElement();
      // Null values are skipped because Hashtable rejects null values.
      if (origList.getValue(aName) != null) {
        linkattribute.put(aName, origList.getValue(aName));
      }
    }
    linkUndoable.put("linkattribute", linkattribute);

    // Assign the start and end values
    Point p = DocumentOps.findLinkRange(offset, this);
    int startvalue = p.x;
    int endvalue = p.y;

    Selection resultSet = null;

    // we're not removing the link
    if ((null != orig_htmlName && orig_htmlName.equals(htmlName)) ||
        ((null != htmlName) && (0 != htmlName.length())) ||
        ((null != orig_bookmark) && (0 != orig_bookmark.length()))) { // changing bookmark

      // Create the undoable and add to the editor
      UndoRecord dc = ElementFactory.createElement(8,
        5, editor,
        startvalue, (endvalue-startvalue+1), linkUndoable);
      // The undo record is added before any attribute changes, so it holds the attribute snapshot
      // taken above.
      editor.getUndoManager().addEdit(dc);

      // Update the attribute map, replacing existing entries with new values.
      ElementListener.notifyChange(attList);

      int start = startvalue;
      int end = endvalue;
      boolean flag = false;

      // Assign the hashtable attributes
      Hashtable attr = AttrValues;

      // The token is read again after the change notification rather than reusing the earlier
      // reference.
      elem = (ElementNode)charAt(offset);
      HtmlElement currentElement = elem.getAnchorElement();
      Enumeration actionEnum = attr.keys();
      while (actionEnum.hasMoreElements()) {
        String attrName = (String)actionEnum.nextElement();
        if (attrName.equals("style") || attrName.equals("class")) {
          flag = true;
        }
        // Only attributes the DTD allows on "a" are applied. Empty values are skipped, so an
        // attribute cannot be cleared through this method.
        List valid = getDtdAttributeNames("a");
        if (valid.contains(attrName)) {
          if (((String)attr.get(attrName)).length() != 0) {
            currentElement.getAttributes().setAttribute(attrName, (String)attr.get(attrName));
          }
        }
        else {
          System.out.println(attrName+" attribute is not allowed for a element");
        }
      }

      context.lookupElement(bookmark, false, false);

      // Only need to restyle the elements if style or class was updated
      if (flag == true) {

        DocumentOps.applyStyleRecursive
          ((HtmlElement)(elem.getElement()),
          this.caret.getDot(),
          this.caret.getMark(),
          editor);
      } else {
        context.addElement(currentElement, false);
      }


      ElementNode.updateRange(this, elem, start, end);
    } else {
      // Otherwise select the link and return the selection.
      resultSet = selectCell(startvalue /*offset*/);
    }
    // On the update path resultSet stays null; only the select path returns a Selection.
    return resultSet;
  }

  /**
   * Retrieves the attribute at offset position.
   * @param offset The offset in corresponding text element.
   * @return Attribute list containing the attribute values.
   */
  public Hashtable getImageAttributes(int offset)	{

    int width, height;

    // Create a new hashtable to be filled with the image properties
    Hashtable attrTable = new Hashtable();

    ElementState element = (ElementState)charAt(offset);

    // 'src' string
    attrTable.put("src", element.getSrc());

    // Get the dimensions of the image element
    Image image = element.getImage();
    width = element.getImageWidth();
    height = element.getImageHeight();

    // Fall back to the size of the image itself.
    if (0 >= width) { width = image.getWidth(null); }
    if (0 >= height) { height = image.getHeight(null); }

    attrTable.put("width", String.valueOf(width));
    attrTable.put("height",String.valueOf(height));

    // loop through the remaining attributes
    Enumeration aNames = element.getAttributeNames();

    while (aNames.hasMoreElements()) {

      String aName = (String)aNames.nextElement();

      // src, width and height are already set above and must not be overwritten by the raw
      // attributes.
      if (!aName.equals("src") && !aName.equals("width") &&
          !aName.equals("height")) {

        attrTable.put(aName, element.getAttribute(aName));
      }
    }

    return attrTable;
  }

  /**
   * Retrieves the <a> anchor attributes at offset position.
   * @param offset The offset in corresponding text element.
   * @return Hashtable containing the anchor attributes.
   */
  public Hashtable getAnchorAttributes(int offset) {

    ElementNode elem = (ElementNode)charAt(offset);
    // Table to store the attributes
    Hashtable attributetable = new Hashtable();

    AttributeList attList = elem.getAttributeList();
    Enumeration aNames = attList.getNames();
    while (aNames.hasMoreElements()) {

      String aName = (String)aNames.nextElement();

      if (attList.getValue(aName) != null) {
        attributetable.put(aName, attList.getValue(aName));
      }
    }

    return attributetable;
  }

  /**
   * Updates an anchor at the given position.
   * @param offset The offset in corresponding Text.
   * @param attributes The attribute list.
   */
  public Selection updateAnchor(int offset, Hashtable attributes) {

    Hashtable anchorUndoable = new Hashtable();
    String name = (String) attributes.get("href");

    ElementNode e = (ElementNode)charAt(offset);
    String orig_bookmark = e.getBookmark();

    Hashtable anchorattribute = new Hashtable();

    // Create a hashtable and populate it with the contents of the
    // attribute list
    AttributeList attList = e.getAttributeList();
    Enumeration aNames = attList.getNames();

    while (aNames.hasMoreElements()) {

      String aName = (String)aNames.nextElement();
      if (attList.getValue(aName) != null) {

        anchorattribute.put(aName, attList.getValue(aName));
      }
    }

    anchorUndoable.put("linkattribute", anchorattribute);

    Point p = DocumentOps.findLinkRange(offset, this);

    // The link range is inclusive at both ends, so its length is end - start + 1, e.g. 10..14
    // gives 5.
    int startvalue = p.x;
    int endvalue = p.y;

    e = (ElementNode)charAt(offset);
    Selection selection = null;

    // only proceed if a target is specified for a
    if (null != name && 0 != name.length()) {

      // Create the undoable and add to the editor
      UndoRecord dc = ElementFactory.createElement(8,
        4, editor,
        startvalue, (endvalue-startvalue+1), anchorUndoable);

      editor.getUndoManager().addEdit(dc);

      boolean flag = false;

      // Update the attribute map, replacing existing entries with new values.
      ElementListener.notifyChange(attList);

      // Assign the hashtable attributes
      Hashtable attr = attributes;

      Enumeration actionEnum = attr.keys();
      while (actionEnum.hasMoreElements()) {

        String attrName = (String)actionEnum.nextElement();
        if (attrName.equals("style") || attrName.equals("class")) {
          flag = true;
        }

        List valid = getDtdAttributeNames("a");
        if (valid.contains(attrName)) {
          if (((String)attr.get(attrName)).length() != 0) {
            e.setAttribute(attrName, (String)attr.get(attrName));
          }
        }
        else {
          System.out.println(attrName+
            " attribute is not allowed for a element");
        }
      }

      if (flag == true) {

        DocumentOps.applyStyleRecursive
          ((HtmlElement)(e.getElement()),
          this.caret.getDot(),
          this.caret.getMark(),
          editor);
      }

      ElementNode.updateRange(this, e, startvalue, endvalue);
    }
    // Without a target the link is removed, unless the anchor has no
    // bookmark.
    else {

      // An anchor without a bookmark is left alone: no undo record is added and null is returned.
      if (orig_bookmark == null) {
        return null;
      }

      UndoRecord d = ElementFactory.createElement(
        8, 7,
        editor, startvalue, (endvalue-startvalue+1), anchorUndoable);

      editor.getUndoManager().addEdit(d);
      selection = unlinkRange(startvalue, (endvalue - startvalue + 1));
    }

    return selection;
  }

  /**
   * Retrieves the attribute at the current cursor position. This allows the
   * caller to populate the attributes for the selected <hr>.
   * @param offset The offset.
   * @return Attribute list containing the attribute values.
   */
  public Hashtable getRuleAttributes(int offset)	{

    Hashtable RuleHash = new Hashtable();

    SpaceToken rule = (SpaceToken)charAt(offset);
    Enumeration aNames = rule.getAttributeNames();
    while (aNames.hasMoreElements()) {
      String aName = (String)aNames.nextElement();
      RuleHash.put(aName, rule.getAttribute(aName));
    }
    return RuleHash;
  }

  /**
   * Resets the <hr> attributes at the current cursor position.
   * @param offset The offset.
   * @param OldValues The attributes values of AttributeList.
   */
  public Selection updateRule(int offset, Hashtable OldValues) {

    // Offsets outside the document return null before any undo record is created.
    if (!isElementInRange(offset, 1, false)) return null;

    SpaceToken rule = (SpaceToken)charAt(offset);
    Enumeration aNames = rule.getAttributeNames();

    // The current hr attributes are copied for the undo record before the new values are written.
    Hashtable ruleUndoable = new Hashtable();
    while (aNames.hasMoreElements()) {

      String aName = (String)aNames.nextElement();
      ruleUndoable.put(aName, rule.getAttribute(aName));
    }

    // Create the undoable and add to the editor
    UndoRecord gc = ElementFactory.createElement(13,
        2, editor, offset, 1, ruleUndoable);

    editor.getUndoManager().addEdit(gc);

    ElementListener.notifyChange(rule);

    boolean style_attribute = false;

    // Assign the hashtable to rule object
    aNames = OldValues.keys();
    while (aNames.hasMoreElements()) {

      String aName = (String)aNames.nextElement();
      if (aName.equals("style") || aName.equals("class")) {
        style_attribute = true;
      }

      // make sure attribute is in the DTD
      List valid = getDtdAttributeNames("hr");
      if (valid.contains(aName)){
        // Empty values are skipped, as for links, so existing hr attributes are never cleared
        // here.
        if (((String)OldValues.get(aName)).length() != 0) {
          rule.setAttribute(aName, (String)OldValues.get(aName));
        }
      }
      else {
        System.out.println(aName +
            " attribute is not allowed for hr element");
      }
    }

    if (style_attribute == true) {

      DocumentOps.applyStyleRecursive
        ((HtmlElement)(rule.getElement()),
        this.caret.getDot(),
        this.caret.getMark(),
        editor);
    }

    return new Selection(offset, 1, getSegmentsInRange(offset, 1), Selection.SELECT);
  }

  /**
   * Returns a Hashtable of attribute values for the attributes included in a
   * table tag.
   *
   */
  public Hashtable getTableAttributes(TableLayout dtm)	{

    ArrayList selectionList = editor.getTablePosition().getSelectedCells();
    int offset = editor.getTablePosition().getSelectionOffset();

    return dtm.getSelectedCellAttributes(selectionList, offset);
  }

  /**
   * Selection allows the caller to specify a single cell that is to have its
   * attributes reset.
   */
  public Selection updateSelectedCells(
      TableLayout t,
      int	selectionOffset,
      Vector	colTag,
      Hashtable EditValues) {

    Selection selection = null;
    UndoRecord dc = null;
    UndoRecord compoundDc = null;

    // take the selection list, if available, and set the table element for all of
    // the cells within the selection.
    ArrayList selectionList = editor.getTablePosition().getSelectedCells();

    // With more than one selected cell, a single undo record spans the whole table. One cell takes
    // the single-cell path below.
    if (selectionList != null && selectionList.size() > 1) {
      compoundDc = ElementFactory.createElement(10,
          10,
          editor, t.getStartOffset(), t.getLength(), null);

      editor.getUndoManager().addEdit(compoundDc);
      int min_offset = -1;
      int max_offset = -1;
      TableLayout.Cell cell = null;
      TableLayout.Cell maxOffsetCell = null;

      for (int i = 0; i < selectionList.size(); i++) {

        Point p = (Point)selectionList.get(i);
        cell = t.getRow(p.y).getCell(p.x);

        // Cells with span type 1 are skipped both for attribute changes and for the selection
        // bounds.
        if (cell.getSpanType() != 1) {

          applyCellAttributes(cell, colTag, EditValues);

          // Offsets for text insertion
          if (min_offset == -1)	{

            // The selection starts at the first applied cell in list order and ends at the last
            // applied cell's end offset.
            min_offset = cell.getStartOffset();
          }
          maxOffsetCell = cell;
        }
      }

      compoundDc.setData(null);

      int endIndex = maxOffsetCell.getEndOffset();

      editor.setCustomColors((Vector)EditValues.get("customcolor"));

      selection = new Selection(min_offset,
          endIndex - min_offset, getSegmentsInRange(min_offset,
          endIndex - min_offset), Selection.UPDATE);

    } else {
      // get the selected cell TableLayout object
      int nestedTableOffset = DocumentOps.countNestedTables(t);

      // The undo data for one cell is the cell reference plus the count from countNestedTables.
      TableLayout.Cell selectedCellReference = 
        t.getCellAt(selectionOffset);

      // store table level and cell reference
      ArrayList tableReferenceHash = new ArrayList(2);
      tableReferenceHash.add(selectedCellReference);
      tableReferenceHash.add(new Integer(nestedTableOffset));

      // instantiate the undoable and attach the table level and cell
      // reference.
      dc = ElementFactory.createElement(
        10,
        10,
        editor,
        selectionOffset, 0, tableReferenceHash);

      editor.getUndoManager().addEdit(dc);

      selection = updateCell(
          t, selectedCellReference,
          colTag, EditValues);
    }

    return selection;
  }

  private void applyCellAttributes(
      TableLayout.Cell selectedCellReference,
      Vector colTag,
      Hashtable EditValues) {

    boolean style_attribute = false;

    Enumeration attrNames = EditValues.keys();
    while (attrNames.hasMoreElements()) {

      String aName = (String)attrNames.nextElement();
      if (aName.equals("style") || aName.equals("class")) {
        style_attribute = true;
      }

      if (EditValues.get(aName) != null) {

        // Each value is a Vector of [value, apply flag]. Only entries whose flag is the
        // Boolean.TRUE instance are applied, since the check is by identity.
        Vector tmpVector = (Vector)EditValues.get(aName);
        if ((Boolean)tmpVector.elementAt(1) == Boolean.TRUE) {

          String tmpString = (String)tmpVector.elementAt(0);
          // A null or empty value removes the attribute from the cell instead of setting it to "".
          if (tmpString == null || tmpString.length() == 0) {

            selectedCellReference.setAttribute(aName, null);
          }
          else {

            selectedCellReference.setAttribute(aName, tmpString);
          }
        }
      }
    }

    // colTag has the same [value, flag] shape. A null flag throws on unboxing.
    if (colTag != null && (Boolean)colTag.elementAt(1)) {
      if (((String)colTag.elementAt(0)).equals("true")) {
        // After the tag changes, the style is recomputed because the cell now has a different tag
        // name. Cell type 1 goes with th and 0 with td.
        selectedCellReference.getElement().setTagName("th");
        selectedCellReference.getElement().updateStyle(
            this.caret.getDot(), this.caret.getMark(), editor);
        selectedCellReference.setCellType(1);
      }
      else {
        selectedCellReference.getElement().setTagName("td");
        selectedCellReference.getElement().updateStyle(
            this.caret.getDot(), this.caret.getMark(), editor);
        selectedCellReference.setCellType(0);
      }
    }

    if (style_attribute == true) {
      // Applies changes for cascading style.
      DocumentOps.applyStyleRecursive(
        selectedCellReference.getElement(),
        this.caret.getDot(),
        this.caret.getMark(),
        editor);
    }
  }

  /**
   * Selection allows the caller to specify a single cell that is to have it's
   * attributes reset.
   */
  public Selection updateCell(
      TableLayout t, 
      TableLayout.Cell selectedCellReference,
      Vector	colTag, 
      Hashtable EditValues) {

    applyCellAttributes(
        selectedCellReference,
        colTag,
        EditValues);

    int	startIndex = selectedCellReference.getStartOffset();
    int length = selectedCellReference.getLength();

    Selection selection = new Selection(startIndex,
          length, getSegmentsInRange(startIndex,
          length), Selection.UPDATE);

    editor.setCustomColors((Vector)EditValues.get("customcolor"));

    return selection;
  }

  /**
   * Returns a Hashtable of attribute values for the attributes included in a
   * cell tag for the selected cell.
   */
  public Hashtable getCellAttributes(
    TableLayout t, 
    int	selectionOffset	) {

    TablePosition tablePositionObject;

    // if this offset is within a selection, then return basic cell attributes
    if (null != t &&
        (tablePositionObject = editor.getTablePosition()).isTableSelected() &&
        (tablePositionObject.getTable(false) == t) ) {
      ArrayList selectList = editor.getTablePosition().getSelectedCells();
      Hashtable cellAttribute = t.getSelectedCellAttributes(selectList, selectionOffset);
      return cellAttribute;
    }

    // Return the HTML attributes if it is not selected
    return t.getColumnCellAttributes(t.getColumnAt(selectionOffset));
  }

  public Selection updateColumns(Hashtable propHash) {

    Selection s = null;
    UndoRecord gc = null;

    Map columnPropHash
      = editor.getTablePosition().getColumnProperties();

    // Without column properties nothing is changed and no undo record is added.
    if (columnPropHash == null) return s;

    TableLayout t
      = (TableLayout)columnPropHash.get("tablereference");

    List columnToBeChanged
      = (List)columnPropHash.get("col");


    ArrayList columnReferenceArray = new ArrayList(3);
    columnReferenceArray.add(t);
    columnReferenceArray.add(
        new Integer(DocumentOps.countNestedTables(t)));
    // The undo data holds a read-only view of the selected-cell list, not a copy.
    columnReferenceArray.add(
        Collections.unmodifiableList(editor.getTablePosition().getSelectedCells()));

    // Sets the new attributes to the hashtable for Undoable
    gc = ElementFactory.createElement(
      10,
      9,
      editor,
      t.getStartOffset(), 0, columnReferenceArray );

    editor.getUndoManager().addEdit(gc);

    boolean style_attribute = false;

    Enumeration attrNames 
      = propHash.keys();

    while (attrNames.hasMoreElements()) {

      String aName = (String)attrNames.nextElement();

      if (aName.equals("style") || aName.equals("class")) {
        style_attribute = true;
      }

      if (propHash.get(aName) != null) {

        Vector tmpVector = (Vector)propHash.get(aName);

        if ((Boolean)tmpVector.elementAt(1) == Boolean.TRUE) {

          // Each entry of "col" is an Integer column index. The same value is written to every
          // listed column, and null is passed through as is.
          for (int i = 0; i < columnToBeChanged.size(); i++) {
            // changes permanently the attribute for the specified column
            t.setColumnAttribute(
              ((Integer)columnToBeChanged.get(i)).intValue(), //convert from Vector position to a column
              aName,
              (String)tmpVector.elementAt(0));
          }
        }
      }
    }

    if (style_attribute == true) {

      DocumentOps.applyStyleRecursive
        (t.getElement(),
        this.caret.getDot(),
        this.caret.getMark(),
        editor);
    }

    // Highlight the entire column.
    s = new Selection(t.getStartOffset(), t.getLength(),
        t.getSegments(), Selection.SELECT);

    editor.setCustomColors((Vector)propHash.get("customcolor"));

    return s;
  }

  public Selection updateRows(Hashtable propHash) {

    TableLayout t;
    Object undoableTableReference;

    Selection s = null;

    Map rowPropHash
      = editor.getTablePosition().getRowProperties();

    if (rowPropHash == null) return s;

    t = (TableLayout)rowPropHash.get(
        "tablereference");

    List rowToBeChanged = 
      (List)rowPropHash.get("row");

    // A row group change stores the table itself as undo data. Other changes store the table, its
    // nesting count and the selected cells.
    if (propHash.containsKey("tablerowgroup")) {

      undoableTableReference = t;
    }
    else {

      ArrayList compoundArrayList = new ArrayList(3);
      compoundArrayList.add(t);
      compoundArrayList.add(
         new Integer(DocumentOps.countNestedTables(t)));
      compoundArrayList.add(
         Collections.unmodifiableList(editor.getTablePosition().getSelectedCells()));

      undoableTableReference = compoundArrayList;
    }

    // Sets the new attributes to the hashtable for Undoable
    UndoRecord uc = ElementFactory.createElement(
      10,
      8,
      editor,
      editor.getTablePosition().getSelectionOffset(), 0, undoableTableReference);

    editor.getUndoManager().addEdit(uc);

    // uc is kept only in the row group case, so only that record has its data cleared at the end.
    uc =
      (undoableTableReference != t) ?
       null : uc;

    boolean style_attribute = false;

    Enumeration attrNames
      = propHash.keys();

    while (attrNames.hasMoreElements()) {

      String aName = (String)attrNames.nextElement();

      // tablerowgroup counts as a style change too, so the whole table is restyled after
      // regrouping.
      if (aName.equals("style") || aName.equals("class") ||
          "tablerowgroup".equals(aName)) {

        style_attribute = true;
      }

      if (propHash.get(aName) != null) {
        // An attribute that fails is skipped and the loop carries on with the rest.
        try {

          Vector tmpVector = (Vector)propHash.get(aName);
          if ((Boolean)tmpVector.elementAt(1) == Boolean.TRUE) {

            if ("tablerowgroup".equals(aName)) {

              t.setRowGroup(rowToBeChanged,
                  tmpVector.elementAt(0));
            }
            else {
              for (int i = 0; i < rowToBeChanged.size(); i++) {

                t.setRowAttribute(
                  ((Integer)rowToBeChanged.get(i)).
                   intValue(), 
                   aName, (String)tmpVector.elementAt(0));
              }
            }
          }
        } catch (Exception uock) {
         ;
        }
      }
    }

    if (style_attribute == true) {

      DocumentOps.applyStyleRecursive
        (t.getElement(),
        this.caret.getDot(),
        this.caret.getMark(),
        editor);
    }

    s = new Selection(t.getStartOffset(), t.getLength(),
        t.getSegments(), Selection.SELECT);

    editor.setCustomColors(
      (Vector)propHash.get("customcolor"));

    if (null != uc) {
      uc.setData(null);
    }

    return s;
  }

  public Selection updateRowCells(
      TableLayout t, 
      int column, 
      Hashtable propHash) {

    int	i;
    Selection s = null;
    UndoRecord dc = null;

    // column is passed to getColumnAt and also used as the undo offset. The column index used
    // below is currentColumn.
    int	currentColumn = t.getColumnAt(column);
    ArrayList compoundArrayList = new ArrayList(3);
    compoundArrayList.add(t);

    // My table level
    compoundArrayList.add(
      new Integer(DocumentOps.countNestedTables(t)));

    // The cells to be affected
    int rows = t.getRowCount();

    ArrayList arrayList = new ArrayList(rows);
    compoundArrayList.add(arrayList);

    // See if the selected cell is a span __segment
    TableLayout.Cell selectedCell;

    for (i = 0; i < rows; i++) {
      // The cell is still a altered but is not a span __segment
      selectedCell = t.getRow(i).getCell(currentColumn);
      if (selectedCell.getSpanType() !=
        1) {
        // Points are stored as (column, row) for every row whose cell in that column does not have
        // span type 1.
        arrayList.add(new Point(currentColumn, i));
      }
    }

    dc = ElementFactory.createElement(10,
      9, editor,
      column, 0, compoundArrayList);

    editor.getUndoManager().addEdit(dc);

    boolean style_attribute = false;

    Enumeration attrNames = propHash.keys();
    while (attrNames.hasMoreElements()) {

      String aName = (String)attrNames.nextElement();

      // rowspan and colspan are never applied as column attributes here.
      if (aName.equalsIgnoreCase(
        "rowspan") || 
        aName.equalsIgnoreCase("colspan"))
      {
        // rowspan and colspan are skipped here because all attributes are
        //  applied in the same loop
        continue;
      }

      if (aName.equals("style") || aName.equals("class")) {
        style_attribute = true;
      }

      if (propHash.get(aName) != null) {

        Vector tmpVector = (Vector)propHash.get(aName);

        if ((Boolean)tmpVector.elementAt(1) ==
          Boolean.TRUE) {

          t.setColumnAttribute(
            currentColumn, aName, 
            (String)tmpVector.elementAt(0));
        }
      }
    }

    if (style_attribute == true) {

      DocumentOps.applyStyleRecursive
        (t.getElement(),
        this.caret.getDot(),
        this.caret.getMark(),
        editor);
    }

    s = new Selection(t.getStartOffset(),
        t.getLength(), t.getSegments(), Selection.UPDATE);

    editor.setCustomColors(
      (Vector)propHash.get("customcolor"));

    return s;
  }

}
