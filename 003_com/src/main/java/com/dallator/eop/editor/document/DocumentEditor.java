package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.ViewSettings;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.HtmlProcessor;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.UrlUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

/**Document model holding the HTML tree, the character stream and the block list.*/
public class DocumentEditor implements DocumentContext {
  static final boolean DEBUG = false;

  public boolean dirty = false;
  protected boolean modified = false;
  protected EditorSettings editor;
  public static final int NONE = 0;

  protected HtmlDocument context;
  protected CharacterList text2;
  protected BlockList blocks;
  protected Vector entries;
  protected Hashtable attributeCache;
  protected Hashtable defaults;
  protected TextAttributes builder;
  protected Span rootCell;

  protected Hashtable attributes = new Hashtable();
  protected CaretNavigator renderer;
  protected DocumentEditor2 helper;
  protected HtmlBlockBuilder listener;
  protected ListFormatter caret;
  protected BlockquoteFormatter positionIndex;

  /**
   * Shared boxed values, so callers don't create a new Integer for each small constant.
   */
  public static final Integer ZERO = new Integer(0);
  public static final Integer ONE = new Integer(1);
  public static final Integer TWO = new Integer(2);
  public static final Integer THREE = new Integer(3);
  public static final Integer FOUR = new Integer(4);
  public static final Integer FIVE = new Integer(5);
  public static final Integer SIX = new Integer(6);
  public static final Integer SEVEN = new Integer(7);
  public static final Integer EIGHT = new Integer(8);
  public static final Integer NINE = new Integer(9);
  public static final Integer TEN = new Integer(10);

  boolean active = true;
  public int mode = 0;
  public Element2 activeElement = null;
  public Vector itemList = null;
  public int currentPosition = 0;
  public TreeNode2 activeNode = null;
  EditState editState;
  private EditQueue disableCaretMovement;
  protected HtmlProcessor htmlProcessor;
  protected boolean enabled = true;
  protected String currentText = new String();
  protected String savedText = new String();
  protected String currentName;
  public Element2 selectedElement;
  public boolean pending = false;

  List fontCommands = new ArrayList();

  private HeaderStatus formatter;
  private MarginCalculator eventHandler;

  public DocumentEditor(EditorSettings editor) {
    fontCommands.add("CmdFontBold");
    fontCommands.add("CmdFontItalic");
    fontCommands.add("CmdFontUnderline");
    formatter = null;
    eventHandler = new MarginCalculator(this);
    this.editor = editor;
    context = new HtmlDocument();
    text2 = new CharacterList();
    blocks = new BlockList();
    entries = new Vector();
    attributeCache = new Hashtable();
    defaults = new Hashtable();
    // initialize uses context, text2 and blocks, so they must be created before this call.
    initialize();
  }

  //initialize the contents of this instance to a barebone structure
  public void initialize() {
    // The root block holds one position: the terminating character 0, owned by an empty paragraph.
    // This gives the stream, the block list and the tree each one matching entry.
    rootCell = BlockList.create(BlockList.ListType.ROOT, (byte) 15,
        HtmlTokens.TextAlign.left, 0, 0, 0, 0,
        editor.isPreview(), 0, 1);
    Element2 h3 = (Element2) context.getHead();
    h3.init(context.getIds(), context.getNames(), editor);
    Element2 node = new StyledElement("p");
    h3.appendChild((TreeNode2) node);
    node.init(context.getIds(), context.getNames(), editor);
    // Character 0 marks the end of the paragraph. Its block therefore spans positions 0 to 1.
    text2.add2(new CharNode((char) 0, node));
    blocks.insert(BlockList.wrap(rootCell, 0, 1), 0, 1);
    blocks.last().addChild(node);
    initSelection();
  }

  /**Checks whether a selection from anchor to caret stays within compatible table structures.*/
  public boolean canMerge(int anchor, int caret) {
    // An empty selection always merges, and a reversed one (anchor after caret) never does.
    if(anchor == caret) return true;
    if(anchor > caret) return false;

    boolean partial = false;
    try {
      TreeNode2 parent = context.getHead();
      TreeNode2 table = parent;
      // The table checks run only when the caret lies strictly inside the stream. Otherwise table
      // stays the head, and only the anchor side is examined.
      if(0 < caret && caret < getSize()) {
        table = cellAt(caret).getOwner();
        TreeNode2 sub = cellAt(caret - 1).getOwner().commonAncestor(table);
        if(null != ((Element2) table).findAttribute("table", null, true, sub)
            && getCellAt(anchor).getIndex() != anchor) {
          table = null;
        }
        if(null != table) {
          table = ((Element2) sub).findAttribute(null, TableGrid.tableTags, true, parent);
          if(null == table) {
            table = parent;
          }
          else if(anchor < caret
              && null == ((Element2) table).findAttribute(null, TableGrid.cellTagNames, true, table.getOwner())) {
            table = null;
          }
        }
      }

      if(null != table) {
        TreeNode2 c1 = ((Element2) cellAt(anchor).getOwner()).
          findAttribute(null, TableGrid.tableTags, true, parent);
        TreeNode2 cell;
        if(null == c1) {
          cell = parent;
        }
        else {
          cell = ((Element2) c1).findAttribute(null, TableGrid.cellTagNames, true, c1.getOwner());
        }
        if(null == cell) {
          partial = false;
        }
        else if(cell == table) {
          partial = true;
        }
        else if(cell.contains(table)) {
          // An anchor at 0 has no preceding character to compare, so it counts as partial.
          if(0 == anchor) {
            partial = true;
          }
          else {
            TreeNode2 n2 = cellAt(anchor - 1).getOwner().commonAncestor(cell);
            if(table.isDescendant(n2) || null == ((Element2) n2).findAttribute("table", null, true, table)) {
              partial = true;
            }
          }
        }
      }
    } catch(Exception e) {
    }
    return partial;
  }

  public void installListener(EditorView2 view) {
    view.addCaretListener(new CaretChangeListener());
  }

  public EditorSettings getDocument() {
    return editor;
  }

  public boolean canRemove(int offset, int span, boolean strict) {
    return canModify(offset, span, strict, false);
  }

  public boolean canApply(int start, int length, boolean removal) {
    Element2 root = (Element2) context.getHead();
    Element2 last = null;
    // Only ranges that neither start nor end a block, and that don't begin at a removable break,
    // are checked element by element. Every other range is refused.
    if(!startsBlock(start) && !endsBlock(start + length - 1) && !isRemovableBreak(start)) {
      for(int i = start; i < start + length; i++) {
        Element2 script = (Element2) cellAt(i).getOwner();
        // Consecutive characters owned by the same element are checked only once.
        if(last == null || !script.isSameAs(last)) {
          Element2 enclosing = script.findEnclosing(root);
          if(null == enclosing || null != enclosing.isEditableIn(true, editor)) {
            // A failed check sets dirty only when the call is not for a removal.
            if(!removal) {
              dirty = true;
            }
            return false;
          }
          last = script;
        }
      }
      return true;
    }
    return false;
  }

  private boolean isRemovableBreak(int position) {
    CharacterNode cell = cellAt(position);
    Element2 el = (Element2) cell.getOwner();
    if(cell instanceof ElementItem && ((ElementItem) cell).isEditable3()
        && !((ElementItem) cell).hasSelection()
        && null == ((Element2) el.getOwner()).findEnclosing((Element2) context.getHead())) {
      return true;
    }
    return false;
  }

  private boolean startsBlock(int pos) {
    Span cell = getCellAt(pos);
    Element2 el = (Element2) cell.getOwner();
    boolean p = BlockRules.check(this, cell, 1);
    boolean p2 = BlockRules.check(this, cell, 2);
    // The rule test reduces to rule 1 holding. pos must also be the first index of a cell owned by
    // a block element.
    if(el.isBlock() && cell.getIndex() == pos && (p && !p2 || p2 && p)) {
      return true;
    }
    return false;
  }

  private boolean endsBlock(int pos) {
    Span cell = getCellAt(pos);
    Element2 el = (Element2) cell.getOwner();
    boolean p = BlockRules.check(this, cell, 1);
    boolean p2 = BlockRules.check(this, cell, 2);
    // The rule test reduces to rule 2 holding. getLength is the cell's end index, so getLength() -
    // 1 is its last position.
    if(el.isBlock() && cell.getLength() - 1 == pos && (!p && p2 || p2 && p)) {
      return true;
    }
    return false;
  }

  /**Returns whether the given range may be modified.*/
  public boolean canModify(int offset, int span, boolean right, boolean explicit) {
    // Unless the check is explicit or on the right side, a negative position for the range refuses
    // it before anything else is looked at.
    if(!explicit && !right && 0 > getPosition(offset, span)) {
      return false;
    }
    // Offsets past the last character are outside the stream and are always allowed.
    if(offset > getItemCount() - 1) {
      return true;
    }
    // Legacy mode skips the rules below: right-side checks always pass, and the rest go to
    // canApply.
    if(editor.isLegacyMode()) {
      return right ? true : canApply(offset, span, explicit);
    }
    if(editor.isRecording() && !editor.isFrozen()) {
    }
    boolean explicit2 = false;
    //when set, the first protected position of the range is let through
    boolean rejected = false;
    // dirty is reset on every call, so after the call it describes only the last range checked.
    dirty = false;
    Element2 c2 = null;
    CharacterNode p = cellAt(offset);
    CharacterNode p2 = offset > 0 ? cellAt(offset - 1) : null;
    // While the undo manager is busy, explicit2 stops the range from being marked again in the
    // undo manager.
    if(editor.getUndoManager().isBusy()) {
      explicit2 = true;
    }
    else {
      // p2 is never null here, because offset differs from getFirstIndex, which always returns 0.
      // The character before offset decides only when offset is neither the first position nor the
      // start of its block.
      if(offset != getFirstIndex() && offset != blocks.find(offset).getIndex()) {
        if(null == ((Element2) p2.getOwner()).isEditableIn(true, editor) && !explicit) {
          if(!((Element2) p2.getOwner()).isBlankText()) {
            rejected = true;
          }
        }
        else if(p2 instanceof ElementItem && null != ((Element2) p2.getOwner()).isEditableIn(true, editor)
            && !((ElementItem) p2).isEditable3() && !explicit && !((ElementItem) p2).isActive()) {
          rejected = true;
        }
      }
      else if(p instanceof ElementItem && null != ((Element2) p.getOwner()).isEditableIn(true, editor)
          && ((ElementItem) p).isEditable3() && !explicit) {
        if(!((ElementItem) p).isActive()) {
          rejected = true;
        }
      }
      else if(((Element2) p.getOwner()).isBlankText()) {
        rejected = true;
      }
      if(explicit && span == 1) {
        CharacterNode current = p;
        if(current instanceof ElementItem) {
          try {
            Element2 el = (Element2) current.getOwner();
            Element2 p3;
            if(null != (p3 = el.isEditableIn(true, editor)) && p3 == el
                && null == ((Element2) el.getOwner()).isEditableIn(true, editor)
                && el != el.findAttribute("ro-formattingonly", "true", true)) {
              rejected = true;
            }
          } catch(Exception e) {
          }
        }
        else if(current instanceof ElementItem && null != ((Element2) current.getOwner()).isEditableIn(true, editor)) {
          rejected = true;
        }
        // An explicit one-character change on the last position of its cell is refused.
        if(!rejected && offset == getCellAt(offset).getLength() - 1) {
          rejected = true;
        }
      }
    }
    // A protected position normally rejects the whole range. When rejected is already true, the
    // first protected position is let through and the flag is cleared, so a second protected
    // position then rejects.
    for(int i = offset; i < offset + span; i++) {
      Element2 el = (Element2) cellAt(i).getOwner();
      if(null != c2 && null != (c2 = (Element2) el.commonAncestor(c2))) {
        el = c2;
        c2 = null;
      }
      if(null != el.isEditableIn(true, editor) || el.isBlankText() && !explicit) {
        if(!rejected) {
          if(!right) {
            if(!explicit && !explicit2) {
              editor.getUndoManager().mark(offset);
            }
            dirty = true;
          }
          int[] r;
          // An explicit, left-side removal may still go through when it covers exactly one span
          // from the span table. r[0] must equal offset and r[1] must equal offset + span. For
          // example, offset 5 and span 3 pass only for r = {5, 8}.
          if(explicit && !right && null != (r = editor.getSpanTable().findSpan(offset, span))
              && offset == r[0] && 0 == r[1] - offset - span) {
            return true;
          }
          return false;
        }
        rejected = false;
      }
    }
    return true;
  }

  private boolean isEmptyRange(int offset, int span, boolean right) {
    if(!right && offset != 0) {
      offset--;
    }
    for(int i = offset; i < offset + span; i++) {
      Element2 el = (Element2) cellAt(i).getOwner();
      if(el.getNested() != null) return false;
    }
    return true;
  }

  public boolean isFreeRange(int offset, int span) {
    for(int i = offset; i < offset + span; i++) {
      CharacterNode el = cellAt(i);
      if(null != ((Element2) el.getOwner()).isEditableIn(true, editor)
          || el instanceof ElementItem && ((ElementItem) el).isEditableNode()) {
        // The first protected position beeps and ends the check.
        Toolkit.getDefaultToolkit().beep();
        return false;
      }
    }
    return true;
  }

  public boolean isEditableBoundary(int pos) {
    CharacterNode ct = cellAt(pos);
    if(!(ct instanceof ElementItem)) return false;
    ElementItem ct2 = (ElementItem) ct;

    return ct2.isEditable3() && ct2.isActive()
      && !ct2.hasSelection();
  }

  public boolean isBoundaryBefore(int pos) {
    // Position 0 has no character before it.
    if(pos <= 0) return false;
    pos--;
    CharacterNode ct = cellAt(pos);
    if(!(ct instanceof ElementItem)) return false;
    ElementItem ct2 = (ElementItem) ct;

    return (!ct2.isEditable3() || ct2.isEditable3() && ct2.hasSelection())
      && ct2.isActive();
  }

  public TreeNode2 getBoundaryCell(int pos, boolean right) {
    int shift = -1;
    // shift -1 looks at the character just before pos. The bounds check keeps pos - 1 within 0 and
    // size - 1.
    if(getFirstIndex() <= pos + shift && text2.size() > pos + shift) {
      CharacterNode c0 = cellAt(pos + shift);
      if(!(c0 instanceof ElementItem)) return null;
      ElementItem ct2 = (ElementItem) c0;
      if(right && ct2.hasSelection() || !right && !ct2.isEditable3()) {
        return ct2.getOwner();
      }
      return null;
    }
    return null;
  }

  public boolean isPointInside(int targetX, int targetY) {
    // The helper is created on first use and then reused.
    if(null == helper) helper = new DocumentEditor2(this);
    return helper.isInside(targetX, targetY);
  }

  public boolean isOnTopEdge(int targetX, int targetY) {
    if(null == helper) helper = new DocumentEditor2(this);
    Point p2 = helper.locate(targetX, targetY);
    // A located point with y of -1 marks the top edge. No located point counts as not on the edge.
    return p2 != null ? p2.y == -1 : false;
  }

  public Color getTextColor() {
    Element2 element = (Element2) context.getHead();
    try {
      // The color attribute wins over the stylesheet's text property. Any failure, including an
      // unparsable color, gives black.
      String color = element.getAttributes().getProperty("color");
      if(null == color) {
        color = element.getStyleSheet().getProperty("text");
      }
      return ColorParser.parseColor(color);
    } catch(Exception e) {
      return Color.black;
    }
  }

  public Color getBackground() {
    Element2 element = (Element2) context.getHead();
    Color q = element.getBackgroundColor();
    // With no background color set, white is used.
    if(null == q) q = Color.white;
    return q;
  }

  public String getFontFamily() {
    Element2 element = (Element2) context.getHead();
    return element.getFontFamily();
  }

  public String getCellText() {
    Element2 el = (Element2) context.getHead();
    return el.getPlainText();
  }

  public Image getCellImage() {
    TreeNode2 el = context.getHead();
    Image image = ((Element2) el).getImage(editor);
    return image;
  }

  public Span getRootCell() {
    return rootCell;
  }

  public boolean isEmpty() {
    return text2.size() == 0;
  }

  public Enumeration getCells() {
    return blocks.elements();
  }

  public Enumeration getEntries() {
    return entries.elements();
  }

  public Enumeration getPositions() {
    return text2.elements();
  }

  public ViewSettings getGridItem(int position) {
    return blocks.find(position);
  }

  public boolean isCellStart(int index) {
    return blocks.find(index).getIndex() == index;
  }

  public Span getCellAt(int index) {
    return blocks.find(index);
  }

  public Span getLastCell() {
    return blocks.last();
  }

  public Span getNextCell(Span cell) {
    if(null == cell) {
      return null;
    }

    return blocks.next(cell);
  }

  public Span getPreviousCell(Span cell) {
    if(null == cell) {
      return null;
    }

    return blocks.previous(cell);
  }

  public int indexOfCell(Span cell) {
    return blocks.indexOf(cell);
  }

  public Span getCellByOffset(int position) {
    return blocks.get(position);
  }

  public Span[] getCellRange(int anchor, int caret) {
    return blocks.range(anchor, caret);
  }

  public List filterCells(Collection ts) {
    List list = new ArrayList(ts.size());
    Enumeration enumeration = blocks.elements();
    while(enumeration.hasMoreElements()) {
      Span cell = (Span) enumeration.nextElement();
      if(ts.contains(cell.getOwner())) {
        list.add(cell);
      }
    }
    return list;
  }

  public int getCellCount() {
    return blocks.size();
  }

  public boolean areAdjacent(Span first, Span second) {
    return blocks.adjacent(first, second);
  }

  public final int getFirstIndex() {
    return 0;
  }

  public int getItemCount() {
    return text2.size();
  }

  public int indexOfElement(CharacterNode item) {
    return text2.indexOf(item);
  }

  public int insertIndex(CharacterNode item, int position, boolean direction) {
    return text2.insert(item, position, direction);
  }

  public int getSize() {
    return text2.size();
  }

  public ItemGroup buildBlock(int position, TreeNode2 node) {
    if(listener == null) {
      listener = new HtmlBlockBuilder(this);
    }
    return listener.build(position, node);
  }

  public ItemGroup buildDefaultBlock(int position) {
    if(listener == null) {
      listener = new HtmlBlockBuilder(this);
    }
    return listener.build(position, null);
  }

  Element2 findInsertionNode(Element2 parent, Span cell) {
    TreeNode2 found = null;
    if(cell == null) {
      return null;
    }
    // Cells of type 6 aren't resolved through their own owner. The following cells are searched
    // for the first owner that has a child under parent.
    if(cell.getType() != 6) {
      TreeNode2 owner = cell.getOwner();
      if(owner.getOwner() == parent) {
        return (Element2) owner.getNext();
      }
      TreeNode2 child;
      if(null != (child = TreeNode2.findChildOf(parent, owner))) {
        return (Element2) child.getNext();
      }
      return (Element2) owner.getNext();
    }
    Span current = cell;
    while((current = blocks.next(current)) != null
        && (found = TreeNode2.findChildOf(parent, current.getOwner())) == null) {
      int start = current.getIndex();
      TreeNode2 previous = null;
      // Each cell is scanned from its last position back to its index. The lookup is skipped while
      // the owner repeats.
      for(int i = current.getLength() - 1; i >= start; i--) {
        TreeNode2 node = cellAt(i).getOwner();
        if(node != previous) {
          if((found = TreeNode2.findChildOf(parent, node)) != null) {
            return (Element2) found;
          }
          previous = node;
        }
      }
    }
    return (Element2) found;
  }

  //moves a position off the inner side of a boundary item at a cell edge
  public int adjustPosition(int position) {
    Span cell = getCellAt(position);
    cellAt(position);
    // At the start of a cell, the position steps past an active, editable boundary item that has
    // no selection. At the last position of a cell, it steps back before an active boundary that
    // is either not editable or has a selection.
    if(position == cell.getIndex()) {
      CharacterNode node = cellAt(position);
      if(node instanceof ElementItem) {
        ElementItem item = (ElementItem) node;
        if(!item.hasSelection() && item.isActive() && item.isEditable3()) {
          position++;
        }
      }
    }
    else if(position - 1 >= cell.getIndex() && position == cell.getLength() - 1) {
      CharacterNode node = cellAt(position - 1);
      if(node instanceof ElementItem) {
        ElementItem item = (ElementItem) node;
        if(item.isActive() && (!item.isEditable3() || item.hasSelection())) {
          position--;
        }
      }
    }
    return position;
  }

  public ItemGroup updateImage(int position, Hashtable imageAttributes) {
    CharacterNode node = cellAt(position);
    if(!(node instanceof ImageItem)) {
      return null;
    }
    ImageItem item = (ImageItem) node;
    String source = item.getSource();
    item.setAttributes(imageAttributes);
    int width = item.getWidth();
    int height = item.getHeight();
    MediaTracker tracker = new MediaTracker(editor.getComponent());
    Image image;
    Image original;
    // When the source is unchanged and an unscaled image is already held, only rescaling is done
    // and nothing is reloaded.
    if(source.equals(item.getSource()) && item.getBackgroundImage() != null) {
      original = image = item.getBackgroundImage();
      if(image.getWidth(null) != width || image.getHeight(null) != height) {
        int scaledWidth = width;
        int scaledHeight = height;
        // A missing width or height is taken from the original, not scaled proportionally. For
        // example, a 400x300 original with width 200 gives 200x300. When width is missing, height
        // is used as given.
        if(width <= 0) {
          scaledWidth = original.getWidth(null);
        }
        else if(height <= 0) {
          scaledHeight = original.getHeight(null);
        }
        image = original.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_DEFAULT);
        tracker.addImage(image, 1);
        try {
          tracker.waitForAll();
        } catch(Exception e) {
        }
        tracker.removeImage(image);
      }
    }
    else {
      URL root = editor.getDocumentUrl();
      String newSource = item.getSource();
      URL loadUrl = null;
      try {
        // imageUrl keeps the source as written for the item. loadUrl uses the unescaped form for
        // fetching.
        URL imageUrl = new URL(root, newSource);
        loadUrl = new URL(root, HtmlTokenizer.unescape(newSource));
        item.setUrl(imageUrl);
      } catch(Exception e) {
        e.printStackTrace();
      }
      // If building loadUrl failed, it is null. The resulting exception is caught, and original
      // becomes null, which leads to the placeholder.
      try {
        // URL.getPort returns -1 when no port is given, so the origin then ends in ":-1". It must
        // match a resource source's origin exactly. IMAGE is tried first, then LOAD, then OBJECT.
        String origin = loadUrl.getProtocol() + "://" + loadUrl.getHost() + ":" + loadUrl.getPort();
        ResourceSource resource = null;
        if(editor.getResourceSource("IMAGE") != null
            && origin.equals(editor.getResourceSource("IMAGE").getOrigin())) {
          resource = editor.getResourceSource("IMAGE");
        }
        else if(editor.getResourceSource("LOAD") != null
            && origin.equals(editor.getResourceSource("LOAD").getOrigin())) {
          resource = editor.getResourceSource("LOAD");
        }
        else if(editor.getResourceSource("OBJECT") != null
            && origin.equals(editor.getResourceSource("OBJECT").getOrigin())) {
          resource = editor.getResourceSource("OBJECT");
        }
        if(resource != null) {
          resource.setPath(loadUrl.getPath());
          original = resource.loadImage();
        }
        else {
          URLConnection connection = UrlUtils.normalize(loadUrl).openConnection();
          connection.setDefaultUseCaches(true);
          connection.setUseCaches(true);
          original = ImageIO.read(connection.getInputStream());
        }
      } catch(Exception e) {
        e.printStackTrace();
        original = null;
      }
      if(null == original) {
        image = null;
      }
      else {
        int attrHeight = 0;
        int attrWidth = 0;
        try {
          String value = item.getAttribute("width");
          // A value that isn't a plain integer, such as a percentage, fails to parse and is
          // treated as absent (0).
          if(null != value && 0 < value.length()) {
            attrWidth = Integer.parseInt(value);
          }
        } catch(NumberFormatException e) {
        }
        try {
          String value = item.getAttribute("height");
          if(null != value && 0 < value.length()) {
            attrHeight = Integer.parseInt(value);
          }
        } catch(NumberFormatException e) {
        }
        // With neither attribute set, the original is used at its natural size.
        if(attrWidth <= 0 && attrHeight <= 0) {
          image = original;
          tracker.addImage(original, 0);
        }
        else {
          int scaledWidth = attrWidth;
          int scaledHeight = attrHeight;
          if(attrWidth <= 0) {
            scaledWidth = original.getWidth(null);
          }
          else if(attrHeight <= 0) {
            scaledHeight = original.getHeight(null);
          }
          image = original.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_DEFAULT);
          tracker.addImage(original, 0);
          tracker.addImage(image, 1);
        }
      }
      try {
        tracker.waitForAll();
      } catch(Exception e) {
      }
      tracker.removeImage(original);
      if(image != original) {
        tracker.removeImage(image);
      }
    }
    // Only an image with a positive width and height counts as loaded. Anything else gets a
    // non-editable placeholder, 16 pixels per missing side, showing the alt text.
    if(original != null && original.getWidth(null) > 0 && original.getHeight(null) > 0) {
      item.setImage(image);
      item.setBackgroundImage(original);
      item.setEditable(true);
    }
    else {
      int placeholderWidth = item.getWidth();
      int placeholderHeight = item.getHeight();
      if(placeholderWidth <= 0) {
        placeholderWidth = 16;
      }
      if(placeholderHeight <= 0) {
        placeholderHeight = 16;
      }
      item.setImage(ImageUtil.createBlankImage(editor.getComponent(), placeholderWidth, placeholderHeight, item.getAltText()));
      item.setBackgroundImage(null);
      item.setEditable(false);
    }
    // The returned group always covers the single position of the image.
    return new ItemGroup(position, 1, getCellRange(position, 1), ItemGroup.UPDATE);
  }

  public ItemGroup insertImage(int position, String url,
                                 int width, int height, String alt, int flow) {

    return insertImage(position, null, url, width, height, alt, flow, null);
  }

  public ItemGroup insertImage(int position, Image image, String url,
                                 int width, int height, String alt, int flow) {

    return insertImage(position, image, url, width, height, alt, flow, null);
  }

  public ItemGroup insertImage(int position, String url,
                                int width, int height, String alt, int flow,
                                String style) {

    return insertImage(position, null, url, width, height, alt, flow, style);
  }

  public ItemGroup insertImage(int position, Image image, String url,
                                 int width, int height, String alt, int flow, String style) {

    // The insertion point is first moved off the inner side of any boundary item.
    int offset = adjustPosition(position);
    if(offset == -1) return null;
    URL root = editor.getDocumentUrl();
    Image image2 = image;
    ImageLoader loader = null;
    URL url2 = null, url3 = null;

    try {
      url2 = new URL(root, url);
      url3 = new URL(root, HtmlTokenizer.unescape(url));
    } catch(Exception c) {
      c.printStackTrace();
    }

    // With no image given, a placeholder of the requested size is inserted. The real image is
    // loaded in the background from the unescaped URL.
    if(image2 == null) {
      //without an image a placeholder is shown and the image is loaded in the background
      loader = new ImageLoader(editor.getWindow().getComponent(), editor);
      image2 = ImageUtil.createBlankImage(editor.getWindow().getComponent(), width, height);
    }
    else if(width != -1 || height != -1) {

      if(image2.getWidth(null) != width || image2.getHeight(null) != height) {
        editor.getWindow().setBusy(true);
        MediaTracker tracker = new MediaTracker(editor.getWindow().getComponent());
        image2 = image2.getScaledInstance(width, height, Image.SCALE_DEFAULT);

        tracker.addImage(image2, 0);

        try {
          tracker.waitForAll();
        }
        catch(Exception c) {

        }
        editor.getWindow().setBusy(false);
      }
    }

    final TreeNode2 root2 = insertPlaceholder(offset);
    final ImageElement root3 = new ImageElement(image2, root2, url2, url, width, height, alt, flow, style, editor.getNodeFactory());

    // The element is editable only when an image was supplied. The unscaled image is kept as its
    // background.
    if(image == null) root3.setEditable(false);
    else {
      root3.setEditable(true);
      root3.setBackgroundImage(image);
    }
    CharacterNode[] items = new CharacterNode[] {root3};
    Span cell2 = BlockList.wrap(blocks.find(offset), 0, 1);
    final Span[] cell = new Span[] {cell2};
    blocks.find(offset);
    ItemGroup result = insertItems(offset, items, cell);
    result.setTag(root3);
    if(loader != null) {
      // The loader is queued at the position where the element ended up after insertion, together
      // with the cell there.
      int index = positionOf(root3);
      loader.enqueueAt(url3, getCellAt(index), index, width, height);
      loader.start();
    }
    return result;
  }

  ItemGroup insertLinkedImage(int position, Image image, String url, String alt, int flow) {

    int offset = adjustPosition(position);
    if(offset == -1) return null;

    final TreeNode2 root2 = insertPlaceholder(offset);
    URL url2 = null;
    try {
      // Linked images resolve against the base URL, not the document URL. A malformed URL leaves
      // url2 null without any report.
      url2 = new URL(editor.getBaseUrl(), url);
    }
    catch(Exception c) {}
    final ImageElement root3 = new ImageElement(image, root2, url2, url, 0, 0, alt, flow, null, editor.getNodeFactory());
    root3.setEditable(true);
    CharacterNode[] items = new CharacterNode[] {root3};
    Span cell2 = BlockList.wrap(blocks.find(offset), 0, 1);

    return insertItems(offset, items, new Span[] {cell2});
  }
}
