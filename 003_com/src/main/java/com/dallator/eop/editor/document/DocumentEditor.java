package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditListener;
import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.ViewSettings;
import com.dallator.eop.editor.document.BlockList.ListType;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.attributes.Selector;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;


import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.formatting.HtmlTokens.ListStyle;
import com.dallator.eop.editor.formatting.HtmlTokens.TextAlign;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.html.HtmlWriter;
import com.dallator.eop.editor.html.HtmlParser;
import com.dallator.eop.editor.html.HtmlTag;
import com.dallator.eop.editor.html.HtmlTokenizer;

import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.FontNames;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.util.TextUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**Document model holding the HTML tree, the character stream and the block list.*/
public class DocumentEditor implements DocumentContext {
  static final boolean DEBUG = false;

  public boolean dirty = false;
  public boolean modified = false;
  protected EditorSettings editor;
  public static final int NONE = 0;

  protected HtmlDocument context;
  protected CharacterList characters;
  protected BlockList blocks;
  protected Vector entries;
  protected Hashtable attributeCache;
  protected Hashtable defaults;
  protected TextAttributes builder;
  protected Span rootCell;

  protected Hashtable attributes = new Hashtable();
  protected CaretNavigator renderer;
  protected DocumentDeleter helper;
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
  public HtmlElement rootNode = null;
  public Vector pendingElements = null;
  public int currentPosition = 0;
  public TreeNode2 caretNode = null;
  private UndoHistory disableCaretMovement;
  protected HtmlParser htmlProcessor;
  protected boolean enabled = true;
  protected String currentText = new String();
  protected String savedText = new String();
  protected String currentName;
  public HtmlElement selectedElement;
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
    characters = new CharacterList();
    blocks = new BlockList();
    entries = new Vector();
    attributeCache = new Hashtable();
    defaults = new Hashtable();
    // initialize uses context, characters and blocks, so they must be created before this call.
    initialize();
  }

  //initialize the contents of this instance to a barebone structure
  public void initialize() {
    // The root block holds one position: the terminating character 0, owned by an empty paragraph.
    // This gives the stream, the block list and the tree each one matching entry.
    rootCell = BlockList.createParagraph(BlockList.ListType.NORMAL, (byte) 15,
        HtmlTokens.TextAlign.left, 0, 0, 0, 0,
        editor.getLineLimit(), 0, 1);
    HtmlElement h3 = (HtmlElement) context.getHead();
    h3.applyStyles(context.getIds(), context.getNames(), editor);
    HtmlElement node = new StyledElement("p");
    h3.appendChild((TreeNode2) node);
    node.applyStyles(context.getIds(), context.getNames(), editor);
    // Character 0 marks the end of the paragraph. Its block therefore spans positions 0 to 1.
    characters.add(new CharNode((char) 0, node));
    blocks.addParagraph(BlockList.copyWithRange(rootCell, 0, 1), 0, 1);
    blocks.getLast().setParent(node);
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
        table = getChar(caret).getParent();
        TreeNode2 sub = getChar(caret - 1).getParent().commonAncestor(table);
        if(null != ((HtmlElement) table).findAncestor("table", null, true, sub)
            && getCellAt(anchor).getStart() != anchor) {
          table = null;
        }
        if(null != table) {
          table = ((HtmlElement) sub).findAncestor(null, TableGrid.tableTags, true, parent);
          if(null == table) {
            table = parent;
          }
          else if(anchor < caret
              && null == ((HtmlElement) table).findAncestor(null, TableGrid.headerCellTags, true, table.getParent())) {
            table = null;
          }
        }
      }

      if(null != table) {
        TreeNode2 c1 = ((HtmlElement) getChar(anchor).getParent()).
          findAncestor(null, TableGrid.tableTags, true, parent);
        TreeNode2 cell;
        if(null == c1) {
          cell = parent;
        }
        else {
          cell = ((HtmlElement) c1).findAncestor(null, TableGrid.headerCellTags, true, c1.getParent());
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
            TreeNode2 n2 = getChar(anchor - 1).getParent().commonAncestor(cell);
            if(table.isDescendant(n2) || null == ((HtmlElement) n2).findAncestor("table", null, true, table)) {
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

  public EditorSettings getSettings() {
    return editor;
  }

  public boolean canRemove(int offset, int span, boolean strict) {
    return canModify(offset, span, strict, false);
  }

  public boolean canApply(int start, int length, boolean removal) {
    HtmlElement root = (HtmlElement) context.getHead();
    HtmlElement last = null;
    // Only ranges that neither start nor end a block, and that don't begin at a removable break,
    // are checked element by element. Every other range is refused.
    if(!startsBlock(start) && !endsBlock(start + length - 1) && !isRemovableBreak(start)) {
      for(int i = start; i < start + length; i++) {
        HtmlElement script = (HtmlElement) getChar(i).getParent();
        // Consecutive characters owned by the same element are checked only once.
        if(last == null || !script.sameAs(last)) {
          HtmlElement enclosing = script.findAncestor(root);
          if(null == enclosing || null != enclosing.getLockedAncestor(true, editor)) {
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
    CharacterNode cell = getChar(position);
    HtmlElement el = (HtmlElement) cell.getParent();
    if(cell instanceof ElementItem && ((ElementItem) cell).isOpeningTag()
        && !((ElementItem) cell).isEmptyTag()
        && null == ((HtmlElement) el.getParent()).findAncestor((HtmlElement) context.getHead())) {
      return true;
    }
    return false;
  }

  private boolean startsBlock(int pos) {
    Span cell = getCellAt(pos);
    HtmlElement el = (HtmlElement) cell.getParent();
    boolean p = DocumentUtils.isBoundaryParagraph(this, cell, 1);
    boolean p2 = DocumentUtils.isBoundaryParagraph(this, cell, 2);
    // The rule test reduces to rule 1 holding. pos must also be the first index of a cell owned by
    // a block element.
    if(el.isReadOnly() && cell.getStart() == pos && (p && !p2 || p2 && p)) {
      return true;
    }
    return false;
  }

  private boolean endsBlock(int pos) {
    Span cell = getCellAt(pos);
    HtmlElement el = (HtmlElement) cell.getParent();
    boolean p = DocumentUtils.isBoundaryParagraph(this, cell, 1);
    boolean p2 = DocumentUtils.isBoundaryParagraph(this, cell, 2);
    // The rule test reduces to rule 2 holding. getLength is the cell's end index, so getLength() -
    // 1 is its last position.
    if(el.isReadOnly() && cell.getDepth() - 1 == pos && (!p && p2 || p2 && p)) {
      return true;
    }
    return false;
  }

  /**
   * The number of characters of the range that may be changed: its span (the view's drop refuses a
   * result of 0 or less for one character). The edit lock is checked where edits start (typing, the
   * dispatcher, the API), so an insert that a locking dialog makes itself goes through.
   */
  public int getPosition(int offset, int span) {
    return span;
  }

  /**
   * The edit policy (hub getEditPolicy): a typed key over a selection goes through only where
   * the selection may be removed and edited.
   */
  public boolean canInsert(int offset, int length, boolean newline) {
    return 0 >= length || canRemove(offset, length, false) && isFreeRange(offset, length);
  }

  /** With the configuration's alternate Enter key action, Enter gives a line break and Shift+Enter a paragraph. */
  public boolean swapsNewlines() {
    return editor.getEditor().suspended;
  }

  /** No paragraph break where the text is formatting-only. */
  public boolean isRetainedAt(int pos) {
    return ((HtmlElement) getChar(pos).getParent()).isBlankText();
  }

  /** With auto format on, a split paragraph keeps its element's attributes. */
  public boolean isRetained() {
    return editor.isAutoFormatEnabled();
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
    if(editor.isChangeTracking() && !editor.isLocked()) {
    }
    boolean explicit2 = false;
    //when set, the first protected position of the range is let through
    boolean rejected = false;
    // dirty is reset on every call, so after the call it describes only the last range checked.
    dirty = false;
    HtmlElement c2 = null;
    CharacterNode p = getChar(offset);
    CharacterNode p2 = offset > 0 ? getChar(offset - 1) : null;
    // While the undo manager is busy, explicit2 stops the range from being marked again in the
    // undo manager.
    if(editor.isBusy()) {
      explicit2 = true;
    }
    else {
      // p2 is never null here, because offset differs from getFirstIndex, which always returns 0.
      // The character before offset decides only when offset is neither the first position nor the
      // start of its block.
      if(offset != getFirstIndex() && offset != blocks.findParagraphAt(offset).getStart()) {
        if(null == ((HtmlElement) p2.getParent()).getLockedAncestor(true, editor) && !explicit) {
          if(!((HtmlElement) p2.getParent()).isBlankText()) {
            rejected = true;
          }
        }
        else if(p2 instanceof ElementItem && null != ((HtmlElement) p2.getParent()).getLockedAncestor(true, editor)
            && !((ElementItem) p2).isOpeningTag() && !explicit && !((ElementItem) p2).isActive()) {
          rejected = true;
        }
      }
      else if(p instanceof ElementItem && null != ((HtmlElement) p.getParent()).getLockedAncestor(true, editor)
          && ((ElementItem) p).isOpeningTag() && !explicit) {
        if(!((ElementItem) p).isActive()) {
          rejected = true;
        }
      }
      else if(((HtmlElement) p.getParent()).isBlankText()) {
        rejected = true;
      }
      if(explicit && span == 1) {
        CharacterNode current = p;
        if(current instanceof ElementItem) {
          try {
            HtmlElement el = (HtmlElement) current.getParent();
            HtmlElement p3;
            if(null != (p3 = el.getLockedAncestor(true, editor)) && p3 == el
                && null == ((HtmlElement) el.getParent()).getLockedAncestor(true, editor)
                && el != el.findByAttribute("ro-formattingonly", "true", true)) {
              rejected = true;
            }
          } catch(Exception e) {
          }
        }
        else if(current instanceof ElementItem && null != ((HtmlElement) current.getParent()).getLockedAncestor(true, editor)) {
          rejected = true;
        }
        // An explicit one-character change on the last position of its cell is refused.
        if(!rejected && offset == getCellAt(offset).getDepth() - 1) {
          rejected = true;
        }
      }
    }
    // A protected position normally rejects the whole range. When rejected is already true, the
    // first protected position is let through and the flag is cleared, so a second protected
    // position then rejects.
    for(int i = offset; i < offset + span; i++) {
      HtmlElement el = (HtmlElement) getChar(i).getParent();
      if(null != c2 && null != (c2 = (HtmlElement) el.commonAncestor(c2))) {
        el = c2;
        c2 = null;
      }
      if(null != el.getLockedAncestor(true, editor) || el.isBlankText() && !explicit) {
        if(!rejected) {
          if(!right) {
            if(!explicit && !explicit2) {
              Toolkit.getDefaultToolkit().beep();
            }
            dirty = true;
          }
          int[] r;
          // An explicit, left-side removal may still go through when it covers exactly one span
          // from the span table. r[0] must equal offset and r[1] must equal offset + span. For
          // example, offset 5 and span 3 pass only for r = {5, 8}.
          if(explicit && !right && null != (r = DocumentUtils.SelectionRange.findSelectionRange(offset, span, this))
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
      HtmlElement el = (HtmlElement) getChar(i).getParent();
      if(el.getNested() != null) return false;
    }
    return true;
  }

  /** Whether the positions from start up to end may be edited (the range the controller and view name). */
  public boolean isEditableRange(int start, int end) {
    return isFreeRange(start, end - start);
  }

  public boolean isFreeRange(int offset, int span) {
    for(int i = offset; i < offset + span; i++) {
      CharacterNode el = getChar(i);
      if(null != ((HtmlElement) el.getParent()).getLockedAncestor(true, editor)
          || el instanceof ElementItem && ((ElementItem) el).isProtected()) {
        // The first protected position beeps and ends the check.
        Toolkit.getDefaultToolkit().beep();
        return false;
      }
    }
    return true;
  }

  public boolean isEditableBoundary(int pos) {
    CharacterNode ct = getChar(pos);
    if(!(ct instanceof ElementItem)) return false;
    ElementItem ct2 = (ElementItem) ct;

    return ct2.isOpeningTag() && ct2.isActive()
      && !ct2.isEmptyTag();
  }

  public boolean isBoundaryBefore(int pos) {
    // Position 0 has no character before it.
    if(pos <= 0) return false;
    pos--;
    CharacterNode ct = getChar(pos);
    if(!(ct instanceof ElementItem)) return false;
    ElementItem ct2 = (ElementItem) ct;

    return (!ct2.isOpeningTag() || ct2.isOpeningTag() && ct2.isEmptyTag())
      && ct2.isActive();
  }

  public TreeNode2 getBoundaryCell(int pos, boolean right) {
    int shift = -1;
    // shift -1 looks at the character just before pos. The bounds check keeps pos - 1 within 0 and
    // size - 1.
    if(getFirstIndex() <= pos + shift && characters.size() > pos + shift) {
      CharacterNode c0 = getChar(pos + shift);
      if(!(c0 instanceof ElementItem)) return null;
      ElementItem ct2 = (ElementItem) c0;
      if(right && ct2.isEmptyTag() || !right && !ct2.isOpeningTag()) {
        return ct2.getParent();
      }
      return null;
    }
    return null;
  }

  public boolean isPointInside(int targetX, int targetY) {
    // The helper is created on first use and then reused.
    if(null == helper) helper = new DocumentDeleter(this);
    return helper.canJoin(targetX, targetY);
  }

  public boolean isOnTopEdge(int targetX, int targetY) {
    if(null == helper) helper = new DocumentDeleter(this);
    Point p2 = helper.adjustRange(targetX, targetY);
    // A located point with y of -1 marks the top edge. No located point counts as not on the edge.
    return p2 != null ? p2.y == -1 : false;
  }

  public Color getTextColor() {
    HtmlElement element = (HtmlElement) context.getHead();
    try {
      // The color attribute wins over the stylesheet's text property. Any failure, including an
      // unparsable color, gives black.
      String color = element.getAttributes().getProperty("color");
      if(null == color) {
        color = element.getAttributes().getProperty("text");
      }
      return ColorParser.parseColor(color);
    } catch(Exception e) {
      return Color.black;
    }
  }

  public Color getBackground() {
    HtmlElement element = (HtmlElement) context.getHead();
    Color q = element.getBackgroundColor();
    // With no background color set, white is used.
    if(null == q) q = Color.white;
    return q;
  }

  public String getFontFamily() {
    HtmlElement element = (HtmlElement) context.getHead();
    return element.getStyleProperty("font-family");
  }

  public String getCellText() {
    HtmlElement el = (HtmlElement) context.getHead();
    return el.getPlainText();
  }

  public Image getCellImage() {
    TreeNode2 el = context.getHead();
    return ((HtmlElement) el).getBackgroundImage(editor);
  }

  public Span getRootCell() {
    return rootCell;
  }

  public boolean isEmpty() {
    return characters.size() == 0;
  }

  public Enumeration getCells() {
    return blocks.elements();
  }

  public Enumeration getEntries() {
    return entries.elements();
  }

  public Enumeration getPositions() {
    return characters.elements();
  }

  public Span getGridItem(int position) {
    return blocks.findParagraphAt(position);
  }

  public boolean isCellStart(int index) {
    return blocks.findParagraphAt(index).getStart() == index;
  }

  public Span getCellAt(int index) {
    return blocks.findParagraphAt(index);
  }

  public Span getLastCell() {
    return blocks.getLast();
  }

  public Span getNextCell(Span cell) {
    if(null == cell) {
      return null;
    }

    return blocks.getNext(cell);
  }

  public Span getPreviousCell(Span cell) {
    if(null == cell) {
      return null;
    }

    return blocks.getPrevious(cell);
  }

  public int indexOfCell(Span cell) {
    return blocks.indexOf(cell);
  }

  public Span getCellByOffset(int position) {
    return blocks.findParagraphAt(position);
  }

  public Span[] getCellRange(int anchor, int caret) {
    return blocks.getParagraphsInRange(anchor, caret);
  }

  public List filterCells(Collection ts) {
    List list = new ArrayList(ts.size());
    Enumeration enumeration = blocks.elements();
    while(enumeration.hasMoreElements()) {
      Span cell = (Span) enumeration.nextElement();
      if(ts.contains(cell.getParent())) {
        list.add(cell);
      }
    }
    return list;
  }

  public int getCellCount() {
    return blocks.size();
  }

  public boolean areAdjacent(Span first, Span second) {
    return blocks.isAfter(first, second);
  }

  public final int getFirstIndex() {
    return 0;
  }

  public int getItemCount() {
    return characters.size();
  }

  public int indexOfElement(CharacterNode item) {
    return characters.indexOf(item);
  }

  public int insertIndex(CharacterNode item, int position, boolean direction) {
    return characters.search(item, position, direction);
  }

  public int getSize() {
    return characters.size();
  }

  public ItemGroup buildBlock(int position, TreeNode2 node) {
    if(listener == null) {
      listener = new HtmlBlockBuilder(this);
    }
    return listener.blockAt(position, node);
  }

  public ItemGroup buildDefaultBlock(int position) {
    if(listener == null) {
      listener = new HtmlBlockBuilder(this);
    }
    return listener.blockAt(position, null);
  }

  HtmlElement findInsertionNode(HtmlElement parent, Span cell) {
    TreeNode2 found = null;
    if(cell == null) {
      return null;
    }
    // Cells of type 6 aren't resolved through their own owner. The following cells are searched
    // for the first owner that has a child under parent.
    if(cell.getKind() != 6) {
      TreeNode2 owner = cell.getParent();
      if(owner.getParent() == parent) {
        return (HtmlElement) owner.nextSibling();
      }
      TreeNode2 child;
      if(null != (child = TreeNode2.childTowards(parent, owner))) {
        return (HtmlElement) child.nextSibling();
      }
      return (HtmlElement) owner.nextSibling();
    }
    Span current = cell;
    while((current = blocks.getNext(current)) != null
        && (found = TreeNode2.childTowards(parent, current.getParent())) == null) {
      int start = current.getStart();
      TreeNode2 previous = null;
      // Each cell is scanned from its last position back to its index. The lookup is skipped while
      // the owner repeats.
      for(int i = current.getDepth() - 1; i >= start; i--) {
        TreeNode2 node = getChar(i).getParent();
        if(node != previous) {
          if((found = TreeNode2.childTowards(parent, node)) != null) {
            return (HtmlElement) found;
          }
          previous = node;
        }
      }
    }
    return (HtmlElement) found;
  }

  //moves a position off the inner side of a boundary item at a cell edge
  public int adjustPosition(int position) {
    Span cell = getCellAt(position);
    getChar(position);
    // At the start of a cell, the position steps past an active, editable boundary item that has
    // no selection. At the last position of a cell, it steps back before an active boundary that
    // is either not editable or has a selection.
    if(position == cell.getStart()) {
      CharacterNode node = getChar(position);
      if(node instanceof ElementItem) {
        ElementItem item = (ElementItem) node;
        if(!item.isEmptyTag() && item.isActive() && item.isOpeningTag()) {
          position++;
        }
      }
    }
    else if(position - 1 >= cell.getStart() && position == cell.getDepth() - 1) {
      CharacterNode node = getChar(position - 1);
      if(node instanceof ElementItem) {
        ElementItem item = (ElementItem) node;
        if(item.isActive() && (!item.isOpeningTag() || item.isEmptyTag())) {
          position--;
        }
      }
    }
    return position;
  }

  public ItemGroup updateImage(int position, Hashtable imageAttributes) {
    CharacterNode node = getChar(position);
    if(!(node instanceof PageSettings)) {
      return null;
    }
    PageSettings item = (PageSettings) node;
    String source = item.getAuthor();
    item.setAttributes(imageAttributes);
    int width = item.getIndent();
    int height = item.getLineSpacing();
    MediaTracker tracker = new MediaTracker(editor.getComponent());
    Image image;
    Image original;
    // When the source is unchanged and an unscaled image is already held, only rescaling is done
    // and nothing is reloaded.
    if(source.equals(item.getAuthor()) && item.getBackgroundImage() != null) {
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
      String newSource = item.getAuthor();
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
        if(editor.getHandler("IMAGE") != null
            && origin.equals(editor.getHandler("IMAGE").getName())) {
          resource = editor.getHandler("IMAGE");
        }
        else if(editor.getHandler("LOAD") != null
            && origin.equals(editor.getHandler("LOAD").getName())) {
          resource = editor.getHandler("LOAD");
        }
        else if(editor.getHandler("OBJECT") != null
            && origin.equals(editor.getHandler("OBJECT").getName())) {
          resource = editor.getHandler("OBJECT");
        }
        if(resource != null) {
          resource.setPath(loadUrl.getPath());
          original = resource.getImage();
        }
        else {
          URLConnection connection = UrlResolver.asUrl(loadUrl).openConnection();
          connection.setDefaultUseCaches(true);
          connection.setUseCaches(true);
          java.io.InputStream in = connection.getInputStream();
          try {
            original = ImageIO.read(in);
          } finally {
            in.close();
          }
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
          String value = item.getProperty("width");
          // A value that isn't a plain integer, such as a percentage, fails to parse and is
          // treated as absent (0).
          if(null != value && 0 < value.length()) {
            attrWidth = Integer.parseInt(value);
          }
        } catch(NumberFormatException e) {
        }
        try {
          String value = item.getProperty("height");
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
      item.setBuffer(image);
      item.setBackgroundImage(original);
      item.setEditable(true);
    }
    else {
      int placeholderWidth = item.getIndent();
      int placeholderHeight = item.getLineSpacing();
      if(placeholderWidth <= 0) {
        placeholderWidth = 16;
      }
      if(placeholderHeight <= 0) {
        placeholderHeight = 16;
      }
      item.setBuffer(ImageUtil.createButtonImage(editor.getComponent(), placeholderWidth, placeholderHeight, item.getAlt()));
      item.setBackgroundImage(null);
      item.setEditable(false);
    }
    // The returned group always covers the single position of the image.
    return new ItemGroup(position, 1, getCellRange(position, 1), ItemGroup.GROUP);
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
      loader = new ImageLoader(editor.getEditorView().getComponent(), editor);
      image2 = ImageUtil.createBlankImage(editor.getEditorView().getComponent(), width, height);
    }
    else if(width != -1 || height != -1) {

      if(image2.getWidth(null) != width || image2.getHeight(null) != height) {
        editor.setBusy(true);
        MediaTracker tracker = new MediaTracker(editor.getEditorView().getComponent());
        image2 = image2.getScaledInstance(width, height, Image.SCALE_DEFAULT);

        tracker.addImage(image2, 0);

        try {
          tracker.waitForAll();
        }
        catch(Exception c) {

        }
        editor.setBusy(false);
      }
    }

    final TreeNode2 root2 = insertPlaceholder(offset);
    final ImageElement root3 = new ImageElement(image2, root2, url2, url, width, height, alt, flow, style, editor.getIcons());

    // The element is editable only when an image was supplied. The unscaled image is kept as its
    // background.
    if(image == null) root3.setEditable(false);
    else {
      root3.setEditable(true);
      root3.setBackgroundImage(image);
    }
    CharacterNode[] items = new CharacterNode[] {root3};
    Span cell2 = BlockList.copyWithRange(blocks.findParagraphAt(offset), 0, 1);
    final Span[] cell = new Span[] {cell2};
    blocks.findParagraphAt(offset);
    ItemGroup result = insertNodes(offset, items, cell);
    result.setTag(root3);
    if(loader != null) {
      // The loader is queued at the position where the element ended up after insertion, together
      // with the cell there.
      int index = indexOf(root3);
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
    final ImageElement root3 = new ImageElement(image, root2, url2, url, 0, 0, alt, flow, null, editor.getIcons());
    root3.setEditable(true);
    CharacterNode[] items = new CharacterNode[] {root3};
    Span cell2 = BlockList.copyWithRange(blocks.findParagraphAt(offset), 0, 1);

    return insertNodes(offset, items, new Span[] {cell2});
  }
   
   DiffTracker clipboard;
   private HeaderIndex cursor;
   
   /** The current text parsed. **/
   protected String text = new String();
         
   /** 
    * The title of the document 
    */
   protected String title;

   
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
      TreeNode2 node = getChar(index).getParent();
      HtmlElement placeholder = new HtmlElement("img");
      placeholder.setSelfClosing(true);
      if (((HtmlElement)node).isReadOnly())
      {
         // Add as a sibling
         if (!((HtmlElement)node).getTagName().equals("hr"))
         {
            node.getParent().insertBefore(placeholder, node);
         }
      }
      else
      {
         // Add as a child node
         Span span = blocks.findParagraphAt(index);
         // The decorator is the node of the previous character in the same span. It stays null
         // when index is the first position of the span.
         TreeNode2 decorator = null;
         if (index != span.getStart())
            decorator = getChar(index - 1).getParent();
         if ((decorator != null) || (span.getKind() == 6) || (span.getKind() == 8))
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
                  while (decorator.getParent() != common) decorator = decorator.getParent();
                  common.insertBefore(placeholder, decorator.nextSibling());
               }
               else
               {
                  common.getParent().insertBefore(placeholder, common);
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
                  TreeNode2 against = getChar(i).getParent();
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
               if (placeholder.getParent() == null)
                  node.appendChild(placeholder);
            }
         }
         else
         {
            // Insert as the first node (this means the decorator is null)
            span.getParent().insertBefore(placeholder, span.getParent().firstChild());
         }
      }
      // Both return paths bind the new element to the document's id and name tables before handing
      // it back.
      placeholder.applyStyles(context.getIds(), context.getNames(), editor);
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
      HtmlElement head = (HtmlElement)context.getHead();
      // A newline is always refused where the edit policy retains the position, before any element
      // is examined.
      if (ch == '\n' && editor.getEditPolicy().isRetainedAt(pos)) 
      {
         return true;
      }
      EditSurface surface = element instanceof EditSurface ? (EditSurface)element : null;
      EditSurface prevSurface = null;
      HtmlElement node = (HtmlElement)element.getParent();
      HtmlElement prevNode = null;
      // The previous character is only considered when pos is not the first position of its cell.
      // At a cell start, prevSurface and prevNode stay null.
      if (pos != getCellAt(pos).getStart())
      {
         CharacterNode pElement = getChar(pos - 1); // Get previous element
         prevSurface = pElement instanceof EditSurface ? (EditSurface)pElement : null;
         prevNode = prevSurface != null ? (HtmlElement)pElement.getParent() : null;
      }
      if (surface != null && surface.isOpeningTag())
      {
         // Answer false if the element is a descendant of the head
         if          
         ((null != ((HtmlElement)node.getParent()).findAncestor(head)) ? true : false)
            return false;       
         if (surface.isEmptyTag()) 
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
      else if (prevSurface != null && prevSurface.isOpeningTag() == false)
      {
         // Answer false if the element is a descendant of the head
         if          
         ((null != ((HtmlElement)prevNode.getParent()).findAncestor(head)) ? true : false)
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
      else if (prevSurface != null && prevSurface.isEmptyTag())
      {
         if (null == ((HtmlElement)prevNode.getParent()).findAncestor(head))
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
      HtmlElement head = (HtmlElement)context.getHead();
      if (element instanceof ElementItem)
      {
         if (((ElementItem)element).isActive() && ((ElementItem)element).isOpeningTag())
         {
            return null == ((HtmlElement)element.getParent().getParent()).getLockedAncestor(true, editor);     
         }
      }
      // With no previous character (pos 0), the position always counts as a line start boundary.
      CharacterNode pElement = pos <= 0 ? null : getChar(pos - 1); // Get previous element
      if (pElement == null)
         return true;
      else if (pElement instanceof ElementItem)
      {
         if (((ElementItem)pElement).isActive() && ((ElementItem)pElement).isOpeningTag() == false)
            return null == ((HtmlElement)pElement.getParent().getParent()).getLockedAncestor(true, editor);     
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
         newNode = span.getParent();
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
                  if (lop.elementAt(i) instanceof StyledElement)
                  {
                     dirty = true;
                     ItemGroup split = splitParagraph(pos, span);
                     modified = false;
                     return split;
                  }
               }
            }
            dirty = true;
            ItemGroup outdented = outdentItem(pos);
            modified = false;
            return outdented;
         }
      }
      else
      {
         // At a span start, the carrying node depends on the element at pos. An active item uses
         // the span node. An inactive item or a non-change element node uses the parent of its
         // node. Anything else uses the element's own node.
         if (span.getStart() == pos)   // At the beginning of the span
         {
            if ((pos == getFirstIndex() || pos == blocks.findParagraphAt(pos).getStart())
                && element instanceof ElementItem
                && null != ((HtmlElement)element.getParent()).getLockedAncestor(true, editor)
                && ((ElementItem)element).isOpeningTag())
            {
               if (((ElementItem)element).isActive() == false)
               {
                  newNode = blocks.findParagraphAt(pos).getParent();
               }
               else
               {
                  newNode = blocks.findParagraphAt(pos).getParent().getParent();
               }
            }
            else if (element instanceof ElementItem)
            {
               if (((ElementItem)element).isActive())
               {
                  newNode = span.getParent();
               }
               else
               {
                  newNode = getChar(pos).getParent().getParent();
               }
            }
            else if (element instanceof ElementNode && ((ElementNode)element).isChangeNode() == false)
            {
               newNode = element.getParent().getParent();
            }
            else
            {
               newNode = element.getParent();
            }
         }
         else
         {
            // Inside a span the new character normally takes the previous character's node, except
            // after an inactive non-editable item or a non-change element node, where it takes the
            // node of the character at pos.
            if (getChar(pos - 1) instanceof ElementItem && ((ElementItem)getChar(pos - 1)).isOpeningTag() == false)
            {
               if (((ElementItem)getChar(pos - 1)).isActive())
               {
                  newNode = getChar(pos - 1).getParent();
               }
               else
               {
                  newNode = element.getParent();
               }
            }
            else if (getChar(pos - 1) instanceof ElementNode && ((ElementNode)getChar(pos - 1)).isChangeNode() == false)
            {
               newNode = element.getParent();
            }
            else
            {
               newNode = getChar(pos - 1).getParent(); // Get style element of previous
            }
            // When the chosen node is inside a style run, the span node is used, or its parent if
            // the previous item is active. That lets the character land outside the run.
            if (null != ((HtmlElement)newNode).getLockedAncestor(true, editor))
            {
               if (((ElementItem)getChar(pos - 1)).isActive())
               {
                  newNode = span.getParent().getParent();
               }
               else
               {
                  newNode = span.getParent();
               }
            }
         }
         // Text cannot be a direct child of a block node or sit right beside a formula, so the
         // node is lifted to its parent. An <hr> keeps its own node.
         if ((((HtmlElement) newNode).isReadOnly()) ||
             (0 < pos && getChar(pos - 1) instanceof FormulaNode) ||
             (pos == 0 && getChar(pos) instanceof FormulaNode))        
         {
            if (!((HtmlElement) newNode).getTagName().equals("hr")) // Check for presence of <hr> tag 
               newNode = newNode.getParent();
         }
         TreeNode2 target;
         TrackedChange change;
         // Inside a link, or inside a tracked change of type 1 that has a cursor, target is the
         // enclosing element that may need to be left.
         if ((target = ((HtmlElement) newNode).findAncestor("a")) != null ||
             (editor.isChangeTracking() && null != (change = getDiffTracker().findDiff((HtmlElement) newNode)) && 1 == change.getKind() && null != (target = change.getCursor())))
         {
            // At the span start the span node carries the character. The insert is refused if that
            // node is itself inside a type 1 tracked change.
            if (pos == span.getStart())
            {
               newNode = span.getParent();
               if (editor.isChangeTracking() && null != (change = getDiffTracker().findDiff((HtmlElement) newNode)) && 1 == change.getKind())
               {
                  return null;
               }
            }
            else if (pos == span.getEnd() - 1)   // At the end of the span
            {
               if (editor.isChangeTracking() && null != (change = getDiffTracker().findDiff((HtmlElement) newNode)) && 1 == change.getKind() && span.getParent().contains(target))
               {
                  return null;
               }
               // At the end of the span, typed text goes after the link rather than into it. The
               // insert is refused when a type 1 change covers it and the span node contains the
               // target.
               newNode = target.getParent();
            }
            else
            {
               TreeNode2 current = element.getParent();
               // A character at pos outside the target means the insert point is outside the link,
               // so the text goes beside it.
               if (current != newNode && current != target && !current.isDescendant(target))
               {
                  // Outside the target element
                  newNode = target.getParent();
               }
               else if (editor.isChangeTracking() && null != (change = getDiffTracker().findDiff((HtmlElement) newNode)) && 1 == change.getKind() && null != change.getCursor())
               {
                  return null;
               }
            }
         }
         // A carriage return becomes a <br> element, except where the carrying node is an <hr>.
         if (c == '\r' && !((HtmlElement) newNode).getTagName().equals("hr"))  // Check for <hr> tag 
         {
            // Create a line break element
            HtmlElement br =new HtmlElement("br");
            br.setSelfClosing(true);
            // After an existing <br>, the new one goes right after it so that consecutive breaks
            // stay in typing order.
            if ((pos != span.getStart()) && ((HtmlElement) getChar(pos - 1).getParent()).getTagName().equals("br"))
            {
               // Adjacent br node
               newNode.insertBefore(br, getChar(pos - 1).getParent().nextSibling());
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
            br.applyStyles(context.getIds(), context.getNames(), editor);
         }
      }
      // A null result anywhere above means nothing was inserted.
      ItemGroup inserted = insertCharsInLine(pos, chars, newNode, decorator);
      modified = false;
      return inserted;
   }
   
   public ItemGroup insertText(int pos, String text)
   {
      return insertTextAt(pos, text, null);
   }
   
   /**
    * Inserts a string at position, recording an undo event.
    */
   public ItemGroup insertTextAt(int pos, String text, TreeNode2 node)
   {
      return insertTextWithUndo(pos, text, node, true);
   }
   
   public ItemGroup insertTextWithUndo(int pos, String text, TreeNode2 node, boolean undo)
   {
      Selectable undoEvent = null;
      if (undo)
      {
         // The undo event is created before the insert but pushed only when the insert returned a
         // group. Adding it drops the redo history, so that redo cannot follow a new edit.
         undoEvent = EditOps.createCommand(2, 2, editor, pos, text.length(), text);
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
         editor.getUndoHistory().add(undoEvent);
      }
      return span;
   }
   
   public ItemGroup insertTextAtPosition(int pos, String text)
   {
      return insertStyledText(pos, text, null);
   }
   
   
   
   public ItemGroup insertStyledText(int pos, String text, TreeNode2 node)
   {
      return insertStringInLine(pos, text, node, blocks.findParagraphAt(pos));
   }
   
   
   
   public ItemGroup insertChars(int pos, char[] chars, TreeNode2 node)
   {
      return insertCharsInLine(pos, chars, node, blocks.findParagraphAt(pos));
   }
   
   
   public ItemGroup insertStringInLine(int pos, String text, TreeNode2 node, Span decorator)
   {
      return insertCharsInLine(pos, text.toCharArray(), node, decorator);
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
      spans[0] = BlockList.copyWithRange(decorator, 0, chars.length);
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
         HtmlElement decorator2 = null;
         // Integer.MIN_VALUE means no depth has been recorded yet for this span.
         int depth = Integer.MIN_VALUE;      // Depth of the decorator below the span node
         Span span = spans[s];
         int count = 0;
         for (int i = span.getStart(); i < span.getEnd(); i++)
         {
            c = nodes[i].getChar();
            Span decorator = blocks.findParagraphAt(pos + i);
            if (isNewlineAllowed(pos + i, decorator, c))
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
                  characters.insert(pos + i, nodes[i]);
                  // A character without a node takes one derived from its neighbours. After the
                  // insert, pos + i + 1 holds the character that was at pos + i.
                  if (nodes[i].getParent() == null)
                  {
                     HtmlElement node2 = null;
                     if (pos > decorator.getStart()) node2 = (HtmlElement) getChar(pos + i - 1).getParent();
                     if (null==decorator2 || !(node2 == decorator2))
                     {
                        decorator2 = (HtmlElement) getChar(pos + i + 1).getParent();
                        if (null != node2)
                        {
                           if (node2 != decorator2)
                           {
                              // Neighbours with different nodes share their common ancestor. If
                              // they have no common ancestor, the state cannot be handled and an
                              // exception is thrown.
                              decorator2 = (HtmlElement) node2.commonAncestor(decorator2);
                              if (null == decorator2) throw new IllegalStateException("commonNode doesn't exist");
                           }
                           // The previous node climbs through its block ancestors and then its
                           // inline ancestors until it reaches the common node.
                           HtmlElement node = node2;
                           while ((node != decorator2) && (node.isReadOnly())) node = (HtmlElement) node.getParent();
                           while ((node != decorator2) && (node.isInline())) node = (HtmlElement) node.getParent();
                           node2 = node;
                           depth = Integer.MIN_VALUE;
                        }
                        else if (Integer.MIN_VALUE == depth)
                        {
                           while ((decorator2.isReadOnly()) && !(decorator2 instanceof StyledElement)) decorator2 = (HtmlElement) decorator2.getParent();
                           while ((decorator2.isInline()) && !(decorator2 instanceof StyledElement)) decorator2 = (HtmlElement) decorator2.getParent();
                        }
                        else if (0 == depth)
                        {
                           decorator2 = (HtmlElement) decorator.getParent();
                        }
                        else if (0 == depth)
                        {
                           decorator2 = (HtmlElement) decorator.getParent();
                        }
                        else
                        {
                           // Walk down from the span node by the recorded depth
                           Stack stack = new Stack();
                           TreeNode2 root = decorator.getParent();
                           TreeNode2 node = decorator2;
                           while (node != root)
                           {
                              stack.add(node);
                              node = node.getParent();
                           }
                           for (int j = depth; j > 1; j--)
                           {
                              stack.pop();
                           }
                           decorator2 = (HtmlElement) stack.pop();
                        }
                        // The depth counts the levels from decorator2 up to the span node and
                        // restarts at 0 on each inline node. For example, span node > div > b > i
                        // gives depth 1, the div above the highest inline node.
                        if (depth == Integer.MIN_VALUE)
                        {
                           // Record the depth, reset by inline nodes
                           depth = 0;
                           TreeNode2 top = decorator.getParent();
                           TreeNode2 node3 = decorator2;
                           while (node3 != top)
                           {
                              ++depth;
                              if (((HtmlElement) node3).isInline()) 
                                 depth = 0;
                              node3 = node3.getParent();
                           }
                           if (null != node2) decorator2 = node2;
                        }
                     } 
                     nodes[i].setParent(decorator2);
                  }
                  blocks.extendParagraphAt(pos + i, 1);
               }
               else if (isMergeBlocked(decorator))
               {
                  TreeNode2 node = getChar(pos).getParent();
                  characters.insert(pos + i - removed, nodes[i]);
                  blocks.extendParagraphAt(pos + i - removed, 1);
                  CharacterNode newNode = new CharacterNode('\n', element.getParent());
                  characters.insert(pos + i + 1 - removed, newNode);
                  blocks.extendParagraphAt(pos + i + 1 - removed, 1);
                  blocks.splitParagraph(pos + i + 2 - removed, decorator, this, false, false);
                  HtmlElement para = new StyledElement("p");
                  decorator.setParent(para);
                  decorator.setKind((byte) 15);
                  if (null != ((HtmlElement)node).getChildByName("ul") && null != ((HtmlElement)node).getChildByName("ol"))
                  {
                     if (((HtmlElement)node).getChildByName("ul").isDescendant((TreeNode2) ((HtmlElement)node).getChildByName("ol")))
                     {
                        decorator.setMode(BlockList.ListType.BULLET_LIST);
                     }
                     else
                     {
                        decorator.setMode(BlockList.ListType.NUMBERED_LIST);
                     }
                  }
                  else if (null != ((HtmlElement)node).getChildByName("ul"))
                  {
                     decorator.setMode(BlockList.ListType.BULLET_LIST);
                  }
                  else if (null != ((HtmlElement)node).getChildByName("ol"))
                  {
                     decorator.setMode(BlockList.ListType.NUMBERED_LIST);
                  }
                  else
                  {
                     decorator.setMode(BlockList.ListType.NORMAL);
                  }
                  node.getParent().insertBefore(para, node);
                  // An image keeps its own element, which is moved into the new paragraph below.
                  if (!(element instanceof ImageElement)) // Images are moved below
                  {
                     element.setParent(para);
                  }
                  newNode.setParent(para);
                  para.applyStyles(context.getIds(), context.getNames(), editor);
                  if (c =='\r')
                  {
                     // Insert a line break
                     HtmlElement br =new HtmlElement("br");
                     br.setSelfClosing(true);
                     decorator.getParent().appendChild(br);
                     br.applyStyles(context.getIds(), context.getNames(), editor);
                     getChar(pos + i - removed).setParent(br);
                  }
                  if (element instanceof ImageElement)
                  {
                     HtmlElement image = (HtmlElement) element.getParent();
                     if (image.getParent() != null)
                     {
                        image.getParent().removeNode(image, false);
                     }
                     decorator.getParent().appendChild(image);
                     image.applyStyles(context.getIds(), context.getNames(), editor);
                  }
                  Span prev2;
                  if (lookupRange(pos) != null && null != (prev2 = getPreviousCell(decorator)))
                  {
                     lookupRange(pos + i + 1).getCellAt(pos + i + 1).insertChild(prev2);
                  }
                  // This counts the extra newline added above, so the returned group covers it.
                  ++length;
               }
               else
               {
                  // Create a new span for the changes
                  decorator = getNextCell(decorator);
                  if (!((HtmlElement)element.getParent()).getTagName().equals("br"))
                  {
                     if (((HtmlElement)element.getParent()).getTagName().equals("img"))
                     {
                        TreeNode2 image = element.getParent();
                        if (image.getParent() != null)
                        {
                           image.getParent().removeNode(image, false);
                        }
                        decorator.getParent().appendChild(image);
                     }
                     else
                     {
                        element.setParent(decorator.getParent());
                     }
                  }
                  // The character goes at the end of the new span, and pos and the caret move
                  // there.
                  int here = decorator.getEnd() - 1;
                  characters.insert(here + i, nodes[i]);
                  blocks.extendParagraphAt(here + i, 1);
                  pos = here;
                  editor.getModel().setOffset(here);
               }
            }
            else
            {
               TableGrid cell;
               boolean tableEnd = false;
               // For a newline, pos is shifted by the indent level at the insert point. The shift
               // is undone after the loop.
               prev = moveMarkers (pos + i);                    // get indent at pos.
               pos += prev;
               characters.insert(pos + i, nodes[i]);
               blocks.extendParagraphAt(pos + i, 1);
               if (nodes[i].getParent() == null)
               {
                  nodes[i].setParent(decorator.getParent());
               }            
               Span decorator3;
               // A newline at the top offset of a table cell splits the span there. The old span
               // then leaves the cell and gets a new <p> before the table.
               if ( (cell = lookupRange(pos + i)) != null && (tableEnd = cell.getTopOffset() == pos + i))
               {
                  decorator3 = blocks.splitParagraph(pos + i + 1, decorator, this, false, false);
               }
               else if (pos != getItemCount() - 1 && (getChar(pos + 1) instanceof HorizontalRuleElement || DocumentUtils.isLineBreakCandidate(getChar(pos + 1))))
               {
                  // The next char is an <hr> or a line break candidate: start a new paragraph
                  decorator3 = blocks.splitParagraph(pos + i + 1, decorator, this, false, false);
                  HtmlElement para = new StyledElement("p");
                  decorator.setParent(para);
                  decorator.setKind((byte) 15);
                  decorator.setMode(BlockList.ListType.NORMAL);
                  TreeNode2 node = getChar(pos + 1).getParent();
                  node.getParent().insertBefore(para, node);
                  getChar(pos).setParent(para);
                  para.applyStyles(context.getIds(), context.getNames(), editor);
                  
                  HtmlElement listType = para.findAncestor(null, Span.LIST_TAGS, false, null);
                  if (null != listType)
                  {
                     decorator.setMode("ol".equals(listType.getTagName()) ? BlockList.ListType.NUMBERED_LIST : BlockList.ListType.BULLET_LIST);
                  }
                  else 
                  {
                     decorator.setMode(BlockList.ListType.NORMAL);
                  }
                  if (pos == 0)
                  {
                     editor.getModel().setOffset(0);
                     dirty = true;
                  }
                  else
                  {
                     editor.getModel().setOffset(decorator.getStart() - 1);
                  }
                  
               }
               else
               {
                  int here = pos;
                  if (prev != 0)
                  {
                     decorator3 = blocks.splitParagraph(here + prev + i + 1, decorator, this, true, true);
                  } 
                  else
                  {
                     // endOfSpan is computed before the split, because the split changes the span
                     // ends.
                     boolean endOfSpan = decorator.getEnd() - 1 == here + i + 1;
                     decorator3 = blocks.splitParagraph(here + i + 1, decorator, this, true, false);
                     HtmlElement c3 = (HtmlElement)decorator.getParent();
                     HtmlElement c4 = (HtmlElement)decorator3.getParent();
                     // Copy the attributes of the original node to the new one
                     if (editor.getEditPolicy().isRetained() && endOfSpan && length == 1 && c3.getTagName().equals(c4.getTagName()))
                     {
                        DocumentUtils.copyElementAttributes(c3, c4, editor);
                        if (decorator.getDepth() > 1)
                        {
                           // Inline styles come from the last character before the newline. A
                           // one-character span clones its attribute map instead.
                           decorator3.setAttributes(DocumentUtils.collectInlineStyles((HtmlElement)getChar(decorator.getEnd() - 2).getParent()));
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
                  TableGrid.Cell added = cell.getCellAt(pos + i);
                  added.insertChild(decorator3);
                  if (tableEnd)
                  {
                     if (cell.getNestedTable() != null)
                     {
                        TableGrid.Cell nestedCell = cell.getNestedCell();
                        added.removeChild(decorator);
                        nestedCell.insertChild(decorator);
                     }
                     else
                     {
                        added.removeChild(decorator);
                     }
                     StyledElement newNode = new StyledElement("p");
                     decorator.setParent(newNode);
                     decorator.setKind((byte) 15);
                     decorator.setMode(BlockList.ListType.NORMAL);
                     TreeNode2 newNode2 = cell.getTableNode();
                     newNode2.getParent().insertBefore(newNode, newNode2);
                     newNode.applyStyles(context.getIds(), context.getNames(), editor);
                     // The indent is reset unless the table node has list children.
                     if (null == ((HtmlElement)newNode2).getChildByName("ul") && null == ((HtmlElement)newNode2).getChildByName("ol"))
                     {
                        decorator.setIndent(0);
                     }
                     getChar(pos).setParent(newNode);
                  }
               }
               if (nodes[i].getParent() == null)
               {
                  nodes[i].setParent(decorator.getParent());
               }
            }
            count++;
         } // End i (each char)
      } // End s (each span)      
              
      // Correct the table range size for all spans in the last range
      updateBoundary(pos + nodes.length - 1);        
      int l = length;
      if (extraBreak)
      {
         // A vetoed insert also covers the following cell and its newline in the refreshed spans.
         length = length + getCellAt(pos + 1).getDepth() + 1;
      }
      // An extra span is included when a newline was inserted, or the insert started at an <hr> or
      // a list item.
      Span[] list = blocks.getParagraphsInRange(pos, c != '\n' && ! (last instanceof HorizontalRuleElement) && ! isListItem ? length : length + 1);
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
         editor.getEditorView().setDocumentFull(group, true, true, false);
         int span = getCellAt(pos + 1).getDepth() + 3;
         Span[] results = blocks.getParagraphsInRange(pos, span + 1);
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
      if (!isRemovableBreak(pos) || editor.getModel().isEmpty())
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
      TableGrid.Cell nested = cell.getRow(count - 1).lastCell();
      // A merged cell (state 1) is replaced by the cell at its recorded position, so the end
      // position is read from that cell.
      if (nested.getRowCount() == 1)
      {
         Point offset = nested.getPosition();
         nested = cell.getRow(offset.y).cellAt(offset.x);
      }
      // pos must be the last position of the table's last cell. Otherwise nothing is inserted.
      if (nested.getEndPosition() - 1  != pos  )
      {
         return null;
      }
      // The undo event is pushed before the tree and text are changed.
      Selectable undoEvent = EditOps.createCommand(2, EditOps.TypingCommand.PARAGRAPH_AFTER_TABLE, editor, pos, 1, null);
      editor.getUndoHistory().add(undoEvent);
      StyledElement newNode = new StyledElement("p");
      TableGrid.Cell target = nestedCell != null ? nestedCell.getCellAt(pos) : null;
      TreeNode2 newNode2 = target != null ? target.getParentElement() : cell.getTableNode().getParent();
      // The new <p> goes right after the table node, inside the nested cell's element when that
      // cell is found.
      newNode2.insertBefore(newNode, cell.getTableNode().nextSibling());
      ((HtmlElement) newNode).applyStyles(context.getIds(), context.getNames(), editor);
      Span decorator = getCellAt(pos);
      // The newline at pos + 1 carries the new paragraph, and the split at pos + 1 gives it its
      // own span.
      characters.insert(pos + 1, new CharacterNode('\n', newNode));
      blocks.extendParagraphAt(pos, 1);
      Span newSpan = blocks.splitParagraph(pos + 1, decorator, this, false);
      newSpan.setParent(newNode);
      newSpan.setKind((byte) 15);
      newSpan.setMode(BlockList.ListType.NORMAL);
      if (target != null)
      {
         target.insertChild(newSpan);
      }
      return new ItemGroup(pos + 1, 1, new Span[] { decorator, newSpan }, ItemGroup.PRIMARY);
   }
  public static final Integer CODE_TWO = new Integer(2);
  public static final Integer CODE_EIGHT = new Integer(8);
  protected com.dallator.eop.editor.html.HtmlParser parser;
  public boolean changed = false;




  /**
   * Checks whether the block at pos is a list item that stands alone in
   * its list structure.
   */
  public boolean isSingleListItem(
          int pos) {
    Span cell = getCellAt(pos);
    if (!(cell.getKind() == 1 && cell.isInList())) {
      return false;
    }

    HtmlElement child = (HtmlElement) cell.getParent();
    HtmlElement parent = (HtmlElement) cell.getParent().getParent();
    boolean // whether the element itself is a list item
            inlistItem = child.getTagName().equals("li");

    // A missing parent is an error here, not a false result.
    if (parent == null) {
      throw new IllegalArgumentException("Node can't be null");
    } else if (!inlistItem && !parent.getTagName().equals("li")) {
      return false;
    } else if (!inlistItem) {
      // A wrapper inside an li with other children shares its item with them.
      if (parent.getChildCount() > 1) {
        return false;
      }
      /* the neighbouring blocks must not belong to the same list item */
      Span previous = getPreviousCell(cell);
      Span next = getNextCell(cell);
      TreeNode2 li = child.getParent();
      if (previous != null
              && previous.getParent().equals(li)) {
        return false;
      }
      if (next != null && next.getParent().equals(li)) {
        return false;
      }
    }

    // If the element has any StyledElement child, the result depends on whether an li precedes it.
    // Otherwise it is true.
    boolean multi = child.previousSibling() != null
            ? ((HtmlElement) child.previousSibling()).getTagName().equals("li")
            : false;
    com.dallator.eop.editor.util.LinkedObjectList elements = child.getChildren();
    if (elements != null) {
      int count = elements.getSize();
      for (int i = 0; i < count; i++) {
        Object o = elements.get(i);
        if (o instanceof StyledElement) {
          return multi;
        }
      }
    }
    return true;
  }



  /**
   * The block's element must be an li with a preceding li. Otherwise this throws. The item is
   * turned into a paragraph inside the preceding item, and the emptied li is removed.
   */
  public ItemGroup splitParagraph(int pos, Span cell) {
    // obtain the list item:
    HtmlElement child = (HtmlElement) cell.getParent();
    if (!child.getTagName().equals("li")) {
      throw new IllegalArgumentException(
              "Error when spliting paragraph");
    }
    HtmlElement node = (HtmlElement) child.previousSibling();
    if (node == null || !node.getTagName().equals("li")) {
      throw new IllegalArgumentException(
              "Error when spliting paragraph");
    }
    // create new paragraph inside the preceding list item:
    HtmlElement paragraph = new StyledElement("p");
    cell.setParent(paragraph);
    node.appendChild((TreeNode2) paragraph);
    paragraph.applyStyles(context.getIds(),
            context.getNames(), editor);
    // Now the characters of the block have to be associated with the
    // paragraph:
    for (int i = cell.getStart(); i <= cell.getEnd(); i++) {
      CharacterNode ch = getChar(i);
      if (ch.getParent().equals(child)) {
        ch.setParent(paragraph);
      }
    }
    // Move the children of the item to the preceding item:
    DocumentUtils.appendChildrenOf(
            child, node, this);
    // remove the emptied list item:
    child.getParent().removeNode(child, true);
    // Create the return structure:
    return new ItemGroup(cell.getStart(), 1,
            (pos == getFirstIndex())
            ? new Span[]{cell, getNextCell(cell)}
            : new Span[]{getPreviousCell(cell), cell, getNextCell(cell)},
            ItemGroup.INTERMEDIATE);
  }

  /**
   * Outdents a paragraph (normally a list item) by one level. Can be used
   * to turn a list item into a paragraph.
   */
  /** Clearing the option makes outdentItem take the tree-walking version. */
  public void setOption(boolean option) {
    enabled = option;
  }

  public ItemGroup outdentItem(int pos) {
    // enabled is true until setOption(false), and the tree-walking version below runs only after
    // it is cleared.
    if (enabled) {
      return outdentItemSimple(pos);
    }
    Span cell = getCellAt(pos);
    if (!cell.isInList()) {
      throw new IllegalArgumentException("Paragraph must be list");
    }
    HtmlElement child = (HtmlElement) cell.getParent();
    HtmlElement sibling = null;
    // The following item is read before the path is detached, because the loop below removes the
    // item from the tree.
    if (!child.getTagName().equals("li")) {
      if (!((HtmlElement) child.getParent()).getTagName().equals("li")) {
        throw new RuntimeException(
                "Operation can't be performed");
      }
      sibling = (HtmlElement) child.getParent().nextSibling();
    } else {
      sibling = (HtmlElement) child.nextSibling();
    }

    /* find the list node: */

    HtmlElement next = child;
    while (!next.getTagName().equals("ol") && !next.getTagName().equals("ul")) {
      next = (HtmlElement) next.getParent();
      next.removeNode(child, true);
      child = next;
    }

    /* next is the list element, now we have to add a new paragraph
    * after it: */

    StyledElement paragraph = new StyledElement("p");

    if (sibling == null) {
      // There is nothing to adjust
      next.getParent().insertBefore(paragraph, next.nextSibling());
      if (next.getChildCount() == 0) {
        next.getParent().removeNode(next, true);
      }
    } else {
      // move the following items into a copy of the list:
      HtmlElement cn = (HtmlElement) next.clone();
      HtmlElement last = null;
      while (sibling != null) {
        // The next sibling is read before removal, since removing a node unlinks it from its
        // siblings.
        last = (HtmlElement) sibling.nextSibling();
        next.removeNode(sibling, false);
        cn.appendChild((TreeNode2) sibling);
        sibling = last;
      }
      // Add element to document:
      next.getParent().insertBefore(cn, next.nextSibling());
      next.getParent().insertBefore(paragraph, cn);
      DocumentUtils.applyStyleRecursive(
              cn, context.getIds(),
              context.getNames(), editor);
    }
    // update the block
    cell.setParent(paragraph);
    cell.setKind((byte) 15);
    // The block stays a list block when the list is nested inside an li.
    if (next.getParent() == null || !((HtmlElement) next.getParent()).getTagName().equals("li")) {
      cell.setMode(BlockList.ListType.NORMAL);
    }
    paragraph.applyStyles(context.getIds(),
            context.getNames(), editor);
    getChar(pos).setParent(paragraph);

    return new ItemGroup(cell.getStart(), 1,
            (pos == getFirstIndex())
            ? new Span[]{cell}
            : new Span[]{getPreviousCell(cell), cell},
            ItemGroup.INTERMEDIATE);
  }


  /**
   * Outdents the list item at pos by moving it out of its list structure
   * as a new paragraph. If the following block shares the list, the list
   * is split after the item.
   */
  ItemGroup outdentItemSimple(int pos) {
    Span cell = getCellAt(pos);
    Span nextCell = getNextCell(cell);
    // obtain paragraph:
    HtmlElement paragraph = (HtmlElement) cell.getParent();
    HtmlElement nextElement = nextCell == null
            ? null
            : (HtmlElement) nextCell.getParent();
    // common ancestor of the item and the following block:
    HtmlElement parent = nextElement == null
            ? null
            : (HtmlElement) paragraph.commonAncestor(nextElement);
    HtmlElement container = context.findEnclosingCellFrom(paragraph);
    // The new paragraph node the block is related to later
    HtmlElement obj = new StyledElement("p");

    // With no following block there is no list to split. The new paragraph is appended after the
    // outermost list below the container. The block's element must lie inside an ol or ul, or the
    // walk below runs off the tree.
    if (parent == null) {
      HtmlElement p = paragraph;
      while (!p.getTagName().equals("ol")
              && !p.getTagName().equals("ul")) {
        p = (HtmlElement) p.getParent();
      }
      attachToListAncestor(p, obj, parent);
    } else {
      // canAppendTo decides between the two cases. Splitting copies the tail of the list after the
      // new paragraph, and this branch returns its own group. Otherwise the paragraph is only
      // placed after the item's ancestor.
      if (canAppendTo(parent, container)) {
        return splitListAt(parent, container,
                paragraph, nextElement, obj, cell, pos);
      } else {
        relinkNode(paragraph, nextElement,
                parent, container, obj);
      }
    }
    // remove the paragraph and its emptied ancestors up to the list:
    HtmlElement n = paragraph;

    // Same detaching walk as in splitListAt: every node between the paragraph and its nearest list
    // is removed from its parent.
    while (!n.isList()) {
      n = (HtmlElement) n.getParent();
      n.removeNode(paragraph, true);
      paragraph = n;
    }
    // remove the list if it is now empty:
    if (!n.hasChildren()) {
      n.getParent().removeNode(n, true);
    }

    // Now just update the block:
    cell.setParent(obj);
    cell.setKind((byte) 15);
    cell.setMode(BlockList.ListType.NORMAL);

    obj.applyStyles(context.getIds(),
            context.getNames(), editor);
    getChar(pos).setParent(obj);

    return new ItemGroup(cell.getStart(), 1,
            (pos == getFirstIndex())
            ? new Span[]{cell}
            : new Span[]{getPreviousCell(cell), cell},
            ItemGroup.INTERMEDIATE);
  }

  void attachToListAncestor(
          HtmlElement ancestor,
          TreeNode2 obj,
          HtmlElement parent) {
    // append the object after the outermost list below the container
    HtmlElement container = context.findEnclosingCellFrom(ancestor);
    HtmlElement node = ancestor;
    HtmlElement outerList = ancestor;
    // Climbs to the child of the container and remembers the last list seen. The object lands
    // after that outermost list, not after the nested one.
    while (!node.getParent().equals(container)) {
      node = (HtmlElement) node.getParent();
      if (node.isList()) {
        outerList = node;
      }
    }
    outerList.getParent().appendChild(obj);
  }

  ItemGroup splitListAt(
          HtmlElement ancestor,
          HtmlElement container,
          HtmlElement paragraph,
          HtmlElement nextElement, HtmlElement obj, Span cell,
          int pos) {
    /* We are in the middle of a list, now modify the list structure.
    * The part of the tree that holds the following block is copied up
    * to the container and placed after the new paragraph:
    *
    *  <ol>
    *     <li>I'm</li>
    *     <li>a list</li>
    *  </ol>
    *
    * outdenting the first item gives
    *
    *  <p>I'm</p>
    *  <ol>
    *     <li>a list</li>
    *  </ol>
    */

    TreeNode2 currentRow = nextElement;

    TreeNode2 lastCopy = null;
    TreeNode2 clonedNode = null;

    boolean cloned = false;
    TreeNode2 nextRow = null;

    int count = 0;

    HtmlElement matched = null;

    // If a StyledElement is found from the common ancestor towards the container, the copy stops
    // there instead of at the container returned by getContainer.
    if ((matched = ancestor.findAncestor(container)) != null) {
      if (matched != null
              && matched instanceof StyledElement) {
        container = matched;
      }
    }

    TreeNode2 lastRow = currentRow;

    List objs = new ArrayList();

    // The walk climbs from the following block to the container. Nothing is copied until the node
    // just below the common ancestor is met, at line 409. From then on, each ancestor is cloned,
    // the previous copy is nested inside the clone, and that level's following siblings move into
    // the clone. The result is one copy of the path that holds the following block and everything
    // after it.
    while (!currentRow.equals(container)) {
      if (lastCopy != null) {
        clonedNode = (TreeNode2) ((HtmlElement) currentRow).clone();

        // Only the first copied node is detached from the original tree; the higher levels are new
        // clones, so their originals stay in place.
        if (!cloned) {
          // unlink the first copied node from its current position
          lastCopy.getParent().removeNode(lastCopy, false);
          cloned = true;
        }

        // Each copied li needs its own block. A newline character is inserted after pos, and a new
        // block starting at pos + 1 is given the item's properties and flags. count tracks these
        // blocks for the range returned below.
        if (
                ((HtmlElement) clonedNode).getTagName().equals("li")) {
          /* every copied list item gets its own block and newline
          * character */

          CharacterNode newChar
                  = new CharacterNode('\n', null);
          blocks.extendParagraphAt(pos, 1);
          characters.insert(pos + 1, newChar);

          Span currentCell = blocks.splitParagraph(pos + 1,
                  cell, this, false, false);
          currentCell.setParent(clonedNode);
          currentCell.setAlignment(cell.getAlignment());
          currentCell.setKind(cell.getKind());
          newChar.setParent(clonedNode);
          count ++;
          objs.add(currentCell);
        }
        clonedNode.appendChild(lastCopy);
        lastCopy = clonedNode;

        if (nextRow != null) {
          DocumentUtils.moveNodesAppend(
                  nextRow,
                  clonedNode, this);
        }
      }

      if (currentRow.getParent().equals(ancestor)) {
        lastCopy = currentRow;
      }

      nextRow = currentRow.nextSibling();
      lastRow = currentRow;
      currentRow = currentRow.getParent();
    }

    // The topmost copy goes right after lastRow, the node on the path directly below the
    // container. The new paragraph is then put in front of it, so the order is paragraph, then the
    // copied list.
    container.insertBefore(clonedNode,
            lastRow.nextSibling());

    DocumentUtils.applyStyleRecursive(
            (HtmlElement) clonedNode, context.getIds(),
            context.getNames(), editor);
    container.insertBefore(obj, clonedNode);

    getChar(pos).setParent(obj);
    HtmlElement n = paragraph;

    // removes the paragraph and its emptied ancestors up to the list:
    while (!n.isList()) {
      n = (HtmlElement) n.getParent();
      n.removeNode(paragraph, true);
      paragraph = n;
    }
    // remove the list if it is now empty:
    if (!n.hasChildren()) {
      n.getParent().removeNode(n, true);
    }

    /* we can simply update the respective block: */
    cell.setParent(obj);
    cell.setKind((byte) 15);
    cell.setMode(BlockList.ListType.NORMAL);

    obj.applyStyles(context.getIds(), context.getNames(), editor);

    // The range covers the outdented block and the count blocks created for the copied list items.
    Span[] list = getCellRange(pos, count + 1);
    Span item = null;

    /* align the list type of the new blocks with their list element: */
    for (int i = 0; i < objs.size(); i++) {
      item = (Span) objs.get(i);
      HtmlElement listNode = (HtmlElement) item.getParent();
      if (BlockList.matchesStyle(item, "list")) {
        HtmlElement pe = listNode.findAncestor(null,
                Span.LIST_TAGS, false, null);
        if (pe.getTagName().equals("ol")
                && BlockList.matchesStyle(item, "unorderedlist")) {
          item.setMode(BlockList.ListType.NUMBERED_LIST);
        } else if (pe.getTagName().equals("ul")
                && BlockList.matchesStyle(item, "orderedList")) {
          item.setMode(BlockList.ListType.BULLET_LIST);
        }
      }
    }

    ItemGroup ret = null;
    // With no copied li there are no new blocks, and the result has the same shape as the other
    // outdent paths.
    if (count != 0) {
      ret = new ItemGroup(pos, count, list,
              ItemGroup.PRIMARY);
    } else {
      ret = new ItemGroup(cell.getStart(), 1,
              (pos == getFirstIndex())
              ? new Span[]{cell}
              : new Span[]{getPreviousCell(cell), cell},
              ItemGroup.INTERMEDIATE);
    }
    return ret;
  }

  void relinkNode(HtmlElement paragraph,
          HtmlElement nextElement, HtmlElement ancestor,
          HtmlElement container, HtmlElement obj) {
    /* insert obj after the ancestor of the paragraph that sits directly
    * below the common ancestor or the container
    */
    TreeNode2 currentRow = paragraph;

    // Stops at the first ancestor whose parent is either the common ancestor or the container, and
    // inserts obj directly after it.
    while (!currentRow.getParent().equals(ancestor)
            && !currentRow.getParent().equals(
            container)) {
      currentRow = currentRow.getParent();
    }
    TreeNode2 nextRow = currentRow.nextSibling();
    currentRow.getParent().insertBefore(obj, nextRow);
  }

  /**
   * Rules: a list node always allows the split. A node that contains the container never does. An
   * li allows it only when it is not below the container. Any other node allows it if an li lies
   * on its parent chain before an element that contains the container.
   */
  boolean canAppendTo(HtmlElement node, HtmlElement parent) {
    if (node.isList()) {
      return true;
    } else if (parent.contains(node)) {
      return false;
    } else if (node.getTagName().equals("li")) {
      return !node.isDescendant(parent);
    } else if (node.isDescendant(parent)) {
      return false;
    } else {
      HtmlElement mn2 = node;
      while (!parent.contains(mn2)) {
        if (mn2.getTagName().equals("li")) {
          /* only check whether we are adding to li elements */
          return true;
        }
        mn2 = (HtmlElement) mn2.getParent();
      }
      return false;
    }
  }



  /**
   * A merge is blocked in these cases: the block is the first block; it starts a table cell; the
   * previous block lies in a table the block does not share; or its flags equal 6. It is also
   * blocked if the previous element has a restricted ancestor, or, in restricted mode, is outside
   * the root element. The previous block must exist.
   */
  private boolean isMergeBlocked(Span cell) {
    if (blocks.getFirst() == cell) {
      return true;
    }
    // table boundaries:
    int pos = cell.getStart();
    TableGrid table = lookupRange(pos);
    TableGrid.Cell entry = null;
    if (table != null) {
      entry = table.getCellAt(pos);
      if (entry.firstElement() == cell) {
        return true;
      }
    }
    Span previous = this.getPreviousCell(cell);
    pos = previous.getStart();
    TableGrid table1 = this.lookupRange(pos);
    if (table1 != null) {
      if (entry == null) {
        return true;
      } else if (table1.getCellAt(pos) != entry) {
        return true;
      }
    }
    if (previous.getKind() == 6) {
      return true;
    }
    int last = previous.getEnd() - 1;
    HtmlElement src = (HtmlElement) previous.getParent();
    if (
            null == src.getLockedAncestor(true, editor)
            && (!editor.isLocked()
            || null != src.findAncestor((HtmlElement) context.getRoot()))) {
      return false;
    }
    return true;
  }

  /**
   * Returns whether a newline character typed inside the block gets
   * special treatment.
   *
   * @param pos position where to insert the character.
   * @param cell the block cell at which the insert occurs.
   * @param newlineChar the character which is inserted.
   * @return whether the newline character is "valid" at this place.
   */
  public boolean isNewlineAllowed(
          int pos, Span cell, char newlineChar) {
    // Allowed only strictly inside the block, not at its start or at the position before its end,
    // and only for '\n' in an inline element with no open markers.
    if (cell.getStart() != pos
            && cell.getEnd() - 1 != pos) {
      HtmlElement node = (HtmlElement) cell.getParent();
      if (node.isInline()
              && DocumentUtils.countAdjacentParagraphs(
              this, cell) == 0
              && newlineChar == '\n') {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the markers enclosing the character at offset around it and
   * returns their number.
   */
  public int moveMarkers(int offset) {
    return countAndMoveMarkers(offset, false);
  }

  /**
   * Counts the markers of the inline elements enclosing the character at
   * offset and, unless countOnly is set, moves them around it.
   */
  public int countAndMoveMarkers(int offset, boolean countOnly) {
    HtmlElement el = (HtmlElement) getChar(offset).getParent();
    int count = 0;
    HtmlElement mostMinimalParent =
            (HtmlElement) getChar(
            offset).getParent();
    CharacterNode cn
            = getChar(offset);
    // Counts the elements whose tags stand as marker characters (the parser's preserved,
    // read-only elements) from the character's element up to the first StyledElement.
    // Formula characters are never counted. For the innermost element, a start marker character is
    // counted only if its element is empty.
    while (!(el instanceof StyledElement)) {
      if (el.isReadOnly()) {
        if (!(cn instanceof FormulaNode)) {
          if (mostMinimalParent != el) {
            // Then this is a parent, we will move this element
            count++;
          } else {
            if (cn instanceof EditSurface
                    && ((EditSurface) cn).isOpeningTag()) {
              if (cn instanceof ElementNode
                      && ((ElementNode) cn).isEmptyTag()) {
                count++;
              }
            } else {
              count++;
            }
          }
        }
      }
      el = (HtmlElement) el.getParent();
      if (el == null) {
        break;
      }
    }
    int lastCount = count;
    if (countOnly || lastCount == 0) {
      return count;
    }

    // collect the start markers before and the end markers after offset:
    Vector firstPath = new Vector();
    Vector secondPath = new Vector();
    int swapPos1 = offset;
    int swapPos2 = offset;
    CharacterNode swapCell = getChar(swapPos1);
    // Scans backwards from offset for exactly count open start markers enclosed by the character's
    // element, and then forwards for as many end markers. Collapsed markers are skipped. The scans
    // do not stop on their own, so that many markers of each kind must exist.
    while (lastCount != 0) {
      swapCell = getChar(swapPos1);
      if (
              swapCell instanceof EditSurface
              && ((EditSurface) swapCell).isOpeningTag()
              && !((EditSurface) swapCell).isEmptyTag()
              && swapCell.getParent().contains(mostMinimalParent)) {
        firstPath.addElement(new Integer(swapPos1));
        lastCount--;
      }
      swapPos1--;
    }
    swapCell = getChar(swapPos2);
    lastCount = count;
    while (lastCount != 0) {
      swapCell = getChar(swapPos2);
      if (
              swapCell instanceof EditSurface
              && !((EditSurface) swapCell).isOpeningTag()
              && !((EditSurface) swapCell).isEmptyTag()
              && swapCell.getParent().contains(
              mostMinimalParent)) {
        secondPath.addElement(new Integer(swapPos2));
        lastCount--;
      }
      swapPos2++;
    }
    // .. and swap them now:
    swapMarkers(offset, firstPath, secondPath);
    return count;
  }

  /**
   * Inserts copies of the given start and end markers at lastChar and
   * rebuilds the element path of the following characters of the block.
   */
  public void swapMarkers(int lastChar, Vector first, Vector second) {
    int count = first.size();
    com.dallator.eop.editor.util.LinkedObjectList fp = new com.dallator.eop.editor.util.LinkedObjectList();
    com.dallator.eop.editor.util.LinkedObjectList lp = new com.dallator.eop.editor.util.LinkedObjectList();
    /* element path of the character, original and copied: */
    HtmlElement el2 = (HtmlElement) getChar(
            lastChar).getParent();
    while (!(el2 instanceof StyledElement)) {
      fp.insertAt(
              el2, 0);
      lp.insertAt(
              el2.clone(), 0);
      el2 = (HtmlElement) el2.getParent();
    }
    // copies of the start markers:
    CharacterNode cell = null;
    // Each clone is inserted at lastChar, in front of the clones already inserted. The clone of a
    // start marker takes over the original end marker as its partner.
    for (int i = 0; i < count; i++) {
      cell = getChar(((Integer) first.elementAt(i)).intValue());
      if (cell instanceof ElementNode) {
        ElementNode cur1 = (ElementNode) cell;
        ElementNode partner = cur1.getMatch();
        cur1 = (ElementNode) cur1.clone();
        characters.insert(lastChar, cur1);
        partner.setValue(cur1);
        cur1.setValue(partner);
      } else {
        ElementItem ei = ((ElementItem) cell).getParentItem();
        ElementItem ei2 = (ElementItem) ((ElementItem) cell).clone();
        characters.insert(lastChar, ei2);
        ei.setValue(ei2);
        ei2.setValue(ei);
      }
      blocks.extendParagraphAt(lastChar, 1);
    }
    CharacterNode cell3 = null;

    // copies of the end markers, paired with the start markers:
    int offset = count;
    // The count start clones inserted at lastChar shift every end position by count, and each
    // further insertion shifts them by one more. The end clones close the original start markers.
    // Result: original starts, end clones, start clones, rest of the text, then the original ends,
    // which now close the start clones.
    for (int y = count - 1; y >= 0; y--) {
      cell3 = getChar(((Integer) second.elementAt(y)).intValue() + offset);
      int firstPos = ((Integer) first.elementAt(y)).intValue();
      if (cell3 instanceof ElementNode) {
        cell = (ElementNode) getChar(firstPos);
        ElementNode cur1 = (ElementNode) cell3.clone();
        characters.insert(lastChar, cur1);
        ((ElementNode) cell).setValue(cur1);
        cur1.setValue((ElementNode) cell);
      } else {
        cell = (ElementItem) getChar(firstPos);
        ElementItem ei2 = (ElementItem) cell3.clone();
        characters.insert(
                lastChar, ei2);
        ((ElementItem) cell).setValue(ei2);
        ei2.setValue((ElementItem) cell);
      }
      blocks.extendParagraphAt(lastChar, 1);
      offset++;
    }

    // insert the copied path next to the original one:
    HtmlElement fe = (HtmlElement) lp.getFirst();
    HtmlElement le = (HtmlElement) fp.getFirst();
    if (le.nextSibling() != null) {
      le.getParent().insertBefore(fe, le.nextSibling());
    } else {
      le.getParent().appendChild(fe);
    }
    fe.applyStyles(attributeCache, defaults, editor);

    int max = lp.getSize();

    HtmlElement ele = null;
    for (int i = 1; i <= max - 1; i++) {
      ele = (HtmlElement) lp.get(i);
      fe.appendChild(
              (TreeNode2) ele);
      ele.applyStyles(attributeCache, defaults, editor);
      fe = ele;
    }

    // Now re-link the remaining characters of the block to the copied path
    int start = lastChar + count;
    int end = getCellAt(lastChar).getEnd();
    TreeNode2 node = null;
    for (int i = start; i < end; i++) {
      node = DocumentUtils.adjustNodeChain(
              fp, lp, getChar(i), node, this);
    }
  }

  /**
   * Overwrites the characters from pos with the replacement text.
   *
   * @param pos position.
   * @param count number of characters to overwrite.
   * @param replacement the new text. Characters beyond <code>count</code>
   * are inserted; if it is shorter than <code>count</code>, the remaining
   * characters are deleted.
   * @param anchorName passed on to inserted anchor characters.
   * @param id passed on to inserted anchor characters.
   * @return ItemGroup.
   */
  public ItemGroup replaceText(int pos, int count, String replacement,
          String anchorName, String id) {
    // Undo operation:
    editor.getUndoHistory().add(EditOps.createCommand(3,
            0, editor, pos, count, replacement));

    // Overwrites min(count, replacement length) characters. For example, with count 3 and "abcde",
    // three characters are overwritten and "de" is inserted at pos + 3 and pos + 4. With count 3
    // and "a", one is overwritten and deleteChars(pos + 1, 2) follows.
    int max = replacement.length() > count
            ? count : replacement.length();

    CharacterNode lastOne = null;

    for (int i = 0; i < max; i++) {
      lastOne = getChar(pos + i);
      lastOne.setValue(replacement.charAt(i));
    }

    // Create the item structure which is the same for all options:
    ItemGroup struct = new ItemGroup(pos, max,
            new Span[]{blocks.findParagraphAt(pos)},
            ItemGroup.INTERMEDIATE);
    if (replacement.length() > count) {
      com.dallator.eop.editor.ScrollControl ctrl
              = editor.getEditorView().getCaretPainter();
      // Scrolling is locked and the view is updated for the overwritten part before characters are
      // inserted or deleted.
      if (ctrl != null) {
        ctrl.setVisible(true);
      }
      editor.getEditorView().setDocumentFull(
              struct, true, true, false);

      // the remaining characters are inserted after the overwritten ones,
      // continuing an anchor if the last overwritten character is one
      AnchorNode node = null;
      AnchorNode last = null;

      // If the last overwritten character is an anchor, the inserted characters extend that anchor
      // chain. Otherwise they take its element, so at least one character must have been
      // overwritten.
      if (lastOne instanceof AnchorNode) {
        last = (AnchorNode) lastOne;
      }
      Span obj = blocks.findParagraphAt(pos);

      CharacterNode sng = null;
      for (int i = count; i < replacement.length(); i++) {
        if (last != null) {
          node = new AnchorNode(replacement.charAt(i),
                  last.getParent(), anchorName, id, last, null);
          last = node;
          sng = (CharacterNode) node;
        } else {
          sng = new CharacterNode(replacement.charAt(i),
                  lastOne != null ? lastOne.getParent() : getChar(pos).getParent());
        }
        characters.insert(pos + i, sng);
        blocks.extendParagraphAt(pos + i, 1);
      }
      struct = new ItemGroup(
              pos + count, replacement.length() - count,
              new Span[]{obj}, ItemGroup.PRIMARY);
    } else if (replacement.length() < count) {
      com.dallator.eop.editor.ScrollControl ctrl
              = editor.getEditorView().getCaretPainter();
      if (ctrl != null) {
        ctrl.setVisible(true);
      }
      editor.getEditorView().setDocumentFull(
              struct, true, true, false);
      struct = deleteChars(pos + max, count - max);
    }
    return struct;
  }

  /**
   * Overwrites one character in the document. Markers, page settings and
   * linked images are deleted and the character is inserted instead.
   *
   * @param pos the position of the character.
   * @param ch the new character.
   * @param checkCase unused.
   * @return ItemGroup result.
   */
  public ItemGroup overwriteChar(int pos, char ch,
          boolean checkCase) {
    // Returns null without changes when the position may not be modified.
    if (!canModify(pos, 1, false, true)) {
      return null;
    }
    CharacterNode current = getChar(pos);

    boolean replaced = true;

    ItemGroup struct = null;
    // Markers, page settings and linked images cannot take a character value. They are deleted,
    // and ch is inserted at the same position.
    if (current instanceof EditSurface
            || current instanceof PageSettings
            || (current instanceof LinkedImageElement)) {
      struct = deleteChars(pos, 1);
      editor.getEditorView().setDocumentFull(
              struct, true, true, false);
      replaced = false;
    } else {
      CharacterNode node = characters.get(pos);
      node.setChar(ch);
      Span[] s = blocks.getParagraphsInRange(pos, 1);
      struct = new ItemGroup(pos, 1, s,
              ItemGroup.INTERMEDIATE);
    }

    if (!replaced) {
      struct = insertChar(pos, ch,
              blocks.findParagraphAt(pos));
    }
    return struct;
  }

  /**
   * Deletes characters from the document.
   */
  public ItemGroup deleteChars(int pos, int count) {
    return deleteRange(pos, count, false);
  }

  /**
   * Deletes a range.
   */
  public ItemGroup deleteRange(int pos, int count, boolean cut) {
    // return null only if there is nothing to delete
    if (count == 0) {
      return null;
    }
    if (helper == null) {
      helper = new DocumentDeleter(this);
    }
    return helper.delete(pos, count, cut, null, true);
  }

  /**
   *
   * @param pos int pos
   * @param count int count
   * @param cut boolean cut
   * @param notifyChange boolean notifyChange
   * @return ItemGroup
   */
  public ItemGroup deleteRangeNotifying(int pos, int count,
          boolean cut, boolean notifyChange) {
    // return null only if there is nothing to delete
    if (count == 0) {
      return null;
    }
    if (helper == null) {
      helper = new DocumentDeleter(this);
    }
    return helper.delete(pos, count, cut, null, notifyChange);
  }

  public ItemGroup extractRange(int pos, int count) {
    // return null only if there is nothing to extract
    if (count == 0) {
      return null;
    }
    if (helper == null) {
      helper = new DocumentDeleter(this);
    }
    return helper.delete(pos, count, false, null, true);
  }

  public ItemGroup deleteCell(TableGrid table,
          TableGrid.Cell parent, boolean inYFilter) {
    if (helper == null) {
      helper = new DocumentDeleter(this);
    }
    return helper.deleteCell(table, parent, inYFilter);
  }

  /**
   * Replaces the linked text and image characters of the range with plain
   * ones bound to the elements produced by a {@link RangeRewriter}.
   */
  public ItemGroup cloneRange(int pos, int count) {
    StyledElement newParent = new StyledElement("a");
    RangeRewriter rr = new RangeRewriter(this, newParent, false);

    rr.begin(pos);

    // Only linked text and linked image characters are replaced. rr.begin and rr.finish bracket
    // the whole range, so the rewriter sees every position in order.
    for (int i = pos; i < pos + count; i++) {
      if (getKind(i) == NodeKind.LINK_TEXT) {
        CharacterNode cn = getChar(i);
        HtmlElement el = rr.rewrite(i, cn);
        CharacterNode te = new CharacterNode(cn.getChar(), el);
        characters.set(i, te);
      } else if (getKind(i) == NodeKind.LINK_IMAGE) {
        LinkedImageElement cn = (LinkedImageElement) getChar(i);
        char val = cn.getChar();
        HtmlElement el = rr.rewrite(i, cn);

        ImageElement ie = new ImageElement(cn.getImage(), el);
        ie.setUrl(cn.getUrl());
        ie.setLineSpacing(cn.getIndent());
        ie.setFontSize(cn.getLineSpacing());
        ie.setProperties(cn.getStyleSheet().getMap());
        characters.set(i, ie);
        ie.setValue(val);
      }
    }
    rr.finish(pos + count);
    Span[] affected = blocks.getParagraphsInRange(pos, count);
    return new ItemGroup(pos, count,
            affected, ItemGroup.INTERMEDIATE);
  }

  public int indexOf(CharacterNode o) {
    int index = -1;
    // Any exception becomes -1.
    try {
      index = characters.indexOf(o);
    } catch (Exception ex) {
    }
    return index;
  }

  public char charAt(int pos) {
    char ch = '\0';
    // Only an index out of range is caught. It returns '\0'.
    try {
      ch = characters.get(pos).getChar();
    } catch (ArrayIndexOutOfBoundsException ex) {
      // out of range: '\0' is returned
    }
    return ch;
  }

  public Image getImage(int pos) {
    NodeKind ei = getKind(pos);
    // Unsupported tags are stored as ImageElement too, so they report an image.
    if (ei == NodeKind.IMAGE || ei == NodeKind.UNSUPPORTED_TAG) {
      return ((ImageElement) characters.get(pos)).getBuffer();
    }
    if (ei == NodeKind.LINK_IMAGE) {
      return ((LinkedImageElement) characters.get(pos)).getImage();
    }
    return null;
  }

  public URL getUrl(int pos) {
    NodeKind ei = getKind(pos);
    if (ei == NodeKind.IMAGE) {
      return ((ImageElement)
             characters.get(pos)).getUrl();
    }
    if (ei == NodeKind.LINK_IMAGE) {
      return ((LinkedImageElement)
             characters.get(pos)).getUrl();
    }
    return null;
  }

  public String getAltText(int pos) {
    NodeKind ei = getKind(pos);
    if (ei == NodeKind.IMAGE) {
      return ((ImageElement)
             characters.get(pos)).getAlt();
    }
    if (ei == NodeKind.LINK_IMAGE) {
      return ((LinkedImageElement)
             characters.get(pos)).getAlt();
    }
    return null;
  }

  public NodeKind getKind(int pos) {
    return characters.get(pos).getNodeKind();
  }

  public String getText(int pos, int length) {
    char str[] = new char[length];
    for (int i = 0; i < length; i++) {
      str[i] = characters.get(pos + i).getChar();
    }
    return String.valueOf(str);
  }

  public void copyTextInto(int offset, int length, StringBuffer sb) {
    copyTextIntoFiltered(offset, length, sb, false);
  }

  /**
   * Copies the text into sb; with filter set, soft hyphens are left out.
   */
  public void copyTextIntoFiltered(int offset, int length, StringBuffer sb, boolean filter) {
    // sb is cleared first, so it holds only this range afterwards.
    sb.setLength(0);
    char chars[] = new char[length];
    for (int i = 0; i < length; i++) {
      if (filter) {
        char ch = characters.get(offset + i).getChar();
        if (ch != '\u00AD') {
          sb.append(ch);
        }
      } else {
        sb.append(characters.get(offset + i).getValue());
      }
    }
  }
    public HtmlElement currentItem;


    /**
     * Returns statistics about the current document.
     * paragraphs
     * words
     * lines
     * images
     * characters with spaces
     * characters without spaces
     *
     * @return a Hashtable with statistics
     */
    public Hashtable getDocumentStatistics() {
    // The last document position is never counted, here or in getPlainText; a document with one
    // position or fewer gets all six keys set to zero, and the layout is not asked for a line
    // count.
    int size = getSize() - 1;
    int charCountNS = 0;
    int charCountWS = 0;
    int count = 0;
    int imageCount = 0;
    boolean count2 = false;
    boolean inBracket2 = false;
    Hashtable statsVector = new Hashtable();
    int paragraphsCount = 0;
    int lineCount = 0;

    if (size <= 0) {

        statsVector.put("charNoSpaces", new Integer(0));
        statsVector.put("charWithSpaces", new Integer(0));
        statsVector.put("words", new Integer(0));
        statsVector.put("images", new Integer(0));
        statsVector.put("paragraphs", new Integer(0));
        statsVector.put("lines", new Integer(0));
        return statsVector;
    }

    for (int i = 0; i < size; i++) {

        NodeKind style = getKind(i);
        if (style != NodeKind.TEXT && style != NodeKind.LINK_TEXT) {
            // a document starting with an element begins a new word
            if (i == 0 && getChar(i) instanceof ElementNode) {
                inBracket2 = true;
            }
        } else {
        char c = characters.get(i).getChar();
        char last;

        if (i > 0) {
            if (getChar(i-1) instanceof ElementNode){
            // A preceding element stands in as the letter 'u'. Text straight after an inline
            // element therefore continues the current word instead of starting a new one.
            last='u';
            }else
            last = characters.get(i - 1).getChar();
        } else {
            last = c;
        }

        // No-break spaces count as spaces. '\n' and '\r' are left out of both character counts.
        if (c == ' ' || c ==(char)160)
        {
            charCountWS++;
        }
        else if (c == '\n' || c == '\r') {
            // line breaks are not counted as characters
        } else {
            charCountWS++;
            charCountNS++;
        }

        // A word is counted on its first character. That is a non-blank at position 0, or a
        // non-blank after a space, a no-break space (160) or '\r'. A character after '\n' also
        // starts a word, as does the first text after a leading element. For example, "ab cd"
        // counts 2 words, at 'a' and 'c'.
        if (i == 0 && (c == ' ' || c == (char) 160)) {
            count2 = false;
        } else if (i > 0 && last != ' ' && last != (char)160 && last != '\r') {
            // '&&' binds tighter than '||', so inBracket2 alone is enough to start a word; it is
            // cleared as soon as it has been used.
            if (last == '\n' && c != '\n' && c != ' ' && c != (char)160 || inBracket2) {
                count2 = true;
                inBracket2 = false;
            } else {
                count2 = false;
            }
        } else {
            count2 = c != '\n' && c != ' '&& c != (char)160 && c != '\r';
        }

            if(count2){
            count++;

            count2= false;
            }
        }

        if (style == NodeKind.IMAGE || style == NodeKind.LINK_IMAGE) {
            imageCount++;
        }
    }

    // Paragraphs are the number of spans across the whole document. Lines come from the current
    // layout, not from the text.
    Span[] spans = getCellRange(0,getSize());
    paragraphsCount = spans.length;
    lineCount = editor.getView().getLineCount();

    statsVector.put("charNoSpaces", new Integer(charCountNS));
    statsVector.put("charWithSpaces", new Integer(charCountWS));
    statsVector.put("words", new Integer(count));
    statsVector.put("images", new Integer(imageCount));
    statsVector.put("paragraphs", new Integer(paragraphsCount));
    statsVector.put("lines", new Integer(lineCount));
    return statsVector;
  }


  /**
   * Builds the text of the text and link-text positions, leaving out the last document position.
   */
  public String getPlainText() {
    int size = getSize() - 1;

    if (size <= 0) {
    return "";
    }
    char c;
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < size; i++) {

    NodeKind style = getKind(i);
    if (style == NodeKind.TEXT || style == NodeKind.LINK_TEXT) {
        c = characters.get(i).getChar();
        if (c == '\r') {
            // A '\r' next to a hard ruler is dropped. Because i stays below getSize() - 1, the
            // look at i + 1 never goes past the document.
            if (getKind(i + 1) != NodeKind.HARD_RULER && (i == 0 || getKind(i - 1) != NodeKind.HARD_RULER)) {
                sb.append(c);
            }


        } else {
            sb.append(c);
        }
    }

    }

    return new String(com.dallator.eop.editor.util.LineEndings.normalizeToCrLf(sb.toString()));

  }



    /**
     * Creates a selection holding copies of the given document range.
     *
     * @param start  first document position
     * @param length  number of positions
     * @return a JwDocumentSelection
     */
    public JwDocumentSelection createSelection(int start, int length) {

        // Each node is cloned, so the selection holds copies of the nodes rather than the nodes
        // themselves.
        CharacterNode[] nodes = new CharacterNode[length];
        char[] chars = new char[length];
        for (int i = 0, idx = start; i < length; i++, idx++) {
            nodes[i] = (CharacterNode) characters.get(idx).clone();

            chars[i] = nodes[i].getChar();
        }

        Span[] items = blocks.getParagraphsInRange(start, length);
        Span[] blockCopy = new Span[items.length];
        int last = 0, bRight = 0;

        // The block spans are laid end to end from offset 0, and the last one is cut at length.
        // For example, with length 10 and spans of 4 and 8 positions, the copies are [0,4] and
        // [4,10].
        for (int i = 0; i < items.length; i++) {
            bRight = items[i].getEnd() - items[i].getStart() + last;

            if (bRight > length) {
                bRight = length;
            }

            blockCopy[i] = BlockList.copyWithRange(items[i], last, bRight);
            last = bRight;
        }
        String text = new String(chars);
        Point pXL = new Point(start, length);
        long flags = 0L;


        // Flag bit 4 is set on the edit while change tracking is on.
        if (editor.isChangeTracking()) {
            flags |= 4L;
        }

        return new JwDocumentSelection(nodes, blockCopy, text, editText(true, pXL, flags, false, null, null, null));

    }

    /**
     * Returns the font used at the given character position.
     *
     * @param x  the document position
     * @return the Font at that position
     */
    public Font getFont(int x) {
        // The character's value is the key into the context's font table; getFontMetrics uses the
        // same key in the metrics table.
        return (Font) context.getIds().get(characters.get(x).getValue());
    }


    public FontMetrics getFontMetrics(int x) {
        return (FontMetrics) context.getNames().get(characters.get(x).getValue());
    }


    /**
     * Returns the text attributes at the given document position. If the
     * document holds no characters, the default attributes are returned.
     *
     * @param pos  document position to return the style information from
     * @return the TextAttributes at that position
     */

    public TextAttributes getTextAttributes(int pos) {

        // Only an empty document falls back to the default attributes; any other pos must be a
        // valid index.
        if (characters.size() == 0) {
            return builder;
        }

        return ((TextAttributes) characters.get(pos).getValue());
    }


    /**
     * Selects the given range if the selection model is enabled and marks
     * the document as changed.
     *
     * @param pos0  first point of interest 
     * @param pos1  second point of interest 
     * @return an ItemGroup, or null if the selection model is disabled
     */
    public ItemGroup selectAndMark(int pos0, int pos1) {
        // changed is set only when the selection model is enabled. selectWithFlag below sets it
        // unconditionally.
        if (!editor.getEditor().getSelection().isModified()) {
            return null;
        }
        ItemGroup group = recordSelection(pos0, pos1);
        changed = true;
        return group;
    }

    public ItemGroup selectWithFlag(int newPos0, int newPos1) {
        ItemGroup g = recordSelection(newPos0, newPos1);
        changed = true;
        return g;
    }


    /**
     * Operation to apply a class to the element of a range. If table cells are
     * selected the class is applied to each selected cell.
     *
     * @param pos0 start of the range
     * @param pos1 length of the range
     * @param tagClass the class as tag.class, as selectByClass takes it
     */
    public ItemGroup applyElementClass(int pos0, int pos1, String tagClass) {

        if (editor.getModel().isEmpty()) {

            TableGrid table = editor.getModel().getDocumentNode(false);
            // One command covering the whole table is recorded before any cell changes, so a
            // single undo restores every cell. In this mode the method returns null.
            editor.getUndoHistory().add(EditOps.createCommand(12, 1, editor, table.getTopOffset(), table.getTableHeight(), table));

            List points = editor.getModel().getLines();
            Point p = null;

            for (int i = 0; i < points.size(); i++) {
                p = table.getCellOrigin((Point) points.get(i));

                // A cell origin holds start and end, so p.y - p.x is the cell's length.
                selectByClass(tagClass, p.x, p.y-p.x);
            }
        } else{
            editor.getUndoHistory().add(EditOps.createCommand(12, 0, editor, pos0, pos1, tagClass));
            return selectByClass(tagClass, pos0, pos1);
        }
        return null;
    }

    /**
     * Operation to apply CSS style to a range. If table cells are selected
     * the style is applied to each selected cell.
     *
     *
     * @param pos0 position
     * @param pos1 length of the range
     * @param style name of a CSS style
     * @return an ItemGroup
     */
    public ItemGroup applyCssClass(int pos0, int pos1, String style) {


        String sheet = null;
        String cssClass = null;

        // For "main.note", cssClass is "note". A null style, or one without a dot, leaves cssClass
        // null, and the class attribute is then removed.
        if (style != null && style.lastIndexOf(".") != -1) {
            sheet = style.substring(0, style.lastIndexOf("."));
            cssClass = style.substring(style.indexOf(".") + 1).replace('.', ' ');
        }

        if (editor.getModel().isEmpty()) {
            TableGrid table = editor.getModel().getDocumentNode(false);
            editor.getUndoHistory().add(EditOps.createCommand(12, 1, editor, table.getTopOffset(), table.getTableHeight(), table));

            List points = editor.getModel().getLines();
            TableGrid.Cell cell = null;
            TableGrid.Row row = null;
            Point p = null;

            for (int i = 0; i < points.size(); i++) {
                p = (Point) points.get(i);
                row = table.getRow(p.y);

                if (row != null) {
                    cell = row.cellAt(p.x);
                    if (cell != null) {
                        if (cssClass != null) {
                            cell.owner.getAttributes().setProperty("class", cssClass);
                        } else {
                            cell.owner.getAttributes().remove("class");
                        }
                        cell.owner.applyStyles(context.getIds(), context.getNames(), editor);

                    }
                }
            }
            return new ItemGroup(table.getTopOffset(), table.getTableHeight(), getCellRange(table.getTopOffset(), table.getTableHeight()), ItemGroup.INTERMEDIATE);
        } else {
            // The range is widened to whole spans and recorded before anything changes, so undo
            // covers every restyled block. pos1 is turned back into a length for the result.
            Span[] items = getCellRange(pos0, pos1 == 0 ? 1 : pos1);
            pos0 = items[0].getStart();
            pos1 = items[items.length - 1].getEnd();
            Selectable cmd2 = EditOps.createCommand(6, 0, editor, pos0, pos1 - pos0, null);
            editor.getUndoHistory().add(cmd2);
            pos1 = pos1 - pos0;

            for (int i = 0; i < items.length; i++) {
                // Spans of kind 6 are only handled when removing a class. The class is dropped
                // from the first span element under the common ancestor of the span's first
                // character and the one two before its end.
                if (items[i].getKind() != 6) {
                    HtmlElement de = (HtmlElement)items[i].getParent();
                    if (cssClass != null ) {
                        de.getAttributes().setProperty("class", cssClass);
                    } else {
                        de.getAttributes().remove("class");
                    }
                    DocumentUtils.applyStyleRecursive(de, context.getIds(), context.getNames(), editor);
                }   else{
                    if(cssClass == null){
                            try{
                                HtmlElement parent = (HtmlElement)getChar(items[i].getStart()).getParent();
                                HtmlElement aParent = (HtmlElement)getChar(items[i].getEnd() - 2).getParent();
                                parent = (HtmlElement)parent.commonAncestor(aParent);
                                HtmlElement ne = parent.findAncestor("span", null, true, null);
                                if (ne != null){
                                    ne.getAttributes().remove("class");
                                }
                                ne.applyStyles(context.getIds(), context.getNames(), editor);

                            }catch(Exception e){}

                    }
                }
            }
            return new ItemGroup(pos0, pos1, items, ItemGroup.INTERMEDIATE);
        }
    }

  /**
   * Shorthand for wrapElementsWithFlag outside table mode.
   */
  Vector wrapElements(Span[] items, int pos) {
    return wrapElementsWithFlag(items, pos, false);
  }

  /**
   * Separates block boundaries and wraps inline runs into paragraphs.
   * Returns the number of inserted characters and the adjusted position.
   */
  Vector wrapElementsWithFlag(Span[] items, int pos, boolean table) {
    // The result holds two Integers: the number of characters inserted, then pos moved past every
    // insertion at or before it.
    int sPos = pos;
    boolean wrap;
    HtmlElement node, holder;
    Span p;
    Vector move, v;

    boolean begin, end;
    int idx, size = characters.size();

    for (int i = 0; i < items.length; i++) {
        if (((HtmlElement) items[i].getParent()).isClosing()) {
            continue;
        }

        if (((HtmlElement) items[i].getParent()).isReadOnly()) {
            editor.getModel().setAnchor(sPos);
            begin = DocumentUtils.isBoundaryParagraph(this, items[i], 1);
            end = DocumentUtils.isBoundaryParagraph(this, items[i], 2);

            // Blocks of two positions or fewer never get a separating '\n'. The character goes in
            // before shiftAt and moveBlock, so the block list is adjusted to text that already
            // holds it.
            if (begin && items[i].getDepth() > 2) {
                idx = items[i].getStart() + 1;
                characters.insert(idx, new CharacterNode('\n', items[i].getParent()));
                blocks.extendParagraphAt(idx, 1);

                // An insertion at or before pos moves pos by one, so it still points at the same
                // content.
                if (idx <= pos) {
                    pos++;
                }
                blocks.splitParagraph(idx + 1, items[i], this, true, false);
                updateBoundary(idx);
                editor.getEditorView().setDocumentFull(new ItemGroup(idx, 1, new Span[]{items[i], getPreviousCell(items[i])}, ItemGroup.PRIMARY), true, false, false);
            } else if (end && items[i].getDepth() > 2) {
                idx = items[i].getEnd() - 2;
                characters.insert(idx, new CharacterNode('\n', items[i].getParent()));
                blocks.extendParagraphAt(idx, 1);

                if (idx <= pos) {
                    pos++;
                }
                blocks.splitParagraph(idx + 1, items[i], this, true, false);
                updateBoundary(idx);
                editor.getEditorView().setDocumentFull(new ItemGroup(idx, 1, new Span[]{items[i], getPreviousCell(items[i])}, ItemGroup.PRIMARY), true, false, false);
            } else {
                // When a block is neither first nor last in its paragraph, a '\n' is added only if
                // its first and last characters are the two partners of one element.
                CharacterNode s = getChar(items[i].getStart());
                CharacterNode e = getChar(items[i].getEnd() - 2);
                if ((s instanceof ElementItem) && (e instanceof ElementItem) && (((ElementItem) s).getParentItem().equals(e))) {
                    idx = items[i].getStart() + 1;
                    characters.insert(idx, new CharacterNode('\n', items[i].getParent()));
                    blocks.extendParagraphAt(idx, 1);
                    if (idx <= pos) {
                        pos++;
                    }
                    blocks.splitParagraph(idx + 1, items[i], this, true, false);
                    updateBoundary(idx);
                    editor.getEditorView().setDocumentFull(new ItemGroup(idx, 1, new Span[]{items[i], getPreviousCell(items[i])}, ItemGroup.PRIMARY), true, false, false);
                }
            }
        } else {
            // In table mode, non-inline spans of kind 6 or 8 are left as they are. Otherwise they
            // are wrapped in a new "p" element.
            wrap = (items[i].getKind() == 6 || items[i].getKind() == 8) && StyledElement.isBlockTag(((HtmlElement) items[i].getParent()).getTagName(), null);

            if (wrap && !table) {
                node = (HtmlElement) items[i].getParent();
                move = new Vector();
                holder = new StyledElement("p");
                p = getPreviousCell(items[i]);

                // The holder goes before the child leading to the previous cell's node when that
                // node lies inside this one; otherwise it is appended last.
                if (null != p) {
                    TreeNode2 common = p.getParent();
                    if (common != null && common.contains(node)) {
                        if (common.getParent() == node) {
                            node.insertBefore(holder, common);
                        } else {
                            node.insertBefore(holder, TreeNode2.childTowards(node, common));
                        }
                    } else {
                        node.appendChild(holder);
                    }
                } else {
                    node.appendChild(holder);
                }

                HtmlElement r, common = null;

                for (int x = items[i].getStart(); x < items[i].getEnd(); x++) {
                    CharacterNode cn = getChar(x);
                    r = (HtmlElement) cn.getParent();

                    // Characters directly under a StyledElement, other than "hr", are moved to the
                    // holder. Other parents are gathered first and moved after the scan, so the
                    // tree does not change while it is being walked.
                    if (r instanceof StyledElement) {
                        if (!r.getTagName().equals("hr")) {
                            cn.setParent(holder);
                        }
                    }else {
                        if (common != r) {
                            common = r;
                            if (r.contains(node)) {
                                TreeNode2 child = TreeNode2.childTowards(node, r);
                                if (!move.contains(child)) {
                                    move.addElement(child);
                                }
                            }
                        }
                    }
                }

                for (int x = 0; x < move.size(); x++) {
                    node.removeNode(((TreeNode2) move.elementAt(x)), false);
                    holder.appendChild(((TreeNode2) move.elementAt(x)));
                }
                items[i].setParent(holder);
                items[i].setKind((byte) 15);
                holder.applyStyles(context.getIds(), context.getNames(), editor);

                DocumentUtils.applyStyleRecursive(node, context.getIds(), context.getNames(), editor);

                editor.getEditorView().setDocumentFull(new ItemGroup(items[i].getStart(), items[i].getDepth(), new Span[]{items[i]}, ItemGroup.INTERMEDIATE), true, false, false);
            }
        }
    }


    // size was taken before the loop, so len is the total number of characters inserted.
    int len = characters.size() - size;

    v = new Vector();
    v.addElement(new Integer(len));
    v.addElement(new Integer(pos));

    return v;
}

    /**
     * Returns the first element character in p's first span whose definition matches p's tag, or
     * null for a null or non-block p.
     */
    private ElementItem findListElement(TreeNode2 p){
        if(p == null || !((HtmlElement)p).isReadOnly())
            return null;

        String tag = ((HtmlElement)p).getTagName();
        Span n = (Span)collectNodes(p, 0, getSize(),true).firstElement();
        if(n != null){
        for(int y=n.getStart(); y<n.getEnd(); y++)
            if(getChar(y) instanceof ElementItem)
                if(((ElementItem)getChar(y)).getSelectedText().equals(tag))
                        return (ElementItem)getChar(y);
        }
        return null;
    }


    /**
     * Walks up to the root, but not including it, and keeps the highest block seen. If there is
     * none, node itself is returned, block or not.
     */
    private TreeNode2 findOutermostBlock(TreeNode2 node){
        TreeNode2 p = node;

        while(p.getParent() != null){
            if(((HtmlElement)p).isReadOnly()){
                node = p;
            }
            p = p.getParent();
        }
        return node;
    }


/**
 * Entry 0 comes from the left span and entry 1 from the right; an entry stays null when that side
 * has no block. When the right block contains the left one, both sides use the same block.
 */
public ElementItem[] getListsBetween(Span left, Span right){
        TreeNode2 l = left.getParent(), r = right.getParent();
        ElementItem[] list_item = new ElementItem[2];

        l = findOutermostBlock(l);

        if(l != null){
            if(!r.contains(l))
                r = findOutermostBlock(r);
            else
                r = l;
        }else
            r = findOutermostBlock(r);

            // The left item is switched to its partner when isOpeningTag is false, the right one
            // when it is true.
            if(l != null && ((HtmlElement)l).isReadOnly()){
                ElementItem i = findListElement(l);
                if(!i.isOpeningTag())
                    i = i.getParentItem();
                list_item[0] = i;
            }

            if(r != null && ((HtmlElement)r).isReadOnly()){
                ElementItem i = findListElement(r);
                if(i.isOpeningTag())
                    i = i.getParentItem();
                list_item[1] = i;
            }

            return list_item;
    }

    /**
     * Returns only the first unbroken run of matching spans in [left, left + right). With
     * deepSearch off, spans of descendants between matches do not end the run.
     */
    public Vector collectNodes(TreeNode2 node, int left, int right, boolean deepSearch){
        Span[] items = getCellRange(left, right);
        Vector out = new Vector();
        TreeNode2 n;
        boolean ok = false;

        for(int i=0; i<items.length; i++){
            n = items[i].getParent();

            if(deepSearch ? n.contains(node) : n == node){
                out.addElement(items[i]);
                ok = true;
            }else
                if(ok && !n.isDescendant(node))
                    return out;
        }

        return out;
    }

  /**
   * Shorthand for computeRangeWithFlag with merge off.
   */
  Point computeRange(int newPos0, int newPos1, Span start, Span end) {
    return computeRangeWithFlag(newPos0, newPos1, start, end, false);
  }

  /**
   * Expands the range so that it covers the lists, blocks and tables
   * touched by the given spans.
   */
  Point computeRangeWithFlag(int newPos0, int newPos1, Span start, Span end, boolean merge) {
    // newPos0 and newPos1 are start and end, not start and length. Every step below only widens
    // them, and the returned Point has the same start/end meaning.
    TreeNode2 v, r, s, p = start.getParent(), q = end.getParent(), common;
    Vector set;
    String tag;


    ElementItem[] ll;
    ElementItem le, re;

    ll = getListsBetween(start, end);
    le = ll[0];
    re = ll[1];

    if (le != null) {
        if (!le.isOpeningTag()) {
            le = le.getParentItem();
        }
        int idx = getCellAt(indexOf(le)).getStart();
        newPos0 = (idx < newPos0) ? idx : newPos0;
    }

    if (re != null) {
        if (re.isOpeningTag()) {
            re = re.getParentItem();
        }
        int idx = getCellAt(indexOf(re)).getEnd();
        newPos1 = (idx > newPos1) ? idx : newPos1;
    }

    // When one node contains the other, the range grows to all spans of the inner node. When they
    // are separate, it grows to cover the children of their common ancestor that lead to each of
    // them. With merge on, no growth happens where the deciding element is "ol", "ul" or body.
    if (p != q) {
        if (q.contains(p)) {
            if (!merge || !"ol".equals(tag = ((HtmlElement) p).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(p, 0, getSize(), true);
                if (((Span) set.firstElement()).getStart() < newPos0) {
                    newPos0 = ((Span) set.firstElement()).getStart();
                }
                if (((Span) set.lastElement()).getEnd() > newPos1) {
                    newPos1 = ((Span) set.lastElement()).getEnd();
                }
            }
        } else if (p.contains(q)) {
            if (!merge || !"ol".equals(tag = ((HtmlElement) q).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(q, 0, getSize(), true);

                if (((Span) set.firstElement()).getStart() < newPos0) {
                    newPos0 = ((Span) set.firstElement()).getStart();
                }
                if (((Span) set.lastElement()).getEnd() > newPos1) {
                    newPos1 = ((Span) set.lastElement()).getEnd();
                }
            }
        } else {
            common = p.commonAncestor(q);
            v = TreeNode2.childTowards(common, p);

            if (!merge || !"ol".equals(tag = ((HtmlElement) common).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(v, 0, getSize(), true);
                if (((Span) set.firstElement()).getStart() < newPos0) {
                    newPos0 = ((Span) set.elementAt(0)).getStart();
                }
            }

            r = TreeNode2.childTowards(common, q);

            if (!merge || !"ol".equals(tag = ((HtmlElement) common).getTagName()) && !tag.equals("ul") && !tag.equals(HtmlTags.BODY)) {
                set = collectNodes(r, 0, getSize(), true);
                if (((Span) set.lastElement()).getEnd() > newPos1) {
                    newPos1 = ((Span) set.lastElement()).getEnd();
                }
            }
        }
    }

    s = ((HtmlElement) p).findAncestor(null, Span.LIST_TAGS, true, ((HtmlElement) p).findAncestor("table", null, true, null));
    if (s != null) {
        set = collectNodes(s, 0, getSize(), true);
        if (set.size() > 0){
            if (((Span) set.firstElement()).getStart() < newPos0)
                newPos0 = ((Span) set.firstElement()).getStart();
        }
    }


    s = ((HtmlElement) q).findAncestor(null, Span.LIST_TAGS, true, ((HtmlElement) q).findAncestor("table", null, true, null));
    if (s != null) {
        set = collectNodes(s, 0, getSize(), true);
        if (set.size() > 0){
            if (((Span) set.lastElement()).getEnd() > newPos1)
			    newPos1 = ((Span) set.lastElement()).getEnd();
        }
    }

    Point pt = new Point(newPos0, newPos1);
    Point pt2 = null;

    // A failing or null normalizeRange or expandSelection keeps the range from the previous step.
    try{
        pt2 = EditOps.normalizeRange(pt, this);
    }catch(Exception e){e.printStackTrace();}

    pt = pt2 != null ? pt2 : pt;
    try{
        pt2 = EditOps.expandSelection(pt, false, this);
    }catch(Exception e){e.printStackTrace();}
    pt = pt2 != null ? pt2 : pt;


    // Finally, a range touching a table is stretched to that table's top and bottom offsets.
    Span[] sp = getCellRange(pt.x, pt.y - pt.x);

    if( sp.length > 0 ){
        if(hasRange(sp[0].getStart())){
            int top = lookupRange(sp[0].getStart()).getTopOffset();
            pt.x = top < pt.x ? top : pt.x;
        }

        if(hasRange(sp[sp.length-1].getStart())){
            int right = lookupRange(sp[sp.length-1].getStart()).getBottomOffset();
            pt.y = right > pt.y ? right : pt.y;
        }
    }

    return pt;
}

    public ItemGroup[] applyCharacterStyle(int pos0, int pos1, TextAlign alignment, boolean history) {



        // Returns null when the range cannot be removed, or when it is a single two-position span
        // starting with an element character.
        if ( !canRemove( pos0,  pos1, false ) )
            return null;

        Span[] items;
        // pos1 is a length; a length of 0 still takes the span at pos0.
        if(pos1 == 0)
            items = getCellRange(pos0, 1);
        else
            items = getCellRange(pos0, pos1);

        if (items.length == 1 && items[0].getDepth() == 2)
            if (getChar(items[0].getStart()) instanceof ElementItem)
                return null;

        Point pt = this.computeRange(items[0].getStart(), items[items.length - 1].getEnd(), items[0], items[items.length - 1]);
        int left = pt.x;
        int right = pt.y;

        Selectable sp = null;

        // Command subtypes: none 4, left 1, center 2, right 3, justify 5. The length is at least
        // 1.
        if( history ) {
            if( alignment.equals(TextAlign.none) )
                sp = EditOps.createCommand(11, EditOps.RangeSelectCommand.ALIGN_NONE, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.left) )
                sp = EditOps.createCommand(11, EditOps.RangeSelectCommand.ALIGN_LEFT, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.center) )
                sp = EditOps.createCommand(11, EditOps.RangeSelectCommand.ALIGN_CENTER, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.right) )
                sp = EditOps.createCommand(11, EditOps.RangeSelectCommand.ALIGN_RIGHT, editor, left, right-left > 0 ? right-left : 1, null);
            else if( alignment.equals(TextAlign.justify) )
                sp = EditOps.createCommand(11, EditOps.RangeSelectCommand.ALIGN_JUSTIFY, editor, left, right-left > 0 ? right-left : 1, null);

            editor.getUndoHistory().withMerge().add(sp);
        }

        // The template span is copied before wrapping, because wrapping can insert characters and
        // replace spans.
        Span p = getCellAt(pos0);
        Span span = BlockList.createParagraph(p.getMode(), (byte) 15, alignment, p.getIndent(), p.getPriority(), p.getLength(), p.getLevel(), p.getOrder(), p.getStart(), p.getEnd());

        Vector v = wrapElements(items, pos0);
        boolean merge = (((Integer) v.elementAt(0)).intValue() > 0);
        // For example, pos0 = 10 and pos1 = 5 with one '\n' inserted before 10 gives offset 11 and
        // length 5 + 1 - 1 = 5. An insert inside the range gives 6.
        int length = pos1 + ((Integer)v.elementAt(0)).intValue() - (((Integer)v.elementAt(1)).intValue() - pos0);
        int offset = (Integer) v.elementAt(1);
        applyAlignment(alignment, offset, length);

        span.setKind(getCellAt(offset).getKind());
        if (span.getKind() == 6) {
            span.setKind((byte) 15);
        }

        items = length == 0 ? getCellRange(offset, 1) : getCellRange(offset, length);
        pt = computeRange(left < items[0].getStart() ? left : items[0].getStart(), right > items[items.length - 1].getEnd() ? right : items[items.length - 1].getEnd(), items[0], items[items.length - 1]);
        pos0 = pt.x;
        pos1 = pt.y;

        // The recorded command is moved to the range recomputed after wrapping, so undo covers the
        // inserted characters.
        if( sp != null ) {
            ((EditOps.RangeSelectCommand)sp).setStart( pos0 );
            ((EditOps.RangeSelectCommand)sp).setLength( pos1-pos0 > 0 ? pos1-pos0 : 1 );
        }

        expandSelection(span, offset, length, false, true, false, false);

        // When wrapping inserted characters, the result is an array holding a single null instead
        // of a group.
        return merge ? new ItemGroup[]{ null } : new ItemGroup[]{new ItemGroup(pos0, pos1 - pos0 > 0 ? pos1-pos0: 1, getCellRange(pos0, pos1 - pos0 > 0 ? pos1-pos0 : 1), ItemGroup.INTERMEDIATE)};
    }


    public ItemGroup[] applyStyleSheet(int x, int pos, ListStyle scheme, String format, boolean replace) {

        // The ListFormatter is created on first use and then reused.
        if (caret == null) {
            caret = new ListFormatter(this);
        }
        return caret.applyList(x, pos, scheme, format, replace);

    }
  UndoHistory undoStack;

  /**
   * Applies the given block style to the range indicated by index and length and returns an array
   * holding the resulting ItemGroup, or null if the range can't be changed.
   */
  public ItemGroup[] applyBlockStyle(int index, int length, byte style, String href, boolean undoable) {
    if (!canRemove(index, length, false))
      return null;

    ItemGroup s = null;
    boolean wrappingList = false;
    Span parentCell = getCellAt(index);
    // The new cell copies the position, indents and spacing of the cell at index. Style 15 is the
    // value setHeadingLevel maps to "p".
    Span item = BlockList.createParagraph(parentCell.getMode(), (byte) 15, parentCell.getAlignment(), parentCell.getIndent(), parentCell.getPriority(),
                                      parentCell.getLength(), parentCell.getLevel(), parentCell.getOrder(),
                                        parentCell.getStart(), parentCell.getEnd());

    item.setKind(style);

    Span refCell = getCellAt(index);
    if (refCell.getKind() != style) {
      // With length 0 the cell at index still counts, so a caret position can be styled.
      Span[] items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
      // the range needs at least one cell that is neither a rule nor a list item
      boolean valid = false;
      for (int ii = items.length - 1; ii >= 0; ii--) {
        Span pi = items[ii];
        if (!"hr".equals(((HtmlElement)pi.getParent()).getTagName())
         && !(pi.getDepth() == 2 && getChar(pi.getStart()) instanceof ElementItem)) {
          valid = true;
          break;
        }
      }
      if (!valid) {
        return null;
      }
      Point p = computeRange(items[0].getStart(), items[items.length - 1].getEnd(),
                                                     items[0],                        items[items.length - 1]);
      int startPos = p.x;
      int endPos = p.y;

      Selectable deleteCommand = null;
      if (undoable) {
        // The undo command is registered before any change, with a provisional range. Its start
        // and length are corrected once the final range is known. Its length is clamped to at
        // least 1.
        deleteCommand = EditOps.createCommand(6, 0, editor,
                                                startPos, (endPos - startPos) > 0 ? (endPos - startPos) : 1, null);
        editor.getUndoHistory().add(deleteCommand);
      }

      for (int ii = 0; ii < items.length; ii++) {
        Span pi = items[ii];
        if (isHeadingCandidate(pi, style))
          setHeadingLevel(pi, style, true);
      }


      Vector v = wrapElements(items, index);
      // When wrapping added anything, the result group is set to null at the end.
      wrappingList = ((Integer)v.elementAt(0)).intValue() > 0;
      // wrapElements reports two integers: element 0 is a count added by wrapping, element 1 is
      // the new start index. The range end moves by that count. For example, index 10, length 5,
      // count 2 and new start 8 give length 5 + 2 - (8 - 10) = 9, so the end goes from 15 to 17.
      length += ((Integer)v.elementAt(0)).intValue() - (((Integer)v.elementAt(1)).intValue() - index);
      index = ((Integer)v.elementAt(1)).intValue();
      applyBlockFormat(style, href, index, length, true);

      // Heading cells and single-character rule cells keep their style here. Headings take style 6
      // only through the check below.
      if (!((HtmlElement)refCell.getParent()).isParagraphElement() && !(refCell.getDepth() == 1 && ((HtmlElement)getChar(refCell.getStart()).getParent()).getTagName().equals("hr"))) {
        refCell.setKind(style);
      }
      /* A heading block takes style 6 on its cell */
      if (((HtmlElement)refCell.getParent()).isParagraphElement() && style == 6) {
        refCell.setKind(style);
      }
      if (refCell.getKind() == 6) {
        item.setKind((byte) 6);
      }
      items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
      // The cells are fetched again because wrapping and restyling changed the structure. The new
      // range never starts after or ends before the range recorded for undo.
      p = computeRange(startPos < items[0].getStart() ? startPos : items[0].getStart(), endPos > items[items.length -1].getEnd() ? endPos:items[items.length -1].getEnd(), items[0], items[items.length -1]);
      startPos = p.x;
      endPos = p.y;

      if (deleteCommand != null) {
        ((EditOps.RangeMoveCommand)deleteCommand).setStart(startPos);
        ((EditOps.RangeMoveCommand)deleteCommand).setLength((endPos - startPos) > 0 ? (endPos - startPos) : 1);
      }

      setBlockStyle(index, length, style);
      ItemGroup newSection = new ItemGroup(startPos, (endPos - startPos) > 0 ? (endPos - startPos) : 1,
                                           getCellRange(startPos, (endPos - startPos) > 0 ? (endPos - startPos) : 1), ItemGroup.INTERMEDIATE);

      if (helper == null) {
        helper = new DocumentDeleter(this);
      }
      int[] flag = new int[] {0, 0};
      s = helper.joinAdjacentSpans(newSection, flag);
      // normalize reports in flag[0] how far it shortened the range. The undo length is reduced by
      // that amount and is still kept at least 1.
      if (flag[0] != 0 && deleteCommand != null) {
        int newEndPos = endPos - flag[0];
        ((EditOps.RangeMoveCommand)deleteCommand).setLength((newEndPos - startPos) > 0 ? (newEndPos - startPos) : 1);
      }
    }
    if (wrappingList) {
      s = null;
    }
    // The array always has one element, which may be null.
    ItemGroup[] groups = new ItemGroup[1];
    groups[0] = s;
    return groups;
  }

  /**
   * Only styles 0 to 5 and 15 qualify; these are the ones setHeadingLevel maps to tags. A div
   * qualifies only when neither the following nor the preceding cell lies inside it.
   */
  boolean isHeadingCandidate(Span cell, byte newStyle) {
    if (newStyle != 0
      && newStyle != 1
      && newStyle != 2
      && newStyle != 3
      && newStyle != 4
      && newStyle != 5
      && newStyle != 15)
      return false;
    HtmlElement e = (HtmlElement)cell.getParent();
    if (!e.getTagName().equalsIgnoreCase("div"))
      return false;
    Span prev = getNextCell(cell);
    Span old = getPreviousCell(cell);
    HtmlElement prevelem = prev != null ? (HtmlElement)prev.getParent() : null;
    HtmlElement oldelem = old != null ? (HtmlElement)old.getParent() : null;
    if ((prevelem != null && prevelem.isDescendant((TreeNode2)e))
      || (oldelem != null && oldelem.isDescendant((TreeNode2)e)))
      return false;
    else
      return true;
  }

  void setHeadingLevel(Span cell, byte newStyle, boolean clear) {
    HtmlElement e = (HtmlElement)cell.getParent();
    if (!e.getTagName().equalsIgnoreCase("div"))
      throw new IllegalArgumentException("wrong usage of this method");
    String title = null;
    if (newStyle == 15)
      title = "p";
    else if (newStyle == 0)
      title = "h1";
    else if (newStyle == 1)
      title = "h2";
    else if (newStyle == 2)
      title = "h3";
    else if (newStyle == 3)
      title = "h4";
    else if (newStyle == 4)
      title = "h5";
    else if (newStyle == 5)
      title = "h6";
    else
      throw new IllegalArgumentException("wrong usage of this method");
    // The class attribute is removed only when clear is set and the tag actually changes.
    if (clear && !title.equals(e.getTagName()))
      e.getAttributes().remove("class");
    e.setTagName(title);
    cell.setKind(newStyle);
    // Styles are applied again after the rename so that rules for the new tag take effect.
    e.applyStyles(context.getIds(), context.getNames(), editor);
  }

  public ItemGroup[] indentRange(int index, int length, boolean undoable, Map attributes) {
    // Each indent step adds 40 to the indent.
    return changeIndent(index, length, 40, undoable, attributes);
  }

  public ItemGroup[] outdentRange(int index, int length, boolean undoable) {
    // Each outdent step subtracts 40 and passes no attributes.
    return changeIndent(index, length, -40, undoable, null);
  }

  private ItemGroup[] changeIndent(int index, int length, int offset, boolean undoable, Map attributes) {
    // The list type is read before any change so that changed can be set if it differs afterwards.
    BlockList.ListType parentType = getCellAt(index).getMode();
    if (!canRemove(index, length, false))
      return null;
    Span[] items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
    // widen the range to the whole div that holds the indentation
    for(int i = 0; i < items.length; i++){
      TreeNode2 node = items[i].getParent();
      boolean blockquoteNode = false;
      // On outdent, a cell inside a blockquote that sits within the topmost div is handled through
      // that whole div.
      if(offset < 0){
        HtmlElement e = (HtmlElement)items[i].getParent();
        if(e.findAncestor("blockquote") != null && e.findAncestor("div") != null && e.findTopAncestor("div") != null && e.findTopAncestor("div").contains((TreeNode2)e.findTopAncestor("blockquote"))){
          blockquoteNode = true;
          node = e.findTopAncestor("div");
        }
      }
      // Style 8 cells, and the blockquote case above, widen index and length to the cells
      // collected under the div.
      if(items[i].getKind() == 8 || blockquoteNode){
        if(items[i].getKind() == 8 && !((HtmlElement)node).getTagName().equals("div")){
          node =  ((HtmlElement)node).findAncestor("div");
        }
        Vector collectedNodes = collectNodes(node, items[0].getStart(), items[items.length-1].getEnd(), true);
        int startPos = collectedNodes.isEmpty() ? index : ((Span)collectedNodes.firstElement()).getStart();
        int endPos = collectedNodes.isEmpty() ? index + length : ((Span)collectedNodes.lastElement()).getEnd();
        int end = index + length;
        if(startPos < index){
            index = startPos;
        }
        length = (endPos > end ? endPos : end) - index;
      }
    }
    items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);

    // a single list item is not indented
    if (items.length == 1 && items[0].getDepth() == 2 && getChar(items[0].getStart()) instanceof ElementItem)
    {
	     return null;
  	}


    boolean isOffsetLessThanZero = offset < 0;
    Point p = computeRangeWithFlag(items[0].getStart(), items[items.length - 1].getEnd(), items[0], items[items.length - 1], isOffsetLessThanZero);
    int delStartPos = p.x;
    int delEndPos = p.y;

    // when outdenting content of a list item, the range is widened to the whole list item
    int startPos = delStartPos;
    int endPos = delEndPos;
    int blockquoteStart = index;
    int blockquoteEnd = index + length;
    boolean isLiNode = false;
    // isLiNode is set when an enclosing li has a StyledElement child and the cell is not in a
    // blockquote that contains that li.
    for (int i = 0; i < items.length; i++) {
        HtmlElement ee = ((HtmlElement)(items[i].getParent())).findAncestor("li");
        if(ee != null && ee.hasChildren()){
          Enumeration allChildren = ee.getChildren().elements();
          while(allChildren.hasMoreElements()){
              HtmlElement n = (HtmlElement)allChildren.nextElement();
              if(n instanceof StyledElement){
                  HtmlElement ed = (HtmlElement)items[i].getParent();
                  boolean isLi = ed.getTagName().equals("blockquote") || ed.hasAncestor("blockquote") ? ed.findAncestor("blockquote").contains((TreeNode2)ee) : false;
                  if(!isLi){
                     isLiNode = true;
                     break;
                  }
              }
          }
          if(isOffsetLessThanZero && isLiNode){
               HtmlElement startNode = ((HtmlElement)(getCellAt(index).getParent())).findTopAncestor("li");
               HtmlElement endNode = ((HtmlElement)(getCellAt(index + length).getParent())).findTopAncestor("li");

               boolean isStartEndPosInSameLi = (startNode != null && endNode != null) && (startNode == endNode);
               if(isStartEndPosInSameLi){
                   startPos = index;
                   blockquoteStart = index;
                   endPos = index + length;
                   blockquoteEnd = index + length;
               }

               // Walks forward past the cells inside the li and then steps back one. If the walk
               // runs past the last cell, the first cell is used instead.
               Span prevItem = getNextCell(items[i]);
               while(prevItem != null && prevItem.getParent().isDescendant(ee)){
                   prevItem = getNextCell(prevItem);
               }
               prevItem = prevItem == null ? blocks.getFirst() : getPreviousCell(prevItem);
               if(prevItem != null && prevItem.getStart() < startPos){
                  startPos =  prevItem.getStart();
                  blockquoteStart = prevItem.getStart();
               }
               // Mirror of the walk above: backward past the li's cells, then forward one. If the
               // walk runs past the first cell, the last cell is used.
               Span nextItem = getPreviousCell(items[i]);
               while(nextItem != null &&  nextItem.getParent().isDescendant(ee)){
                   nextItem = getPreviousCell(nextItem);
               }
               nextItem = nextItem == null ? blocks.getLast() : getNextCell(nextItem);
               if(nextItem != null && nextItem.getEnd() > endPos){
                  endPos = nextItem.getEnd();
                  blockquoteEnd = nextItem.getEnd();
               }
          }
        }
    }
    int minStart = Math.min(startPos, delStartPos);
    int maxEnd = Math.max(endPos, delEndPos);

    Selectable moveCommand = null;
    if (undoable) {
      moveCommand = EditOps.createCommand(7, 0,
                                            editor, minStart, (maxEnd - minStart) > 0 ? (maxEnd - minStart) : 1, null);
      editor.getUndoHistory().add(moveCommand);
    }

    // For outdent inside a list item, the working range grows to the widened li bounds before
    // wrapping.
    if(isOffsetLessThanZero && isLiNode){
        if(blockquoteStart < index){
            index = blockquoteStart;
        }

        if(blockquoteEnd > index + length){
            length = blockquoteEnd - blockquoteStart;
        }
    }


    Vector v = wrapElementsWithFlag(items, index, true);
    boolean notDelete = ((Integer)v.elementAt(0)).intValue() > 0;
    // The same adjustment as in applyBlockStyle: the end moves by element 0 and the start becomes
    // element 1.
    length += ((Integer)v.elementAt(0)).intValue() - (((Integer)v.elementAt(1)).intValue() - index);
    index = ((Integer)v.elementAt(1)).intValue();
    getCellRange(index, length == 0 ? 1 : length);

    if (positionIndex == null)
      positionIndex = new BlockquoteFormatter(this);
    // change paragraph indentation
    boolean discardGroups;
    if (offset < 0) {
      discardGroups = true;
      positionIndex.unwrapRange(index, length);
    } else {
      discardGroups = true;
      positionIndex.unwrapRangeAt(index, length, attributes);
    }

    Span[] indented = getCellRange(index, length == 0 ? 1 : length);
    for(int i = 0; i < indented.length; i++){
        normalizeListType(indented[i]);
    }


    items = length == 0 ? getCellRange(index, 1) : getCellRange(index, length);
    p = computeRangeWithFlag(minStart < items[0].getStart() ? minStart : items[0].getStart(), maxEnd > items[items.length -1].getEnd() ? maxEnd:items[items.length -1].getEnd(), items[0], items[items.length -1], isOffsetLessThanZero);
    delStartPos = p.x;
    delEndPos = p.y;
    if (moveCommand != null) {
      ((EditOps.RangeDeleteCommand)moveCommand).setStart(delStartPos);
      ((EditOps.RangeDeleteCommand)moveCommand).setLength((delEndPos - delStartPos) > 0 ? (delEndPos - delStartPos) : 1);
    }

    ItemGroup[] groups = new ItemGroup[indented.length];
    for(int i = 0; i < indented.length; i++){
        boolean insertNeeded = true;
        // A heading with a locked indent is not replaced, and its slot in groups stays null.
        if(((HtmlElement)indented[i].getParent()).isParagraphElement() && DocumentUtils.isBoundaryParagraph(this, indented[i], 0)){
            insertNeeded = false;
        }
        if(insertNeeded){
         Span newcell = BlockList.copyWithRange(indented[i], indented[i].getStart(), indented[i].getEnd());
         // An indent is applied only if the result stays non-negative. Left and justified cells
         // check the left indent, right-aligned cells the right indent, and list cells the left
         // indent. For example, left indent 20 with offset -40 gives -20, so the cell is left
         // unchanged.
         if((indented[i].getAlignment().equals(TextAlign.left) || indented[i].getAlignment().equals(TextAlign.justify))
           && (indented[i].getIndent() + offset >= 0)
           || (indented[i].getAlignment().equals(TextAlign.right) && indented[i].getLength() + offset >= 0)
           || (BlockList.matchesStyle(indented[i], "list") && indented[i].getIndent() + offset >= 0)){
            if(indented[i].getMode() == BlockList.ListType.NORMAL){
               // Cells outside a list move both indents by the offset.
               newcell.setIndent(indented[i].getIndent() + offset);
               newcell.setLength(indented[i].getLength() + offset);
            } else {
               newcell.setIndent(indented[i].getIndent() + offset);
               if(!BlockList.matchesStyle(indented[i], "list")){
                if(indented[i].getAlignment().equals(TextAlign.right)){
                  newcell.setLength(indented[i].getLength() + offset);
                }
              }
              // A cell with no enclosing block element loses its list type unless that type is
              // CODE, and its order becomes the editor's line limit, as the parser gives plain
              // paragraphs.
              if(null == ((HtmlElement)indented[i].getParent()).findAncestor(null, StyledElement.BLOCK_TAGS, false, null)){
                    if(!newcell.getMode().equals(BlockList.ListType.CODE)){
                        newcell.setMode(BlockList.ListType.NORMAL);
                    }
                    newcell.setOrder(editor.getLineLimit());
              }
            }
            if(null == ((HtmlElement)indented[i].getParent()).findAncestor("li")){
                newcell.setOrder(editor.getLineLimit());
            }
            groups[i] = selectNodes(newcell, indented[i].getStart(), indented[i].getDepth(), true);
         }
      }
    }
    if(!parentType.equals(getCellAt(index).getMode())){
        changed = true;
    }
    // discardGroups is set on both paths, so an empty array is returned. The replaceCell calls
    // above have already changed the cells.
    if(discardGroups){
        groups = new ItemGroup[0];
    }
    return groups;
  }

  public final HtmlElement getBlockElement(TreeNode2 node){
    return ((HtmlElement)node).findAncestor(null, StyledElement.BLOCK_TAGS, false, null);
  }

  /**
   * Finds the nearest list enclosing the node, or null if there is none.
   */
  public final HtmlElement getListContainer(TreeNode2 node){
    return ((HtmlElement)node).findAncestor(null, Span.LIST_TAGS, false, null);
  }

  /**
   * Sets the cell's list type from the nearest enclosing list element.
   */
  public void normalizeListType(Span cell) {
    // The search for a list ancestor stops at the document root.
    HtmlElement listElement = ((HtmlElement)cell.getParent()).findAncestor(                                            null, Span.LIST_TAGS, true, context.getRoot());
    if(listElement == null){
       if(BlockList.matchesStyle(cell, "list")){
            cell.setMode(BlockList.ListType.NORMAL);
       }
      return;
    }
    if(listElement.getTagName().equals("ul")){
        cell.setMode(BlockList.ListType.BULLET_LIST);
    } else if(listElement.getTagName().equals("ol")){
        // An ol with type "a" becomes ALPHABET_LIST and any other ol becomes NUMBERED_LIST. Another list tag
        // clears the type only when the cell is already a list cell.
        if(listElement.getAttributes().getProperty("type") != null && listElement.getAttributes().getProperty("type").equalsIgnoreCase("a")){
            cell.setMode(BlockList.ListType.ALPHABET_LIST);
        } else {
            cell.setMode(BlockList.ListType.NUMBERED_LIST);
        }
    } else if(BlockList.matchesStyle(cell, "list")){
        cell.setMode(BlockList.ListType.NORMAL);
    }

  }

  /**
   * Sets the list type of the given range; a non-empty attr is passed on as the list's type attribute.
   */
  public void setListType(BlockList.ListType type, int index, int length, boolean undoable, String attr) {
    // A null or empty attr passes no attribute map rather than an empty type.
    formatList(type, index, length, undoable, null != attr && 0 < attr.length() ? Collections.singletonMap("type", attr) : null);
  }

/** ********************************
 *  Formats a list
 * @param style the list type to apply; NONE takes the spans out of their list
 * @param from int: start position from where the format is applied
 * @param to int: end position upto where the format is applied
 * @param attributes attributes added to the new list tag
 */
public void formatList(BlockList.ListType style, int from, int to, boolean removeList, Map attributes) {


    //If last is 0 corrcect it to 1
    if (to == 0)
        to = 1;

    //Get list formatting items
    Span[] builders = blocks.getParagraphsInRange(from, to);


    //Tag names checked against the first span's element
    String availableElement = "_h1_h2_h3_h4_h5_h6_p_span_pre_";

    //Get last previous item.
    HtmlElement lastPrev = (HtmlElement) builders[0].getParent();

    HtmlElement list = null;
    HtmlElement newLi = null;
    Vector insertToTable = new Vector();

    if (!style.equals(ListType.NORMAL)) {
        if (style.equals(ListType.BULLET_LIST))
            list = new StyledElement("ul");
        else if (style.equals(ListType.NUMBERED_LIST))
            list = new StyledElement("ol");
        else if (style.equals(ListType.ALPHABET_LIST)) {
            list = new StyledElement("ol");
            list.getAttributes().setProperty("type", "A");
        }

        //Add the attributes to the html tag.
        if (null != attributes && !attributes.isEmpty()) {
            list.getAttributes().setAttributes(attributes);
        }

        // condition for multiple list
        if (!builders[0].getMode().equals(ListType.NORMAL) && !removeList) {
            boolean validCondition = false;

            Vector prevElements = new Vector();

            for (int i = 0; i < builders.length; i++) {

                if (builders[i].getMode().equals(ListType.NORMAL)) {

                    validCondition = true;
                    break;
                }

                // Clone the list element.
                newLi = (HtmlElement) list.clone();

                lastPrev = (HtmlElement) builders[i].getParent();

                // Get the enclosing list
                TreeNode2 parentItem = getListContainer(lastPrev);

                // Extend the range over the neighbouring spans inside the same list
                Span cell = builders[i];
                Span nextCell;
                while (null != (nextCell = getNextCell(cell)) && nextCell.getParent().contains(parentItem))
                    cell = nextCell;

                // endIndex is the start of the last neighbouring span inside parentItem, and
                // startIndex is the end of the first one. For a lone span the range is exactly its
                // characters.
                int endIndex = cell.getStart();

                cell = builders[i];

                Span previousCell;

                while (null != (previousCell = getPreviousCell(cell)) && previousCell.getParent().contains(parentItem))
                    cell = previousCell;

                int startIndex = cell.getEnd();

                // Ensure that each character and span having $parentItem as parent has $newLi as parent
                for (int k = endIndex; k < startIndex; k++) {

                    // Characters and spans are re-pointed before replaceChild, while their parent
                    // can still be compared against parentItem.
                    if ((getChar(k)).getParent() == parentItem) {

                        (getChar(k)).setParent(newLi);
                    }
                    if (getCellAt(k).getParent() == parentItem) {

                        getCellAt(k).setParent(newLi);
                    }
                }


                // Put $newLi in place of $parentItem
                parentItem.getParent().replaceKeepingChildren(newLi, parentItem);


                // Converting an ol to an ol keeps the old list's attributes except its type.
                // Without removing it, an old type="A" would carry over to a numbered list.
                if (newLi.getTagName().equals("ol") && ((HtmlElement) parentItem).getTagName().equals("ol")) {

                    ((HtmlElement) parentItem).getAttributes().remove("type");
                    newLi.getAttributes().setAttributes(((HtmlElement) parentItem).getAttributes().getMap());
                }


                // Add to internal list
                prevElements.addElement(newLi);
                if (newLi.getParent() != null)
                    DocumentUtils.applyStyleRecursive((HtmlElement) newLi.getParent(), context.getIds(), context.getNames(), editor);
            }


            // Every span was already in a list and has been converted, so nothing is left to wrap.
            // The normalize inside the loop stands in for the final one.
            if (!validCondition)
                return ;
            else {
                // Some spans were not in a list yet. The list enclosing the first span, ul before
                // ol, becomes the target, so the loop below appends the unlisted spans to it.
                lastPrev = (HtmlElement) builders[0].getParent();
                //Use the list enclosing the first span
                list = lastPrev.findAncestor("ul");

                if (list == null) {
                    list = lastPrev.findAncestor("ol");
                }
            }
        } else if (availableElement.indexOf("_" + lastPrev.getTagName() + "_") == -1 && !removeList) {

            TreeNode2 itemFound = findInsertionNode(lastPrev, builders[0]);
            if (itemFound != null) {
                if (!list.isDescendant(lastPrev)) {
                    TreeNode2 nextParent;
                    if (itemFound != null && null != (nextParent = itemFound.nextSibling()) && !nextParent.equals(lastPrev))
                        lastPrev.insertBefore(list, nextParent);
                    else
                        lastPrev.appendChild(list);
                }
            }//If such item is not found <hr/> requires special handling.
            else if (lastPrev.getTagName().equals("hr")) {
                //Put the list right before the <hr/>.
                lastPrev.getParent().insertBefore(list, lastPrev);

            } else {
                if (!list.isDescendant(lastPrev))
                    //Put the list before the first child of $lastPrev.
                    lastPrev.insertBefore(list, lastPrev.firstChild());
            }
        } else {

            // Kind 6 marks a span held by an li; the loop below sets it whenever it makes one.
            // Such a span gets the new list next to its li, or appended to the li's container when
            // removing.
            if (builders[0].getKind() == 6 && !lastPrev.getTagName().equals("hr")) {
                //Add the list to the enclosing li
                newLi = lastPrev.findSelfOrAncestor("li");

                if (removeList) {
                    newLi.getParent().appendChild(list);
                } else {
                    newLi.getParent().insertBefore(list, newLi);
                }
            } else {

                //Get the enclosing list
                HtmlElement dT = getListContainer(lastPrev);
                // With removeList this branch is taken even at a table, but only when an enclosing
                // list was found.
                if (dT != null && (!hasRange(builders[0].getStart()) || removeList)) {

                    TreeNode2 itemFound = findInsertionNode(dT, builders[0]);
                    TreeNode2 nextParent = null;

                    if (itemFound != null)
                        nextParent = itemFound.nextSibling();
                    else
                        nextParent = dT.firstChild();

                    if (removeList) {
                        newLi = lastPrev.findSelfOrAncestor("li");
                        newLi.getParent().appendChild(list);
                    } else {
                        dT.insertBefore(list, nextParent);
                    }

                    if (nextParent != null)
                        //Move the following node into the list
                        list.appendChild(dT.removeNode(nextParent, false));

                    if (removeList) {
                        String listTag = null;

                        if (builders[0].getParent().isDescendant(list)) {

                            listTag = list.getTagName();
                        }

                        if (builders[0].getStart() > 0) {

                            if (null != listTag)
                                DocumentUtils.splitListItemsWithTag(builders[0].getStart(), -1, this, false, listTag);
                            else if (builders[0].getMode().equals(ListType.ALPHABET_LIST) ||
                                    builders[0].getMode().equals(ListType.NUMBERED_LIST))

                                DocumentUtils.splitListItemsWithTag(builders[0].getStart(), -1, this, false, "ol");
                            else if (builders[0].getMode().equals(ListType.BULLET_LIST))

                                DocumentUtils.splitListItemsWithTag(builders[0].getStart(), -1, this, false, "ul");
                        }

                        if (builders[0].getEnd() < getItemCount()) {

                            if (null != listTag)
                                DocumentUtils.splitListItemsWithTag(getCellAt(builders[0].getEnd() + 1).getStart(), -1, this, false, listTag);
                            else if (builders[0].getMode().equals(ListType.ALPHABET_LIST) ||
                                    builders[0].getMode().equals(ListType.NUMBERED_LIST))

                                DocumentUtils.splitListItemsWithTag(getCellAt(builders[0].getEnd() + 1).getStart(), -1, this, false, "ol");
                            else if (builders[0].getMode().equals(ListType.BULLET_LIST))

                                DocumentUtils.splitListItemsWithTag(getCellAt(builders[0].getEnd() + 1).getStart(), -1, this, false, "ul");
                        }

                        DocumentUtils.applyStyleRecursive(list, context.getIds(), context.getNames(), editor);
                        // In this branch removeList ends here, so the per-span loop and the final
                        // normalization are skipped.
                        return;
                    }

                } else {
                    //Put the list right before last.
                    lastPrev.getParent().insertBefore(list, lastPrev);
                }
            }
        }

        for (int i = 0; i < builders.length; i++) {

            lastPrev = (HtmlElement) builders[i].getParent();

            // Spans of kind 6 or 8 take the else branch, which reuses an enclosing li or builds
            // one from their characters. The others are wrapped only when unlisted or when
            // removeList is set.
            if (builders[i].getKind() != 6 && builders[i].getKind() != 8) {
                if (builders[i].getMode().equals(ListType.NORMAL) || removeList) {

                    // A bare p without attributes is renamed to li in place. Any other element is
                    // nested inside a new li, so its tag and attributes survive.
                    if (0 == lastPrev.getAttributes().size() && lastPrev.getTagName().equals("p")) {
                        lastPrev.setTagName("li");
                        builders[i].setKind((byte) 6);
                        newLi = lastPrev;
                        list.appendChild(lastPrev.getParent().removeNode(lastPrev, false));
                    } else {
                        newLi = new StyledElement("li");
                        list.appendChild(newLi);
                        newLi.appendChild(lastPrev.getParent().removeNode(lastPrev, false));
                    }
                }
            } else {
                HtmlElement table = lastPrev.findAncestor("table");
                // A table that itself lies inside a table cell is wrapped whole. With removeList
                // this never applies.
                boolean tableWrapped = (null != table && null != table.findAncestor(null, TableGrid.headerCellTags, false, null)) && !removeList;
                if (!tableWrapped && (null != lastPrev.findSelfOrAncestor("li") || null != lastPrev.findAncestor(null, TableGrid.headerCellTags, false, null))) {

                    newLi = lastPrev.findSelfOrAncestor("li");
                    TreeNode2 containerNode = null;

                    containerNode = newLi.getParent();

                    list.appendChild(newLi.getParent().removeNode(newLi, false));

                    // containerNode was read before the move. A list emptied by the move is
                    // dropped, so no empty ul or ol remains.
                    if (!containerNode.hasChildren())
                        containerNode.getParent().removeNode(containerNode, false);
                } else {
                    newLi = new StyledElement("li");


                    Vector elms = new Vector();
                    int k = builders[i].getStart();
                    HtmlElement lastAccessElm = null;
                    TreeNode2 nextItem = null;
                    while (k < builders[i].getEnd()) {

                        CharacterNode ch = getChar(k);
                        HtmlElement elm = (HtmlElement) ch.getParent();

                        // Characters directly under a styled element other than hr are re-parented
                        // to the new li. For the rest, the child of lastPrev holding their element
                        // is collected once, in order of first appearance, and moved below.
                        if (elm instanceof StyledElement && !elm.getTagName().equals("hr")) {

                            ch.setParent(newLi);
                        } else {
                            // lastAccessElm skips runs of characters with the same parent.
                            // elms.contains keeps a child from being queued twice when parents
                            // alternate.
                            if (lastAccessElm != elm) {
                                lastAccessElm = elm;

                                if (elm.isDescendant(lastPrev)) {
                                    nextItem = TreeNode2.childTowards(lastPrev, elm);

                                    if (!elms.contains(nextItem)) {
                                        elms.addElement(nextItem);
                                    }
                                }
                            }
                        }
                        ++k;
                    }

                    //Move the grouped elements into the new li
                    int elmsCtr = 0;
                    while (elmsCtr < elms.size()) {

                        nextItem = (TreeNode2) elms.elementAt(elmsCtr);
                        lastPrev.removeNode(nextItem, false);
                        newLi.appendChild(nextItem);
                        ++elmsCtr;
                    }

                    //An <hr/> is moved into the new li itself.
                    if (((HtmlElement) builders[i].getParent()).getTagName().equals("hr")) {
                        // An hr moves into the new li itself and its span keeps pointing at it.
                        // Any other span is re-pointed to the li.
                        newLi.appendChild(builders[i].getParent().getParent().removeNode(builders[i].getParent(), false));
                    } else
                        //Let the span point to the new <li>.
                        builders[i].setParent(newLi);


                    builders[i].setKind((byte) 6);
                    list.appendChild(newLi);
                }
            }

            if (removeList) {
                String listTag = null;

                if (builders[i].getParent().isDescendant(list)) {

                    listTag = list.getTagName();
                }

                if (builders[i].getStart() > 0) {

                    if (null != listTag)
                        DocumentUtils.splitListItemsWithTag(builders[i].getStart(), -1, this, false, listTag);
                    else if (builders[i].getMode().equals(ListType.ALPHABET_LIST) ||
                            builders[i].getMode().equals(ListType.NUMBERED_LIST))

                        DocumentUtils.splitListItemsWithTag(builders[i].getStart(), -1, this, false, "ol");
                    else if (builders[i].getMode().equals(ListType.BULLET_LIST))

                        DocumentUtils.splitListItemsWithTag(builders[i].getStart(), -1, this, false, "ul");
                }

                if (builders[i].getEnd() < getItemCount()) {

                    if (null != listTag)
                        DocumentUtils.splitListItemsWithTag(builders[i].getEnd(), -1, this, false, listTag);
                    else if (builders[i].getMode().equals(ListType.ALPHABET_LIST) ||
                            builders[i].getMode().equals(ListType.NUMBERED_LIST))

                        DocumentUtils.splitListItemsWithTag(getCellAt(builders[i].getEnd() + 1).getStart(), -1, this, false, "ol");
                    else if (builders[i].getMode().equals(ListType.BULLET_LIST))

                        DocumentUtils.splitListItemsWithTag(getCellAt(builders[i].getEnd() + 1).getStart(), -1, this, false, "ul");
                }
            }


        }

        // Joins the new list with a list of the same tag just before and just after the range,
        // only where text exists on that side. Lettered lists merge as ol, like numbered ones.
        if (builders[0].getStart() > 0) {

            if (style.equals(ListType.ALPHABET_LIST) || style.equals(ListType.NUMBERED_LIST))
                DocumentUtils.splitListItemsWithTag(builders[0].getStart(), -1, this, false, "ol");

            if (style.equals(ListType.BULLET_LIST))
                DocumentUtils.splitListItemsWithTag(builders[0].getStart(), -1, this, false, "ul");
        }

        int lastIndex = builders.length - 1;

        if (builders[lastIndex].getEnd() < getItemCount()) {

            if (style.equals(ListType.ALPHABET_LIST) || style.equals(ListType.NUMBERED_LIST))
                DocumentUtils.splitListItemsWithTag(getCellAt(builders[lastIndex].getEnd() + 1).getStart(), -1, this, false, "ol");

            if (style.equals(ListType.BULLET_LIST))
                DocumentUtils.splitListItemsWithTag(getCellAt(builders[lastIndex].getEnd() + 1).getStart(), -1, this, false, "ul");
        }

        HtmlElement ulOl = null;

        // The list now enclosing the last span may be a merged one rather than list, so that one
        // is normalized when found.
        if (style.equals(ListType.ALPHABET_LIST) || style.equals(ListType.NUMBERED_LIST))
            ulOl = lastPrev.findAncestor("ol");

        if (style.equals(ListType.BULLET_LIST))
            ulOl = lastPrev.findAncestor("ul");

        if (ulOl != null) {
            DocumentUtils.applyStyleRecursive(ulOl, context.getIds(), context.getNames(), editor);
        } else {
            DocumentUtils.applyStyleRecursive(list, context.getIds(), context.getNames(), editor);
        }


        if (lastPrev != null)
            DocumentUtils.applyStyleRecursive(lastPrev, context.getIds(), context.getNames(), editor);
    } else {
        //Take the spans out of their list.
        adjustListItems(builders);
    }
}

/**
 * Takes the given spans out of their list items, last span first.
 */
void adjustListItems(Span[] builders) {
    HtmlElement list = null;
    HtmlElement last = null;
    HtmlElement newLi = null;
    HtmlElement workingLi = null;
    HtmlElement newLiPredecessor;

    // find the outermost li of the spans
    for (int i = 0; i < builders.length; i++) {
        // The outermost li among the spans decides which spans are taken out. A span whose nearest
        // li differs is only updated below.
        last = (HtmlElement) builders[i].getParent();
        HtmlElement li = last.findAncestor("li", null, true, last.findAncestor("table", null, true, null));

        if (li != null) {
            if (list == null) {
                list = li;
            } else if (list.isDescendant(li)) {
                list = li;
            }
        }
    }

    // Counts down from builders.length - 1 to 0; for three spans, i runs 2, 1, 0.
    for (int i = builders.length; 0 < i--; ) {

        last = (HtmlElement) builders[i].getParent();
        HtmlElement li = last.findAncestor("li", null, true, last.findAncestor("table", null, true, null));
        if (list != li) {
            normalizeListType(builders[i]);

            DocumentUtils.applyStyleRecursive((HtmlElement) builders[i].getParent(), context.getIds(), context.getNames(), editor);
            continue;
        }

        // Spans without the list type are skipped without normalization.
        if (!BlockList.matchesStyle(builders[i], "list")) {
            continue;
        }

        // newLi must end up as a direct child of workingLi for the placement below, so a deeper li
        // is replaced by the child of workingLi that holds it.
        if (BlockList.matchesStyle(builders[i], "list") && null != (newLi = last.findSelfOrAncestor("li"))) {
            // detect the requested list-container
            workingLi = getListContainer(last);

            // use the child of the list-container that holds the li
            if (newLi.getParent() != workingLi)
                newLi = (HtmlElement) TreeNode2.childTowards(workingLi, newLi);

            // the current parent-element for the new list container
            TreeNode2 listParent = workingLi.getParent();
            newLiPredecessor = (HtmlElement) workingLi.getParent();
            // the future parent of the containers outer li
            String parentTagName = "";
            boolean xNest = false;
            // Climbs through li ancestors to the next ol or ul. Any other tag on the way sets
            // xNest and becomes the new parent. Reaching the root leaves xNest false.
            while (null != newLiPredecessor && !("ol".equals(parentTagName = newLiPredecessor.getTagName())) && !(parentTagName.equals("ul"))) {

                if (!parentTagName.equals("li")) {
                    xNest = true;
                    break;
                }

                newLiPredecessor = (HtmlElement) newLiPredecessor.getParent();
            }

            // the list-container is not nested in a list through li's only
            if (xNest)
                listParent = newLiPredecessor;

            // the predecessor of the new list container
            TreeNode2 liGroupPredecessor = TreeNode2.childTowards(listParent, workingLi);

            // the following procedure is to handle the outer li
            if (!xNest) {
                // If fewer than two spans have listParent as their element, the parent moves up to
                // the list container of workingLi.
                Vector insertToTable = collectNodes(listParent, 0, getSize(), false);
                int matchCounter = 0;

                for (int h = 0; h < insertToTable.size(); h++) {

                    if (((Span) insertToTable.elementAt(h)).getParent() == listParent) {
                        matchCounter++;
                    }
                }

                if (matchCounter < 2) {
                    if (!xNest) {
                        if (getListContainer(workingLi) != null)
                            listParent = getListContainer(workingLi);
                    }
                }

                liGroupPredecessor = TreeNode2.childTowards(listParent, workingLi);


                // A first item is later inserted before this node, so stepping one sibling ahead
                // places it after workingLi's group.
                if (newLi == workingLi.firstChild()) {
                    liGroupPredecessor = liGroupPredecessor.nextSibling();
                }

            }

            // for the new li
            boolean isMismatch = false;
            // Walks back past the spans inside workingLi. isMismatch is set when the first span
            // before them is an li under the same outer li as workingLi.
            Span prevCell = getPreviousCell(builders[i]);
            while (prevCell != null) {

                TreeNode2 matchedC_li = prevCell.getParent();

                if (!matchedC_li.isDescendant(workingLi)) {
                    break;
                }
                prevCell = getPreviousCell(prevCell);
            }
            if (prevCell != null &&
                    ((StyledElement) prevCell.getParent()).getTagName().equals("li") &&
                    workingLi.findAncestor("li", null, true, last.findAncestor("table", null, true, null)) == ((HtmlElement) prevCell.getParent()).findAncestor("li", null, true, last.findAncestor("table", null, true, null))) {
                isMismatch = true;
            }

            HtmlElement wrappingLi = null;

            // Reads as isMismatch || (next sibling exists && parent is li). Content after
            // workingLi moves into wrappingLi, so it stays inside an li once newLi is lifted out.
            if (isMismatch || null != workingLi.nextSibling() && ((HtmlElement) workingLi.getParent()).getTagName().equals("li")) {
                wrappingLi = new StyledElement("li");

                TreeNode2 nextSibling = workingLi.nextSibling();
                while (nextSibling != null) {

                    TreeNode2 afterSibling = nextSibling.nextSibling();
                    TreeNode2 corrctParent = nextSibling.getParent();
                    wrappingLi.appendChild(corrctParent.removeNode(nextSibling, false));

                    nextSibling = afterSibling;
                }

                if (null != prevCell && isMismatch) {

                    // Characters held directly by prevCell's element are re-parented to
                    // wrappingLi, and the span follows.
                    int start = prevCell.getStart(), end = prevCell.getEnd();
                    int j = start;

                    while (j < end) {

                        CharacterNode ch = getChar(j);
                        HtmlElement elm = (HtmlElement) ch.getParent();

                        if (elm == prevCell.getParent()) {
                            ch.setParent(wrappingLi);
                        }
                        j++;
                    }
                    prevCell.setParent(wrappingLi);
                }
            }

            if (newLi == workingLi.firstChild()) {

                // When the first item leaves a list that still has more items, that list becomes
                // nested in it. For ul[li A, li B], taking out A gives A holding ul[li B]; A is
                // detached from the ul right after.
                if (!xNest && newLi.nextSibling() != null) {
                    TreeNode2 first_li_ = newLi.getParent();
                    TreeNode2 parent_li_ = first_li_.getParent();
                    newLi.appendChild(parent_li_.removeNode(first_li_, false));
                }

                if (newLi.getParent() != null) {
                    newLi.getParent().removeNode(newLi, false);
                }
                listParent.insertBefore(newLi, liGroupPredecessor);
            } else if (newLi == workingLi.lastChild()) {

                if (newLi.getParent() != null)
                    newLi.getParent().removeNode(newLi, false);

                if (liGroupPredecessor == listParent.lastChild())
                    listParent.appendChild(newLi);
                else
                    listParent.insertBefore(newLi, liGroupPredecessor.nextSibling());
            } else if (newLi.getParent().equals(workingLi)) {


                // Splits workingLi: the items after newLi move into eL, a copy with the same tag
                // and attributes. Without xNest, eL is nested inside newLi; with xNest it follows
                // newLi as a sibling.
                StyledElement eL = new StyledElement(workingLi.getTagName());
                eL.getAttributes().setAttributes(workingLi.getAttributes().getMap());

                TreeNode2 nextNd = newLi.nextSibling();
                while (nextNd != null && nextNd.getParent() == workingLi) {

                    // Taken before the move, because once nextNd is in eL its next sibling is
                    // eL's.
                    TreeNode2 follwingRef = nextNd.nextSibling();
                    workingLi.removeNode(nextNd, false);
                    eL.appendChild(nextNd);
                    nextNd = follwingRef;
                }


                if (!xNest) {
                    newLi.appendChild(eL);
                    if (workingLi == listParent.lastChild())
                        listParent.appendChild(workingLi.removeNode(newLi, false));
                    else
                        listParent.insertBefore(workingLi.removeNode(newLi, false), liGroupPredecessor.nextSibling());

                } else {
                    if (workingLi == listParent.lastChild())
                        listParent.appendChild(eL);
                    else
                        listParent.insertBefore(eL, liGroupPredecessor.nextSibling());

                    listParent.insertBefore(workingLi.removeNode(newLi, false), eL);
                }


                DocumentUtils.applyStyleRecursive(eL, context.getIds(), context.getNames(), editor);
            }

            if (wrappingLi != null) {
                listParent.insertBefore(wrappingLi, newLi.nextSibling());
                DocumentUtils.applyStyleRecursive(wrappingLi, context.getIds(), context.getNames(), editor);
            }

            if ((newLi.hasAncestor("ol") || newLi.hasAncestor("ul")) && newLi.hasAncestor("table")) {
                if (newLi.findAncestor("table").isDescendant(getListContainer(newLi)))
                    isMismatch = true;
                else
                    isMismatch = false;
            } else
                isMismatch = false;

            // Where newLi's new parent is not a list, or its table lies inside the list, the item
            // turns into plain content.
            if (isMismatch || (!((HtmlElement) listParent).getTagName().equals("ol") && !((HtmlElement) listParent).getTagName().equals("ul"))) {
                HtmlElement nwli = last.findSelfOrAncestor("li");
                boolean nestedListFound = false;

                if (nwli.hasChildren()) {
                    Enumeration e = nwli.getChildren().elements();

                    while (e.hasMoreElements()) {

                        TreeNode2 nxt = (TreeNode2) e.nextElement();

                        // Any StyledElement child counts as a nested list here.
                        if (nxt instanceof StyledElement) {

                            nestedListFound = true;
                        }
                    }
                }

                // There are three outcomes. A non-li element is lifted out beside newLi. An li
                // without nested content becomes a p of kind 15, keeping its list type under
                // xNest. An li with nested content is dissolved below.
                if (!last.getTagName().equals("li") && !nestedListFound) {
                    newLi.getParent().insertBefore(newLi.removeNode(last, false), newLi.nextSibling());
                } else if (!nestedListFound) {
                    last.setTagName("p");

                    if (!xNest) {
                        builders[i].setMode(ListType.NORMAL);
                    }
                    builders[i].setKind((byte) 15);
                } else {

                    nwli = last.findSelfOrAncestor("li");
                    Vector oldLiPartitions = collectNodes(nwli, 0, getSize(), true);
                    int startIdx = ((Span) oldLiPartitions.firstElement()).getStart();
                    int lastIdx = ((Span) oldLiPartitions.lastElement()).getEnd();
                    TreeNode2 para = nwli.getParent();
                    isMismatch = false;

                    Span builders1 = getNextCell(builders[i]);

                    // When the next span is an li containing nwli, the text goes into a new p
                    // before nwli and styled children move in front of nwli. Otherwise nwli's own
                    // parent receives the text.
                    if (builders1 != null && builders1.getKind() == 6 && nwli.isDescendant(builders1.getParent())) {
                        isMismatch = true;
                        para = new StyledElement("p");
                        TreeNode2 parent_li_ = nwli.getParent();
                        parent_li_.insertBefore(para, nwli);
                    }

                    for (int partitionIdx = startIdx; partitionIdx < lastIdx; partitionIdx++) {

                        CharacterNode ch = getChar(partitionIdx);
                        Span partitionCell = getCellAt(partitionIdx);
                        HtmlElement masterD = (HtmlElement) ch.getParent();

                        // Only characters owned by nwli itself move; those of its descendants keep
                        // their parent.
                        if (masterD == nwli) {

                            ch.setParent(para);
                            partitionCell.setParent(para);
                        }

                    }

                    Enumeration e = null;

                    if (nwli.hasChildren()) e = nwli.getChildren().elements();

                    while (e != null && nwli.hasChildren()) {

                        TreeNode2 ptnts = (TreeNode2) e.nextElement();

                        if (isMismatch) {

                            if (ptnts instanceof StyledElement) {
                                TreeNode2 par__ = nwli.getParent();
                                par__.insertBefore(nwli.removeNode(ptnts, false), nwli);
                            } else {
                                para.insertBefore(nwli.removeNode(ptnts, false), nwli);
                            }
                        } else {
                            para.insertBefore(nwli.removeNode(ptnts, false), nwli);
                        }
                        DocumentUtils.applyStyleRecursive((HtmlElement) ptnts, context.getIds(), context.getNames(), editor);
                    }

                    TreeNode2 parent_li_ = nwli.getParent();
                    // nwli has been emptied by now and is dropped.
                    parent_li_.removeNode(nwli, false);
                }
            }

            normalizeListType(builders[i]);
            Span itemRef = builders[i];

            Span neighbourItemRef;
            while (null != (neighbourItemRef = getNextCell(itemRef)) && neighbourItemRef.getParent().contains(workingLi)) {
                itemRef = neighbourItemRef;
            }
            // endIdx is the start of the last neighbouring span inside workingLi, and startIdx is
            // the end of the first one.
            int endIdx = itemRef.getStart();
            itemRef = builders[i];

            while (null != (neighbourItemRef = getPreviousCell(itemRef)) && neighbourItemRef.getParent().contains(workingLi)) {
                itemRef = neighbourItemRef;
            }
            int startIdx = itemRef.getEnd();

            boolean matchFound = false;
            Span nextRef = getNextCell(builders[i]);
            TreeNode2 newLiCore = nextRef == null ? builders[i].getParent() : nextRef.getParent();

            Span previousRef = getPreviousCell(builders[i]);
            TreeNode2 previousOfList = previousRef == null ? null : previousRef.getParent();

            for (int kk = endIdx; kk < startIdx; kk++) {
                if (getChar(kk).getParent() == workingLi) {
                    matchFound = true;
                }
            }

            // workingLi is removed only when it has no children and no character in the range
            // still names it as parent.
            if (!workingLi.hasChildren() && !matchFound)
                workingLi.getParent().removeNode(workingLi, false);
        }
        DocumentUtils.applyStyleRecursive((HtmlElement) builders[i].getParent(), context.getIds(), context.getNames(), editor);
    }
} // font face
    public static final Integer BOLD = new Integer(3);
    public static final Integer CODE_FOUR = new Integer(4); // typographic style: underline
    public static final Integer CODE_SIX = new Integer(6); // span
    public static final Integer CODE_NINE = new Integer(9); // strikethrough
    public static final Integer BACKGROUND_COLOR =
        new Integer(10);
    protected HtmlParser htmlParser;

	public void applyAlignment(TextAlign align, int start, int length)
    {
        String defaultAlign = null;
        // Any other alignment, such as none, leaves defaultAlign null. That null is then written
        // as the align value, or it dissolves a list paragraph.
        if (align.equals(TextAlign.left))
        {
            defaultAlign = "left";
        }
        else if (align.equals(TextAlign.center))
        {
            defaultAlign = "center";
        }
        else if (align.equals(TextAlign.right))
        {
            defaultAlign = "right";
        }
        else if (align.equals(TextAlign.justify))
        {
            defaultAlign = "justify";
        }

        // A zero length selection is widened to one character, so a caret position still reaches
        // the block it sits in.
        if (length==0)
        {
            length=1;
        }

        Span[] spans = blocks.getParagraphsInRange(start , length);

        TreeNode2 createdNode=null;

        for (int t = 0; t < spans.length; t++)
        {
            StyledElement node = (StyledElement)spans[t].getParent();
            // Tags are wrapped in underscores so only whole names match. For example, "_p_" is not
            // found inside "_span_".
            String blockTags="_h1_h2_h3_h4_h5_h6_p_span_div_td_";

            // find the alignment enclosing the selected area, if the
            // node of the span alone doesn't contain the align
            if (!spans[t].getAlignment().equals(TextAlign.none) && defaultAlign==null)
            {
				// When clearing, climb to the nearest ancestor that carries align, because the
				// alignment may come from an enclosing element. If none is found, the span's own
				// node is used.
				while (node!=null && node.getAttributes().getProperty("align")==null)
                {
                    node=(StyledElement)node.getParent();
                }
                if (node==null)
                {
                    node=(StyledElement)spans[t].getParent();
                }
            }

            if (blockTags.indexOf("_"+node.getTagName()+"_")!=-1)
            {
                // check whether the node of a neighbouring span is the parent of this block
                boolean arround = false;
                boolean tableAtEnd=false;
                Span cellAfter=getNextCell(spans[t]);
                Span cellBefore=getPreviousCell(spans[t]);
                // If the next span is of kind 6, 7 or 8 and its node is this block's parent, the
                // paragraph is not dissolved below.
                if (cellAfter!=null && (cellAfter.getKind()==8 ||cellAfter.getKind()==7 || cellAfter.getKind()==6))
                {
                    if (cellAfter.getParent()!=null)
                    {
                        TreeNode2 cellElement=cellAfter.getParent();
                        if (spans[t].getParent().getParent()==cellElement)
                        {
                            arround=true;
                        }
                    }
                }
                // The previous span is checked the same way, but only when the next span did not
                // already match.
                if (!arround) {
                    if (cellBefore!=null && (cellBefore.getKind()==8 ||cellBefore.getKind()==7 || cellBefore.getKind()==6))
                    {
                        if (cellBefore.getParent()!=null)
                        {
                            TreeNode2 cellElement=cellBefore.getParent();
                            if (spans[t].getParent().getParent()==cellElement)
                            {
                                tableAtEnd=true;
                            }
                        }
                    }
                }

                // without alignment a paragraph inside a list is dissolved into its parent
                if (defaultAlign == null && BlockList.matchesStyle(spans[t],"list")&& node.getTagName().equals("p") && !arround &&!tableAtEnd)
                {
                    // The span is re-pointed to the parent and set to kind 6 before its characters
                    // move, so it never refers to the paragraph removed below.
                    spans[t].setParent(node.getParent());
                    spans[t].setKind((byte)6);

                    Vector nodesInside=new Vector();

                    HtmlElement current=null;
                    for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                    {
                        CharacterNode node2=getChar(i);
                        HtmlElement currentNode = (HtmlElement)node2.getParent();
                        if (currentNode instanceof StyledElement)
                        {
                            // hr elements keep their parent
                            if (!currentNode.getTagName().equals("hr"))
                            {
                                // Characters owned directly by a styled element are re-parented.
                                // Inline descendants are collected once per run, as the child of
                                // the paragraph that contains them.
                                node2.setParent(node.getParent());
                            }
                        }else{
                            if (current!=currentNode)
                            {
                                current=currentNode;
                                // find the child towards the block node
                                if (currentNode.isDescendant((TreeNode2)node))
                                {
                                    TreeNode2 childNode=TreeNode2.childTowards(node, currentNode);
                                    if (!nodesInside.contains(childNode))
                                    {
                                        nodesInside.addElement(childNode);
                                    }
                                }
                            }

                        }
                    }

                    // Collected children are appended at the end of the parent, not at the
                    // position the paragraph held.
                    for (int u=0; u<nodesInside.size(); u++)
                    {
                        node.removeNode((TreeNode2)nodesInside.elementAt(u), false);
                        node.getParent().appendChild((TreeNode2)nodesInside.elementAt(u));
                    }

                    // remove the emptied block node
                    node.getParent().removeNode(node, false);

                }
                else
                {

                    node.getAttributes().setProperty("align",defaultAlign);
                }

                DocumentUtils.applyStyleRecursive(node, context.getIds(),context.getNames(),editor);
            }
            else
            {
                // hr elements get the align attribute directly
                if (node.getTagName().equals("hr"))
                {
                    // An hr never receives "justify".
                    if (!"justify".equalsIgnoreCase(defaultAlign))
                    {
                        node.getAttributes().setProperty("align",defaultAlign);
                        DocumentUtils.applyStyleRecursive(node, context.getIds(),context.getNames(),editor);
                    }
                }
                else
                {
                    // an empty boundary paragraph gets no new node
                    boolean insert=true;
                    // An empty boundary paragraph is left alone, so no new node is created for it.
                    if (node.isSelfClosing() && DocumentUtils.isBoundaryParagraph(this, spans[t],0))
                    {
                        insert=false;
                    }

                    if(insert)
                    {
                        createdNode=new StyledElement("p");
                        ((HtmlElement)createdNode).getAttributes().setProperty("align",defaultAlign);

                        // Spans of kind 7 are not wrapped. The alignment goes to the nearest
                        // enclosing div, or a new div is placed around the node when only body is
                        // found.
                        if  (spans[t].getKind()==7)
                        {

                            if (defaultAlign!=null)
                            {
                                TreeNode2 curNode=node;

                                // look for an enclosing div to carry the alignment
                                while (curNode!=null && !((HtmlElement)curNode).getTagName().equals("body") && !((HtmlElement)curNode).getTagName().equals("div"))
                                {
                                    curNode=(StyledElement)curNode.getParent();
                                }
                                // body itself never receives the align attribute.
                                if (curNode!=null && !((HtmlElement)curNode).getTagName().equals("body"))
                                {
                                    ((HtmlElement)curNode).getAttributes().setProperty("align",defaultAlign);
                                }else{
                                    // wrap the node in a new aligned div
                                    createdNode=new StyledElement("div");
                                    ((HtmlElement)createdNode).getAttributes().setProperty("align",defaultAlign);
                                    // Inserting before removing lets the new div take the node's
                                    // place.
                                    node.getParent().insertBefore(createdNode,node);
                                    node.getParent().removeNode(node, false);
                                    createdNode.appendChild(node);
                                }
                            }else{
                                while (node!=null && !node.getTagName().equals("body") && node.getAttributes().getProperty("align")==null)
                                {
                                    node=(StyledElement)node.getParent();
                                }
                                if (node!=null && !node.getTagName().equals("body"))
                                {
                                    node.getAttributes().setProperty("align",defaultAlign);
                                }
                            }

                        }else{
                            // wrap the content of the span into the new paragraph

                            // collect all childnodes inside the paragraph
                            Vector nodesInside=new Vector();
                            HtmlElement current=null;
                            for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                            {
                                CharacterNode node2=getChar(i);
                                HtmlElement currentNode = (HtmlElement)node2.getParent();

                                if (currentNode instanceof StyledElement)
                                {
                                    // hr elements keep their parent
                                    if (!currentNode.getTagName().equals("hr"))
                                    {
                                        node2.setParent(createdNode);
                                    }
                                }else{
                                    if (current!=currentNode)
                                    {
                                        current=currentNode;
                                        // find the child towards the block node
                                        if (currentNode.isDescendant((TreeNode2)node))
                                        {
                                            TreeNode2 childNode=TreeNode2.childTowards(node, currentNode);
                                            if (!nodesInside.contains(childNode))
                                            {
                                                nodesInside.addElement(childNode);
                                            }
                                        }
                                    }

                                }
                            }

                            for (int u=0; u<nodesInside.size(); u++)
                            {
                                node.removeNode((TreeNode2)nodesInside.elementAt(u), false);
                                createdNode.appendChild((TreeNode2)nodesInside.elementAt(u));
                            }

                            // The new paragraph goes after the node returned by
                            // findInsertionNode, or first in the block when that is null. If that
                            // node is an hr, the hr takes the alignment and the paragraph is not
                            // inserted.
                            TreeNode2 lastNode=findInsertionNode(node, spans[t]);

                            if (lastNode!=null)
                            {
                                // a centred hr loses its align attribute
                                if (((HtmlElement)lastNode).getTagName().equals("hr"))
                                {
                                    if (!align.equals(TextAlign.center))
                                    {
                                        ((HtmlElement)lastNode).getAttributes().setProperty("align",defaultAlign);
                                    }else{
                                        ((HtmlElement)lastNode).getAttributes().setProperty("align",null);
                                    }
                                }else{
                                    node.insertBefore(createdNode,lastNode.nextSibling());
                                }
                            }else{
                                node.insertBefore(createdNode,node.firstChild());
                            }

                            if (lastNode!=null)
                            {
                                // the span keeps its node if the enclosing element is a hr element
                                if (!((HtmlElement)lastNode).getTagName().equals("hr"))
                                {
                                    // set the reference to the newly inserted node
                                    spans[t].setParent(createdNode);
                                    // The span now refers to the new paragraph with kind 15, the
                                    // kind applyBlockFormat maps to "p".
                                    spans[t].setKind((byte)15);
                                }
                            }else{
                                spans[t].setParent(createdNode);
                                spans[t].setKind((byte)15);
                            }
                        }

                    }
                }
                if (createdNode!=null)
                {
                    DocumentUtils.applyStyleRecursive((HtmlElement)createdNode, context.getIds(),context.getNames(),editor);
                }else{
                    DocumentUtils.applyStyleRecursive((HtmlElement)spans[t].getParent(), context.getIds(),context.getNames(),editor);
                }

            }

        }
	}

    public void addStyleSheets(Vector sheets)
    {
        for (int t=0; t<sheets.size(); t++)
        {
            // Each sheet is applied through the head. Afterwards a style element exists in head
            // only while the style buffer holds text.
            DocumentUtils.applyRuleToMatching((HtmlElement)context.getHead(), (String)sheets.elementAt(t),context.getIds(),context.getNames(),editor);
        }

        String cssText = editor.getStylesheet().toString();
        boolean addStyles=(cssText!=null && cssText.length()!=0);

        // update stylesheet
        HtmlElement head = ((HtmlElement)context.getRoot()).getChildByName("head");

        if (addStyles)
        {
            if (head.getChildByName("style")==null)
            {
                HtmlElement styleElement=(HtmlElement)head.appendChild(new HtmlElement("style"));
                styleElement.getAttributes().setProperty("type","text/css");
            }
        }else{
            if (head.getChildByName("style")!=null)
            {
                head.removeNode(head.getChildByName("style"), false);
            }
        }
    }

	public void onRangeRemoved(int start, int length)
    {

	}

	public void onRangeInserted(int pos, int len)
    {
	}

    /**
     * Sets or removes the class on a chosen element and returns the run of characters inside it as
     * a group. "p.note" gives the tag "p" and the class "note". With a "*" tag or no dot, the
     * element at offset is used.
     */
    public ItemGroup selectByClass(String clazz, int offset, int span)
    {
        String prefix=null;
        Span result = null;
        HtmlElement selectedElement=null;

        // if there is a class name to search for and the class has a tag prefix
        if (clazz!=null && clazz.lastIndexOf(".")!=-1)
        {
            // the tag kind of the searched element
            prefix=clazz.substring(0,clazz.indexOf("."));
            clazz=clazz.substring(clazz.indexOf(".")+1).replace('.', ' ');
        }

        // find the element with the given tag
        if (prefix!=null && !prefix.equalsIgnoreCase("*"))
        {
            HtmlElement node=(HtmlElement)getChar(offset).getParent();
            // This is the element findChildElement returns for the tag, searched from the element
            // at offset.
            selectedElement=node.findAncestor(prefix, null,true,null);
        }else
        {
            selectedElement=(HtmlElement)getChar(offset).getParent();
        }

        // if no element is found the style is applied to the element at the offset
        if (selectedElement==null)
        {
            // If no element is found, the element at offset is used.
            selectedElement=(HtmlElement)getChar(offset).getParent();
        }

        // A null or empty class removes the attribute instead of setting it.
        if (null==clazz || 0>=clazz.length())
        {
            // remove the class attribute
            selectedElement.getAttributes().remove("class");
        }else{
            // apply the new class name to the selected element
            selectedElement.getAttributes().setProperty("class",clazz);
        }

        DocumentUtils.applyStyleRecursive(selectedElement, context.getIds(), context.getNames(), editor);

        // The range grows one character at a time in both directions while the neighbours stay
        // within selectedElement. The end stops at the last item.
        int insertedStart=offset;

        CharacterNode node=getChar(offset);
        while (node.getParent().contains(selectedElement) && insertedStart>0)
        {
            if(getChar(insertedStart-1).getParent().contains(selectedElement))
            {
                insertedStart--;
                node=getChar(insertedStart);
            }else{
                break;
            }
        }

        int insertedEnd=offset;

        node=getChar(offset);
        while (( (node.getParent() == selectedElement) || node.getParent().isDescendant(selectedElement)) && insertedEnd<getItemCount()-1)
        {
            if(getChar(insertedEnd+1).getParent().contains(selectedElement))
            {
                insertedEnd++;
                node=getChar(insertedEnd);
            }else{
                break;
            }
        }

        Span[] nodes = getCellRange(insertedStart, insertedEnd-insertedStart);
        // If the range spans just parts of a cell ...
        if (nodes.length == 0)
        {
            result = getCellAt(insertedStart);
            nodes = new Span[]{result};
        }
        // create the itemgroup object
        int length=insertedEnd-insertedStart;
        // The group is never shorter than one character.
        if (length==0)
        {
            length++;
        }

        return new ItemGroup(insertedStart, length, nodes, ItemGroup.INTERMEDIATE);
    }

    /**
     * Maps kind to a tag: 0 to 5 give h1 to h6, 15 gives p, 7 gives pre and 8 gives div. Kind 6
     * gives "none", which removes the block instead of renaming it.
     */
    private void applyBlockFormat(byte kind, String clazz, int offset, int span, boolean override)
    {
        String styleName=null;
        if (kind==0)
        {
            styleName="h1";
        }
        else if (kind==1)
        {
            styleName="h2";
        }
        else if (kind==2)
        {
            styleName="h3";
        }
        else if (kind==3)
        {
            styleName="h4";
        }
        else if (kind==4)
        {
            styleName="h5";
        }
        else if (kind==5)
        {
            styleName="h6";
        }
        else if (kind==15)
        {
            styleName="p";
        }else if (kind==7)
        {
            styleName="pre";
        }else if (kind==8)
        {
            styleName="div";
        }else if (kind==6)
        {
            styleName="none";
        }

        // A zero span is widened to one, so the block at the caret is still found.
        if (span==0)
        {
            span++;
        }

        Span [] spans=blocks.getParagraphsInRange(offset, span);

        // the tags of elements which can be converted to elements
        String blockTags="_h1_h2_h3_h4_h5_h6_p_pre_div_span_hr_";

        TreeNode2 newNode=null;
        for (int t=0; t<spans.length; t++)
        {
            HtmlElement node=(HtmlElement)spans[t].getParent();
            boolean insert=true;
            // An empty boundary paragraph is skipped entirely.
            if (node.isSelfClosing() && DocumentUtils.isBoundaryParagraph(this, spans[t],0))
            {
                insert=false;
            }

            if (insert){
                // if no block style is given the currently selected element node is deleted, this means that
                // every character node in the selected span gets the parent node of the deleted node
                if (styleName.equals("none"))
                {
                    // collect all nodes inside the current node which are moved
                    // before the selected node when it is removed
                    Vector nodesInside=new Vector();

                    for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                    {
                        CharacterNode node2=getChar(i);
                        HtmlElement currentNode = (HtmlElement)node2.getParent();

                        // For "none", characters owned by the block itself move to its parent.
                        // Each deeper element is moved before the block in document order and
                        // restyled at its new place.
                        if (currentNode==node)
                        {
                            if (0<=blockTags.indexOf("_"+currentNode.getTagName()+"_"))
                            {
                                node2.setParent(node.getParent());
                            }
                        }else{
                            // collect all elements which are descendants of the currently deleted node
                            if (currentNode.isDescendant((TreeNode2)node))
                            {
                                HtmlElement childNode=(HtmlElement)HtmlElement.childTowards(node, currentNode);

                                // insert the child before the current node, this keeps the order of the elements
                                node.getParent().insertBefore(childNode, node);

                                nodesInside.addElement(childNode);
                            }
                        }
                    }

                    // modify the span itself to contain a new parent node
                    if (0<=blockTags.indexOf("_"+node.getTagName()+"_"))
                    {
                        spans[t].setParent(node.getParent());
                    }

                    // the moved nodes receive the styles of their new position
                    for (int o=0; o<nodesInside.size(); o++)
                    {
                        DocumentUtils.applyStyleRecursive((HtmlElement)nodesInside.elementAt(o), context.getIds(), context.getNames(),editor);
                    }
                    if (0<=blockTags.indexOf("_"+node.getTagName()+"_"))
                    {
                        node.getParent().removeNode(node, false);
                    }
                }
                // otherwise the existing block node is renamed
                else if (spans[t].getKind()!=6)
                {
                    // if the style class is not the same as is
                    if (override && !styleName.equals(node.getTagName())){
                        node.getAttributes().remove("class");
                    }
                    // Renaming keeps the element, its children and the span's reference. With
                    // override set, the class is dropped only when the tag actually changes.
                    node.setTagName(styleName);
                    spans[t].setKind(kind);
                    newNode=node;

                }else{
                    boolean insertNode=true;
                    if (node.isSelfClosing() && DocumentUtils.isBoundaryParagraph(this, spans[t],0))
                    {
                        insertNode=false;
                    }

                    if (insertNode)
                    {
                        // a span consisting of a single hr gets no new node
                        if ((spans[t].getDepth()!=1 || !((HtmlElement)getChar(spans[t].getStart()).getParent()).getTagName().equals("hr")))
                        {

                            int start=0;
                            Span next=null;

                            // The new element is filled from the span's characters. Styled owners
                            // are re-pointed to it, and inline descendants are collected once per
                            // run and appended in order.
                            start=spans[t].getEnd();
                            newNode=new StyledElement(styleName);

                            // collect all nodes inside the current node which must be inserted
                            // inside the new created block node
                            Vector nodesInside=new Vector();
                            HtmlElement current=null;
                            for (int i=spans[t].getStart(); i<spans[t].getEnd(); i++)
                            {
                                CharacterNode node2=getChar(i);
                                HtmlElement currentNode = (HtmlElement)node2.getParent();
                                if (currentNode instanceof StyledElement)
                                {
                                    node2.setParent(newNode);
                                }else{
                                    if (current!=currentNode)
                                    {
                                        current=currentNode;
                                        // find the child towards the block node
                                        if (currentNode.isDescendant((TreeNode2)node))
                                        {
                                            TreeNode2 childNode=TreeNode2.childTowards(node, currentNode);
                                            if (!nodesInside.contains(childNode))
                                            {
                                                nodesInside.addElement(childNode);
                                            }
                                        }
                                    }

                                }
                            }

                            for (int u=0; u<nodesInside.size(); u++)
                            {
                                node.removeNode((TreeNode2)nodesInside.elementAt(u), false);
                                newNode.appendChild((TreeNode2)nodesInside.elementAt(u));
                            }

                            // When the span ends at the last item, the new element is appended to
                            // the block.
                            if (start+1>getItemCount())
                            {
                                node.appendChild(newNode);
                                spans[t].setParent(newNode);
                            }
                            else
                            {
                                // search the real end of the selected elements
                                while (start<getItemCount()       &&    blockTags.indexOf("_"+((HtmlElement)getChar(start).getParent()).getTagName()+"_")!=-1)
                                {
                                    // Following spans whose characters belong to block tags are
                                    // skipped to find where the selection really ends. Reaching
                                    // the document end appends the new element. Otherwise it goes
                                    // after findInsertionNode's node, or first.
                                    next = getCellAt(start + 1);
                                    start = next.getEnd();
                                }

                                TreeNode2 lastNode=findInsertionNode(node, spans[t]);
                                if (start<getItemCount())
                                {
                                    // lastnode is the node which must be before the element
                                    if (lastNode!=null)
                                    {
                                        node.insertBefore(newNode,lastNode.nextSibling());
                                    }else{
                                        node.insertBefore(newNode,node.firstChild());
                                    }
                                }else{
                                    node.appendChild(newNode);
                                }

                                // set the reference to the newly inserted node
                                spans[t].setParent(newNode);
                            }
                        }
                    }
                }

                if (!styleName.equals("none"))
                {
                    if (newNode!=null)
                    {
                        // A class is set only when one is given; otherwise the element keeps its
                        // existing class.
                        if (null!=clazz)
                        {
                            ((HtmlElement)newNode).getAttributes().setProperty("class",clazz);
                        }
                        DocumentUtils.applyStyleRecursive((HtmlElement)newNode, context.getIds(), context.getNames(),editor);
                    }else{
                        DocumentUtils.applyStyleRecursive(node, context.getIds(), context.getNames(),editor);
                    }
                }

			}
		}
	}

    /**
     * Runs only when the selection reports the range busy, when force is set, or when canRemove
     * allows it; otherwise it returns null. A "span" style uses SpanStyleEditor, and every other
     * tag uses BlockStyleEditor.
     */
    private ItemGroup wrapInlineRange(int offset, int span, HtmlElement style, boolean select, boolean force)
    {
        ItemGroup retval = null;
        DiffTracker selection;
        boolean test=  null != (selection = getDiffTracker()) && selection.isBusy(offset,span,false,null);

        if (test || (force || canRemove(offset, span, false)))
        {
            EditAction action;
            if (style.getTagName().equals("span"))
            {
                action = new SpanStyleEditor(this,style,select);
            }
            else
            {
                action = new BlockStyleEditor(this, style, select);
            }

            // prepareRemoval and prepareInsertion bracket the loop. In between, each character in
            // the range takes the node createNode returns for it, in order.
            action.prepareRemoval(offset);

            TreeNode2 nodeCreated = null;

            for (int t = 0; t < span; t++)
            {
                CharacterNode node = getChar(offset + t);
                node.setParent(action.createNode(offset + t, node));
            }

            action.prepareInsertion(offset + span);

            Span[] spans = blocks.getParagraphsInRange(offset, span);
            // The returned group covers exactly offset to offset + span.
            return new ItemGroup(offset, span, spans, ItemGroup.INTERMEDIATE);
        }

        return retval;
	}

    public ItemGroup wrapInline(int offset, int span, HtmlElement style, boolean select)
    {
        // Never forces, so the busy or canRemove check always applies.
        return wrapInlineRange(offset,span,style,select,false);
    }

    public void clearFormats()
    {
		attributes.clear();
	}

    public void setFormat(Integer buffer, Object value)
    {
        if (attributes.size() == 0)
        {
            attributes.put(buffer, value);
        }else{
            if (attributes.containsKey(buffer))
            {
                attributes.remove(buffer);
                // A key that is already pending is toggled off, except the value formats (0 color,
                // 1 size, 2 face) and 8 (span), which take the new value instead. For example,
                // setFormat(BOLD, TRUE) called twice leaves no bold entry, while setFormat(ZERO,
                // "red") then setFormat(ZERO, "blue") leaves "blue".
                if (buffer.intValue()<3 || buffer.intValue()==8)
                {
                    attributes.put(buffer, value);
                }
            }
            else
            {
                attributes.put(buffer, value);
            }
        }
	}

    public Boolean getBooleanFormat(String buffer)
    {

		// With no pending formats every name gives null. Otherwise null means the name is unknown
		// or that format is not pending.
		if (attributes.isEmpty())
        {
			return null;
		}
        else
        {
            Integer format;
            if (buffer.equalsIgnoreCase("bold"))
            {
                format=BOLD;
            }else if(buffer.equalsIgnoreCase("underline"))
            {
                format=CODE_FOUR;
            }else if(buffer.equalsIgnoreCase("italic"))
            {
                format=FIVE;
            }else if(buffer.equalsIgnoreCase("sub"))
            {
                format=CODE_SIX;
            }else if(buffer.equalsIgnoreCase("sup"))
            {
                format=SEVEN;
            }else if(buffer.equalsIgnoreCase("span"))
            {
                if (attributes.containsKey(CODE_EIGHT))
                {
                    // The span entry is a Stack, and its first element is the Boolean reported.
                    return (Boolean)((Stack)attributes.get(CODE_EIGHT)).firstElement();
                }else{
                    return null;
                }
            }else if(buffer.equalsIgnoreCase("strikethrough"))
            {
                format=CODE_NINE;
            }else{
                return null;
            }

            return (Boolean) attributes.get(format);
        }
	}

    /** The inline formatting tags that may be applied inside a formatting-only element. */
    static final String[] FORMATTING_TAGS = {"b", "strong", "i", "em", "u", "strike", "s", "sub", "sup", "font", "span"};

    public String[] getFilter() {
      return FORMATTING_TAGS;
    }

    public String getStringFormat(String buffer)
    {
		// With no pending formats every name gives null, as does an unknown name.
		if (attributes.isEmpty()) { return null; }
        else
        {
            Integer format;
            if (buffer.equalsIgnoreCase("fontface"))
            {
                format=CODE_TWO;
            }else if(buffer.equalsIgnoreCase("fontsize"))
            {
                format=ONE;
            }else if(buffer.equalsIgnoreCase("fontcolor"))
            {
                format=ZERO;
            }else{
                return null;
            }

            return (String) attributes.get(format);
        }
	}

    public void applyFormats(int start, HtmlElement context, boolean override)
    {
		int count = attributes.size();

		if (count == 0) { return; }
        else
        {
            String value = null;
            int length = 0;
            HtmlElement node = null;
            // Each pending format wraps exactly one character, the one at start. Key 8 has no case
            // here, so it is dropped by the clear below.
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements())
            {
                Integer key = (Integer) keys.nextElement();
                switch (key.intValue())
                {
                    case 0:

                        // set the font color to the selected color
                        node=new HtmlElement("span");
                        value=(String)attributes.get(key);
                        node.getAttributes().setProperty("style","color:"+value);
                        Rule styl=editor.getStylesheet().newRootStyle();
                        styl.setProperty("color",value);
                        node.setRule(styl);
                        wrapInline(start,1,node,true);
                    break;

                    case 1:

                        // set the font size on the selected element
                        node=new HtmlElement("span");
                        value=(String)attributes.get(key);
                        try
                        {
                            // A unit is added only to a plain integer, and only when the first
                            // size value is empty. For example, "12" becomes "12" followed by the
                            // default unit. Values like "1.5em" throw and are used unchanged.
                            Integer.parseInt(value);
                            String unit="";
                            if (editor.getEditor().getLanguageInfo()[0].length()<1)
                            {
                                unit=editor.getEditor().getCssUnit();
                            }
                            value=value+unit;
                        }catch (NumberFormatException nfe){}
                        node.getAttributes().setProperty("style","font-size:"+value);
                        styl=editor.getStylesheet().newRootStyle();
                        styl.setProperty("font-size",value);
                        node.setRule(styl);
                        // A size equal to the "NFZ" resource string is applied with select false.
                        // Every other size uses select true.
                        if (value.equalsIgnoreCase(editor.getLangBase().getString("NFZ"))){
                            wrapInline(start,1,node,false);
                        }else{
                            wrapInline(start,1,node,true);
                        }
                    break;

                    case 2:

                        // set the font family on the selected element
                        node=new HtmlElement("span");
                        value=(String)attributes.get(key);
                        // The name is mapped through the font map before it is written, and the
                        // "DF" comparison below uses the mapped name.
                        String mappedValue=editor.getFontRegistry().resolveAlias(value);

                        node.getAttributes().setProperty("style","font-family:"+mappedValue);
                        styl=editor.getStylesheet().newRootStyle();
                        styl.setProperty("font-family",mappedValue);
                        node.setRule(styl);
                        if (mappedValue.equalsIgnoreCase(editor.getLangBase().getString("DF"))){
                            wrapInline(start,1,node,false);
                        }else{
                            wrapInline(start,1,node,true);
                        }
                    break;

                    case 3:
                        // bold uses b or strong, depending on the editor mode
                        if (editor.usesPhysicalStyles()){
                            node=new HtmlElement("b");
                        }else{
                            node=new HtmlElement("strong");
                        }

                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 4:
                        // underline
                        if (editor.usesPhysicalStyles()){
                            node=new HtmlElement("u");
                        }else{
                            node=new HtmlElement("span");
                            node.getAttributes().setProperty("style","text-decoration:underline");
                            styl=editor.getStylesheet().newRootStyle();
                            styl.setProperty("text-decoration","underline");
                            node.setRule(styl);
                        }

                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 5:
                        node=new HtmlElement("em");
                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 6:
                          node=new HtmlElement("sub");
                          wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;

                    case 7:
                          node=new HtmlElement("sup");
                          wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;
                    case 9:
                        // strikethrough
                        if (editor.usesPhysicalStyles()){
                            node=new HtmlElement("strike");
                        }else{
                            node=new HtmlElement("span");
                            node.getAttributes().setProperty("style","text-decoration:line-through");
                            styl=editor.getStylesheet().newRootStyle();
                            styl.setProperty("text-decoration","line-through");
                            node.setRule(styl);

                        }
                        wrapInline(start, 1, node,((Boolean)attributes.get(key)).booleanValue());
                    break;
                    case 10:
                        node=new HtmlElement("span");
                        value=(String)attributes.get(key);
                        node.getAttributes().setProperty("style","background-color:"+value);
                        Rule styl2=editor.getStylesheet().newRootStyle();
                        styl2.setProperty("background-color",value);
                        node.setRule(styl2);
                        wrapInline(start,1,node,true);
                }
            }

            // length is never changed above, so the pending formats are always cleared after one
            // application at start.
            if (length==0)
            {
                attributes.clear();
            }

        }
	}

    public ItemGroup selectRange(int offset, int span, TextAttributes begin, TextAttributes end)
    {
        Span[] spans = blocks.getParagraphsInRange(offset, span);
        return new ItemGroup(offset, span, spans, ItemGroup.INTERMEDIATE);
	}

    public ItemGroup selectWithParent(Span context, int start, int end)
    {
        ItemGroup itemGroup = selectNodes(context, start, end);
        Span [] spans = itemGroup.getNodes();
        // give all nodes the kind of the context span
        for (int t=0; t<spans.length; t++)
        {
            // Every returned span takes the kind of the context span.
            spans[t].setKind(context.getKind());
        }
        // This needs at least one node from selectNodes. The group runs from the first node's
        // start to the last node's end.
        return new ItemGroup(itemGroup.getNodes()[0].getStart(),itemGroup.getNodes()[itemGroup.getNodes().length-1].getEnd()-itemGroup.getNodes()[0].getStart(), itemGroup.getNodes(),ItemGroup.INTERMEDIATE);
    }

    public void insertNode(int pos, Span node)
    {
        blocks.addParagraph(node, node.getDepth(), pos);
    }

    public ItemGroup selectNodes(Span parent, int offset, int span)
    {
        return expandSelection(parent,offset,span,false,false,false,false);
    }

    public ItemGroup selectNodes(Span parent, int offset, int span, boolean expand)
    {
        return expandSelection(parent,offset,span,expand,false,false,false);
    }

    public ItemGroup selectNodes(Span parent, int offset, int span, boolean expand, boolean overrideRemove)
    {
        return expandSelection(parent,offset,span,expand,false,false,overrideRemove);
    }

   public Vector storedItems = null;

   private int state;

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
           affectedBlocks = blocks.getParagraphsInRange( start, length);
       } else {
           // There is no character at the end of the text, so a zero length there uses the last
           // character's block. Example: with 10 characters and start 10, the spans of index 9 are
           // used.
           if( start == characters.size()) {
               // special for last block
               affectedBlocks = blocks.getParagraphsInRange( start - 1, 1);
           } else {
               affectedBlocks = blocks.getParagraphsInRange( start, 1);
           }
       }

       // A Vector copy, so neighbours can be prepended and appended while affectedBlocks keeps the
       // original range.
       Vector smartBlocks = new Vector();
       for( int i = 0; i < affectedBlocks.length; i++) {
           smartBlocks.addElement( affectedBlocks[i]);
       }

       // extend over the neighbouring blocks of the enclosing list
       if( ! markup && selection.getMode() != BlockList.ListType.NORMAL && !reserve) {
           int first = affectedBlocks[0].getStart();
           // An ordered list ancestor takes precedence, and ul is looked up only if there is none.
           // Without either, no neighbours are added.
           HtmlElement enclosing = ((HtmlElement)((Span) smartBlocks.elementAt(0)).getParent()).findAncestor( "ol");


           if( enclosing == null) {
               enclosing = ((HtmlElement)((Span) smartBlocks.elementAt(0)).getParent()).findAncestor( "ul");
           }
           if( first > 0 && enclosing != null) {
               // Walk back one block at a time while the preceding block still belongs to the
               // enclosing list. first moves to that block's start whether or not it was added, so
               // a block at another indent is passed over but does not end the walk. The walk ends
               // at index 0 or at the first block outside the list.
               while( first > 0 && getCellAt( first - 1).getParent().isDescendant( enclosing)) {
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
                               if( !lookupRange(firstLineIndex).getCellAt( firstLineIndex).equals( lookupRange( firstLineIndex).getCellAt( currIndex)))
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
               while( last < getItemCount() && getCellAt( last + 1).getParent().isDescendant( enclosing)) {
                   // insert them only, if they have the same level
                   if( getCellAt( last + 1).getIndent() == ((Span) smartBlocks.elementAt(0)).getIndent()) {
                       boolean doNotAddBlock = false;
                       int lastLineIndex = getCellAt( last + 1).getStart();
                       int currIndex = ((Span) smartBlocks.elementAt(0)).getStart();
                       // Check if one index is in a Range
                       if( hasRange( lastLineIndex) || hasRange( currIndex)) {
                           if( lookupRange( lastLineIndex)!=null && lookupRange( currIndex)!=null)
                               if( !lookupRange(lastLineIndex).getCellAt( lastLineIndex).equals( lookupRange( lastLineIndex).getCellAt( currIndex)))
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
           if( ((HtmlElement)((Span) smartBlocks.elementAt( block)).getParent()).isLocked()) {
               if( coalesce && BlockList.matchesStyle((Span) smartBlocks.elementAt( block), "list")) {
                   ((Span) smartBlocks.elementAt( block)).setMode( selection.getMode());
               }
           } else {
               // Whatever setFormat does to the style byte, the block ends up with the style it
               // had before. With indent, its list type is kept the same way.
               byte style = ((Span) smartBlocks.elementAt( block)).getKind();
               BlockList.ListType kind = null;
               if( indent) {
                   kind = ((Span) smartBlocks.elementAt( block)).getMode();
               }
               blocks.replaceParagraph( ((Span) smartBlocks.elementAt( block)).getStart(), selection);
               ((Span) smartBlocks.elementAt( block)).setKind( style);
               if( indent) {
                   ((Span) smartBlocks.elementAt( block)).setMode( kind);
               }
               normalizeListType((Span) smartBlocks.elementAt( block));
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
                if (minRange.getTopOffset() == offset) minIndex++;
            }
        } else minIndex = offset;
        if (maxIndex < getSize()) {
            TableGrid maxRange = lookupRange(maxIndex);
            if (maxRange != null) {
                if (maxRange.getBottomOffset() == offset + length) maxIndex--;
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
           TextAttributes currentStyle = getTextAttributes( pos);
           while( pos < start + length && currentStyle.equals( getTextAttributes( pos))) {
               pos++;
           }
           int lastStyle = pos;
           for( int check = orig; check < lastStyle; check++) {
               characters.get( check).setValue( style);
           }
       }
        // The boundary check starts at the last character of the range.
        updateBoundary(start +length-1);
       Span[] affectedBlocks = blocks.getParagraphsInRange( start, length);
        return new ItemGroup( start, length, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    /**
     * Takes the inline formatting elements (FORMATTING_TAGS) off the characters of the range, each
     * split at the range's edges: the CLEAN command. With undoable set the change is recorded.
     * @return The affected blocks, or null when the range may not be changed.
     */
    public ItemGroup[] removeFormatting(int start, int length, boolean undoable) {
        if (!canRemove(start, length, false)) {
            return null;
        }
        if (undoable) {
            editor.getUndoHistory().add(EditOps.createCommand(7, 0, editor, start, length, null));
        }
        for (int i = 0; i < FORMATTING_TAGS.length; i++) {
            EditAction action = new BlockStyleEditor(this, new HtmlElement(FORMATTING_TAGS[i]), false);
            action.prepareRemoval(start);
            for (int t = start; t < start + length; t++) {
                getChar(t).setParent(action.createNode(t, getChar(t)));
            }
            action.prepareInsertion(start + length);
        }
        return new ItemGroup[] { new ItemGroup(start, length, blocks.getParagraphsInRange(start, length), ItemGroup.INTERMEDIATE) };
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
           affectedBlocks = blocks.getParagraphsInRange( start, length);
       } else {
           if( start == characters.size()) {
               // special for last block
               affectedBlocks = blocks.getParagraphsInRange( start - 1, 1);
           } else {
              affectedBlocks = blocks.getParagraphsInRange( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
       for( int block = 0; block < affectedBlocks.length; block++) {
           if( ! ((HtmlElement) affectedBlocks[ block].getParent()).isLocked()) {
               // A block made of a single hr character keeps its style; every other unlocked block
               // takes the new one.
               if( affectedBlocks[ block].getDepth() != 1 || !((HtmlElement)getChar( affectedBlocks[ block].getStart()).getParent()).getTagName().equals( "hr")) {
                    affectedBlocks[ block].setKind( style);
               }
           }
           // div blocks always get style 8
           if (((HtmlElement) affectedBlocks[ block].getParent()).getTagName().equals( "div")) {
               // This runs outside the lock check, so a locked div block is changed too, and it
               // overrides the style set just above.
               affectedBlocks[block].setKind((byte) 8);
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
           affectedBlocks = blocks.getParagraphsInRange( start, length);
       } else {
           if( start == characters.size()) {
               // special for last block
               affectedBlocks = blocks.getParagraphsInRange( start - 1, 1);
           } else {
              affectedBlocks = blocks.getParagraphsInRange( start, 1);
           }
       }

        // The list type goes to the spans in attribs, not to affectedBlocks; affectedBlocks only
        // supplies the range of the returned group.
        int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
         // Apply the attributes
            for( int block = 0; block < attribs.size(); block++) {
                ((Span) attribs.elementAt( block)).setMode(listType);
              }
       refreshBlocks(offset, newLength);
       return new ItemGroup( offset, newLength, affectedBlocks, ItemGroup.INTERMEDIATE);
   }

    // Looks up the spans of the range; the result is not used.
    public void refreshBlocks(int start, int length) {
       Object newBlocks = null;
       if( length != 0) {
           blocks.getParagraphsInRange( start, length);
       } else {
           if( start == characters.size()) {
               // special for last block
               blocks.getParagraphsInRange( start - 1, 1);
           } else {
              blocks.getParagraphsInRange( start, 1);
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
           affectedBlocks = blocks.getParagraphsInRange( start, length);
       } else {
           if( start == characters.size()) {
               // special for last block
               affectedBlocks = blocks.getParagraphsInRange( start - 1, 1);
           } else {
              affectedBlocks = blocks.getParagraphsInRange( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
        int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;

            for( int block = 0; block < affectedBlocks.length; block++) {
                // attribs needs one entry per affected block, each holding a TextAlign
                // at 0 and a Byte at 1. Fewer entries or other types end in an exception.
                applyBlockFormat(((Byte) attribs[block].elementAt(1)).byteValue(), null, affectedBlocks[block].getStart(), affectedBlocks[block].getDepth(), false);
                // Set after applyBlockFormat, so the span ends with this style byte whatever that
                // call did.
                affectedBlocks[block].setKind(((Byte) attribs[block].elementAt(1)).byteValue());
                applyAlignment((TextAlign) attribs[block].elementAt(0), affectedBlocks[block].getStart(), affectedBlocks[block].getDepth());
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
        public ItemGroup applyBlockKinds( int start, int length, TextAlign[] kinds) {

       int savedSize = 0;
       int paragraphCount = 0;
       Object newBlocks = null;
       Span[] affectedBlocks;
       if( length != 0) {
           affectedBlocks = blocks.getParagraphsInRange( start, length);
       } else {
           if( start == characters.size()) {
               // special for last block
               affectedBlocks = blocks.getParagraphsInRange( start - 1, 1);
           } else {
              affectedBlocks = blocks.getParagraphsInRange( start, 1);
           }
       }

       int offset = affectedBlocks[0].getStart();
       int newLength = affectedBlocks[ affectedBlocks.length - 1].getEnd() - offset;
         // Apply the attributes
            for( int block = 0; block < affectedBlocks.length; block++) {
                // kinds needs at least as many entries as there are affected blocks, in block
                // order.
                applyAlignment(kinds[block], affectedBlocks[block].getStart(), affectedBlocks[block].getDepth());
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
           affectedBlocks = blocks.getParagraphsInRange( start, length);
       } else {
           if( start == characters.size()) {
               // special for last block
               affectedBlocks = blocks.getParagraphsInRange( start - 1, 1);
           } else {
              affectedBlocks = blocks.getParagraphsInRange( start, 1);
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
                if(BlockList.matchesStyle( affectedBlocks[block], "plain") && (kinds[block]==BlockList.ListType.BULLET_LIST || kinds[block]==BlockList.ListType.NUMBERED_LIST || kinds[block]==BlockList.ListType.ALPHABET_LIST)) {
                    affectedBlocks[block].setIndent(affectedBlocks[block].getIndent()+indent);
                    affectedBlocks[block].setOrder(0);
                } else if ((kinds[block]==BlockList.ListType.NORMAL || kinds[block]==BlockList.ListType.CODE) && BlockList.matchesStyle( affectedBlocks[block], "list")) {
                    affectedBlocks[block].setIndent(affectedBlocks[block].getIndent()-indent);
                    if(affectedBlocks[block].getIndent()==0)
                        affectedBlocks[block].setOrder(editor.getLineLimit());
                }

            // Runs for every block whether or not the indent changed. The element's styles are
            // then resolved again against the base URL and style sheet.
            setListType(kinds[block], affectedBlocks[block].getStart(), affectedBlocks[block].getDepth(), false, styleVal);
            affectedBlocks[block].setMode(kinds[block]);
            ((HtmlElement)affectedBlocks[ block].getParent()).applyStyles( context.getIds(),context.getNames(),editor);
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
   public ItemGroup recordSelection( int start, int length) {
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
       editor.getUndoHistory().add( EditOps.createCommand(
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

       CharacterNode node = characters.get( index);
       CharacterNode nextNode = characters.get( index+1);
       NodeKind kind = node.getNodeKind();
       // A line break or dummy right after text or link text takes the element of the block at
       // index + 1.
       if( ((kind == NodeKind.TEXT) ||
           (kind == NodeKind.LINK_TEXT)) &&
           ( nextNode.getChar() == '\n' || nextNode.getNodeKind()==NodeKind.DUMMY)) {
               Span span = getCellAt( index + 1);
               if( nextNode.getParent() != span.getParent()) {
                   nextNode.setParent( span.getParent());
               }
       }
        // Check the last char always
       CharacterNode last = this.characters.last();
       Span span = blocks.getLast();
       if( last.getParent() != span.getParent()) {
           last.setParent( span.getParent());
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
           characters.insert( offset + i, node);
       }
       blocks.extendParagraphAt( offset, length);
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
       Span[] temp = blocks.getParagraphsInRange( offset, length);
       // When the range spans several blocks, only the part inside the first block is re-created.
       if( 1 < temp.length) {
            // there are more blocks - so we only use the first block
           customLength = temp[0].getEnd() - offset;
       }
        ArrayList images = new ArrayList();
        range.prepareRemoval( offset);
       for( int i = 0; i < customLength; i++) {
           CharacterNode character = getChar( offset + i);
           char c = character.getChar();
           // A line break or hard ruler ends the walk early; customLength then counts only the
           // characters before it.
           if( c == '\n') {
               customLength = i;
               break;
           }
           HtmlElement node = range.createNode( offset + i, character);

           NodeKind type = character.getNodeKind();
           // Text and image characters are replaced by new nodes carrying the new element, and
           // images keep source, size, alt, border, align and remote flag. Link characters keep
           // their node and only get the new element.
           if( type==NodeKind.TEXT) {
               AnchorNode newNode = new AnchorNode(c, node);
               characters.removeAt( offset + i);
               characters.insert( offset + i, newNode);
            } else if( type==NodeKind.IMAGE) {
                   ImageElement oldImage = (ImageElement) getChar( offset + i);
                   char ic = oldImage.getChar();
                   LinkedImageElement newNode = new LinkedImageElement(oldImage.getBuffer(), node, oldImage.getBaseUrl(), oldImage.getAuthor(), oldImage.getIndent(), oldImage.getLineSpacing(),
                                   oldImage.getBorder(), oldImage.getAlt(), null, null, null, null, editor.getIcons());
                   newNode.setRemote(oldImage.isRemote());
                   newNode.setChar(ic);
                       characters.removeAt( offset + i);
                       characters.insert( offset + i, newNode);
               } else
            if( type==NodeKind.LINK_IMAGE || type ==NodeKind.LINK_TEXT) {
                   AnchorNode anchor = (AnchorNode) getChar( offset + i);
                   anchor.setParent( node);
                   // Positions of pending linked images are handed to finish.
                   if( type ==NodeKind.LINK_IMAGE && !((LinkedImageElement)anchor).isReady()) images.add( new Integer( offset + i));
               } else
               if( type == NodeKind.HARD_RULER) {
                   customLength = i;
                   break;
               }
       }
       // end is called only when at least one character was re-created; finish runs in every case.
       if( customLength != 0) {
           range.prepareInsertion( offset + customLength);
       }
       range.wrapInSpans( images, this);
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

       HtmlElement link = new HtmlElement("a");
       link.getAttributes().setProperty( "href", href);
       // A null or blank target adds no target attribute.
       if( target != null && target.trim().length() > 0) {
           link.getAttributes().setProperty( "target", target);
       }
       RangeEditor range = new RangeEditor( this, link, null);

       range.prepareRemoval( offset);
       AnchorNode previous = null;
        for( int i = 0; i < length; i++) {
           CharacterNode character = getChar( offset + i);
           char c = character.getChar();
           if( c == '\n') {
               customLength = i;
               break;
           }
           HtmlElement node = range.createNode( offset + i, character);
            NodeKind type = character.getNodeKind();
           if( type==NodeKind.TEXT) {
            // Each new link character gets the previous one, chaining the link's characters in
            // document order.
            AnchorNode newNode = new AnchorNode(c, node, href, target, last, null);
            characters.removeAt( offset + i);
               characters.insert( offset + i, newNode);
               last = newNode;
               } else if( type==NodeKind.IMAGE) {
                   ImageElement oldImage = (ImageElement) getChar( offset + i);
                   char ic = oldImage.getChar();
                   LinkedImageElement newNode = new LinkedImageElement(oldImage.getBuffer(), node, oldImage.getBaseUrl(), oldImage.getAuthor(), oldImage.getIndent(), oldImage.getLineSpacing(),
                                   oldImage.getBorder(), oldImage.getAlt(), href, target, last, null, editor.getIcons());
                   newNode.setRemote(oldImage.isRemote());
                   newNode.setChar(ic);
                       characters.removeAt( offset + i);
                       characters.insert( offset + i, newNode);
                   last = newNode;
               } else
            if( type==NodeKind.LINK_IMAGE || type ==NodeKind.LINK_TEXT) {
                   AnchorNode anchor = (AnchorNode) getChar( offset + i);
                   anchor.setParent( node);
                   // Characters already in a link drop their old link attributes and take the new
                   // href and target.
                   anchor.setElementAttributes( new AttributeSet());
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
           range.prepareInsertion( offset + customLength);
       }

       // The spans come from the full requested length even when the link was cut short; the group
       // length is customLength.
       Span[] affectedBlocks = blocks.getParagraphsInRange( offset, length);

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

       // When canRemove refuses the position, null is returned and nothing is changed.
       if( !canRemove( offset,1, false)) {
           return null;
       }

       HtmlElement myLink = new HtmlElement("a");
       myLink.getAttributes().setProperty( "href", href);
       if( target != null && target.trim().length() > 0) {
           myLink.getAttributes().setProperty( "target", target);
       }
       // The cell case: offset is at the start of a block whose first character is a horizontal
       // rule, or whose element is a cell.
       boolean testCell = offset==blocks.findParagraphAt(offset).getStart() &&
                   (((getChar(offset) instanceof HorizontalRuleElement) || ((HtmlElement)blocks.findParagraphAt( offset).getParent()).isCell()));
       TreeNode2 start = null;
       if (!testCell) {
          // Outside a cell, start is the element of the preceding character; it stays null when
          // offset equals getFirstIndex().
          if (offset != getFirstIndex()) {
               CharacterNode first = getChar(offset - 1);
               start = first.getParent();

           }
       } else {
           Span span = blocks.findParagraphAt(offset);
           Span myPrevSpan = null;
           boolean isHrRange = false;
           CharacterNode ch = getChar(offset);
           if (span != blocks.getFirst()) {
               myPrevSpan = blocks.getPrevious(span);
               if (myPrevSpan.getKind() == 6) isHrRange = true;
           }
           // In a cell, the link goes one position before the end of the previous block and the
           // caret follows. This does not happen when the cell block is the first block or the
           // previous block has style 6.
           if ( span != blocks.getFirst() && isHrRange!=true) {
               offset = myPrevSpan.getEnd() - 1;

               // move the caret to the end of the previous block
               editor.getModel().setOffset(offset);
               start = blocks.findParagraphAt(offset).getParent();
           } else {
               // Otherwise a line break and a new paragraph element are put in front of the cell's
               // element. The paragraph gets style 15 and no list type, and the link goes into it.
               // appendSpace later widens the returned group by two positions.
               appendSpace = true;
               // we really have to insert a new paragraph into the document
               CharacterNode ts = new CharacterNode('\n', ch.getParent());
               characters.insert(offset, ts);
               blocks.extendParagraphAt(offset, 1);
               blocks.splitParagraph(offset + 1, span, this, false, false);
               HtmlElement paragraph = new StyledElement( "p");
               span.setParent( paragraph);
               span.setKind( (byte) 15);
               span.setMode( BlockList.ListType.NORMAL);
               TreeNode2 newP = ch.getParent();
               newP.getParent().insertBefore( paragraph, newP);
               ts.setParent( paragraph);
               paragraph.applyStyles( context.getIds(),context.getNames(),editor);

               start = span.getParent();
               editor.getModel().setOffset(offset);
           }
       }


 		// Now we have to see where we might insert the link
       TreeNode2 end = getChar(offset).getParent();
       Object insertPoint = null;

       boolean compatible = false;
       // When start and end are the same element, scan forward for the first character with
       // another element. If that element is nested in end, the link goes before the child leading
       // to it; otherwise the link is appended to end.
       if( start == end) {
           compatible = false;
           for( int checked = offset+1; checked < getItemCount()-1; checked++) {
               TreeNode2 mine = getChar(checked).getParent();
               if( mine == end) {  // still in paragraph
               } else if( mine.isDescendant( end)) {
                   compatible = true;
                   end.insertBefore( myLink, TreeNode2.childTowards( end, mine));
                   myLink.applyStyles( context.getIds(),context.getNames(),editor);
                   break;
               } else break;
           }
           if( ! compatible) {
               end.appendChild( myLink);
               myLink.applyStyles( context.getIds(),context.getNames(),editor);
           }
       } else if( null != start && start.isDescendant( end)) {
           TreeNode2 keep = TreeNode2.childTowards( end, start);
           if( null != keep.nextSibling()) {
               end.insertBefore( myLink, keep.nextSibling());
           } else {
               end.appendChild( myLink);
           }
           myLink.applyStyles( context.getIds(),context.getNames(),editor);
       } else if( end.hasChildren()) {
           end.insertBefore( myLink, end.firstChild());
           myLink.applyStyles( context.getIds(),context.getNames(),editor);
       } else {  // append the link
                    end.appendChild( myLink);
           myLink.applyStyles( context.getIds(),context.getNames(),editor);
       }

       Object previous = null;
       AnchorNode last = null;
       // The characters are inserted only after the link element is placed, and the blocks are
       // notified once for all of them.
       for( int i = 0; i < length; i++) {
           AnchorNode node2 = new AnchorNode(text.charAt( i), myLink, href, target, last, null);
           last = node2;
           characters.insert( offset + i, node2);
       }
       blocks.extendParagraphAt( offset, length);

       if( appendSpace) {
           // dirty records that a paragraph was added along with the link.
           dirty = true;
           length += 2;
       }

       Span[] affectedBlocks = blocks.getParagraphsInRange( offset, length);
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
       ((AnchorNode) characters.get( offset)).setHref( ds);
   }

    /**
     * Returns the href of the link specified by the character at the given position.
     * @param offset Index of a character belonging to the link.
     * @return The href, or null if the character is no link.
     */
    public String getHref( int offset) {
       NodeKind kind = getKind(offset);
       if( kind != NodeKind.LINK_TEXT && kind != NodeKind.LINK_IMAGE) {
           return null;
       }
       return  ((AnchorNode) characters.get( offset)).getHref();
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
       ((AnchorNode) characters.get( offset)).setAltText( ds);
   }

    /**
     * Returns the alternative text of the link specified by the character at the given position.
     * @param offset Index of a character belonging to the link.
     * @return The alternative text, or null if the character is no link.
     */
    public String getLinkAltText( int offset) {
       NodeKind kind = getKind(offset);
       if( kind != NodeKind.LINK_TEXT && kind != NodeKind.LINK_IMAGE) {
           return null;
       }
       return  ((AnchorNode) characters.get( offset)).getAltText();
   }

    /**
     * Insert the text of the given string into the document at the given position. A line break may only
     * be the last character of the string; otherwise nothing is inserted.
     * @param position Position at which to insert the string.
     * @param text Text to insert.
     * @param parent Element of the inserted characters.
     * @param resolve Adjust the position of a line break before inserting it.
     * @return The distance between the start and the end of the insertion.
     */
    public int insertString( int position, String text, TreeNode2 parent, boolean resolve) {
       int testLength = text.indexOf( '\n');
       // Example: "ab\n" is accepted, while "a\nb" returns 0 with nothing inserted.
       if( testLength != -1 && testLength != (text.length()-1)){
           return 0;
       }
       int currentPos = position;
       char[] str = text.toCharArray();
       Object object = null;
       for( int i = 0; i < str.length; i++) {
           if( str[ i] != '\n') {
               CharacterNode node = new CharacterNode( str[ i], parent);
               characters.insert( currentPos, node);
               blocks.extendParagraphAt( currentPos, 1);
           } else {  // insert new span
               // The line break takes the element of the block at the insert point rather than parent,
               // and the block is split right after it, at currentPos + 1.
               Span span = blocks.findParagraphAt( currentPos);
               CharacterNode node = new CharacterNode( str[ i], span.getParent());
               // With resolve, countAndMoveMarkers may move the break, and that shift is counted in
               // the return value. Example: "ab\n" at 5 with a shift of 2 puts the break at 9 and
               // returns 5.
               if( resolve) {
                   currentPos += countAndMoveMarkers( currentPos, false);
               }
               characters.insert( currentPos, node);
               blocks.extendParagraphAt( currentPos, 1);
               blocks.splitParagraph( currentPos + 1, span, this, false, false);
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
       blocks.splitParagraph( offset, span, this, false, false);
   }

    public void setSpan( int offset, Span span) {
       blocks.replaceParagraph( offset, span);
   }

    public void insertChar( int offset, CharacterNode data) {
       characters.insert( offset, data);
       blocks.extendParagraphAt( offset, 1);
   }

    public CharacterNode getChar( int pos) {
       return characters.get( pos);
   }

    public void setChar( int offset, CharacterNode node) {
       characters.set( offset, node);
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
       Hashtable baseUrlAttribs = editor.getTable( baseUrl);
       String myBase = null;
       // Without a baseurl setting, every remote image passes the prefix test.
       if( baseUrlAttribs != null && baseUrlAttribs.get("baseurl") != null) {
           myBase=(String)baseUrlAttribs.get("baseurl");
       }
       for( int i=0; i < getSize(); i++) {
           CharacterNode actual = characters.get( i);
           NodeKind kind = actual.getNodeKind();
           // Only PageSettings characters are considered, and the base test is a plain string
           // prefix comparison of the source URL.
           if( (kind == NodeKind.IMAGE ||
                kind == NodeKind.LINK_IMAGE)
               && actual.getChar()!='b'
               && actual instanceof PageSettings && ((PageSettings) actual).isRemote() && ((PageSettings) actual).getUrl() != null
               && ( myBase== null || !((PageSettings) actual).getUrl().toString().startsWith( myBase))
               && !isMalformedUrl( ((PageSettings) actual).getProperty("src"))) {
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

  /**
   * The character list and the block spans must change together by one position. Any exception
   * yields false instead of propagating.
   */
  public boolean deleteAt(int offset) {
    try {
      characters.removeAt(offset);
      blocks.deleteText(offset, 1);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Add an image into the DocumentContext at the provided offset.
   *
   * @param offset
   *          to insert at
   * @param image
   *          object to insert
   * @param layouts
   *          node the image belongs to
   * @param url
   *          URL of the image
   * @param source
   *          value for the SRC attribute
   * @param width
   *          image width
   * @param height
   *          image height
   * @param align
   *          image alignment
   * @param border
   *          image border
   */
  public ImageElement addImage(int offset, Image image, TreeNode2 layouts, URL url, String source, int width,
      int height, String align, int border) {
    ImageElement newImage = new ImageElement(image, layouts, url, source, width, height, align, border, editor.getIcons());
    // An image occupies exactly one buffer position, so the enclosing block grows by one.
    characters.insert(offset, newImage);
    blocks.extendParagraphAt(offset, 1);
    return newImage;
  }

  /**
   * Return the starting offset of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return start of block, or -1
   */
  public int getStartOffset(int offset) {
    Span block;
    if (null == (block = blocks.findParagraphAt(offset))) {
      return -1;
    }
    return block.getStart();
  }

  /**
   * Return the ending offset of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return end of block, or -1
   */
  public int getEndOffset(int offset) {
    Span block;
    if (null == (block = blocks.findParagraphAt(offset))) {
      return -1;
    }
    return block.getEnd();
  }

  /**
   * Return the alignment of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return alignment, or null
   */
  public TextAlign getStyleAt(int offset) {
    Span block;
    if (null == (block = blocks.findParagraphAt(offset))) {
      return null;
    }
    return block.getAlignment();
  }

  /**
   * Return the list type of the block containing the provided offset.
   *
   * @param offset
   *          DocumentContext buffer offset
   * @return list type, or null
   */
  public BlockList.ListType getFormatAt(int offset) {
    Span block;
    if (null == (block = blocks.findParagraphAt(offset))) {
      return null;
    }
    return block.getMode();
  }

  /**
   * Load the DocumentContext from the provided source.
   *
   * @param fetch
   *          true to check the source with the document parser first
   * @param title
   *          base URL
   * @param source
   *          DocumentContext URL source
   * @param update
   *          passed on to the parser
   *
   * @return changes
   * @throws Exception
   */
  public ItemGroup openUrl(boolean fetch, String title, String source, boolean update) throws Exception {
    // Parser failures reach the caller unchanged. Load failures are printed and then rethrown.
    if (fetch) {
      try {
        editor.getEditor().getDocumentParser().parse(source, editor.getLangBase(), editor.getTagList(), false);
      } catch (Exception e) {
        throw e;
      }
    }
    try {
      return load(title, source, -1, null, update, null);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Load the DocumentContext from a String source.
   *
   * @param content
   *          the string containing markup to load
   */
  public ItemGroup loadSource(String content) throws Exception {
    // Parse failures are printed and swallowed, so callers get null instead of an exception.
    ItemGroup changes = null;
    try {
      changes = loadNew(content);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return changes;
  }

  /**
   * Load the DocumentContext from a String source.
   *
   * @param content
   *          the string containing markup to load
   * @param offset
   *          index offset for insertions
   */
  public ItemGroup loadDocument(String content, int offset) throws Exception {
    return load(null, content, offset, null, false, null);
  }

  /**
   * Load the DocumentContext from a String source into selected cells.
   *
   * @param content
   *          the string containing markup to load
   * @param offset
   *          index offset for insertions
   * @param selected
   *          selected cells
   */
  public ItemGroup loadDocumentWith(String content, int offset, com.dallator.eop.editor.DocumentEditor.BlockContext selected) throws Exception {
    return load(null, content, offset, null, false, selected);
  }

  public ItemGroup loadFromParent(int offset, ActionInfo actionInfo) throws Exception {
    return load(title, actionInfo.getHtml(), offset, actionInfo, false, null);
  }

  public void loadHead(String source) {
    htmlParser = new HtmlParser(editor, "http://", source, 0, this, -1);
    if (htmlParser.isReady()) {
      try {
        // Without a head element, the parser is replaced by a new one over the same source before
        // the head is parsed.
        if (!htmlParser.hasElement("head")) {
          htmlParser.release();
          htmlParser = new HtmlParser(editor, "http://", source, 0, this, -1);
        }
        htmlParser.parseHead();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    htmlParser.release();
    // The head is applied even when the parser was not ready or parsing failed.
    DocumentUtils.applyStyleRecursive((HtmlElement) context.getHead(), context.getIds(), context.getNames(), editor);
  }

  /**
   * Shared loader for every entry point. An offset of -1 replaces the whole document, while any
   * other offset inserts the parsed markup at that position. Pending edits are committed first so
   * the parse starts from a settled buffer.
   */
  private ItemGroup load(String base, String content, int offset, ActionInfo actionInfo, boolean update,
      com.dallator.eop.editor.DocumentEditor.BlockContext selected) throws Exception {
    editor.getEditor().flushEdits();
    title = base;
    int oldSize = getSize();
    int flags = 0;
    // A full reload empties the existing tree before parsing.
    if (offset == -1) {
      context.clear();
    } else if (null == actionInfo && editor.isCacheEnabled() && editor.getEditor().isEditableAt(offset)) {
      // This flag is set only for an insert, not an action replay, at a position inside a table
      // while table editing is on.
      flags |= 2;
    }
    if (update) {
      flags |= 1;
    }
    htmlParser = new HtmlParser(editor, title, content, flags, this, offset);
    if (htmlParser.isReady()) {
      // If the markup is not well formed, parsing starts over with a new parser over the same
      // content.
      if (!htmlParser.isWellFormed()) {
        // start over with a fresh parser
        htmlParser.release();
        // A full reload empties the tree again so the second parser also starts from a blank
        // document.
        if (offset == -1) {
          context.clear();
        }
        htmlParser = new HtmlParser(editor, title, content, flags, this, offset);
      }
      htmlParser.parse(actionInfo, selected);
      cursor.commitPending(true);
    }
    // The previous command and text are kept only after a full reload. Partial inserts leave them
    // unchanged.
    if (offset == -1) {
      lastCommand = htmlParser.getCommand();
      lastText = htmlParser.getText();
    }
    htmlParser.release();
    // A parse that produced no root falls back to a blank document, and that also clears the edit
    // history.
    if (context.getRoot() == null) {
      return clearDocument();
    }
    // For a full reload the change group covers every position. It is marked SINGLE only when the
    // buffer holds exactly one position.
    if (offset < 0) {
      Span[] spans = blocks.getParagraphsInRange(0, getSize());
      if (getSize() == 1) {
        return new ItemGroup(0, getSize() - 1, spans, ItemGroup.FINAL);
      }
      return new ItemGroup(0, getSize() - 1, spans, ItemGroup.PRIMARY);
    }
    // For an insert, the change is the growth of the buffer. For example, a size of 10 before and
    // 14 after gives added = 4, and spans are fetched for 6 positions starting at offset, so one
    // neighbour is included on each side.
    int added = getSize() - oldSize;
    Span[] spans = blocks.getParagraphsInRange(offset, added + 2);
    return new ItemGroup(offset, added, spans, ItemGroup.PRIMARY);
  }

  /**
   * Always a full reload against the editor's default base with the update flag set. The table
   * flag is never set here.
   */
  private ItemGroup loadNew(String content) throws Exception {
    int flags = 0;
    context.clear();
    flags = flags | 1;
    htmlParser = new HtmlParser(editor, editor.getDocumentUrlText(), content, flags, this, -1);
    if (htmlParser.isReady()) {
      if (!htmlParser.isWellFormed()) {
        htmlParser.release();
        context.clear();
        htmlParser = new HtmlParser(editor, editor.getDocumentUrlText(), content, flags, this, -1);
      }
      htmlParser.parse(null, null);
      cursor.commitPending(true);
    }
    lastCommand = htmlParser.getCommand();
    lastText = htmlParser.getText();
    htmlParser.release();
    if (context.getRoot() == null) {
      return clearDocument();
    }
    Span[] spans = blocks.getParagraphsInRange(0, getSize());
    return new ItemGroup(0, getSize() - 1, spans, ItemGroup.PRIMARY);
  }

  /**
   * Only editable image characters whose character is not 'b', that have a base URL and a
   * well-formed src equal to frame (ignoring case), are reloaded. Each match gets its own loader.
   */
  public void loadFrames(String frame) {
    for (int offset = 0; offset < getSize(); offset++) {
      CharacterNode character = characters.get(offset);
      if ((character.getNodeKind() == NodeKind.IMAGE || character.getNodeKind() == NodeKind.LINK_IMAGE)
          && character.getChar() != 'b' && character instanceof PageSettings
          && ((PageSettings) character).isEditable() && ((PageSettings) character).getBaseUrl() != null
          && !isMalformedUrl(((PageSettings) character).getProperty("src"))
          && frame.equalsIgnoreCase(((PageSettings) character).getProperty("src"))) {
        ImageLoader loading = new ImageLoader(editor.getEditorView().getComponent(), editor);
        if (loading != null) {
          int index = indexOf(character);
          try {
            loading.enqueueAt(new URL(frame), getCellAt(index), index, 0, 0);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          loading.start();
        }
      }
    }
  }

  /**
   * With a baseurl option, objects whose URL starts with it are skipped.
   */
  public Vector findObjects(String options) {
    Vector objs = new Vector();
    Hashtable opts = editor.getTable(options);
    String baseUrl = null;
    if ((null != opts) && (null != opts.get("baseurl"))) {
      baseUrl = (String) opts.get("baseurl");
    }
    for (int offset = 0; offset < getSize(); offset++) {
      CharacterNode character = characters.get(offset);
      if (character instanceof DocumentResource && character instanceof ObjectElement
          && ((HtmlElement) character.getParent()).getTagName().equals("object")
          && ((DocumentResource) character).getUrl() != null
          && (baseUrl == null || !((DocumentResource) character).getUrl().toString().startsWith(baseUrl))
          && !isMalformedUrl(((ObjectElement) character).getAttribute("data"))) {
        if (null != opts && null != opts.get("maxsize")) {
          int maxsize = -1;
          try {
            // An unparsable maxsize leaves -1, and then every matching object is included.
            maxsize = new Integer((String) opts.get("maxsize"));
          } catch (NumberFormatException ex) {
          }
          if (maxsize == -1) {
            objs.addElement(character);
          } else {
            // wait until the content length is known
            while (((ObjectElement) character).getContentLength() == -1) {
              try {
                Thread.sleep(100L);
              } catch (InterruptedException ex) {
              }
            }
            // Both bounds are strict, so an object with a content length of 0, or exactly maxsize,
            // is left out.
            if ((((ObjectElement) character).getContentLength() > 0)
                && (((ObjectElement) character).getContentLength() < maxsize)) {
              objs.addElement(character);
            }
          }
        } else {
          objs.addElement(character);
        }
      }
    }
    return objs;
  }

  protected boolean autoCommit = true;

  protected String lastCommand = new String();

  protected String lastText = new String();

  /**
   * Complete means no edit has turned auto commit off and the parser, if any, has finished.
   */
  public boolean isComplete() {
    return autoCommit && isIdle();
  }

  /**
   * Return whether the current parser, if any, has finished.
   */
  boolean isIdle() {
    if (null == htmlParser) {
      return true;
    }
    return htmlParser.isDone();
  }

  /**
   * Only null falls back to the default prefix. The empty string set by reset is returned as is.
   */
  public String getBaseUrl() {
    if ((title) != null) {
      return title;
    }
    return "http://";
  }

  public void reset() {
    title = "";
    lastCommand = "";
    lastText = "";
    htmlParser = null;
    autoCommit = true;
  }

  /**
   * Release all data, including the edit history.
   */
  public ItemGroup clearDocument() {
    // Child nodes of the old root are updated before the tree is replaced. After that the root can
    // no longer be reached.
    DocumentUtils.updateChildNodes(context.getRoot(), true, true);
    // Unlike clearContent, this also drops the undo history.
    editor.getUndoHistory().clear();
    context = new HtmlDocument();
    characters.clear();
    blocks.paragraphs.clear();
    entries.removeAllElements();
    initialize();
    changed = true;
    return (new ItemGroup(0, 0, null, ItemGroup.KEY));
  }

  /**
   * Reset the content to become a blank document, but keep the edit history.
   */
  public ItemGroup clearContent() {
    // Same steps as clearDocument, except the edit history is kept.
    DocumentUtils.updateChildNodes(context.getRoot(), true, true);
    context = new HtmlDocument();
    characters.clear();
    blocks.paragraphs.clear();
    entries.removeAllElements();
    initialize();
    changed = true;
    return (new ItemGroup(0, 0, null, ItemGroup.KEY));
  }

  /**
   * Return the current selection tracker.
   *
   * @return the tracker, or null if no selection is active
   */
  public DiffTracker getDiffTracker() {
    // The tracker exists even when no selection is active, but callers see null in that case.
    if (!editor.isSelectionActive()) {
      return null;
    }
    return clipboard;
  }

  /**
   * Create the index and selection tracker, or reset them if they exist.
   */
  private void initSelection() {
    // Index and tracker are created together on the first call, so later calls can reset both
    // without null checks.
    if (null == cursor) {
      cursor = new HeaderIndex(this);
      clipboard = new DiffTracker(this);
    } else {
      cursor.reset();
      clipboard.reset((DocumentContext) null);
    }
  }

  public HeaderIndex getUndoManager() {
    return cursor;
  }

  /** A pending index; while one is set a removed table row's trailing text is dropped, not moved. */
  Object pendingIndex = null;

  public Object getPendingIndex() {
    return pendingIndex;
  }

  /**
   * The line start is the currentPosition offset when the previous character is a newline or a rule, and
   * otherwise the previous character. For example, with the currentPosition at 5 and '\n' at 4 the start is
   * 5; with any other text character at 4 it is 4.
   */
  public boolean hasLineChanged() {
    int left = editor.getModel().getOffset();
    if (0 >= left) {
      left = 0;
    } else {
      CharacterNode character;
      if ('\n' == (character = getChar(--left)).getChar() || character instanceof HorizontalRuleElement) {
        left++;
      }
    }
    boolean appendNext = false;
    HtmlElement node = (HtmlElement) getChar(left).getParent();
    // The first call only records the current item and reports a change.
    if (null == currentItem) {
      currentItem = node.getParentItem();
      return true;
    }
    if (!currentItem.isEquivalentTo(node)) {
      currentItem = node.getParentItem();
      appendNext = true;
    }
    // Reporting a pending change consumes the changed flag.
    if (appendNext || changed) {
      changed = false;
      appendNext = true;
    }
    return appendNext;
  }

  /**
   * Returns a non-positive count of removed characters plus the result of whitespace stripping in
   * all tables.
   */
  public int trimWhitespace(Span[] lines) {
    int modified = 0;
    if (null != lines) {
      int loop = lines.length;
      // Lines are processed from last to first, so a removal does not shift the offsets of lines
      // still to be checked.
      while (0 < loop--) {
        Span cell = lines[loop];
        CharacterNode character;
        int last;
        // The checked character sits just before the line's last position. It must be a text
        // space, or a no-break space that is the line's only content and belongs directly to the
        // line's node.
        if (cell.getDepth() >= 2
            && (' ' == (character = getChar(last = cell.getEnd() - 2)).getChar()
                || ('\u00A0' == character.getChar() && cell.getDepth() == 2 && cell.getParent() == character.getParent()))
            && (NodeKind.TEXT == character.getNodeKind() || NodeKind.LINK_TEXT == character.getNodeKind())) {
          // The node after the removed character is relinked after its predecessor. The line's own
          // node is used when that neighbour is detached or shares no ancestor.
          TreeNode2 left = getChar(last + 1).getParent();
          if (null == left.getParent() || null == left.commonAncestor(character.getParent())) {
            left = cell.getParent();
          }
          left.runAdoptionAgency(character.getParent(), 0 < last ? getChar(last - 1).getParent() : null, null);
          character.reset();
          characters.removeAt(last);
          blocks.deleteText(last, 1);
          modified--;
        }
      }
    }
    boolean includeInnerTables = true;
    int result = modified + countCells(includeInnerTables);
    if (includeInnerTables) {
      return result;
    }
    Enumeration e = blocks.elements();
    while (e.hasMoreElements()) {
      Span block = (Span) e.nextElement();
      int start = block.getStart();
      CharacterNode character = getChar(start);
      NodeKind kind = character.getNodeKind();
      if (block.getDepth() == 2 && (character.getChar() == ' ' || character.getChar() == '\u00A0')
          && (kind == NodeKind.LINK_TEXT || kind == NodeKind.TEXT)) {
        character.reset();
        characters.removeAt(start);
        blocks.deleteText(start, 1);
        result--;
      }
    }
    return result;
  }

  /**
   * Return the attribute names the DTD allows for the given element.
   *
   * @param tag
   * @return attribute names
   */
  public List getAllowedChildren(String tag) {
    // Despite the name, this returns the attribute names declared for the tag, or an empty list
    // for a tag the DTD does not know.
    DTDElement element = (DTDElement) ((DTD) editor.getDocumentObject()).elements.get(tag);
    if (null == element) {
      return new ArrayList();
    }
    return Arrays.asList(element.attributes.keySet().toArray());
  }

  /**
   * Return true if the provided attribute is allowed for the element.
   *
   * @param tag
   * @param attribute
   * @return
   */
  public boolean hasAttribute(String tag, String attribute) {
    DTDElement element = (DTDElement) ((DTD) editor.getDocumentObject()).elements.get(tag);
    return (null != element && element.attributes.containsKey(attribute));
  }

  public ItemGroup insertTable(int offset, int length, Hashtable settings, Hashtable attributes, int ySpace,
      int xSpace, String margin, String margin2) throws Exception {
    // Returns null, with no changes, when the position cannot be replaced.
    if (!canRemove(offset, 1, false)) {
      return null;
    }
    ArrayList placeholders = getRangeNodes(offset);
    TableGrid.Cell placeholder = null;
    if (null != placeholders) {
      // The first range node is the cell enclosing the offset. When it exists, the new table is
      // nested in that cell and not registered at document level.
      placeholder = (TableGrid.Cell) placeholders.get(0);
      placeholders.clear();
    }
    // A single-position block, other than a rule, at the insert point is moved into the enclosing
    // cell after the table. The change count drops by one to match.
    boolean add = null != placeholder && 1 == getCellAt(offset).getDepth()
        && (!((HtmlElement) getCellAt(offset).getParent()).getTagName().equals("hr"));
    ElementInfo layouts = new ElementInfo((String) settings.get("width"),
        (String) settings.get("border"),
        xSpace,
        ySpace,
        (String) attributes.get("width"),
        (String) attributes.get("height"),
        (String) settings.get("cellpadding"),
        (String) settings.get("cellspacing"),
        (String) attributes.get("valign"),
        (String) settings.get("bgcolor"),
        (String) settings.get("bordercolor"));
    TableGrid table = new TableGrid(this, layouts);
    ItemGroup changes = table.createRows(offset);
    if (null == placeholder) {
      addTable(table);
    } else {
      placeholder.addInnerTable(table, true);
    }
    table.getTableNode().getParent();
    if (add) {
      Span block = getCellAt(offset + table.getTableHeight());
      deleteAt(block.getStart());
      placeholder.append(block);
      changes.setCount(changes.getCount() - 1);
    }
    if (table != null) {
      Enumeration enumeration = settings.keys();
      while (enumeration.hasMoreElements()) {
        String label = (String) enumeration.nextElement();
        // Table attributes the DTD does not declare are reported and skipped. Empty values are
        // never applied.
        if (getAllowedChildren("table").contains(label)) {
          if (((String) settings.get(label)).length() != 0) {
            table.setTableAttribute(label, (String) settings.get(label));
          }
        } else {
          System.out.println(label + " attribute is not allowed for table element");
        }
      }
      Enumeration rowEnumeration = attributes.keys();
      while (rowEnumeration.hasMoreElements()) {
        String attribute = (String) rowEnumeration.nextElement();
        if (((String) attributes.get(attribute)).length() != 0) {
          table.setAttributeOnAllRows(attribute, (String) attributes.get(attribute));
        }
      }
      if (null != margin) {
        table.setText(margin, editor);
      }
      if (null != margin2) {
        table.setAttribute("align", margin2);
      }
      table.distributeColumnPercents();
    }
    return changes;
  }

  /**
   * Add a table to the list of tables of the document.
   *
   * @param table
   */
  public void addTable(TableGrid table) {
    entries.addElement(table);
  }

  /** True while the table is among the document's tables (addTable). */
  public boolean containsTable(TableGrid table) {
    return entries.contains(table);
  }

  int countCells(boolean includeInnerTables) {
    Enumeration tables = entries.elements();
    int modified = 0;
    while (tables.hasMoreElements()) {
      modified += ((TableGrid) tables.nextElement()).stripWhitespace(includeInnerTables);
    }
    return modified;
  }

  public ItemGroup removeBookmark(int offset) {
    return removeBookmark(offset, false);
  }

  public ItemGroup removeBookmark(int offset, boolean acquire) {
    Hashtable map = new Hashtable();
    // The character at offset must be an anchor node. Null attribute values are left out of the
    // recorded copy.
    AnchorNode anchor = (AnchorNode) getChar(offset);
    Hashtable attributes = new Hashtable();
    AttributeSet attrs = anchor.getAttributes();
    for (Map.Entry entry : (Set<Map.Entry>) attrs.getMap().entrySet()) {
      Object member2 = entry.getValue();
      if (null != member2) {
        attributes.put(entry.getKey(), member2);
      }
    }
    map.put("linkattribute", attributes);
    String[] alias = {attrs.getProperty("id"), attrs.getProperty("name")};
    Point point = DocumentUtils.findLinkPoint(offset, this);
    int start2 = point.x;
    int end = point.y;
    int length = end - start2 + 1;
    // A link made of a single image character 'b' is deleted as one character instead of being
    // cloned.
    if (end - start2 == 0 && getKind(offset) == NodeKind.LINK_IMAGE && getChar(offset).getChar() == 'b') {
      length = 0;
    }
    // Passing acquire as true skips recording the operation in the edit history.
    if (!acquire) {
      editor.getUndoHistory().add(EditOps.createCommand(8, EditOps.TableCellCommand.REMOVE_BOOKMARK, editor, start2, length, map));
    }
    ItemGroup result;
    if (0 == length) {
      result = deleteChars(start2, 1);
    } else {
      result = cloneRange(start2, length);
    }
    // The name alias is looked up first, then the id.
    for (int loop = alias.length; 0 < loop--;) {
      cursor.lookupElement(alias[loop], false, false);
    }
    return result;
  }

  public ItemGroup removeLink(int offset) {
    Hashtable map = new Hashtable();
    AnchorNode anchor = (AnchorNode) getChar(offset);
    Hashtable attributes = new Hashtable();
    AttributeSet attrs = anchor.getAttributes();
    for (Map.Entry entry : (Set<Map.Entry>) attrs.getMap().entrySet()) {
      Object member2 = entry.getValue();
      if (null != member2) {
        attributes.put(entry.getKey(), member2);
      }
    }
    map.put("linkattribute", attributes);
    Point point = DocumentUtils.findLinkPoint(offset, this);
    int start2 = point.x;
    int end = point.y;
    // Unlike removeBookmark, this always records the operation. Its length is end - start + 1, so a
    // link spanning 12 to 15 covers 4 positions.
    editor.getUndoHistory().add(EditOps.createCommand(8, EditOps.TableCellCommand.REMOVE_LINK, editor, start2, end - start2 + 1, map));
    String[] alias = {attrs.getProperty("id"), attrs.getProperty("name")};
    ItemGroup result = cloneRange(start2, end - start2 + 1);
    for (int loop = alias.length; 0 < loop--;) {
      cursor.lookupElement(alias[loop], false, false);
    }
    return result;
  }

  public ItemGroup insertColumns(int offset, int span, boolean expandSpan, boolean addAbove) throws Exception {
    // The sign of span gives the direction and its magnitude the number of insertions. A span of 0
    // or a position outside a table throws.
    boolean forward = 0 < span;
    TableGrid table = lookupRange(offset);
    if (table != null && 0 != span) {
      Selectable oldState = EditOps.createCommand(10, EditOps.TableEditCommand.INSERT_COLUMN, editor, offset, 0, table);
      editor.getUndoHistory().add(oldState);
      TableGrid.Cell anchor = table.getCellAt(offset);
      int row = table.getCellIndexAt(offset);
      // When expanding forward from a spanning cell, the index moves to the last column it spans.
      if (anchor.getColSpan() > 1 && forward && expandSpan) {
        row += anchor.getColSpan() - 1;
      }
      int count = Math.abs(span);
      // One more width than insertions is computed, so each pass takes a neighbouring pair. With a
      // count of 2, the passes use widths 1 and 2, then widths 0 and 1.
      String[] widths = table.computeColumnWidths(row, 1 + count);
      String[] selectedWidths = null == widths ? null : new String[2];
      int loop = count;
      while (0 < loop--) {
        if (null != widths) {
          selectedWidths[0] = widths[loop];
          selectedWidths[1] = widths[loop + 1];
        }
        ItemGroup modifications = table.insertCells(row, forward, addAbove, selectedWidths, expandSpan);
        editor.getEditorView().setDocumentFull(modifications, true, false, false);
      }
      ItemGroup modifications = new ItemGroup(table.getTopOffset(), table.getTableHeight(),
          table.getRowBounds(), ItemGroup.GROUP);
      editor.getEditor().refreshElement(table, false);
      // The recorded state drops its table reference once the table has been refreshed.
      oldState.setData((Object) null);
      return modifications;
    }
    throw new Exception();
  }

  public int anchor = 0;

  /**
   * Returns information about the editing location given by the selection.
   *
   * @param selection
   *          start (x) and length (y) of the selection
   * @return editing state
   */
  public ActionInfo getSelectionInfo(Point selection) {
    String source = editText(true, selection, 1L, false, null, null, null);
    // start is true when the selection begins a block, and end is true when the position just
    // after the selection begins one.
    boolean start = getCellAt(selection.x).getStart() == selection.x;
    boolean end = getCellAt(selection.x + selection.y).getStart() == selection.x + selection.y;
    CharacterNode character = null;
    TreeNode2 element = null;
    // The styled ancestor is looked up only when the selection ends before the last buffer
    // position.
    if ((getSize() - 1) > (selection.x + selection.y)) {
      element = (character = getChar(selection.x + selection.y)).getParent();
      while (null != element && !(element instanceof StyledElement)) {
        element = element.getParent();
      }
    }
    boolean rule = ((null != character) && (character instanceof HorizontalRuleElement));
    boolean item = (null != element && ((HtmlElement) element).isStructural());
    int depth = depthOf(selection.x + selection.y);
    // The root left by editText is kept. The character at the selection start is used only when
    // editText left none.
    if (null == rootNode) {
      rootNode = (HtmlElement) getChar(selection.x).getParent();
    }
    return new ActionInfo(source, pendingElements, start, end, depth, rootNode, currentPosition, rule, item, selection.y);
  }

  /**
   * Counts parent steps from the common ancestor of this block and the next one up to the head.
   * The result is 0 when the offset is out of range or that chain never reaches the head.
   */
  public int depthOf(int loffset) {
    int position = 0;
    if (getSize() > loffset) {
      Span block = getCellAt(loffset);
      TreeNode2 node;
      int end;
      Span next;
      if (null != block && null != (node = block.getParent()) && getSize() > (end = block.getEnd())
          && null != (next = getCellAt(end))) {
        TreeNode2 ancestor = node.commonAncestor(next.getParent());
        TreeNode2 header = context.getHead();
        while (ancestor != header) {
          if (null == ancestor) {
            return 0;
          }
          ancestor = ancestor.getParent();
          position++;
        }
      }
    }
    return position;
  }

  /**
   * Edit the text at the provided location.
   *
   * @param intact
   *          true to start without the previous command and text
   * @param location
   *          start (x) and length (y) of the range
   * @return edit result
   */
  public String editText(boolean intact, Point location, long size, boolean flag, String source, String name, String pad) {
    // Clearing the previous command and text must happen before HtmlWriter is built from them.
    if (intact) {
      lastCommand = "";
      lastText = "";
    }
    // Auto commit stays off while the edit runs and then takes the value HtmlWriter reports.
    autoCommit = false;
    HtmlWriter editor = new HtmlWriter(this.editor, lastCommand, lastText, this, context);
    editor.edit(intact, location, size, source, name, pad);
    autoCommit = editor.isAutoCommit();
    String result = editor.getResult();
    // Caret, pending elements and root are copied out before the edit object is released.
    caretNode = editor.getCaretNode();
    pendingElements = editor.pending;
    currentPosition = editor.caret;
    rootNode = editor.root;
    editor.release();
    return result;
  }

  private String moveBoundary(boolean forward, Point location, boolean flag, String text) {
    // position is the last index of the range. For x = 4 and y = 3 it is 6.
    int position = location.x + location.y - 1;
    String result = "";
    // Nothing is extended for an empty range at offset 0, or when moving backward from offset 0.
    if ((-1 == position) || (!forward && 0 == location.x)) {
      return result;
    }
    int offset2;
    int offset3;
    TreeNode2 inner;
    if (forward) {
      offset2 = 1;
      offset3 = position;
      position = location.x;
      inner = getChar(offset3).getParent().commonAncestor(getChar(offset3 + 1).getParent());
    } else {
      offset2 = -1;
      offset3 = location.x;
      inner = getChar(offset3).getParent().commonAncestor(getChar(offset3 - 1).getParent());
    }
    TreeNode2 bottom = getChar(position).getParent();
    TreeNode2 block = null;
    String name = ((HtmlElement) inner).getTagName();
    // The ancestor walk stops at the head or at a table cell, so the extension never leaves the
    // enclosing cell.
    while (inner != getDocumentTree().getHead() && !name.equals("td")) {
      if (!HtmlTag.isKnownTag(name) && (!bottom.isDescendant(inner) || flag)) {
        block = inner;
        // Each unknown element that qualifies replaces the previous match and advances the anchor
        // count, so the outermost one is kept.
        this.anchor++;
      }
      inner = inner.getParent();
      name = ((HtmlElement) inner).getTagName();
    }
    if (block == null) {
      return result;
    }
    int end = offset3 + offset2;
    TreeNode2 previous = block;
    int endOffset = getSize() - 1;
    // The scan runs from the boundary while characters stay inside the matched element. The last
    // buffer position is never included.
    for (; (0 <= end) && (end < endOffset); end += offset2) {
      TreeNode2 current = getChar(end).getParent();
      if (current != previous) {
        if (!current.contains(block)) {
          break;
        }
        previous = current;
      }
    }
    // The loop ends one step past the last matching character, so it is stepped back.
    end -= offset2;
    if (end >= location.x && end < location.x + location.y) {
      return result;
    }
    HtmlWriter editor = new HtmlWriter(this.editor, "", "", this, context);
    // The location is updated in place: a backward move lowers x to the new start, a forward move
    // grows y to the new end.
    if (!forward) {
      editor.edit(false, new Point(end, location.x - end), 1L, null, null, null);
      location.x = end;
    } else {
      end++;
      editor.edit(false, new Point(location.x + location.y, end - location.x - location.y), 1L, null, null, null);
      location.y = end - location.x;
    }
    result = editor.getResult();
    editor.release();
    return result;
  }

  /**
   * Convert the provided text with the previous command and characters.
   *
   * @param text
   */
  public String insertText(String text) {
    // Auto commit stays off during conversion and then takes the value HtmlWriter reports.
    autoCommit = false;
    HtmlWriter editor = new HtmlWriter(this.editor, lastCommand, lastText, this, context);
    String content = editor.convert(text);
    autoCommit = editor.isAutoCommit();
    editor.release();
    return content;
  }
    protected String label;

    /**
     * Adds rows to the table at <code>offset</code>, one for each step of
     * <code>count</code>; the sign of <code>count</code> gives the direction.
     *
     * @param offset     int
     * @param count      int
     * @param leaveAfter boolean
     * @return ItemGroup
     * @throws Exception if there is no table at <code>offset</code> or <code>count</code> is zero
     */
    public ItemGroup insertRows(int offset, int count, boolean leaveAfter) throws Exception {
        TableGrid gr = lookupRange(offset);
        if (null == gr || 0 == count) throw new Exception();

        // The undo edit is recorded before any row is added. A missing table or a zero count
        // throws first, so nothing is recorded then.
        Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.INSERT_ROW, editor, offset, 0, gr);
        editor.getUndoHistory().add(command);

        int rowIndex = gr.getRowIndexAt(offset);
        ItemGroup range = null;
        boolean forward = 0 < count;
        // The sign of count picks the direction and its size the number of steps. For example, -3
        // gives three steps with forward false.
        int steps = forward ? count : -count;
        for (; 0 < steps--;) {
            // hand the result of the previous step to the selection
            if (null != range) {
                // From the second step on, the range from the previous step is selected before the
                // next row is added.
                getSettings().getEditorView().setDocumentFull(range, true, false, false);
            }

            range = gr.insertRowAt(rowIndex, forward, leaveAfter);
            editor.getEditor().refreshElement(gr, false);
        }

        command.setData((Object) null);
        return range;
    }

    /**
     * Removes the columns of the given table that are named by the x values of
     * <code>points</code>, or the column at <code>offset</code> when there are
     * none.  Returns <code>null</code> when a cell of those columns is not free
     * to be taken.
     *
     * @param offset int
     * @param gr     TableGrid
     * @param points ArrayList
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteColumns(int offset, TableGrid gr, ArrayList points) throws Exception {
        int column = gr.getCellIndexAt(offset);
        int start, end;
        start = end = column;
        if (null != points && 0 < points.size()) {
            start = Integer.MAX_VALUE;
            // 1 + Integer.MAX_VALUE wraps to Integer.MIN_VALUE, so the first x read always raises
            // end and the loop leaves start and end at the smallest and largest x. For example, x
            // values 3, 1 and 2 give start 1 and end 3.
            end = 1 + Integer.MAX_VALUE;
            for (int index = points.size(); 0 < index--;) {
                int check = ((Point) points.get(index)).x;
                if (start > check) start = check;
                if (end < check) end = check;
            }
        }

        // first, check for screening
        int rows = gr.getRowCount();
        for (int index = 0; index < rows; index++) {
            TableGrid.Row row = gr.getRow(index);
            TableGrid.Cell cell;
            for (int cellIndex = start; end >= cellIndex; cellIndex++) {
                cell = row.cellAt(cellIndex);
                // Any cell of the chosen columns whose state is not 1 must have its owner's range
                // free. One that is not free aborts the whole call before the undo edit is
                // recorded, so a null return leaves both the table and the undo history untouched.
                if (1 != cell.getRowCount()) {
                    if (!isFreeRange(cell.getStartPosition(), cell.getSpanLength()))
                        return null;    // can't take the entire
                }
            }
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new Exception();
        }

        // The undo edit is added before the table changes, and its data is cleared once they are
        // done.
        Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.DELETE_COLUMN, editor, gr.getTopOffset(), 0, gr);
        editor.getUndoHistory().add(command);

        ItemGroup range = null;
        // A span that runs from column 0 to the last column removes the whole table range instead.
        // With 4 columns this happens for start 0 and end 3.
        if (0 == start && end + 1 == gr.getColumnCount()) {
            // the entire table will be taken
            range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
        } else {
            // Columns go from the highest index down, so the lower indices still to be visited
            // stay where they were when each column is collected.
            for (int index = end; start <= index; index--) {
                if (null != range) {
                    editor.getEditorView().setDocumentFull(range, true, false, false);
                }

                range = gr.collectColumn(index);
            }
        }

        // The table's style class is reapplied once, after all columns are done.
        editor.getEditor().refreshElement(gr, false);

        command.setData((Object) null);
        return range;
    }

    /**
     * Removes the rows of the given table that are named by the y values of
     * <code>points</code>, or the row at <code>offset</code> when there are
     * none.  Returns <code>null</code> when the rows may not be taken.
     *
     * @param offset int
     * @param gr     TableGrid
     * @param points ArrayList
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteRows(int offset, TableGrid gr, ArrayList points) throws Exception {
        int row = gr.getRowIndexAt(offset);
        int start, end;
        start = end = row;
        if (null != points && 0 < points.size()) {
            start = Integer.MAX_VALUE;
            // 1 + Integer.MAX_VALUE wraps to Integer.MIN_VALUE, so start and end end up as the
            // smallest and largest y in points. For example, y values 4 and 2 give start 2 and end
            // 4.
            end = 1 + Integer.MAX_VALUE;
            for (int index = points.size(); 0 < index--;) {
                int check = ((Point) points.get(index)).y;
                if (start > check) start = check;
                if (end < check) end = check;
            }
        }

        // make sure the rows are free to be taken
        int rowStart = gr.getRow(start).getStartColumn();
        // The span runs from the start column of the first chosen row to the end column of the
        // last chosen row. It serves as both the check range and the undo start.
        int length = gr.getRow(end).getEndColumn() - rowStart;
        DiffTracker selection = getDiffTracker();
        // The free-range check runs only when there is no selection or the selection does not
        // report the span as busy. A busy span skips the check and goes straight on to removal.
        if (null == selection || !selection.isBusy(rowStart, length, true, null)) {
            if (!isFreeRange(rowStart, length)) {
                return null;    // can't take the entire
            }
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new Exception();
        }

        Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.DELETE_ROW, editor, rowStart, 0, gr);
        editor.getUndoHistory().add(command);

        ItemGroup range = null;
        // Rows 0 through the last row cover the whole table, so the whole table range is removed
        // in one step.
        if (0 == start && end + 1 == gr.getRowCount()) {
            // the entire table will be taken
            range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
        } else {
            for (int index = end; start <= index; index--) {
                if (null != range) {
                    editor.getEditorView().setDocumentFull(range, true, false, false);
                }

                // a row that would leave the table empty takes the whole table
                if (isRedundantTable(gr.getRow(index).getOwner())) {
                    range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
                    break;
                } else
                    range = gr.deleteRow(index);
            }
        }
        editor.getEditor().refreshElement(gr, false);

        command.setData((Object) null);
        return range;
    }


    /**
     * Whether removing the given row would leave its table, or its only body,
     * without rows of that kind.
     *
     * @param tr HtmlElement
     * @return boolean
     */
    boolean isRedundantTable(HtmlElement tr) {
        String owner;
        owner = ((HtmlElement) tr.getParent()).getTagName();
        // The tag comparisons ignore case. A row directly under table counts as the last of its
        // kind when it is the only child, or when neither neighbour has the same tag name.
        if (owner.equalsIgnoreCase("table")) {
            if (((HtmlElement) tr.getParent()).getChildCount() == 1) {
                return true;
            } else if ((tr.previousSibling() == null ||
                    tr.previousSibling() != null && !((HtmlElement) tr.previousSibling()).getTagName().equalsIgnoreCase(tr.getTagName())) &&
                    (tr.nextSibling() == null ||
                            tr.nextSibling() != null && !((HtmlElement) tr.nextSibling()).getTagName().equalsIgnoreCase(tr.getTagName()))) {
                return true;
            }
        } else if (owner.equalsIgnoreCase("tbody")) {
            String tag = "tbody";
            HtmlElement body = (HtmlElement) tr.getParent();
            if (body.getChildCount() == 1 &&
                    (body.previousSibling() == null ||
                            body.previousSibling() != null && !((HtmlElement) body.previousSibling()).getTagName().equalsIgnoreCase(tag)) &&
                    (body.nextSibling() == null ||
                            body.nextSibling() != null && !((HtmlElement) body.nextSibling()).getTagName().equalsIgnoreCase(tag)
                    )) return true;
        }
        // Rows under any other parent, such as thead, never count as the last of their kind.
        return false;
    }

    /**
     * Removes the whole table at <code>offset</code> if its range is free to
     * be taken; otherwise returns <code>null</code>.
     *
     * @param offset int
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteTableAt(int offset) throws Exception {
        TableGrid gr = lookupRange(offset);
        // we will be manipulating the table
        if (null == gr) {
            throw new Exception();
        }
        int rowStart = gr.getTopOffset();

        // make sure the rows are free to be taken
        if (!isFreeRange(rowStart, gr.getTableHeight())) {
            return null;
        }

        Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.DELETE_TABLE, editor, rowStart, 0, gr);
        editor.getUndoHistory().add(command);

        ItemGroup range = deleteChars(gr.getTopOffset(), gr.getTableHeight());
        command.setData((Object) null);
        return range;
    }

    /**
     * Removes the whole range of the given table, without recording it.
     *
     * @param gr TableGrid
     * @return ItemGroup
     * @throws Exception
     */
    public ItemGroup deleteTable(TableGrid gr) throws Exception {
        int rowStart = gr.getTopOffset();
        int length = 0;

        if (null == gr) {
            throw new Exception();
        }

        // The helper is created lazily the first time it is needed.
        if (null == helper) {
            helper = new DocumentDeleter(this);
        }

        return deleteChars(gr.getTopOffset(), gr.getTableHeight());
    }

    /**
     * Extracts the whole table at <code>offset</code> if its range is free to
     * be taken; otherwise returns <code>null</code>.
     *
     * @param offset int
     * @return ItemGroup
     */
    public ItemGroup extractTableAt(int offset) {
        TableGrid gr = lookupRange(offset);
        int rowStart = gr.getTopOffset();

        // make sure the rows are free to be taken
        if (!isFreeRange(rowStart, gr.getTableHeight())) {
            return null;
        }

        // we will be manipulating the table
        if (null == gr) {
            throw new IllegalArgumentException();
        }

        Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.DELETE_TABLE, editor, rowStart, 0, gr);
        editor.getUndoHistory().add(command);

        // Unlike deleteTableAt, this extracts the range rather than deleting it, though under the
        // same undo code 4.
        ItemGroup range = extractRange(gr.getTopOffset(), gr.getTableHeight());
        command.setData((Object) null);
        return range;
    }

    /**
     * Extracts the whole range of the given table, without recording it.
     *
     * @param gr TableGrid
     * @return ItemGroup
     */
    public ItemGroup extractTable(TableGrid gr) {
        int rowStart = gr.getTopOffset();

        if (null == gr) {
            throw new IllegalArgumentException();
        }

        if (null == helper) {
            helper = new DocumentDeleter(this);
        }
        return extractRange(gr.getTopOffset(), gr.getTableHeight());
    }

    /**
     * Get the associated elements according to CSS rules
     *
     * @param selection int
     * @return Vector
     */
    public Vector getSelectionTypes(int selection) {
        return getCompatibleNodes(selection, false, false);
    }

    /**
     * Collects the style selectors that fit the element at <code>pos</code>,
     * or the selected elements when the selection is longer than one.
     *
     * @param pos              int
     * @param goupOnly         boolean
     * @param respectSelection boolean
     * @return Vector
     */
    public Vector getCompatibleNodes(int pos, boolean goupOnly, boolean respectSelection) {

        TreeNode2 defaultFont = getChar(pos).getParent();

        Selector sr = null;
        if (defaultFont != null) {
            Rule rule = ((HtmlElement) defaultFont).getStyleRule();
            if (rule != null)
                sr = rule.getSelector();
        }

        // Grouped selectors are asked for only when more than one character is selected.
        boolean onlyGeneric = goupOnly && editor.getModel().getLineIndex() > 1;
        int pos1, size1;
        if (editor.getModel().getLineIndex() > 1 && !editor.getModel().isEmpty()) {
            pos1 = editor.getModel().getOffset();
            size1 = editor.getModel().getLineIndex();
            Span[] ranges = getCellRange(pos1, size1);
            // When the selection lies in one cell range, this collects the selectors of each
            // ancestor below the enclosing StyledElement whose extent matches the selection
            // exactly. The StyledElement's own selectors are always added.
            if (ranges.length == 1) {
                HtmlElement pn = (HtmlElement) getChar(pos).getParent();
                Vector possibles = new Vector();
                while (!(pn instanceof StyledElement)) {
                    if (coversRange(pn, pos, pos1, pos1 + size1))
                        possibles.addAll(editor.getStylesheet().getSelectorDescriptions(respectSelection, pn, false));
                    pn = (HtmlElement) pn.getParent();
                }
                possibles.addAll(editor.getStylesheet().getSelectorDescriptions(respectSelection, pn, false));
                return possibles;
            } else {
                boolean isMatch = true;
                String tagName0 = ((HtmlElement) ranges[0].getParent()).getTagName();
                // Every span must share the first span's tag name. One mismatch switches to the
                // grouped lookup on the element at pos.
                for (int i = 1; i < ranges.length; i++) {
                    String tagName = ((HtmlElement) ranges[i].getParent()).getTagName();
                    if (!tagName0.equals(tagName)) {
                        isMatch = false;
                        break;
                    }
                    tagName0 = tagName;
                }
                if (isMatch)
                    return editor.getStylesheet().getSelectorDescriptions(respectSelection, ranges[0].getParent(), false);
                else
                    onlyGeneric = true;    // mixed element types
            }
        }

        // An element with no style rule yields an empty Vector, whatever the selection is.
        if (sr == null)
            return new Vector();
        else
            return editor.getStylesheet().getSelectorDescriptions(respectSelection, defaultFont, onlyGeneric);
    }

    boolean coversRange(HtmlElement pn, int pos, int limit0, int limit1) {
        int pos0,
                pos1;

        pos0 = DocumentUtils.findPreviousOffset(pn, pos, this);
        pos1 = DocumentUtils.findNextOffset(pn, pos, this);

        // Both ends must match exactly; an element that only contains the range does not count.
        return pos0 == limit0 && limit1 == pos1;
    }

    /**
     * Returns the class selector of the element at <code>pos</code>, qualified
     * by its tag name when that form is among its selectors.
     */
    public String getQualifiedClass(int pos) {
        TreeNode2 defaultFont = getChar(pos).getParent();
        Vector possibles = getCompatibleNodes(pos, false, false);
        String className = ((HtmlElement) defaultFont).getAttributes().getProperty("class");
        if (className != null) {
            // A class "note" on a p gives "p.note", or "*.note" when that form is not among the
            // selectors. The result is null when there is no class attribute.
            className = ((HtmlElement) defaultFont).getTagName() + "." + ((HtmlElement) defaultFont).getAttributes().getProperty("class");
            if (!possibles.contains(className))
                className = "*." + ((HtmlElement) defaultFont).getAttributes().getProperty("class");
        }
        return className;
    }

    /**
     * @param pos The document position of the cursor
     * @return hashtable
     */
    public Hashtable getNodeAttributes(int pos) {
        Hashtable attributes = new Hashtable();
        if (getChar(pos) instanceof ElementItem) {
            ElementItem pn = ((ElementItem) getChar(pos));
            // A closing item is swapped for its partner, so the opening tag's attributes and name
            // are reported.
            if (!pn.isOpeningTag())
                pn = pn.getParentItem();
            attributes.put("attributes", pn.getAttributes());
            attributes.put("name", pn.getTagName());
        } else if (getChar(pos) instanceof ElementNode) {
            attributes.put("attributes", ((ElementNode) getChar(pos)).getAttributes());
            attributes.put("name", ((ElementNode) getChar(pos)).getXmlName());
        } else {
            // The map is copied, so changes to the returned table do not reach the element.
            attributes.put("attributes", new Hashtable(((HtmlElement) getChar(pos).getParent()).getAttributes().getMap()));
            attributes.put("name", ((HtmlElement) getChar(pos).getParent()).getTagName());
        }

        return attributes;
    }

    Rule parseBorderStyle(HtmlElement node) {
        Rule rule = null;
        CssHandler html = new CssHandler(editor, editor.getStylesheet());
        try {
            String inlineStyle = node.getAttributes().getProperty("style");
            // Mode 1 parses the inline style attribute. The result is null when there is none or
            // when parsing throws.
            if (inlineStyle != null)
                rule = html.parseByMode(inlineStyle, (byte) 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rule;

    }

    /**
     * @param pos
     * @param attributes The new attributes
     */
    public ItemGroup applyAttributes(int pos, Hashtable attributes) {
        CharacterNode node = getChar(pos);
        if (node instanceof ElementItem) {
            ((ElementItem) node).setAttributes((Hashtable) attributes.get("attributes"));
            ((ElementItem) node).clearIcons();
        } else if (node instanceof ElementNode) {
            ((ElementNode) node).setAttributes((Hashtable) attributes.get("attributes"));
        } else
            try {
                ((HtmlElement) node.getParent()).getAttributes().setAttributes((Hashtable) attributes.get("attributes"));
            } catch (Exception e) {
            }
        // After the attributes change, the style declaration is rebuilt from the style attribute,
        // which may yield null, and the styles are applied again.
        Rule rule = parseBorderStyle((HtmlElement) node.getParent());
        ((HtmlElement) node.getParent()).setRule(rule);
        DocumentUtils.applyStyleRecursive(((HtmlElement) node.getParent()), context.getIds(), context.getNames(), editor);

        // Create the itemgroup
        int pos0 = 0, pos1 = 0;
        pos0 = pos;
        pos1 = 1;
        // An empty tag covers a single position, so pos and a length of 1 stand.
        if ((node instanceof EditSurface) && ((EditSurface) node).isEmptyTag()) {
            // a single position
        } else if ((node instanceof EditSurface) && ((EditSurface) node).isOpeningTag()) {
            pos0 = pos;
            if (node instanceof ElementItem) {
                // An opening tag spans up to its partner. The length is the partner's index minus
                // pos.
                pos1 = indexOf(((ElementItem) node).getParentItem()) - pos0;
                ((ElementItem) node).getParentItem().clearIcons();
            } else
                pos1 = indexOf(((ElementNode) node).getMatch()) - pos0;
        } else if ((node instanceof EditSurface) && !((EditSurface) node).isOpeningTag()) {
            // For a closing tag the range starts at the opening partner and runs up to pos.
            pos1 = 0;
            if (node instanceof ElementItem) {
                pos0 = indexOf(((ElementItem) node).getParentItem());
                pos1 = pos - pos0;
                ((ElementItem) node).getParentItem().clearIcons();
            } else {
                pos0 = indexOf(((ElementNode) node).getMatch());
                pos1 = pos - pos0;
            }
        } else {
            HtmlElement pn = ((HtmlElement) getChar(pos).getParent());
            if (getChar(pos) instanceof ImageElement && pn.isLeaf() && pn.getTagName().equals("img")) {
                int width = 0, height = 0;
                ImageElement img = ((ImageElement) getChar(pos));
                Image I = img.getImage();
                width = img.getIndent();
                height = img.getLineSpacing();
                if (width <= 0)
                    width = I.getWidth(null);
                if (height <= 0)
                    height = I.getHeight(null);

                try {
                    String sw = (String) ((Hashtable) attributes.get("attributes")).get("width");
                    int iw = sw != null && sw.length() != 0 ? Integer.parseInt(sw) : -1;
                    String sh = (String) ((Hashtable) attributes.get("attributes")).get("height");
                    int ih = sh != null && sh.length() != 0 ? Integer.parseInt(sh) : -1;
                    // an unchanged size falls back to the image's own attribute
                    if (iw == width) {
                        sw = img.getProperty("width");
                        iw = sw != null && sw.length() != 0 ? Integer.parseInt(sw) : -1;
                    }
                    if (ih == height) {
                        sh = img.getProperty("height");
                        ih = sh != null && sh.length() != 0 ? Integer.parseInt(sh) : -1;
                    }
                    String sb = (String) ((Hashtable) attributes.get("attributes")).get("border");
                    // -1 marks a border that was not given or was empty; an empty align becomes
                    // null below.
                    int border = sb != null && sb.length() != 0 ? Integer.parseInt(sb) : -1;
                    String salign = (String) ((Hashtable) attributes.get("attributes")).get("align");
                    if (salign != null && 0 >= salign.length())
                        salign = null;

                    Selectable command = null;
                    // An image is changed by removing its single position and inserting a new
                    // image at the same spot, not by editing it in place.
                    ItemGroup selection = deleteChars(pos, 1);
                    editor.getEditorView().setDocumentFull(selection, true, false, false);
                    // Refresh is turned off while the image is swapped and turned back on after
                    // the caret update.
                    editor.setRefreshEnabled(false);
                    ItemGroup newRange = insertImage(pos, null, (String) ((Hashtable) attributes.get("attributes")).get("src"),
                            iw, ih, (String) ((Hashtable) attributes.get("attributes")).get("alt"),
                            border, salign);
                    editor.getEditorView().setDocumentFull(newRange, true, false, false);
                    com.dallator.eop.editor.ScrollControl element = editor.getEditorView().getCaretPainter();
                    if (element != null) {
                        element.setVisible(true);
                    }
                    editor.getEditorView().setDocumentFull(newRange, false, true, true);
                    editor.getModel().clearSelection();
                    editor.setRefreshEnabled(true);
                } catch (Exception e) {
                }

                // The image path always returns null, not a range.
                return null;
            }

            // walk back over the characters inside the element
            for (pos0 = pos; 0 < pos0
                    && (getChar(pos0 - 1).getParent() == pn || getChar(pos0 - 1).getParent().isDescendant(pn)); pos0--) {
            }
            // walk forward over the characters inside the element
            int end;
            for (end = pos; end < getSize()
                    && (getChar(end).getParent() == pn || getChar(end).getParent().isDescendant(pn)); end++) {
            }
            // This is the length from pos0 to the first position after the element. Together with
            // pos0 it forms the range returned below.
            pos1 = end - pos0;
        }
        return new ItemGroup(pos0, pos1, getCellRange(pos0, pos1), ItemGroup.INTERMEDIATE);
    }

    /**
     * Get the list information at the given position, or null when it is not
     * in a list
     *
     * @param pos
     * @return Hashtable
     */
    public Hashtable getListInfo(int pos) {
        Hashtable listInfo = null;
        try {
            Span settings = getGridItem(pos);
            com.dallator.eop.editor.formatting.HtmlTokens.ListStyle mode = settings.getListStyle();
            boolean ordered;
            // whether the list is ordered; it is used for listOrdered below.
            if ((ordered = com.dallator.eop.editor.formatting.HtmlTokens.ListStyle.orderedList.equals(mode)) || com.dallator.eop.editor.formatting.HtmlTokens.ListStyle.unorderedList.equals(mode)) {

                HtmlElement element = (HtmlElement) settings.getParent();
                // a list item that holds no table
                HtmlElement item = element.findAncestor("li", null, true, null);
                if (null != item) {
                    HtmlElement table = element.findAncestor("table", null, true, item);
                    if (null == table) {
                        listInfo = new Hashtable();
                        listInfo.put("listOrdered", ordered ? Boolean.TRUE : Boolean.FALSE);
                        // The attribute maps are copied, so the caller can change them without
                        // touching the elements.
                        listInfo.put("itemAttributes", new HashMap(item.getAttributes().getMap()));
                        HtmlElement list = (HtmlElement) item.getParent();
                        listInfo.put("listAttributes", new HashMap(list.getAttributes().getMap()));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the list counts as no list information.
            listInfo = null;
        }
        return listInfo;
    }

    public Hashtable getCommentAttributes(int pos) {
        Hashtable attributes = new Hashtable();
        CharacterNode node = getChar(pos);
        if ((node instanceof ElementNode) && com.dallator.eop.editor.html.SpecialNode.TYPE_COMMENT == ((ElementNode) node).getChangeType()) {
            ElementNode coment = (ElementNode) node;
            attributes.put("comment", coment.getChangeText());
        }

        return attributes;
    }

    public void setCommentAttributes(int pos, Hashtable attributes) {
        CharacterNode node = getChar(pos);
        if ((node instanceof ElementNode) && com.dallator.eop.editor.html.SpecialNode.TYPE_COMMENT == ((ElementNode) node).getChangeType()) {
            ElementNode comment = (ElementNode) node;
            comment.setChangeText((String) attributes.get("comment"));
        }
    }

    public Hashtable getLinkAttributes(int pos) {
        AnchorNode link = (AnchorNode) getChar(pos);
        AttributeSet attributes = link.getAttributes();
        return new Hashtable(attributes.getMap());
    }

    public ItemGroup setBookmarkAttributes(int pos, Hashtable attributes) {
        AnchorNode link = (AnchorNode) getChar(pos);
        String tag = link.getHref();
        String name = (String) attributes.get("id");
        if (TextUtil.isEmpty(name))
            name = (String) attributes.get("name");
        Hashtable ld;
        Hashtable attributeSet;
        ItemGroup setLink_s = null;
        int first,
                end;
        String[] keys;

        ld = new Hashtable();     // for undo
        attributeSet = new Hashtable();
        AttributeSet linkAttrs = link.getAttributes();
        // The old id and name are kept before the attributes are cleared, so the cursor can update
        // those names afterwards.
        keys = new String[]{linkAttrs.getProperty("id"), linkAttrs.getProperty("name")};
        for (Map.Entry es : (Set<Map.Entry>) linkAttrs.getMap().entrySet()) {
            Object er = es.getValue();
            if (null != er) attributeSet.put(es.getKey(), er);
        }
        ld.put("linkattribute", attributeSet);
        DocumentUtils.findLinkPoint(pos, this);
        first = end = pos;

        // With neither a name nor a link target the bookmark at pos is removed instead, and no
        // EDIT_BOOKMARK edit is recorded.
        if (TextUtil.isEmpty(name) && TextUtil.isEmpty(tag)) {
            return removeBookmark(first);
        }

        Selectable command = EditOps.createCommand(8, EditOps.TableCellCommand.EDIT_BOOKMARK, editor, pos, 1, ld);
        editor.getUndoHistory().add(command);


        // Clearing first means that an attribute missing from the new table, or given as empty,
        // ends up removed.
        AttributeSet.clear(linkAttrs);            // clear link attributes
        link = (AnchorNode) getChar(first);

        HtmlElement pn = (HtmlElement) link.getParent();

        boolean mixedAttrib = false;
        for (Enumeration attributeNames = attributes.keys(); attributeNames.hasMoreElements(); ) {
            String attribute = (String) attributeNames.nextElement();
            if (attribute.equals("style") || attribute.equals("class"))
                mixedAttrib = true;

            // Only attributes allowed for "a" are set, and empty values are skipped.
            if (getAllowedChildren("a").contains(attribute)) {
                if (((String) attributes.get(attribute)).length() != 0)
                    pn.getAttributes().setProperty(attribute, (String) attributes.get(attribute));
            } else {
                System.out.println(attribute + " attribute is not allowed for a element");
            }
        }

        for (int index = keys.length; 0 < index--;)
            cursor.lookupElement(keys[index], false, false);
        // A style or class change needs the styles applied again; otherwise only the element is
        // updated.
        if (mixedAttrib)
            DocumentUtils.applyStyleRecursive(((HtmlElement) link.getParent()), context.getIds(), context.getNames(), editor);
        else
            cursor.addElement(pn, false);
        AnchorNode.setAnchorRange(this, link, first, end);
        return setLink_s;
    }

    public Hashtable getImageAttributes(int pos) {
        int width = 0, height = 0;
        Hashtable attributes = new Hashtable();
        PageSettings img = (PageSettings) getChar(pos);
        attributes.put("src", img.getAuthor());
        Image I = img.getBuffer();
        width = img.getIndent();
        height = img.getLineSpacing();
        // A width or height that is not positive falls back to the loaded image. AWT returns -1
        // while it is still unknown.
        if (width <= 0)
            width = I.getWidth(null);
        if (height <= 0)
            height = I.getHeight(null);
        attributes.put("width", String.valueOf(width));
        attributes.put("height", String.valueOf(height));
        AttributeSet props = img.getStyleSheet();
        Set s = props.getMap().keySet();
        for (String att : (Set<String>) s) {
            // src, width and height are set above, so they are skipped here to keep the computed
            // size.
            if (!att.equals("src") && !att.equals("width") && !att.equals("height"))
                attributes.put(att, img.getProperty(att));
        }

        return attributes;
    }

    public Hashtable getSpanAttributes(int pos) {
        AnchorNode link = (AnchorNode) getChar(pos);
        AttributeSet attributes = link.getAttributes();
        return new Hashtable(attributes.getMap());
    }

    public ItemGroup setLinkHref(int pos, Hashtable attributes) {
        Hashtable ld;
        Hashtable rh;

        ld = new Hashtable();     // for undo
        String href = (String) attributes.get("href");
        AnchorNode linkElement = (AnchorNode) getChar(pos);
        String tag = linkElement.getHref();

        rh = new Hashtable();
        AttributeSet linkAttrs = linkElement.getAttributes();
        for (Map.Entry es : (Set<Map.Entry>) linkAttrs.getMap().entrySet()) {
            Object er = es.getValue();
            if (null != er) rh.put(es.getKey(), er);
        }
        ld.put("linkattribute", rh);

        Point first = DocumentUtils.findLinkPoint(pos, this);
        int pos0 = first.x;
        int size0 = first.y;

        CharacterNode node = getChar(pos);
        AnchorNode link = (AnchorNode) node;
        ItemGroup setLink_s = null;
        // An empty href on a plain anchor without a target returns null. With a target, the link
        // over its range is removed and recorded as undo code 7.
        if (href == null || href.length() == 0) {
            if (tag == null) {
                return null;
            } else {
                // remove the link, recording the action for undo
                Selectable command = EditOps.createCommand(8, EditOps.TableCellCommand.REMOVE_LINK, editor, pos0, size0 - pos0 + 1, ld);
                editor.getUndoHistory().add(command);
                return cloneRange(pos0, size0 - pos0 + 1);
            }
        }
        // Setting the href is recorded as undo code 4, before the old attributes are cleared.
        Selectable command = EditOps.createCommand(8, EditOps.TableCellCommand.EDIT_LINK, editor, pos0, size0 - pos0 + 1, ld);
        editor.getUndoHistory().add(command);
        AttributeSet.clear(linkAttrs);
        boolean mixedAttrib = false;
        for (Enumeration attributeNames = attributes.keys(); attributeNames.hasMoreElements(); ) {
            String attribute = (String) attributeNames.nextElement();
            if (attribute.equals("style") || attribute.equals("class"))
                mixedAttrib = true;

            if (getAllowedChildren("a").contains(attribute)) {
                if (((String) attributes.get(attribute)).length() != 0)
                    link.setAttribute(attribute, (String) attributes.get(attribute));
            } else {
                System.out.println(attribute + " attribute is not allowed for a element");
            }
        }
        if (mixedAttrib)
            DocumentUtils.applyStyleRecursive(((HtmlElement) link.getParent()), context.getIds(), context.getNames(), editor);
        AnchorNode.setAnchorRange(this, link, pos0, size0);
        return setLink_s;
    }

    public Hashtable getAttributesAt(int p) {
        Hashtable memo = new Hashtable();
        TagContext link = (TagContext) getChar(p);
        Set s = link.getStyleSheet().getMap().keySet();
        for (String att : (Set<String>) s) {
            memo.put(att, link.getProperty(att));
        }

        return memo;
    }

	/**
	 * Create new command for horizontal rule element at the given offset and execute it.
	 * Update properties of the hr element on document model.
	 *
	 * @param offset offset of the hr
	 * @param attributes attributes for the hr to be set
	 * @return the changed range, or null if the hr cannot be changed.
	 */
	public ItemGroup setHrAttributes(int offset, Hashtable attributes) {
		// null tells the caller the hr at this offset may not be changed; nothing is recorded.
		if (!canRemove(offset, 1, false)) {
			return null;
		}
		// store old attributes
		Hashtable old = new Hashtable();
		HorizontalRuleElement hr = (HorizontalRuleElement) getChar(offset);
		// Snapshot every current style-sheet property before the command runs, so the command
		// receives the values as they were.
		for (java.util.Iterator it = hr.getStyleSheet().getMap().keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			old.put(key, hr.getProperty(key));
		}
		editor.getUndoHistory().add(EditOps.createCommand(13, 2, editor, offset, 1, old));

		boolean needApplyStyle = false;
		if (!attributes.isEmpty()) {
			// Removes entries from the caller's table that are not allowed for hr or have an empty
			// value. The map is changed in place, and what is left replaces every property, so an
			// emptied or left-out attribute is removed from the rule.
			for (java.util.Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry attr = (Map.Entry) it.next();
				String key = (String) attr.getKey();
				if (hasAttribute("hr", key)) {
					if (0 < ((String) attr.getValue()).length()) {
						// A change to style, class or id requires the parent's styles to be
						// recomputed, not just the hr's properties.
						if (!needApplyStyle && (key.equals("style") || key.equals("class") || key.equals("id"))) {
							needApplyStyle = true;
						}
						continue;
					}
				} else {
					System.out.println(key + " attribute is not allowed for hr element");
				}
				it.remove();
			}
		}
		hr.setProperties(attributes);
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive((HtmlElement)hr.getParent(), context.getIds(), context.getNames(), editor);
		}
		return new ItemGroup(offset, 1, getCellRange(offset, 1), ItemGroup.GROUP);
	}

	public Hashtable getTableAttributes(TableGrid table) {
		return table.collectCellAttributes(editor.getModel().getLines(), editor.getModel().getFlags());
	}

	/**
	 * Reads a span entry stored as a Vector of [value, apply flag].
	 */
	private int getIntAttribute(String key, Hashtable attributes) {
		int value = 1;
		Object span = null;
		//get span attribute
		if ((attributes.get(key) instanceof java.util.Vector) && Boolean.TRUE.equals(((java.util.Vector)attributes.get(key)).get(1))) {
			span = ((java.util.Vector)attributes.get(key)).get(0);
			if (span instanceof String) {
				try {
					// Parsed spans are clamped to at least 1: "0" or "-2" give 1, and "3" gives 3.
					// A non-number, a missing entry or an unset flag also gives 1.
					value = Math.max(1, Integer.parseInt((String) span));
				} catch (NumberFormatException ex) {
				}
			}
		}
		return value;
	}

	public ItemGroup setCellAttributes(TableGrid table, int offset, java.util.Vector headerAttribute, Hashtable attributes) {
		Selectable command;
		java.util.List cellList = null;
		if (table == null) {
			table = lookupRange(offset);
		} else {
			cellList = editor.getModel().getLines();
		}
		int cellOffset = -1;
		int cellLength = -1;
		//get column span attribute
		int colSpanVal = getIntAttribute("colspan", attributes);
		int rowSpanVal = getIntAttribute("rowspan", attributes);
		boolean applySpan = false;
		// The multi-cell path runs only for an explicit table with more than one selected point.
		// Each point holds the column in x and the row in y.
		if ((cellList != null) && (cellList.size()>1)) {
			//initialize command for attribute modification
			command = EditOps.createCommand(10, EditOps.TableEditCommand.CELL_PROPERTIES, editor, table.getTopOffset(), table.getTableHeight(), null);
			editor.getUndoHistory().add(command);
			TableGrid.Cell lastCell = null;
			for (int i=0;i<cellList.size();i++) {
				Point point = (Point)cellList.get(i);
				TableGrid.Cell cell = table.getRow(point.y).cellAt(point.x);
				// Cells in merge state 1 are skipped for both the span check and the attribute
				// changes.
				if (cell.getRowCount() != 1) {
					if (!applySpan) {
						// Once any cell's span differs from the requested span, the flag stays
						// set. Spans of 0 or less count as 1, so a cell with colspan 0 and a
						// request of 1 does not trigger respanning.
						applySpan = (rowSpanVal!=Math.max(1,cell.getRowSpan()) || colSpanVal!=Math.max(1,cell.getColSpan()));
					}
					applyCellAttributes(cell,headerAttribute,attributes);
					if (cellOffset == -1) {
						cellOffset = cell.getStartPosition();
					}
					lastCell = cell;
				}
			}
			// The range runs from the first applied cell's start to the last applied cell's end,
			// so it relies on the selected points being in document order.
			cellLength = lastCell.getEndPosition() - cellOffset;
		} else { //single cell
			//nesting depth of the table
			int cellDepth = DocumentUtils.countNestedTables(table);
			TableGrid.Cell cell = table.getCellAt(offset);
			cellOffset = cell.getStartPosition();
			cellLength = cell.getEndPosition() - cellOffset;
			applySpan = (rowSpanVal!=Math.max(1,cell.getRowSpan()) || colSpanVal!=Math.max(1,cell.getColSpan()));
			if (applySpan) {
				// When spans change, the command covers the whole cell range. Otherwise it holds
				// the cell and its nesting depth with length 0.
				command = EditOps.createCommand(10, EditOps.TableEditCommand.CELL_PROPERTIES, editor, cellOffset, cellLength, null);
			} else {
				java.util.List ref = new java.util.ArrayList(2);
				ref.add(cell);
				ref.add(new Integer(cellDepth));
				command = EditOps.createCommand(10, EditOps.TableEditCommand.CELL_PROPERTIES, editor, offset, 0, ref);
			}
			//initialize command for attribute modification
			editor.getUndoHistory().add(command);
			applyCellAttributes(cell,headerAttribute,attributes);
		}
		//release command reference
		command.setData(null);
		// Spans are rebuilt only after all attributes are applied, and removeSpanned runs before
		// fillSpans.
		if (applySpan) {
			table.removeSpanned();
			table.fillSpans();
		}
		editor.setColors((Vector)attributes.get("customcolor"));
		return new ItemGroup(cellOffset, cellLength, getCellRange(cellOffset, cellLength), ItemGroup.INTERMEDIATE);
	}

	private void applyCellAttributes(TableGrid.Cell cell, java.util.Vector headerAttribute, Hashtable attributes) {
		boolean needApplyStyle = false;
		// Attributes are written before the tag name changes and before the recursive style run,
		// so the regenerated style sees them.
		cell.reset();
		//set cell's table attributes before regeneration of tr/td/th's style
		for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
			String attr = (String)e.nextElement();
			if (attr.equals("style") || attr.equals("class")) {
				// record applying stylesheet flag
				needApplyStyle = true;
			}
			if (attributes.get(attr) != null) {
				java.util.Vector setAttr = (java.util.Vector)attributes.get(attr);
				// The apply flag is compared by reference, so only the Boolean.TRUE instance marks
				// an entry as applied. Any other value, including FALSE, leaves the cell attribute
				// untouched.
				boolean applyCell = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
				if (applyCell) {
					String attribValue = (String)setAttr.elementAt(0);
					// A null or empty value removes the attribute rather than setting it to an
					// empty string.
					if ((attribValue == null) || (attribValue.length()==0)) {
						cell.setAttribute(attr,null);
					} else {
						cell.setAttribute(attr,attribValue);
					}
				}
			}
		}

		//set cell header attribute before regeneration of tr/td/th's style
		if ((headerAttribute!=null) && (Boolean)headerAttribute.elementAt(1)) {
			if (((String)headerAttribute.elementAt(0)).equals("true")) {
				cell.getParentElement().setTagName("th");
				cell.getParentElement().applyStyles(context.getIds(), context.getNames(), editor);
				cell.setColumnSpan(1);
			} else {
				cell.getParentElement().setTagName("td");
				cell.getParentElement().applyStyles(context.getIds(), context.getNames(), editor);
				cell.setColumnSpan(0);
			}
		}

		// apply specific style to cell element and descendant
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(cell.getParentElement(), context.getIds(), context.getNames(), editor);
		}
	}


	public Hashtable getCellAttributes(TableGrid table, int offset) {
		EditorModel model;
		// The section description is used only when the model is empty and its document node is
		// this table. Otherwise the attributes of the column at offset are returned.
		if (null != table && (model = editor.getModel()).isEmpty() && model.getDocumentNode(false) == table) {
			return table.collectCellAttributes(editor.getModel().getLines(), offset);
		}
		if (null == table) return null;
		return table.collectColumnAttributes(table.getCellIndexAt(offset));
	}


	/**
	 * The cells of the row (0) or of the column (1) at offset, as the controller's getCellAttributes
	 * asks; getCellsInLine walks the column for 0. Returns null when no table covers offset.
	 */
	public ArrayList getCellList(int offset, int length) {
		ArrayList cellList = null;
		TableGrid table = lookupRange(offset);
		if (null != table) {
			return table.getCellsInLine(offset, 0 == length ? 1 : 0);
		}
		return cellList;
	}

	public ItemGroup setColumnAttributes(Hashtable attr) {
		java.util.Map marks = editor.getModel().getBookmarks();
		if (marks == null) {
			return null;
		}
		// Depends on the bookmark entries "tablereference" (the table) and "col" (a list of
		// Integer column indexes). Returns null when there are no bookmarks.
		TableGrid table = (TableGrid)marks.get("tablereference");
		java.util.List cellList = (java.util.List)marks.get("col");
		Selectable command;
		java.util.List newList = new java.util.ArrayList(3);
		newList.add(table);
		newList.add(new Integer(DocumentUtils.countNestedTables(table)));
		// The command gets a read-only view of the model's lines, not a copy.
		newList.add(java.util.Collections.unmodifiableList(editor.getModel().getLines()));
		//initialize command for attribute modification
		command = EditOps.createCommand(10, EditOps.TableEditCommand.COLUMN_PROPERTIES, editor, table.getTopOffset(), 0, newList);
		editor.getUndoHistory().add(command);
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			if (attrName.equals("style") || attrName.equals("class")) {
				needApplyStyle = true;
			}
			if (attr.get(attrName) != null) {
				java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
				boolean applyCol = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
				if (applyCol) {
					for (int i = 0; i<cellList.size(); i++) {
						table.setColumnAttribute(((Integer)cellList.get(i)).intValue(),attrName,(String)setAttr.elementAt(0));
					}
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
		editor.setColors((Vector)attr.get("customcolor"));
		return item;
	}

	public ItemGroup setRowAttributes(Hashtable attr) {
		// Row edits read getMarks, where the "row" entry lists Integer row indexes.
		java.util.Map marks = editor.getModel().getMarks();
		if (marks == null) {
			return null;
		}
		TableGrid table = (TableGrid)marks.get("tablereference");
		java.util.List cellList = (java.util.List)marks.get("row");
		java.util.List newList;
		Object type;
		// A "tablerowgroup" change hands the table itself to the command. Other changes hand it
		// the table, its nesting depth and the lines.
		if (attr.containsKey("tablerowgroup")) {
			type = table;
		} else {
			newList = new java.util.ArrayList(3);
			newList.add(table);
			newList.add(new Integer(DocumentUtils.countNestedTables(table)));
			newList.add(java.util.Collections.unmodifiableList(editor.getModel().getLines()));
			type = newList;
		}
		Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.ROW_PROPERTIES, editor, editor.getModel().getFlags(), 0, type);
		//initialize command for attribute modification
		editor.getUndoHistory().add(command);
		// Only a command that holds the table itself keeps its reference for release at the end.
		// For the list form the local is dropped, so setData(null) is never called on it.
		if ( type != table ) {
			command = null;
		}
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			if (attrName.equals("style") || attrName.equals("class") || "tablerowgroup".equals(attrName)) {
				needApplyStyle = true;
			}
			if (attr.get(attrName) != null) {
				// A failing entry, such as one of the wrong type, is skipped so the remaining
				// attributes are still applied.
				try {
					java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
					boolean applyRow = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
					if (applyRow) {
						if ("tablerowgroup".equals(attrName)) {
							// Moves all listed rows into the section named by the value.
							table.moveRowsToSection(cellList, setAttr.elementAt(0));
						} else {
							for (int i = 0; i<cellList.size(); i++) {
								table.setRowAttribute(((Integer)cellList.get(i)).intValue(),attrName,(String)setAttr.elementAt(0));
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
		editor.setColors((Vector)attr.get("customcolor"));
		if (null != command) {
			command.setData(null);
		}
		return item;
	}

	public ItemGroup setColumnCellAttributes(TableGrid table, int offset, Hashtable attr) {
		if (table == null) {
			table = lookupRange(offset);
		}
		int colIndex = table.getCellIndexAt(offset);
		java.util.List cellList = new java.util.ArrayList(3);
		cellList.add(table);
		cellList.add(new Integer(DocumentUtils.countNestedTables(table)));
		int rowCount = table.getRowCount();
		java.util.List tempList = new java.util.ArrayList(rowCount);
		cellList.add(tempList);
		for (int i = 0; i<rowCount;i++) {
			// Only cells not in merge state 1 are listed, as Points of (column, row).
			if (1 != table.getRow(i).cellAt(colIndex).getRowCount()) {
				tempList.add(new Point(colIndex,i));
			}
		}
		editor.getUndoHistory().add(EditOps.createCommand(10, EditOps.TableEditCommand.COLUMN_PROPERTIES, editor, offset, 0, cellList));
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			// rowspan and colspan are not applied here
			if (!attrName.equalsIgnoreCase("rowspan") && !attrName.equalsIgnoreCase("colspan")) {
				if (attrName.equals("id") || attrName.equals("style") || attrName.equals("class")) {
					needApplyStyle = true;
				}
				if (attr.get(attrName) != null) {
					java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
					boolean applyCol = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
					if (applyCol) {
						table.setColumnAttribute(colIndex,attrName,(String)setAttr.elementAt(0));
					}
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.INTERMEDIATE);
		editor.setColors((Vector)attr.get("customcolor"));
		return item;
	}

	public Hashtable copyCellAttributes(final TableGrid table, int offset) {
		EditorModel model;
		if (null != table && (model = editor.getModel()).isEmpty() && model.getDocumentNode(false) == table) {
			return table.collectCellAttributes(editor.getModel().getLines(), offset);
		}
		TableGrid.Row selRow = table.getRow(table.getRowIndexAt(offset));
		// The clone is shallow. The caller can add or remove keys without touching the row, but
		// the values are shared.
		return (Hashtable)selRow.collectAttributes().clone();
	}

	public ItemGroup setRowCellAttributes(TableGrid table, int offset, Hashtable attr) {
		if (table == null) {
			table = lookupRange(offset);
		}
		TableGrid.Row row = table.findRowAt(offset);
		int rowIndex = table.indexOfRow(row);
		java.util.List rowList = null;
		Object type;
		if (attr.containsKey("tablerowgroup")) {
			type = table;
			rowList = new java.util.ArrayList(1);
			rowList.add(new Integer(rowIndex));
		} else {
			java.util.List cellList = new java.util.ArrayList(3);
			cellList.add(table);
			cellList.add(new Integer(DocumentUtils.countNestedTables(table)));
			int cellCount = row.size();
			java.util.List tempList = new java.util.ArrayList(cellCount);
			cellList.add(tempList);
			for (int i = 0; i<cellCount;i++) {
				if (1 != row.cellAt(i).getRowCount()) {
					tempList.add(new Point(i,rowIndex));
				}
			}
			type = cellList;
		}
		Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.ROW_PROPERTIES, editor, offset, 0, type);
		//initialize command for attribute modification
		editor.getUndoHistory().add(command);
		// Only a command that holds the table itself keeps its reference for release at the end.
		// For the list form the local is dropped.
		if ( type != table ) {
			command = null;
		}
		boolean needApplyStyle = false;
		for (Enumeration e = attr.keys(); e.hasMoreElements();) {
			String attrName = (String)e.nextElement();
			// rowspan and colspan are not applied here
			if (!attrName.equalsIgnoreCase("rowspan") && !attrName.equalsIgnoreCase("colspan")) {
				if (attrName.equals("id") || attrName.equals("style") || attrName.equals("class") || "tablerowgroup".equals(attrName)) {
					needApplyStyle = true;
				}
				if (attr.get(attrName) != null) {
					try {
						java.util.Vector setAttr = (java.util.Vector)attr.get(attrName);
						boolean applyRow = (Boolean)setAttr.elementAt(1) == Boolean.TRUE;
						if (applyRow) {
							if ("tablerowgroup".equals(attrName)) {
								table.moveRowsToSection(rowList, setAttr.elementAt(0));
							} else {
								table.setRowAttribute(rowIndex,attrName,(String)setAttr.elementAt(0));
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		if (needApplyStyle) {
			DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		}
		ItemGroup item =new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.INTERMEDIATE);
		editor.setColors((Vector)attr.get("customcolor"));
		if (null != command) {
			command.setData(null);
		}
		return item;
	}

	public Hashtable getAllAttributes(final TableGrid table) {
		Hashtable result = new Hashtable();
		for (java.util.Iterator iter = table.getAttributeSet().getMap().keySet().iterator(); iter.hasNext();) {
			String attr = (String)iter.next();
			result.put(attr, table.getTableAttribute(attr));
		}
		return result;
	}

	public Hashtable getAttributes(final TableGrid table) {
		return table.collectAllAttributes();
	}

	public ItemGroup setTableAttributes(TableGrid table, int offset, Hashtable attr) {
		if (table == null) {
			table = lookupRange(offset);
		}
		int tableDepth = DocumentUtils.countNestedTables(table);
		java.util.List tableRef = new java.util.ArrayList();
		tableRef.add(table);
		tableRef.add(new Integer(tableDepth));
		// The command is executed before refreshAttributes and before any change.
		editor.getUndoHistory().add(EditOps.createCommand(10, EditOps.TableEditCommand.TABLE_PROPERTIES, editor, offset, 0, tableRef));
		table.resetStyle();
		Hashtable tableAttr = (Hashtable) attr.get("tableAttributes");
		Hashtable cellAttr = (Hashtable) attr.get("cellAttributes");
		// Table attributes must be present. Cell attributes are optional, and the caption is
		// updated only when they are given.
		Collection allowedAttr = getAllowedChildren("table");
		String text;
		for (java.util.Iterator iter = tableAttr.entrySet().iterator(); iter.hasNext();) {
			Map.Entry attrEle = (Map.Entry) iter.next();
			String attrKey = (String) attrEle.getKey();
			if (allowedAttr.contains(attrKey)) {
				text = (String) attrEle.getValue();
				// Empty values are skipped, so they never clear an existing table attribute.
				if (0 < text.length()) {
					table.setTableAttribute(attrKey, text);
				}
			} else {
				System.out.println(attrKey + " attribute is not allowed for table element");
			}
		}
		if (null != cellAttr) {
			for (java.util.Iterator iter = cellAttr.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				String attrKey = (String) attrEle.getKey();
				java.util.Vector setAttr = (java.util.Vector)attrEle.getValue();
				if (setAttr.elementAt(1) == Boolean.TRUE) {
					Object value = setAttr.firstElement(); // string value
					table.setAttributeOnAllRows(attrKey, (null == value) ? null : (String) value);
				}
			}
			setCaption(table, offset, attr);
		}
		// The whole table is always restyled, whatever attributes changed.
		DocumentUtils.applyStyleRecursive(table.getTableNode(), context.getIds(), context.getNames(), editor);
		return new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
	}

	/**
	 * Sets the attributes of the row group (thead, tbody or tfoot) that holds the row at offset,
	 * recorded and restyled as setTableAttributes does.
	 */
	public ItemGroup setSectionGroup(int offset, Hashtable attr) {
		TableGrid table = lookupRange(offset);
		TableGrid.Row row;
		if (null == table || null == (row = table.findRowAt(offset))) {
			return null;
		}
		java.util.List tableRef = new java.util.ArrayList();
		tableRef.add(table);
		tableRef.add(new Integer(DocumentUtils.countNestedTables(table)));
		editor.getUndoHistory().add(EditOps.createCommand(10, EditOps.TableEditCommand.TABLE_PROPERTIES, editor, offset, 0, tableRef));
		HtmlElement section = (HtmlElement) row.getOwner().getParent();
		section.getAttributes().setAttributes(attr);
		DocumentUtils.applyStyleRecursive(section, context.getIds(), context.getNames(), editor);
		return new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
	}

	public ItemGroup setCaption(TableGrid table, int offset, Hashtable attr) {
		ItemGroup item = null;

		EditorSettings ed;
		// A negative offset adds a new caption when allowed. A command is recorded at the table
		// top, the caption text and attribute are cleared and swapped, and the later setText gets
		// no editor. Only this path returns a range; otherwise the result is null.
		if ((0 > offset) && editor.isChangeTracking()) {
			offset = table.getTopOffset();
			Span[] s = getCellRange(offset, 1);
			item = new ItemGroup(offset, 1, s, ItemGroup.GROUP);
			int tableDepth = DocumentUtils.countNestedTables(table);
			java.util.List tableRef = new java.util.ArrayList();
			tableRef.add(table);
			tableRef.add(new Integer(tableDepth));
			editor.getUndoHistory().add(EditOps.createCommand(10, EditOps.TableEditCommand.TABLE_PROPERTIES, editor, offset, 0, tableRef));
			table.setText((String)null, (EditorSettings)null);
			table.setAttribute((String)null, (String)null);
			table.swapTexts();
			ed = null;
		} else {
			ed = editor;
		}

		String text = (String) attr.get("caption");
		table.setText(text, ed);
		// A null caption removes the caption attribute. Otherwise captionalign may be a Map of
		// attributes or a single align value.
		if (null == text) {
			table.setAttribute((String)null, (String)null);
		} else {
			Object captionAlign = attr.get("captionalign");
			if (captionAlign instanceof Map) {
				table.setAttributes((Map) captionAlign);
			} else {
				table.setAttribute("align", (String) captionAlign);
			} 
		}
		return item;
	}

	public ItemGroup clearCells(TableGrid table, int offset) {
		int tableDepth = DocumentUtils.countNestedTables(table);
		java.util.List tableRef = new java.util.ArrayList();
		tableRef.add(table);
		tableRef.add(new Integer(tableDepth));
		editor.getUndoHistory().add(EditOps.createCommand(10, EditOps.TableEditCommand.TABLE_PROPERTIES, editor, offset, 0, tableRef));
		// The command is recorded before the contents are cleared.
		table.clearContents();
		table.setCleared(true);
		return new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP);
	}

	int moveCell(Span from, Span to) {
		// True when the source element is an hr. An hr source is never treated as left or top.
		boolean brRemoved = ((HtmlElement) from.getParent()).getTagName().equals("hr");
		boolean leftorTop = (from.getKind() == 1) && (from.getLevel() == 6) && !brRemoved;
		// For left or top moves, the removed character sits one before the source index; otherwise
		// it sits one before the target index.
		int offset = leftorTop? from.getStart() - 1: to.getStart() - 1;
		// Order matters here. The block moves and the target is detached before the character is
		// removed and later offsets are adjusted by 1. The blocks are relinked only for left or
		// top moves.
		blocks.joinParagraphs(from, to);
		blocks.removeParagraph(to);
		characters.removeAt(offset);
		blocks.deleteText(offset, 1);
		if ( leftorTop ) {
			blocks.copyAttributes(to, from);
		}
		return offset;
	}

	public ItemGroup splitCell(int offset, int spanSize, boolean vertical) {
		ItemGroup item = null;
		TableGrid table = lookupRange(offset);
		int rowIndex = table.getRowIndexAt(offset);
		int colIndex = table.getRow(rowIndex).indexOfCellAt(offset);
		//initialize command for attribute modification
		Selectable command = EditOps.createCommand(10, EditOps.TableEditCommand.SPLIT_CELL, editor, offset, 0, table);
		editor.getUndoHistory().add(command);
		if (vertical) {
			item = table.spanRows(new Point(colIndex, rowIndex), spanSize);
		} else {
			int textWidth = editor.getComponent().getSize().width;
			// Horizontal splits cap the width at the view width. For example, a table 1200 wide in
			// an 800 wide view is split using 800.
			int width = StyleImageUtil.parseLength(table.getWidth(), textWidth);
			if (width > textWidth) {
				width = textWidth;
			}
			item = table.spanCells(new Point(colIndex, rowIndex), spanSize, width);
		}
		editor.getEditor().refreshElement(table, false);
		//release command reference
		command.setData(null);
		return item;
	}

	/**
	 * Length is not used. Only an anchor at offset yields an element; otherwise the result is
	 * null.
	 */
	private HtmlElement getLinkElement(int offset, int length) {
		CharacterNode ce;
		HtmlElement link = null;
		if (((ce=getChar(offset)) instanceof AnchorNode)
				&& (null != (link = ((AnchorNode) ce).getAnchorElement()))) {
		}
		return link;
	}

	public ItemGroup[] setLink(int offset, int length, Hashtable atts, boolean namedLink) {
		Hashtable oldAtts = null;
		HtmlElement link = getLinkElement(offset, length);

		if (null != link) {
			Hashtable links = new Hashtable();
			// Old attributes with null values are left out of the snapshot.
			for (Iterator it = link.getAttributes().getMap().entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Object value = e.getValue();
				if (null != value) {
					links.put(e.getKey(), value);
				}
			}
			// store old linkattrs
			oldAtts = new Hashtable();
			oldAtts.put("linkattribute", links);
		}
		boolean isCursor = 0 == length;
		Selectable command = null;
		// A command is recorded before the change only for a non-named link that already exists or
		// is inserted at the cursor. Named links never record one here.
		if (!namedLink && (null != link || isCursor)) {
			command = EditOps.createCommand(8, EditOps.TableCellCommand.INSERT_BOOKMARK, editor, offset, length, oldAtts);
			editor.getUndoHistory().add(command);
		}
		
		// result[0] is set only for a cursor insertion, and result[1] only when a new link is
		// created. Either may be null.
		ItemGroup[] result = new ItemGroup[2];
		ItemGroup group = null;
		boolean addCaption = false;
		
		// handle insertion of a link on cursor
		if (isCursor) {
			// At the cursor a placeholder image is inserted first. The offset moves to it, and the
			// link then covers that one character.
			group = insertLinkedImage(offset, editor.getIcons().getAnchorIcon(), "icons/eb.gif", null, 0);
			offset = group.getIndex();
			result[0] = group;
			CharacterNode ce = getChar(offset);
			// set placeholder char
			ce.setChar('b');
			length = 1;
			if (editor.isChangeTracking()) {
				String ins = getDiffType((HtmlElement) ce.getParent());
				// The link is flagged as an insertion only when captions are allowed and the
				// parent has no diff type.
				addCaption = null == ins || 0 >= ins.length();
			}
		}

		if (!namedLink) {
			Collection allowedAttr = getAllowedChildren("a");
			// Removes every empty value and every attribute not allowed on a from the caller's
			// table. The insertion flag below is added after filtering, so it is always kept.
			for (java.util.Iterator iter = atts.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				if (0 < ((String) attrEle.getValue()).length()) {
					String attrKey = (String) attrEle.getKey();
					if (allowedAttr.contains(attrKey)) {
						continue;
					}
					System.out.println(attrKey + " attribute is not allowed for a element");
				}
				iter.remove();
			}
			// flag the link as an insertion
			if (addCaption) {
				atts.put("rodiff:insert", "true");
			}
		}

		link = getLinkElement(offset, length);
		if (null == link) {
			// no link below cursor, create a new one
			HtmlElement lnk = new HtmlElement("a");
			AttributeSet lat = lnk.getAttributes();
			for (java.util.Iterator iter = atts.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				lat.setProperty((String) attrEle.getKey(), (String) attrEle.getValue());
			}
			RangeEditor ree = new RangeEditor(this, lnk, null);
			Point s = null;
			Selectable scom = null;
			//check selection
			if (!namedLink && (null == command)) {
				s = new Point(offset, offset + length);
				ree.expandSelection(s);
				java.util.Hashtable ctx = new java.util.Hashtable();
				ctx.put("linkselection", s);
				scom = EditOps.createCommand(8, EditOps.TableCellCommand.INSERT_BOOKMARK, editor, offset, length, ctx);
			}
			group = updateRange(offset, length, ree);
			cursor.addElement(lnk, false);
			if (null != ree.getSelection() && null != scom) {
				// selection added to model
				editor.getUndoHistory().add(scom);
			}
			result[1] = group;
			editor.getModel().setOffset(offset);
		} else {
			// link exists, update attribs
			editor.getModel().setOffset(offset);
			AttributeSet lat = link.getAttributes();
			// An existing link has its attributes overwritten, but none are removed.
			for (java.util.Iterator iter = atts.entrySet().iterator(); iter.hasNext();) {
				Map.Entry attrEle = (Map.Entry) iter.next();
				String val = (String) attrEle.getValue();
				lat.setProperty((String) attrEle.getKey(), val);
			}
			DocumentUtils.applyStyleRecursive(link, context.getIds(), context.getNames(), editor);
		}
		return result;
	}

	private HeaderIndex headerIndex;

	// ------------------------------------------------------------------------
	// Hyperlinks Support
	// ------------------------------------------------------------------------

	public ItemGroup insertLink(int offset, int length, Hashtable attributes, boolean undoEdit) {
		String href = (String) attributes.get("href");
		String target = (String) attributes.get("target");
		int location = offset;
		Hashtable data = new Hashtable();
		Selectable undo = null;
		HtmlElement link = null;
		boolean markDelete = false;
		ItemGroup range = null;
		boolean modelChanged = editor.getModel().isModified();
		// A new inline anchor is inserted only when the model reports no modification and length
		// is zero or negative. Otherwise the given range is wrapped in a new a element.
		boolean newLink = !modelChanged && length <= 0;

		// no selection, regular inline anchor
		if (newLink) {
			// With undoEdit set, no history entry is recorded for this insert.
			if (!undoEdit) {
				undo = EditOps.createCommand(8, EditOps.TableCellCommand.INSERT_LINK, editor, location, 0, data);
				editor.getUndoHistory().add(undo);
			}
			range = insertLink(com.dallator.eop.editor.DocumentEditor.escapeText(href), href, target, location);

			// look for new item
			CharacterNode node = getChar(location);
			if (node instanceof AnchorNode) {
				AnchorNode link2 = (AnchorNode) node;
				link = link2.getAnchorElement();
				if (editor.isChangeTracking()) {
					String diffType = getDiffType(link);
					// markDelete is set when the new link lies inside no ins or del change, so it
					// gets flagged with rodiff:insert below.
					markDelete = null == diffType || 0 >= diffType.length();
				}
			}
		}

		if (!undoEdit) {
			// gets valid attribs for a tag:
			Collection validAtts = getAllowedChildren("a");

			// drop empty attributes and those not allowed for the a element
			Iterator itAtts = attributes.entrySet().iterator();
			// Modifies the caller's map: entries with empty values, and entries whose names are
			// absent from the allowed collection, are removed. Values must be Strings.
			while (itAtts.hasNext()) {
				Map.Entry me = (Map.Entry) itAtts.next();
				if (0 < ((String) me.getValue()).length()) {
					String attName = (String) me.getKey();
					if (!validAtts.contains(attName)) {
						System.out.println(attName + " attribute is not allowed for a element");
					} else {
						continue;
					}
				}
				itAtts.remove();
			}

			if (markDelete) {
				// Added after filtering, so the marker is never dropped by the allowed-name check.
				attributes.put("rodiff:insert", "true");
			}

		}

		if (!newLink) {
			// wrap the selected range in a new anchor
			link = new HtmlElement("a");
			AttributeSet aSet = link.getAttributes();
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry me = (Map.Entry) i.next();
				aSet.setProperty((String) me.getKey(), (String) me.getValue());
			}
			RangeEditor expandor = new RangeEditor(this, link, null);
			Selectable selection = null;
			if (!undoEdit && null == undo) {
				Point selectionRange = new Point(offset, offset + length);
				// The Point holds start and end, e.g. offset 5 and length 3 give (5, 8). It is
				// stored with the command after any expansion.
				expandor.expandSelection(selectionRange);
				Hashtable data2 = new Hashtable();
				data2.put("linkselection", selectionRange);
				selection = EditOps.createCommand(8, 2, editor, offset, length, data2);
			}

			range = updateRange(location, length, expandor);

			// push selection command on pending stack
			if (null != selection && null != expandor.getSelection()) {
				editor.getUndoHistory().withMerge().add(selection);
			}

			if (modelChanged) {
				editor.getModel().setOffset(location);
			}
		} else if (null != link) {
			// update link styles
			AttributeSet aSet = link.getAttributes();
			boolean updateStyles = false;
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry me = (Map.Entry) i.next();
				String attVal = (String) me.getValue();
				String attName = (String) me.getKey();
				// These attributes can change which style rules match the link, so styles are
				// reapplied to its subtree once, after all values are set.
				if (!updateStyles && (attName.equals("style") || attName.equals("class") || attName.equals("name") || attName.equals("id") || attName.startsWith("rodiff:"))) {
					updateStyles = true;
				}
				aSet.setProperty(attName, attVal);
			}
			if (updateStyles) {
				DocumentUtils.applyStyleRecursive(link, context.getIds(), context.getNames(), editor);
			}
		}

		return range;
	}

	// ------------------------------------------------------------------------
	// Table Cell Range support
	// ------------------------------------------------------------------------

	/**
	 * Inserts the range in offset order; a range overlapping the last one is not added
	 * @param range TableGrid
	 */
	protected void insertRange(TableGrid range) {
		if (!entries.isEmpty()) {
			int startMarker = range.getTopOffset();
			int endMarker = range.getBottomOffset();
			int insertPos = 0;
			int span1 = 0;
			int count1 = 0;
			boolean inserted = false;
			boolean appended = false;
			// Inserts before the first entry whose top offset is at or past the new bottom offset.
			// Example: with entries 0-10 and 20-30, a new 12-18 goes to index 1, since 18 <= 20.
			for (Enumeration e = entries.elements(); e.hasMoreElements();) {
				TableGrid current = (TableGrid) e.nextElement();
				span1 = current.getTopOffset();
				count1 = current.getBottomOffset();
				if (endMarker <= span1) {
					// insert before
					entries.insertElementAt(range, insertPos);
					inserted = true;
					break;
				}
				insertPos++;
			}
			// After a full pass, count1 holds the bottom of the last entry. The range is appended
			// only if it starts at or after that bottom, so a range overlapping the last entry is
			// left out.
			if (!inserted && count1 <= startMarker) {
				// append
				entries.addElement(range);
				appended = true;
			}
		} else {
			// append
			entries.addElement(range);
		}
	}

	/**
	 * Rebuilds the range list in offset order
	 */
	public void reindexRanges() {
		// insertRange reads and modifies entries, so the old contents are copied first and then
		// re-added one by one into the emptied list.
		Vector allEntries = (Vector) entries.clone();
		entries.removeAllElements();
		for (Enumeration e = allEntries.elements(); e.hasMoreElements();) {
			insertRange((TableGrid) e.nextElement());
		}
	}

	/**
	 * Verifies range existence
	 * @param pos Cursor offset in document
	 * @return Flag indicating that a table range exists at location
	 */
	public boolean hasRange(int pos) {
		return lookupRange(pos) != null;
	}

	/**
	 * Looks for range object at pos
	 * @param pos Cursor offset in document
	 * @return Instance of TableGrid at pos
	 */
	public TableGrid getRangeAt(int pos) {
		return findRangeForNode(getChar(pos).getParent());
	}

	/**
	 * Finds the range of the outermost table containing the node
	 * @param node Tree node within table tag
	 * @return Range of the outermost enclosing table, or of the node itself
	 */
	public TableGrid findRangeForNode(TreeNode2 node) throws NullPointerException {
		boolean directMatch = false;
		TreeNode2 child = node;
		if (null != child && 0 < entries.size()) {
			// The node must be an HtmlElement. A table node is matched from itself; any other node
			// first climbs to the nearest StyledElement.
			directMatch = "table".equals(((HtmlElement) child).getTagName());
			if (!directMatch) {
				while (!(child instanceof StyledElement)) {
					child = child.getParent();
				}
			}
			HtmlElement element = (HtmlElement) child;
			// Keeps climbing through enclosing tables so the outermost one wins. If no table is
			// found, the node itself is looked up.
			do {
				child = element;
				element = element.findAncestor("table", null, !directMatch, context.getHead());
				if (null == element) {
					break;
				}
				directMatch = true;
			} while (true);
		}
		return findRangeByNode(directMatch ? child : node);
	}

	private TableGrid findRangeByNode(TreeNode2 node) {
		if (0 < entries.size()) {
			// Searches newest first and matches by identity, so among duplicates the last added
			// range wins.
			for (int i = entries.size() - 1; i >= 0; i--) {
				TableGrid range2 = (TableGrid) entries.get(i);
				if (null != range2 && range2.getTableNode() == node) {
					return range2;
				}
			}
		}
		return null;
	}

	/**
	 * Collects all table-related items from document tree between parent and parent2 elements
	 * @param parent TreeNode2 Leaf tag for search path
	 * @param parent2 TreeNode2 Root tag for search path
	 * @param r ArrayList Optional result object to reuse
	 * @throws NullPointerException
	 * @return ArrayList, or null if parent == parent2 or parent is null
	 */
	public ArrayList collectNodes(TreeNode2 parent, TreeNode2 parent2, ArrayList r) throws NullPointerException {
		if (parent == parent2 || null == parent) {
			return null;
		}
		// A null root means the search runs up to the document head. A supplied list is cleared
		// and reused.
		if (null == parent2) {
			parent2 = context.getHead();
		}
		boolean make = null == r;
		if (make) {
			r = new ArrayList();
		} else {
			r.clear();
		}
		r = ((HtmlElement) parent).collectByTags(TableGrid.tableTags, true, parent2, r);
		return r;
	}

	/**
	 * Sequentially resolve each leaf to a range object, from top tag owner to table lowest
	 * @param nodes ArrayList Row of tag nodes
	 * @param range Selected row, cell or topmost table range to match lowest tag
	 * @return TableGrid
	 */
	public TableGrid resolveTableRange(ArrayList nodes, Object range) throws NullPointerException {
		// initialization
		TableGrid table2 = null;
		if (null != nodes) {
			if (0 >= nodes.size()) {
				return null;
			}
			boolean fail = false;
			TableGrid.Row row = null;
			TableGrid.Cell cell = null;
			// Step records the last resolved level: 0 none, 1 table, 2 row, 3 cell. A range of any
			// other type leaves it at 0.
			int step = 0;
			// setup temporary variable based on range data
			if (null != range) {
				if (range instanceof TableGrid.Cell) {
					cell = (TableGrid.Cell) range;
					step = 3;
				} else if (range instanceof TableGrid) {
					table2 = (TableGrid) range;
					step = 1;
				} else if (range instanceof TableGrid.Row) {
					row = (TableGrid.Row) range;
					step = 2;
				}
			}
			// iterate over matching path
			for (int i = nodes.size() - 1; i >= 0; i--) {
				HtmlElement node = (HtmlElement) nodes.get(i);
				fail = false;
				// retrieve range corresponding to focused node
				String tag = node.getTagName();
				if (1 == step && null != table2 && "tr".equals(tag)) {
					row = table2.findRowByBody(node);
					range = row;
					step = 2;
				} else if (2 == step && null != row && ("td".equals(tag) || "th".equals(tag))) {
					cell = row.findCellByNode(node);
					range = cell;
					step = 3;
				} else if ("table".equals(tag)) {
					if (0 == step) {
						table2 = findRangeByNode(node);
					} else if (3 == step && null != cell) {
						table2 = cell.findInnerTable(node);
					} else {
						fail = true;
					}
					range = table2;
					step = 1;
				} else {
					fail = true;
				}
				if (null == range || fail) {
					StringBuffer msg = new StringBuffer("Can't find " + node.toString() + " inside ");
					if (null == range) {
						msg.append("null");
					} else {
						switch (step) {
							case 1:
								msg.append(table2.toString());
								break;
							case 2:
								msg.append(row.toString());
								break;
							case 3:
								msg.append(cell.toString());
								break;
						}
					}
					throw new NullPointerException(msg.toString());
				} else {
					nodes.set(i, range);
				}
			}
		}
		// Returns the innermost table reached along the path, or null for a null or empty list.
		return table2;
	}

	/**
	 * Search for topmost range owner by focused tree node
	 * @param node TreeNode2 Cursor position in document
	 * @param range Object Optional matching owner to refine
	 * @param parent TreeNode2 Root parent node to start search up
	 * @param path ArrayList Optional array to reuse
	 * @return Object Topmost owner for offset node
	 */
	public Object resolveRangeOwner(TreeNode2 node, Object range, TreeNode2 parent, ArrayList path) throws NullPointerException {
		if (null == node) {
			return null;
		}
		if (null == parent) {
			parent = context.getHead();
			// Without an explicit parent, the search root is taken from the range's own node. A
			// range of any other type is ignored.
			if (null != range) {
				if (range instanceof TableGrid.Cell) {
					parent = ((TableGrid.Cell) range).getParentElement();
				} else if (range instanceof TableGrid.Row) {
					parent = ((TableGrid.Row) range).getOwner();
				} else if (range instanceof TableGrid) {
					parent = ((TableGrid) range).getTableNode();
				} else {
					range = null;
				}
			}
		}
		ArrayList tags;
		if (node != parent && node.isDescendant(parent) && null != (tags = collectNodes(node, parent, path))) {
			resolveTableRange(tags, range);
			// Index 0 holds the resolved owner nearest the leaf node. A caller-supplied path is
			// left filled; an internal one is cleared.
			Object owner = tags.get(0);
			if (null == path) {
				tags.clear();
			}
			return owner;
		}
		return null;
	}

	/**
	 * Resolves the table path at the offset
	 * @param offset Offset from Document Start
	 * @return Array of path nodes from top table tag to leaf
	 */
	public final ArrayList getRangeNodes(int offset) throws Exception {
		ArrayList nodes = null;
		try {
			TreeNode2 start = getChar(offset).getParent();
			nodes = collectNodes(start, null, null);
			resolveTableRange(nodes, null);
			return nodes;
		} catch (IndexOutOfBoundsException ie) {
			return null;
		} catch (Exception e) {
			if (null != nodes) {
				nodes.clear();
			}
			throw e;
		}
	}

	/**
	 * Resolve table layout containing the offset node
	 * @param offset int Offset in document
	 * @return TableGrid Table structure, or null if offset does not fall on a table
	 */
	public TableGrid lookupRange(int offset) {
		ArrayList nodes = null;
		TableGrid range2 = null;
		try {
			TreeNode2 start = getChar(offset).getParent();
			nodes = collectNodes(start, null, null);
			range2 = resolveTableRange(nodes, null);
		} catch (IndexOutOfBoundsException ie) {
			return null;
		} catch (Exception e) {
			if (null != nodes) {
				nodes.clear();
			}
			// Failures from path resolution are rethrown unchecked. The list is cleared afterwards
			// since only the table is returned.
			throw new RuntimeException(e);
		}
		if (null != nodes) {
			nodes.clear();
			nodes = null;
		}
		return range2;
	}

	/**
	 * Finds start offset of next range from position
	 * @param curPos Cursor offset in document
	 * @return integer Next element start offset, or -1 if not found
	 */
	public int nextRangeStart(int curPos) {
		int start = -1;
		TableGrid next = null;
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			next = (TableGrid) e.nextElement();
			start = next.getTopOffset();
			// Relies on entries being kept in top-offset order by insertRange. Example: tops 0, 40
			// and 90 with curPos 41 give 90.
			if (start >= curPos) {
				return start;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------------
	// Internal
	// ------------------------------------------------------------------------

	public void release() {
		if (characters != null) {
			for (int i = 0; i < characters.size(); i++) {
				CharacterNode node = characters.get(i);
				NodeKind kind = node.getNodeKind();
				// Image, unsupported, link-image and custom-tag nodes are reset or disposed before
				// the text list is dropped.
				if (kind == NodeKind.IMAGE || kind == NodeKind.UNSUPPORTED_TAG) {
					((ImageElement) node).reset();
				} else if (kind == NodeKind.LINK_IMAGE) {
					((LinkedImageElement) node).reset();
				} else if (kind == NodeKind.CUSTOM_TAG) {
					((ElementItem) node).dispose();
				}
			}
			characters.clear();
			characters = null;
		}
		editor = null;
		if (blocks != null && blocks.paragraphs != null) {
			blocks.paragraphs.clear();
			blocks.paragraphs = null;
			blocks = null;
		}
		if (defaults != null) {
			defaults.clear();
		}
		if (attributeCache != null) {
			attributeCache.clear();
		}
		if (entries != null) {
			entries.removeAllElements();
			entries = null;
		}
		if (htmlParser != null) {
			htmlParser.dispose();
			htmlParser = null;
		}
		context = null;
		attributeCache = null;
		formatter = null;
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
		if (caret != null) {
			caret.release();
			caret = null;
		}
		if (positionIndex != null) {
			positionIndex.dispose();
			positionIndex = null;
		}
		if (headerIndex != null) {
			headerIndex.reset();
			headerIndex = null;
		}
	}

	/**
	 * Creates the helper on first use
	 */
	void ensureSelectionHandler() {
		if (helper == null) {
			helper = new DocumentDeleter(this);
		}
	}

	public void commitChanges() {
		// Styles are reapplied to the whole tree only when a head and a name table exist; only
		// then is changed set.
		if (context.getHead() != null && context.getNames() != null) {
			DocumentUtils.applyStyleRecursive((HtmlElement) context.getHead(), context.getIds(), context.getNames(), editor);
			changed = true;
		}
	}

	public HtmlDocument getDocumentTree() {
		return context;
	}

	// ------------------------------------------------------------------------------
	// Application commands
	// ------------------------------------------------------------------------------

	public ItemGroup applyCommand(String command, String attribute, TextAttributes documentAttributes) {
		return applyCommandInternal(command, attribute, false, documentAttributes, null);
	}

	public ItemGroup applyToggleCommand(String command, boolean attribute, TextAttributes documentAttributes) {
		// Toggle commands carry their state in the boolean, and the attribute string is the
		// literal "null".
		return applyCommandInternal(command, "null", attribute, documentAttributes, null);
	}

	public ItemGroup applyCommandWithData(String command, String attribute, TextAttributes documentAttributes, Object data) {
		return applyCommandInternal(command, attribute, false, documentAttributes, data);
	}

	public void dumpDocumentTree() {
		System.out.println(context);
	}

	private ItemGroup applyCommandInternal(String command, String attribute, boolean bBold, TextAttributes documentAttributes, Object keepSelected) {
		String newStyle = attribute;
		Boolean bAdd = new Boolean(bBold);
		int commandType = 0;
		HtmlElement element = null;
		boolean addAttributes = false;
		boolean modelChanged = editor.getModel().isModified();
		EditorModel model = editor.getModel();
		int selStart = model.getOffset();
		int selLength = model.getLineIndex();
		changed = true;
		boolean keepAttributes = false;

		int[] spanRange;
		// Inside a span range, font commands take the span's extent as the selection and treat the
		// model as modified. Example: a span range of {10, 25} gives selStart 10 and selLength 15.
		if ((spanRange = editor.getEditor().getSpanRange(selStart, selLength)) != null) {
			if (fontCommands.contains(command)) {
				modelChanged = true;
				selStart = spanRange[0];
				selLength = spanRange[1] - spanRange[0];
				keepAttributes = true;
			}
		}

		// Without the modified flag, only the format code is recorded. The codes pair with the
		// static constants, e.g. BOLD for bold and FIVE for italic.
		if (!modelChanged) {
			// font attributes commands
			if (command.equalsIgnoreCase("CmdFontSelect")) {
				setFormat(CODE_TWO, newStyle);
			} else if (command.equalsIgnoreCase("CmdFontSize")) {
				setFormat(ONE, newStyle);
			} else if (command.equalsIgnoreCase("CmdFontBold")) {
				setFormat(BOLD, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontItalic")) {
				setFormat(FIVE, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontUnderline")) {
				setFormat(CODE_FOUR, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontSubScript")) {
				setFormat(CODE_SIX, bAdd);
			} else if (command.equalsIgnoreCase("CmdFontSuperScript")) {
				setFormat(SEVEN, bAdd);
			} else if (command.equalsIgnoreCase("cmdFontStrikeThrough")) {
				setFormat(CODE_NINE, bAdd);
			}
		}

		// color, background and diff commands
		if (!command.equalsIgnoreCase("CmdColorSelect") & !command.equalsIgnoreCase("CmdBackgroundColor")) {
			if (!modelChanged && !command.equalsIgnoreCase("CmdDiff")) {
				return null;
			}
		}

		// The branches below compare command names case-sensitively, unlike the setFormat block
		// above.
		if (command.equals("CmdColorSelect")) {
			// color command
			commandType = 4;
			setFormat(ZERO, newStyle);
			if (!modelChanged) {
				return null;
			}
			element = new HtmlElement("span");
			String attVal = newStyle;
			element.getAttributes().setProperty("style", "color:" + attVal);
			Rule rule = editor.getStylesheet().newRootStyle();
			rule.setProperty("color", attVal);
			element.setRule(rule);
			addAttributes = keepSelected != null;
		} else if (command.equals("CmdFontSelect")) {
			// Font select
			commandType = 5;
			element = new HtmlElement("span");
			String attVal = editor.getFontRegistry().resolveAlias(newStyle);
			element.getAttributes().setProperty("style", "font-family:" + attVal);
			Rule rule = editor.getStylesheet().newRootStyle();
			rule.setProperty("font-family", attVal);
			element.setRule(rule);
			// No span attributes are added when the resolved family equals the resource string
			// keyed DF.
			addAttributes = !attVal.equalsIgnoreCase(editor.getLangBase().getString("DF"));
		} else if (command.equals("CmdFontSize")) {
			// Font size
			commandType = 6;
			element = new HtmlElement("span");
			String attVal = newStyle;
			// The value "0" or the resource string keyed NFZ turns attribute adding off.
			addAttributes = !attVal.equalsIgnoreCase(editor.getLangBase().getString("NFZ")) && !attVal.trim().equalsIgnoreCase("0");
			// A unit is appended only when the first language-info entry is empty. With a CSS unit
			// of "pt", a value of "12" becomes "font-size:12pt".
			String unit = editor.getEditor().getLanguageInfo()[0].length() < 1 ? editor.getEditor().getCssUnit() : "";
			element.getAttributes().setProperty("style", "font-size:" + attVal + unit);
			Rule rule = editor.getStylesheet().newRootStyle();
			rule.setProperty("font-size", attVal + unit);
			element.setRule(rule);
		} else if (command.equals("CmdFontBold")) {
			// Font bold
			commandType = 1;
			if (editor.usesPhysicalStyles()) {
				element = new HtmlElement("b");
			} else {
				element = new HtmlElement("strong");
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontItalic")) {
			// Font italic
			commandType = 2;
			if (editor.usesPhysicalStyles()) {
				element = new HtmlElement("i");
			} else {
				element = new HtmlElement("em");
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontUnderline")) {
			//Font underline
			commandType = 3;
			if (editor.usesPhysicalStyles()) {
				element = new HtmlElement("u");
			} else {
				element = new HtmlElement("span");
				element.getAttributes().setProperty("style", "text-decoration:underline");
				Rule rule = editor.getStylesheet().newRootStyle();
				rule.setProperty("text-decoration", "underline");
				element.setRule(rule);
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontStrikeThrough")) {
			// Font strike through
			commandType = 10;
			if (editor.usesPhysicalStyles()) {
				element = new HtmlElement("strike");
			} else {
				element = new HtmlElement("span");
				element.getAttributes().setProperty("style", "text-decoration:line-through");
				Rule rule = editor.getStylesheet().newRootStyle();
				rule.setProperty("text-decoration", "line-through");
				element.setRule(rule);
			}
			addAttributes = bBold;
		} else if (command.equals("CmdFontSubScript")) {

			// Font - subscript
			commandType = 7;
			element = new HtmlElement("sub");
			addAttributes = bBold;
		} else if (command.equals("CmdFontSuperScript")) {
			// Font - superscript
			element = new HtmlElement("sup");
			commandType = 8;
			addAttributes = bBold;
		} else if (command.equals("CmdBackgroundColor")) {
			commandType = 11;
			setFormat(BACKGROUND_COLOR, newStyle);
			if (!modelChanged) {
				return null;
			}
			element = new HtmlElement("span");
			String attVal = newStyle;
			element.getAttributes().setProperty("style", "background-color:" + attVal);
			Rule rule = editor.getStylesheet().newRootStyle();
			rule.setProperty("background-color", attVal);
			element.setRule(rule);
			addAttributes = keepSelected != null;
		}

		// apply to model
		Selectable undoRecord = null;
		ArrayList range = model.getLines();
		ItemGroup oldRange = null;
		// A non-null line list means a table cell selection. One undo record covers the whole
		// table found at the model's flag offset, which must resolve to a table.
		if (range != null) {
			// apply to each selected table cell
			int code = EditOps.FormatCommand.TYPE_CELLS;
			TableGrid range0 = lookupRange(model.getFlags());
			undoRecord = EditOps.createCommand(1, code, editor, range0.getTopOffset(), range0.getTableHeight(), documentAttributes);
			editor.getUndoHistory().add(undoRecord);

			for (int i = 0; i < range.size(); i++) {
				Point range1 = editor.getEditor().getCellLocation(model.getFlags(), (Point) range.get(i));
				if (range1 != null) {
					// Each cell wraps a separate clone, so no two cells share one element node.
					// The Point holds start in x and end in y, so 4..9 wraps 5 characters.
					wrapInline(range1.x, range1.y - range1.x, (HtmlElement) element.clone(), addAttributes);
				}
			}
			oldRange = new ItemGroup(range0.getTopOffset(), range0.getTableHeight(), getCellRange(range0.getTopOffset(), range0.getTableHeight()), ItemGroup.INTERMEDIATE);
		} else {
			if (command.equals("CmdFontSize")) {
				undoRecord = EditOps.createCommand(1, commandType, editor, selStart, selLength, documentAttributes);
				editor.getUndoHistory().add(undoRecord);
			} else if (command.equals("CmdFontSelect")) {
				undoRecord = EditOps.createCommand(1, commandType, editor, selStart, selLength, documentAttributes);
				editor.getUndoHistory().add(undoRecord);
			} else if (!command.equals("CmdDiff")) {
				undoRecord = EditOps.createCommand(1, commandType, editor, selStart, selLength, documentAttributes);
				// When the selection was widened to a span range, the undo record goes to the
				// pending stack instead of the history.
				if (!keepAttributes) {
					editor.getUndoHistory().add(undoRecord);
				} else {
					editor.getUndoHistory().withMerge().add(undoRecord);
				}
			}
			if (command.equals("CmdDiff")) {
				int cell = model.getFlags();
				HtmlElement node = (HtmlElement) getChar(cell).getParent();
				TrackedChange deletion = clipboard.findDiff(node);
				if (deletion != null) {
					// The tracked change is wrapped only when the tracker reports a non-negative
					// index for it.
					if (0 <= clipboard.computeIndex(deletion, this, false)) {
						int start = deletion.computeIndex(this);
						int len = deletion.computeOffset(this);
						undoRecord = EditOps.createCommand(1, EditOps.FormatCommand.TYPE_DIFF, editor, start, len, getTextAttributes(cell));
						editor.getUndoHistory().withMerge().add(undoRecord);
						oldRange = wrapInline(start, len, deletion.getCursor(), false);
					}
				}
			} else {
				oldRange = wrapInlineRange(selStart, selLength, element, addAttributes, keepAttributes);
			}
		}

		if (undoRecord != null) {
			undoRecord.setData((Object) null);
		}

		return oldRange;
	}

	/**
	 * Find a common parent element spanning from start to end
	 * @param start absolute start offset in document
	 * @param end absolute end offset in document
	 * @return Common parent element, or null inside a table or when a neighbouring character shares it
	 */
	public HtmlElement findCommonElement(int start, int end) {
		// table ranges have no common element
		if (lookupRange(start) != null) {
			return null;
		}
		TreeNode2 start2 = getChar(start).getParent();
		TreeNode2 end2 = getChar(end).getParent();
		TreeNode2 match = start2.commonAncestor(end2), before = null, after = null, beforeMatch = null, afterMatch = null;
		boolean hasBefore = false, hasAfter = false;
		// A neighbouring character under the same common ancestor means no element covers exactly
		// this range, so null is returned.
		if (start > 0) {
			before = getChar(start - 1).getParent();
			beforeMatch = before.commonAncestor(start2);
			hasBefore = beforeMatch.equals(match);
		}
		if (getChar(end + 1).getParent() != null) {
			// A newline right after end is stepped over, so the line break is not taken as the
			// following neighbour.
			if (getChar(end + 1).getChar() == '\n') {
				end++;
			}
			after = getChar(end + 1).getParent();
			afterMatch = after.commonAncestor(end2);
			hasAfter = afterMatch.equals(match);
		}
		// Climbs while the parent still lies inside both neighbours' shared ancestors, yielding
		// the highest ancestor that holds the range and neither neighbour.
		if (!hasBefore && !hasAfter) {
			TreeNode2 newMatch = match.getParent();
			boolean checkBefore = before == null ? true : newMatch.isDescendant(beforeMatch);
			boolean checkAfter = after == null ? true : newMatch.isDescendant(afterMatch);
			while (checkBefore && checkAfter) {
				match = newMatch;
				newMatch = newMatch.getParent();
				if (newMatch == null) {
					break;
				}
				checkBefore = before == null ? true : newMatch.isDescendant(beforeMatch);
				checkAfter = after == null ? true : newMatch.isDescendant(afterMatch);
			}
			return (HtmlElement) match;
		} else {
			return null;
		}
	}

	/**
	 * Finds whether the element lies inside an inserted or deleted change
	 * @param element node
	 * @return "ins" or "del" for the nearest changed ancestor, else an empty string
	 */
	public String getDiffType(HtmlElement element) {
		String diffNode = "";
		while (element != null) {
			// The nearest changed ancestor decides. On a single element, ins is checked before
			// del.
			if (element.getTagName().equals("ins") || element.getAttributes().getProperty("rodiff:insert") != null) {
				diffNode = "ins";
				break;
			} else if (element.getTagName().equals("del") || element.getAttributes().getProperty("rodiff:delete") != null) {
				diffNode = "del";
				break;
			}
			element = (HtmlElement) element.getParent();
		}
		return diffNode;
	}

    public ItemGroup applyStyleCommand(String method, String value, boolean force, int startIdx, int endIdx, Object param) {
        HtmlElement elem = null;
        boolean join = false;

        // An empty range changes nothing, and null is returned instead of an ItemGroup.
        boolean update = (endIdx - startIdx != 0);
        if (!update)
            return null;

        if (method.equals("CmdColorSelect")) {
            elem = new HtmlElement("span");
            String color = value;
            elem.getAttributes().setProperty("style", "color:" + color);
            Rule style = editor.getStylesheet().newRootStyle();
            style.setProperty("color", color);
            elem.setRule(style);
            // For color, join depends only on param being non-null, not on the value.
            join = (param == null ? false : true);
        } else if (method.equals("CmdFontSelect")) {
            elem = new HtmlElement("span");
            String name = editor.getFontRegistry().resolveAlias(value);
            elem.getAttributes().setProperty("style", "font-family:" + name);
            Rule style = editor.getStylesheet().newRootStyle();
            style.setProperty("font-family", name);
            elem.setRule(style);
            // join is false when the mapped name equals the resource string DF.
            join = (name.equalsIgnoreCase(editor.getLangBase().getString("DF")) ? false : true);
        } else if (method.equals("CmdFontSize")) {
            elem = new HtmlElement("span");
            String size = value;
            join = (size.equalsIgnoreCase(this.editor.getLangBase().getString("NFZ")) ? false : true);

            // The configured unit is appended to the bare size. For example, "12" with unit "pt"
            // becomes "font-size:12pt". CaretChangeListener strips the unit again when reading
            // formats back.
            String desc = editor.getEditor().getCssUnit();
            elem.getAttributes().setProperty("style", "font-size:" + size + desc);
            Rule style = editor.getStylesheet().newRootStyle();
            style.setProperty("font-size", size + desc);
            elem.setRule(style);
        } else if (method.equals("CmdFontBold")) {

            if (editor.usesPhysicalStyles()) {
                elem = new HtmlElement("b");
            } else {
                elem = new HtmlElement("strong");
            }
            join = force;
        } else if (method.equals("CmdFontItalic")) {

            if (editor.usesPhysicalStyles()) {
                elem = new HtmlElement("i");
            } else {
                elem = new HtmlElement("em");
            }
            join = force;
        } else if (method.equals("CmdFontUnderline")) {

            if (editor.usesPhysicalStyles()) {
                elem = new HtmlElement("u");
            } else {
                elem = new HtmlElement("span");
                elem.getAttributes().setProperty("style", "text-decoration:underline");
                Rule style = editor.getStylesheet().newRootStyle();
                style.setProperty("text-decoration", "underline");
                elem.setRule(style);
            }
            join = force;
        } else if (method.equals("CmdFontSubScript")) {

            elem = new HtmlElement("sub");

            join = force;
        } else if (method.equals("CmdFontSuperScript")) {

            elem = new HtmlElement("sup");
            join = force;
        }
        // The wrapped length is endIdx - startIdx, which is always nonzero here.
        return wrapInline(startIdx, endIdx - startIdx, elem, join);
    }

    public Point getNodePosition(HtmlElement node) {
        if (node == null)
            throw new IllegalArgumentException("Node is null");

        String name = node.getTagName();

        if (name.equals(HtmlTags.BODY))
            return new Point(0, getSize());

        // The && binds tighter than the ||s. Besides html, title and meta, this catches nodes
        // inside the outer node but not inside the inner one.
        if (name.equals("html") || name.equals("title") || name.equals("meta") || (node.isDescendant(getDocumentTree().getRoot())) && !(node.isDescendant(getDocumentTree().getHead()))) {
            return new Point(0, 0);
        }
        EditorModel model = editor.getModel();
        int offset = model.getFlags();
        // The outer loop runs twice when the model is modified and once otherwise. The inner loop
        // tests offset and offset - 1. So the probe order is flags, flags - 1, then lineIndex,
        // lineIndex - 1.
        int i = (model.isModified()) ? 1 : 0;
        while (i-- >= 0) {
            int j = 1;
            while (j-- >= 0) {
                if ((0 <= offset) && (offset < getItemCount())) {
                    if (getChar(offset).getParent().contains(node)) {
                        return new Point(DocumentUtils.findPreviousOffset(node, offset, this), DocumentUtils.findNextOffset(node, offset, this));
                    }
                }
                offset--;
            }
            offset = model.getLineIndex();
        }
        Span span0;
        TreeNode2 spanParent;
        int n = blocks.size();

        int start1 = 0;
        int start2 = 0;
        for (int index = 0; index < n; ++index) {
            span0 = blocks.paragraphAt(index);
            spanParent = span0.getParent();
            // The first span whose parent is the node, contains the node, or lies inside the node
            // decides the result.
            if ((node.equals(spanParent))) {
                return new Point(span0.getStart(), span0.getEnd());
            } else if (spanParent.isDescendant(node)) {
                return getPositionAfter(span0, node);
            } else if ((node.isDescendant(spanParent))) {

                // A StyledElement nested inside a span's parent gets no inline range from that
                // span, and the search moves on.
                if (node instanceof StyledElement)
                    continue;

                int spanEnd = span0.getEnd();
                int spanStart = span0.getStart();

                CharacterNode charNode = getChar(spanStart);

                if (charNode.getParent().contains(node))
                    start1 = spanStart;
                else
                    start1 = DocumentUtils.scanForOffset(false, node, spanStart, spanEnd, this);

                if (0 <= start1)
                    start2 = DocumentUtils.scanForOffset(false, node, start1, spanEnd, this);
                else
                    start2 = start1;

                if (0 <= start2)
                    return new Point(start1, start2);

            }
        }

        // Null when no span relates to the node, or no offsets are found for it.
        return null;
    }

    private Point getPositionAfter(Span span, HtmlElement node) {
        int i;
        Span span0 = null;
        HtmlElement spanParent = null;

        int j = blocks.indexOf(span);
        int n = blocks.size();
        int start1 = span.getStart();
        int start2 = span.getEnd();

        // The range grows over the following spans only while their parents lie within the node.
        // It stops at the first span that does not.
        for (i = j + 1; i < n; ++i) {
            span0 = blocks.paragraphAt(i);
            spanParent = (HtmlElement) (span0.getParent());
            if (spanParent.contains((TreeNode2) node)) {
                start2 = span0.getEnd();
            } else {
                return new Point(start1, start2);
            }
        }
        return new Point(start1, start2);
    }

    public void applyStyleAttribute(HtmlElement node, String newString) {

        String styleAttrValue = node.getAttributes().getProperty("style");

        if (newString != null)
            node.setRule(this.editor.getStylesheet().newRootStyle());
        if (styleAttrValue != null)
            node.setRule(this.editor.getStylesheet().parseRule(styleAttrValue));
        else
            node.setRule((Rule) null);

        // IDs and names are passed so that style resolution reaches the node's whole subtree.
        DocumentUtils.applyStyleRecursive(node, this.context.getIds(), this.context.getNames(), this.editor);
    }

    public Map getPageAttributes() {
        Hashtable table = new Hashtable();

        HtmlElement body = (HtmlElement) context.getBody();
        LinkedObjectList titleNodeList = body.selectDescendants("title");

        String text;
        if (titleNodeList.getSize() > 0) {
            HtmlElement node = (HtmlElement) titleNodeList.get(0);
            if ((text = node.getText()) != null) {
                table.put("title", text);
            }
        }

        LinkedObjectList baseNodeList = body.selectDescendants("base");
        if (baseNodeList.getSize() > 0) {
            HtmlElement node = (HtmlElement) baseNodeList.get(0);
            String value;
            if ((value = node.getAttributes().getProperty("href")) != null) {
                table.put("basehref", value);
                // basetarget is reported only together with basehref.
                if ((value = node.getAttributes().getProperty("target")) != null) {
                    table.put("basetarget", value);
                }
            }
        }

        HtmlElement head = (HtmlElement) context.getHead();

        String color;
        // The style property takes precedence over the legacy attribute. Values that ColorParser
        // cannot parse are left out of the map.
        if ((color = head.getStyleProperty("color")) == null) {
            color = head.getAttributes().getProperty("text");
        }

        if (color != null) {
            Color clr = ColorParser.parseColor(color);
            if (clr != null) {
                table.put("textcolor", clr);
            }
        }

        if ((color = head.getStyleProperty("background-color")) == null) {
            color = head.getAttributes().getProperty("bgcolor");
        }
        if (color != null) {
            Color clr = ColorParser.parseColor(color);
            if (clr != null) {
                table.put("bgcolor", clr);
            }
        }

        String col;
        if ((col = head.getAttributes().getProperty("link")) != null) {
            Color clr = ColorParser.parseColor(col);
            if (clr != null) {
                table.put("linkcolor", clr);
            }
        }
        if ((col = head.getAttributes().getProperty("alink")) != null) {
            Color clr = ColorParser.parseColor(col);
            if (clr != null) {
                table.put("alinkcolor", clr);
            }
        }
        if ((col = head.getAttributes().getProperty("vlink")) != null) {
            Color clr = ColorParser.parseColor(col);
            if (clr != null) {
                table.put("vlinkcolor", clr);
            }
        }

        String imageURL;
        if ((imageURL = head.getBackgroundImage()) == null) {
            imageURL = head.getAttributes().getProperty("background");
        }

        if (imageURL != null) {
            table.put("bgimageurl", imageURL);
        }

        String watermarkValue;
        watermarkValue = head.getStyleProperty("background-attachment");
        // Only a fixed background-attachment is reported. Any other value leaves the key absent.
        if ((watermarkValue != null) && (watermarkValue.equals("fixed"))) {
            table.put("watermark", new Boolean(true));
        }

        return table;
    }

    public ItemGroup setPageAttributes(Map pageAttributesMap) {
        String text;
        HtmlElement body = (HtmlElement) context.getBody();
        LinkedObjectList titleNodeList = body.selectDescendants("title");

        // A missing title key empties an existing title node but keeps it in place.
        if ((text = (String) pageAttributesMap.get("title")) != null) {
            HtmlElement titleNode;
            if (titleNodeList.getSize() > 0) {
                titleNode = (HtmlElement) titleNodeList.get(0);
            } else {
                titleNode = new HtmlElement("title");
                body.appendChild((TreeNode2) titleNode);
            }
            titleNode.setText(text);
            titleNode.setAttributesModified(false);
        } else if (titleNodeList.getSize() > 0) {
            ((HtmlElement) titleNodeList.get(0)).setText(text);
        }

        LinkedObjectList baseNodeList = body.selectDescendants("base");
        // A missing basehref removes the base node, together with its target.
        if ((text = (String) pageAttributesMap.get("basehref")) != null) {
            HtmlElement baseNode;
            if (baseNodeList.getSize() > 0) {
                baseNode = (HtmlElement) baseNodeList.get(0);
            } else {
                baseNode = new HtmlElement("base");
                body.appendChild((TreeNode2) baseNode);
            }
            baseNode.getAttributes().setProperty("href", text);
            text = (String) pageAttributesMap.get("basetarget");
            baseNode.getAttributes().setProperty("target", text);
        } else if (baseNodeList.getSize() > 0) {
            body.removeNode((HtmlElement) baseNodeList.get(0), true);
        }

        HtmlElement head = (HtmlElement) context.getHead();

        Color clr;
        if ((clr = (Color) pageAttributesMap.get("textcolor")) != null) {
            // Whichever form already holds the color, style property or attribute, is the one
            // updated.
            if (head.getStyleProperty("color") != null) {
                head.setStyleProperty("color", ColorParser.colorName(clr));
            } else {
                head.getAttributes().setProperty("text", ColorParser.colorName(clr));
            }
        } else if (head.getStyleProperty("color") != null) {
            // Clearing a color set by a style property writes inherit rather than removing the
            // property.
            head.setStyleProperty("color", "inherit");
        } else {
            head.getAttributes().setProperty("text", null);
        }

        if ((clr = (Color) pageAttributesMap.get("bgcolor")) != null) {
            if (head.getStyleProperty("background-color") != null) {
                head.setStyleProperty("background-color", ColorParser.colorName(clr));
            } else {
                head.getAttributes().setProperty("bgcolor", ColorParser.colorName(clr));
            }
        } else if (head.getStyleProperty("background-color") != null) {
            // As with the text color, a background-color property is cleared by writing
            // transparent.
            head.setStyleProperty("background-color", "transparent");
        } else {
            head.getAttributes().setProperty("bgcolor", null);
        }

        if ((clr = (Color) pageAttributesMap.get("linkcolor")) != null) {
            head.getAttributes().setProperty("link", ColorParser.colorName(clr));
        } else {
            head.getAttributes().setProperty("link", null);
        }
        if ((clr = (Color) pageAttributesMap.get("alinkcolor")) != null) {
            head.getAttributes().setProperty("alink", ColorParser.colorName(clr));
        } else {
            head.getAttributes().setProperty("alink", null);
        }
        if ((clr = (Color) pageAttributesMap.get("vlinkcolor")) != null) {
            head.getAttributes().setProperty("vlink", ColorParser.colorName(clr));
        } else {
            head.getAttributes().setProperty("vlink", null);
        }

        if ((text = (String) pageAttributesMap.get("bgimageurl")) != null) {
            if (head.getBackgroundImage() != null) {
                head.setBackgroundImage(text);
            } else {
                head.getAttributes().setProperty("background", text);
            }
        } else {
            if (head.getBackgroundImage() != null) {
                head.setBackgroundImage((String) null);
            } else {
                head.getAttributes().setProperty("background", null);
            }
        }

        Boolean watermark = (Boolean) pageAttributesMap.get("watermark");
        Rule rule = head.getStyle();
        if ((watermark != null) && watermark.booleanValue()) {
            if (rule == null) {
                rule = new Rule(true);
                head.setRule(rule);
            }

            rule.setProperty("background-attachment", "fixed");
            // The style attribute is rewritten from the rule so that the attribute and the parsed
            // rule stay the same.
            head.getAttributes().setProperty("style", rule.toString());
        } else if (rule != null) {
            rule.setProperty("background-attachment", null);
            // Once the last property is removed, both the rule and the style attribute are
            // cleared.
            if (rule.getPropertyNames().length == 0) {
                head.setRule((Rule) null);
                head.getAttributes().setProperty("style", null);
            } else {
                head.getAttributes().setProperty("style", rule.toString());
            }
        }

        DocumentUtils.applyStyleRecursive(head, this.context.getIds(), this.context.getNames(), this.editor);

        // Page attributes can affect every span, so the whole document is reported as changed.
        return new ItemGroup(0, this.getSize(), getCellRange(0, getSize()), ItemGroup.GROUP);
    }

    public HeaderStatus getStyleCache() {
        if (null == formatter)
            formatter = new HeaderStatus();
        return formatter;
    }

    public void setMarginsEnabled(boolean marginsEnabled) {
        // Disabling drops the calculator and its cache. Enabling again starts with an empty cache.
        if (false == marginsEnabled) {
            if (eventHandler != null) {
                eventHandler = null;
            }
        } else if (eventHandler == null) {
            eventHandler = new MarginCalculator(this);
        }
    }

    public int getMarginOffset(final int pos, final int count) {
        int ret = 1;
        int comparison;
        // A negative value from either check is returned as is. With margins disabled, ret stays 1
        // and the result is the negated comparison.
        if (0 > (comparison = -(getStyleCache().getComparison()))) {
            return comparison;
        }
        if (null != eventHandler && 0 > (ret = eventHandler.computeMargin(pos, count))) {
            return ret;
        }
        return comparison * ret;
    }

    // Mode 2 upper-cases lowercase letters, mode 1 lower-cases uppercase letters, mode 4 does both.
    // With check set, the character is only tested, not changed.
    private boolean changeCharCase(CharacterNode charNode, int mode, boolean check) {
        boolean update = false;
        int charType = Character.getType(charNode.getChar());
        if ((Character.LOWERCASE_LETTER == charType) && ((2 == mode) || (4 == mode))) {
            if (!check)
                charNode.setChar(Character.toUpperCase(charNode.getChar()));
            update = true;
        } else if ((Character.UPPERCASE_LETTER == charType) && ((1 == mode) || (4 == mode))) {
            if (!check)
                charNode.setChar(Character.toLowerCase(charNode.getChar()));
            update = true;
        }
        return update;
    }

    public boolean changeWordCase(int start, int length, int mode) {
        boolean update = false;
        int endPos = start + length;
        if ((2 == mode) || (1 == mode) || (4 == mode)) {
            for (int pos = start; pos < endPos; ++pos) {
                CharacterNode node = characters.get(pos);
                NodeKind kind2 = node.getNodeKind();
                if (((NodeKind.TEXT == kind2) || (NodeKind.LINK_TEXT == kind2)) && changeCharCase(node, mode, false)) {
                    update = true;
                }
            }
        } else if ((0 == mode) || (3 == mode)) {
            // Lowercase the range, then capitalize the start of each sentence (mode 0) or word (mode 3)
            changeWordCase(start, length, 1);
            int pos;
            int index = 0;
            BreakIterator breaker = (0 == mode) ? BreakIterator.getSentenceInstance() : BreakIterator.getWordInstance();

            Span span = blocks.findParagraphAt(start);
            int span0Start = span.getStart();

            StringBuffer phrase = new StringBuffer();
            // Sized from the start of the first span to the end of the range. Later spans are
            // indexed from their own first text character, so they fit within that size.
            NodeKind kinds[] = new NodeKind[start + length - span0Start];

            do {
                int spanStart = span.getStart();
                int spanEnd = Math.min(endPos, span.getEnd());
                pos = spanStart;

                boolean startSpan = true;
                for (index = spanStart; index < spanEnd; ++index) {
                    CharacterNode curNode = characters.get(index);
                    NodeKind kind = curNode.getNodeKind();
                    if ((NodeKind.TEXT == kind) || (NodeKind.LINK_TEXT == kind)) {
                        if (startSpan) {
                            startSpan = false;
                            // pos is the document offset of the span's first text character, and
                            // phrase index 0 maps to it. Characters before it are left out of the
                            // phrase.
                            pos = index;
                        }
                        phrase.append(curNode.getChar());
                        kinds[index - pos] = kind;
                    } else if (!startSpan) {
                        // Non-text characters after the first text character repeat the previous
                        // character. This keeps phrase offsets equal to index - pos, so break
                        // positions map back onto document offsets.
                        phrase.append(phrase.charAt(phrase.length() - 1));
                        kinds[index - pos] = kind;
                    }
                }

                if (0 < phrase.length()) {
                    for (index = pos; index < spanEnd; ++index) {
                        // Mode 3 capitalizes the first text character. Mode 0 waits for a
                        // lowercase letter, which after the lowercase pass means the first letter.
                        if (((NodeKind.LINK_TEXT == kinds[index - pos]) || (NodeKind.TEXT == kinds[index - pos])) && ((0 != mode) || changeCharCase(characters.get(index), 2, true))) {
                            break;
                        }
                    }

                    if (index < spanEnd) {
                        // A span can start before the range. Its leading character is only changed
                        // when it lies inside the range.
                        if (index >= start) {
                            CharacterNode charNode = characters.get(index);
                            charNode.setChar(Character.toUpperCase(charNode.getChar()));
                            update = true;
                        }

                        breaker.setText(phrase.toString());

                        while (breaker.next() != BreakIterator.DONE) {
                            int nextWordStart = breaker.current();

                            // A break position is used only if it lies inside the range and past
                            // the last character changed.
                            if ((nextWordStart >= start - pos) && (nextWordStart > index - pos)) {
                                for (index = nextWordStart + pos; index < spanEnd; ++index) {
                                    if (((NodeKind.LINK_TEXT == kinds[index - pos]) || (NodeKind.TEXT == kinds[index - pos])) && ((0 != mode) || changeCharCase(characters.get(index), 2, true))) {
                                        break;
                                    }
                                }
                                if (index < spanEnd) {
                                    CharacterNode charNode = characters.get(index);
                                    charNode.setChar(Character.toUpperCase(charNode.getChar()));
                                    update = true;
                                }
                            }
                        }
                    }
                }

                // Each span gets its own phrase, so sentence and word breaks never cross a span
                // boundary.
                if (spanEnd < endPos) {
                    span = blocks.getNext(span);
                    phrase.setLength(0);
                } else {
                    span = null;
                }
            } while (null != span);
        }
        return update;
    }

    public ItemGroup applyNode(TreeNode2 parent, int startIdx, int endIdx) {
        // The helper is created lazily and then shared by applyNode, applySpan and applyElement.
        if (helper == null)
            helper = new DocumentDeleter(this);
        return helper.deleteElement(parent, startIdx, endIdx);
    }

    public ItemGroup applySpan(Span node) {
        if (helper == null)
            helper = new DocumentDeleter(this);
        return helper.deleteSpan(node);
    }

    public ItemGroup applyElement(StyledElement node) {
        if (helper == null)
            helper = new DocumentDeleter(this);
        return helper.deleteBlock(node);
    }

    class CaretChangeListener implements EditListener {
        int lastCaret = 0;

        public void selectionChanged(com.dallator.eop.editor.ModeChangeEvent event) {
            int selectionStart = event.getMode();

            // Formats are reset and reloaded only when the caret actually moves.
            if (selectionStart != lastCaret) {
                lastCaret = selectionStart;

                clearFormats();

                Span span = getCellAt(selectionStart);

                // Formats are loaded only when the caret is at the start of a one-character span.
                if ((selectionStart == span.getStart()) && (span.getDepth() == 1)) {
                    Map formats = span.getAttributes();
                    for (Integer key : (Set<Integer>) formats.keySet()) {
                        if (key.equals(ONE)) {
                            String fontSize = (String) formats.get(key);
                            String unit = editor.getEditor().getCssUnit();

                            // replaceAll treats the unit as a regular expression. For example,
                            // "12pt" with unit "pt" becomes "12".
                            if (fontSize.indexOf(unit) != -1) {
                                fontSize = fontSize.replaceAll(unit, "");
                            }

                            setFormat(key, fontSize.trim());
                        } else
                            setFormat(key, formats.get(key));
                    }
                }

                if (editor.isChangeTracking()) {
                    HtmlElement parentNode = (HtmlElement) getChar(selectionStart).getParent();
                    if (clipboard.findDiff(parentNode) == null) {
                        // The pending event is kept while the caret is on a node in the registry
                        // or on an element of change kind 1 or 2.
                        if (!isListNode(selectionStart) && (editor.getPendingEvent() != null)) {
                            editor.setPendingEvent((Object) null);
                        }
                    }
                }
            }
        }

        boolean isListNode(int idx) {
            CharacterNode node = getChar(idx);
            if (node instanceof ElementNode) {
                int action = ((ElementNode) node).getChangeKind();
                if ((action == 1) || (action == 2)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Manifest constants.
     */
    private static final class Direction {
        private static final int UNSET = -1;
        private static final int BACKWARD = 0;
        private static final int FORWARD = 1;
        private static final int UP = 2;
        private static final int DOWN = 3;
        private static final int NEAREST = 4;
    }

    // Counts down the per-element character limits over the words that touch a range;
    // a negative result means a limit was exceeded.
    private static class MarginCalculator {
        private final DocumentContext context;
        private Map levels;
        private int lastStart;
        private int lastLength = -1;
        private long lastStamp;
        private int result;
        final MarginLevel sentinel = new MarginLevel();

        /**
         * Null nodes, CR, LF and nodes that are neither TEXT nor LINK_TEXT end or break a word for
         * the margin count.
         */
        static boolean isWordChar(CharacterNode node) {
            boolean ret;
            char c;
            NodeKind kind;
            if ((null == node) || ('\n' == (c = node.getChar())) || ('\r' == c)) {
                ret = false;
            } else if (!((NodeKind.TEXT == (kind = node.getNodeKind())) || (NodeKind.LINK_TEXT == kind))) {
                ret = false;
            } else {
                ret = true;
            }
            return ret;
        }

        public int computeMargin(final int pos, int count) {
            long mark;
            // The result is cached on the history modification stamp, the start and the count. A
            // repeat call with all three unchanged returns the cached result without recounting,
            // which matters because a count mutates the MarginLevel counters it walks.
            if ((lastStamp != (mark = context.getSettings().getUndoHistory().getVersion()))
                    || (lastLength != count) || (lastStart != pos)) {

                lastStamp = mark;
                lastStart = pos;
                lastLength = count;
                // Half of Integer.MAX_VALUE is the "no limit reached" value. Each decrement lowers
                // it to the smallest remaining count, so a positive result is the room left under
                // the tightest limit.
                result = Integer.MAX_VALUE >> 1;
                // Dropping the map makes findMarginLevel rebuild every MarginLevel with fresh
                // counters for this pass.
                levels = null;

                final int length = context.getSize();
                if (count > (length - pos)) { // clamp to the end of the document
                    count = length - pos;
                }
                if (0 < count) {
                    ArrayList parents = new ArrayList();
                    boolean inword = false;
                    MarginLevel stack = null;
                    HtmlElement node = null;
                    CharacterNode leaf;
                    HtmlElement next;

                    // walk the range backwards
                    for (int q = pos + count; pos < q--;) {
                        if ((null != (leaf = context.getChar(q))) && (null != (next = (HtmlElement) leaf.getParent()))) {
                            if (leaf instanceof ElementItem) {
                                // Block-level items are counted against their parent's limits
                                // unless the item's node is a StyledElement. A block item with no
                                // parent is skipped entirely.
                                if (((ElementItem) leaf).isActive() && !(next instanceof StyledElement)
                                        && (null == (next = (HtmlElement) next.getParent()))) {
                                    continue;
                                }
                                // Element items never use up a limit (leaf is null), but they
                                // still mark the range as touching limited content.
                                leaf = null;
                            } else if (!isWordChar(leaf)) {
                                leaf = null;
                            }
                            if (node != next) {
                                node = next;
                                stack = findMarginLevel(next, parents, true);
                            }
                            // A null level means the node is outside the levels built on the first
                            // lookup. The sentinel means no ancestor carries a limit. Neither one
                            // uses up a limit.
                            if ((null == stack) || (sentinel == stack)) {
                                continue;
                            }
                            inword = true;
                            // A negative result is returned at once. The remaining characters and
                            // the extension passes are skipped.
                            if ((null != leaf) && (0 > (result = stack.decrementMargin(result)))) {
                                return result;
                            }
                        }
                    }
                    if (inword) {
                        // extend over the word characters before the range
                        for (int p = pos; 0 < p--;) {
                            leaf = context.getChar(p);
                            // Non-word characters are passed over rather than ending the scan.
                            // Only a node whose level is the sentinel ends it.
                            if (!isWordChar(leaf) || (null == (next = (HtmlElement) leaf.getParent()))) {
                                continue;
                            }
                            if (node != next) {
                                node = next;
                                stack = findMarginLevel(next, parents, false);
                            }
                            if (null == stack) {
                                continue;
                            }
                            // Reaching a node with no limit ends the extension. Characters beyond
                            // it are not counted against the limits inside the range.
                            if (sentinel == stack) {
                                break;
                            }
                            if (0 > (result = stack.decrementMargin(result))) {
                                return result;
                            }
                        }
                        // and over the word characters after it
                        for (int p = pos + count; p < length; ++p) {
                            leaf = context.getChar(p);
                            if (isWordChar(leaf) && (null != (next = (HtmlElement) leaf.getParent()))) {
                                if (node != next) {
                                    node = next;
                                    stack = findMarginLevel(next, parents, false);
                                }
                                if (null != stack) {
                                    if (sentinel == stack) {
                                        break;
                                    }
                                    if (0 > (result = stack.decrementMargin(result))) {
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        private MarginLevel findMarginLevel(HtmlElement node, ArrayList parents, boolean inside) {
            // A null map marks the first lookup of a pass. Only that lookup may create the map and
            // mark nodes as unlimited through the sentinel. Later lookups that find no cached
            // ancestor return null.
            boolean body = (null == levels);
            Object o = (body ? null : levels.get(node));
            if (null == o) {
                // When the map already exists, an inside lookup always builds levels. On the first
                // lookup, inside, levels are built only if some node on the path to the root is
                // styled.
                boolean isstyle = inside && (!body);

                parents.clear();
                do {
                    parents.add(node);
                    if ((!isstyle) && inside) {
                        isstyle = node.isStyled();
                    }
                } while ((null != (node = (HtmlElement) node.getParent())) && (body || (null == (o = levels.get(node)))));
                if (null == o) {
                    if (!body) {
                        return null;
                    }
                    o = sentinel;
                }
                if (isstyle || (o != sentinel)) {
                    // Levels are built from the outermost collected node inward, so each new
                    // MarginLevel chains to the level of its enclosing element. Outside the range,
                    // nodes only inherit the enclosing level and get no limit of their own.
                    for (int p = parents.size(); 0 < p--;) {
                        node = (HtmlElement) parents.remove(p);
                        int limit;
                        // A negative max length means no limit, so the node shares the enclosing
                        // level object.
                        if ((inside) && (0 <= (limit = node.getMaxLength()))) {
                            o = new MarginLevel(limit, node, o);
                        }
                        if (body) {
                            // Nodes stay in body mode until an element tagged BODY is passed on
                            // the way down. If none is on the path, the map is discarded below, so
                            // a chain without a body element caches nothing.
                            body = !HtmlTags.BODY.equals(node.getTagName());
                            if (null == levels) {
                                levels = new IdentityHashMap();
                            }
                        }
                        levels.put(node, o);
                    }
                }
                if (body) {
                    levels = null;
                }
            }
            return (MarginLevel) o;
        }

        MarginCalculator(DocumentContext context) {
            this.context = context;
        }

        private class MarginLevel {
            int count;
            HtmlElement node;
            MarginLevel next;

            MarginLevel() {
            }

            MarginLevel(int depth, HtmlElement elem, Object deeper) {
                count = depth;
                node = elem;
                // A chain ends when its enclosing level is the sentinel. The sentinel itself is
                // never decremented.
                if (deeper != sentinel) {
                    next = (MarginLevel) deeper;
                }
            }

            /**
             * One character uses up one unit from every level in the chain, innermost first. The
             * return is the first negative count, or else the smallest count seen, including min.
             * For example, counts 3 and 10 with min at 1073741823 become 2 and 9, and 2 is
             * returned.
             */
            public int decrementMargin(int min) {
                int c;
                for (MarginLevel lev = this; null != lev; lev = lev.next) {
                    if (0 > (c = --lev.count)) {
                        return c;
                    }
                    if (min > c) {
                        min = c;
                    }
                }
                return min;
            }
        }

    }

	public class HeaderStatus {
		public int comparison = -1;
		public int headerCount = -1;
		public boolean active = false;
		private String text = null;
		private int lastStructure = -9;
		private long lastModified;
		public int getComparison()
		{
			if (active) {
				refresh();
				return comparison;
			}
			return -1;
		}
		/**
		 * Hands out the text once and then clears it.
		 */
		public String takeText()
		{
			refresh();
			final String result = text;
			text = null;
			return result;
		}
		private boolean refresh()
		{
			// A negative headerCount turns the status off. The recount is skipped while both the
			// size and the modification stamp are unchanged.
			if (0 > headerCount) {
				return false;
			}
			final int size = getSize();
			final long stamp = editor.getUndoHistory().getVersion();
			if (lastStructure == size && lastModified == stamp) {
				return false;
			}
			final int count = countHeaderCells();
			lastStructure = size;
			lastModified = stamp;
			if (count > headerCount) {
				comparison = 1;
			}
			else if (count < headerCount) {
				comparison = -1;
			}
			else {
				comparison = 0;
			}
			// Shows the counted cells against the expected count, e.g. "3/5".
			text = "" + count + "/" + headerCount;
			return true;
		}
		private int countHeaderCells()
		{
			int count = 0;
			final int extra = 0;
			final int last = getSize() - 1;
			// Scanning starts just after the current index and wraps round to the start, so the
			// ranges are start..last-1 and then 0..start-1.
			final int start = null == characters ? 0 : 1 + characters.currentIndex;
			// first the entries after the current index, then those before it
			final int[] from = {
				start,
				0
			};
			final int[] to = {
				last,
				start
			};
			for (int range = 0; range < 2; ++range) {
				for (int index = from[range]; index < to[range]; ++index) {
					if (MarginCalculator.isWordChar(characters.get(index))) {
						++count;
					}
				}
			}
			return count + extra;
		}
	}

	/**
	 * Keeps the names held in the ID attributes (and in the names of "a"
	 * elements) of the document unique, generates ids where needed and finds
	 * elements by name.
	 */
	public static class HeaderIndex {
		private HashMap elementsByType;
		private WeakReference owner;
		/**
		 * A HashMap returns null both for "not cached" and for a null value. This marker caches
		 * "this type has no ID attribute".
		 */
		private static final Object absentMarker = Boolean.FALSE;
		private int lastCount = -1;
		private ArrayList pendingCells;
		private HashMap entriesByName;
		private HashMap idTexts;
		private HashMap savedNames;
		private static final String ID_ATTR = "id";
		private static final Pattern TRAILING_DIGITS = Pattern.compile("\\d+\\z");
		private HashMap counters;
		private static final boolean SKIP_NESTED = false;
		private static final boolean KEEP_LINKS = true;
		private static final boolean CHECK_PARENTS = false;
		private static final boolean CASE_INSENSITIVE = true;
		HeaderIndex(final DocumentEditor document)
		{
			// A weak reference so the index does not keep the document alive. Callers rely on
			// owner.get() being non-null.
			owner = new WeakReference(document);
			elementsByType = new HashMap();
			entriesByName = new HashMap();
			idTexts = new HashMap();
			savedNames = new HashMap();
			counters = new HashMap();
			pendingCells = new ArrayList();
		}
		void reset()
		{
			elementsByType.clear();
			idTexts.clear();
			savedNames.clear();
			pendingCells.clear();
			entriesByName = new HashMap();
			counters = new HashMap();
		}
		/** While disabled the pending entries are left pending; enabling processes them once. */
		private boolean enabled = true;
		public void setEnabled(final boolean enabled)
		{
			if ((this.enabled = enabled)) {
				processPending(true);
			}
		}
		/**
		 * Returns the DTD attribute of type ID of the given element type; the
		 * result, also its absence, is cached per element type.
		 */
		protected DTDAttribute findIdAttribute(final Object tagName)
		{
			Object found = elementsByType.get(tagName);
			DTD dtd;
			DTDElement element;
			if (null == found) {
				final DocumentEditor document = (DocumentEditor)owner.get();
				// The cache is written only when a DTD entry exists, so types lacking an editor,
				// DTD or declaration are looked up again on every call.
				if (null != document.editor && null != (dtd = (DTD)document.editor.getDocumentObject()) && null != (element = (DTDElement)dtd.elements.get(tagName))) {
					final Enumeration enumeration = element.attributes.elements();
					while (enumeration.hasMoreElements()) {
						final DTDAttribute attribute = (DTDAttribute)enumeration.nextElement();
						if ("ID".equals(attribute.getType())) {
							found = attribute;
							break;
						}
					}
					elementsByType.put(tagName, null == found ? absentMarker : found);
				}
			}
			else if (absentMarker == found) {
				found = null;
			}
			return (DTDAttribute)found;
		}
		/**
		 * Returns the registered names, optionally only those of "a" elements
		 * and optionally in document order.
		 */
		public Vector takeIdAttributes(final boolean onlyLinks, final boolean documentOrder)
		{
			// Looking up every name first drops entries whose element is gone or renamed. The keys
			// are copied to an array because lookupElement removes from entriesByName while this
			// runs.
			if (!entriesByName.isEmpty()) {
				final String[] names = new String[entriesByName.size()];
				int length = entriesByName.keySet().toArray(names).length;
				while (true) {
					final int current = length;
					length = current - 1;
					if (0 >= current) {
						break;
					}
					lookupElement(names[length], false, false);
				}
			}
			processPending(true);
			final Vector vector = new Vector();
			if (!entriesByName.isEmpty()) {
				// Keyed by identity so each element node counts once. collectMapped then emits the
				// names in tree order and stops as soon as the map is empty.
				final IdentityHashMap map = documentOrder ? new IdentityHashMap() : null;
				for (final PendingEntry entry : (Collection<PendingEntry>)entriesByName.values()) {
					if (onlyLinks && !entry.getElement().getTagName().equals("a")) {
						continue;
					}
					if (null != map) {
						map.put(entry.getElement(), entry.name);
						continue;
					}
					vector.add(entry.name);
				}
				if (null != map && !map.isEmpty()) {
					try {
						if (!map.isEmpty()) {
							collectMapped((HtmlElement)currentRoot(), map, vector);
						}
					}
					catch (final NullPointerException ex) {}
				}
			}
			return vector;
		}
		private static void collectMapped(final HtmlElement element, final Map map, final List list)
		{
			final Object remove;
			if (null != (remove = map.remove(element))) {
				list.add(remove);
			}
			int index = 0;
			final int childCount = element.getChildCount();
			while (childCount > index && !map.isEmpty()) {
				collectMapped((HtmlElement)element.getChildAt(index), map, list);
				++index;
			}
		}
		@SuppressWarnings("unchecked")
		public HashMap filterMap(final HashMap map)
		{
			return null;
		}
		public void clearNames()
		{
			idTexts.clear();
		}
		public int nameCount()
		{
			return idTexts.size();
		}
		public HashMap namesByElement()
		{
			HashMap map = null;
			final int size = idTexts.size();
			if (0 < size) {
				map = new HashMap(size);
				final Iterator iterator = idTexts.entrySet().iterator();
				while (iterator.hasNext()) {
					final String key = (String)((Map.Entry)iterator.next()).getKey();
					final HtmlElement element = lookupElement(key, false, false);
					if (null == element) {
						iterator.remove();
					}
					else {
						if (!((PendingEntry)entriesByName.get(key)).ownsName) {
							continue;
						}
						map.put(element, key);
					}
				}
			}
			return map;
		}
		/**
		 * Returns the pending "a" elements, dropping the entries whose element
		 * is gone.
		 */
		@SuppressWarnings("unchecked")
		public Collection collectLinks()
		{
			Collection collection = null;
			int size = pendingCells.size();
			if (0 < size) {
				while (true) {
					final int current = size;
					size = current - 1;
					if (0 >= current) {
						break;
					}
					// Walking from the end lets remove(size) drop dead entries without shifting
					// the indices still to visit.
					final HtmlElement element = ((PendingEntry)pendingCells.get(size)).release();
					if (null == element) {
						pendingCells.remove(size);
					}
					else {
						if (!"a".equals(element.getTagName())) {
							continue;
						}
						if (null == collection) {
							collection = new ArrayList(1 + size);
						}
						collection.add(element);
					}
				}
			}
			return collection;
		}

		/**
		 * With force set, ids are generated for the pending entries and the
		 * number of generated names is returned. Otherwise the pending entries
		 * are processed, the generated names are forgotten and the number of
		 * entries left pending is returned.
		 */
		@SuppressWarnings("unchecked")
		public int commitPending(final boolean force)
		{
			final int count;
			if (force) {
				lastCount = -1;
				count = processPending(true);
			}
			else {
				if ((pendingCells.isEmpty()) && idTexts.isEmpty()) {
					count = pendingCells.size();
					lastCount = count;
				}
				else {
					lastCount = -1;
					processPending(true);
					idTexts.clear();
					savedNames.clear();
					count = pendingCells.size();
					lastCount = count;
				}
			}
			return count;
		}
		/**
		 * Registers the names of the pending entries. When generate is set, on a
		 * first pass and unless ids are disabled in the editor, entries without a
		 * free name get a generated id and the table headers are updated; the
		 * number of generated names is returned. Otherwise the number of entries
		 * kept pending is returned.
		 */
		@SuppressWarnings("unchecked")
		public int processPending(boolean generate)
		{
			final TreeNode2 root = currentRoot();
			if (enabled && null != root && !pendingCells.isEmpty()) {
				StringBuffer buffer = null;
				ArrayList list = null;
				// The assignments inside the condition leave generate false when an earlier
				// non-forced commitPending recorded a count (lastCount >= 0) or automatic ids are
				// disabled. In that case entries are gathered into list and stay pending instead
				// of getting ids.
				if (generate && (generate = 0 > lastCount) && (generate = !((DocumentEditor)owner.get()).editor.isAutoIdDisabled())) {
					buffer = new StringBuffer(14);
				}
				else {
					list = new ArrayList();
				}
				PendingEntry entry = null;
				int index = 0;
				// index advances only when entry is null. An entry handed back by registerName
				// (one it displaced) is processed in the next pass without taking a new pending
				// cell.
				while (pendingCells.size() > index) {
					boolean implied = false;
					if (null == entry) {
						entry = (PendingEntry)pendingCells.get(index++);
						if (null == entry.reload(root)) {
							entry = PendingEntry.resolve(null, entry, this, false);
						}
					}
					if (null == entry) {
						continue;
					}
					String name;
					if (null == (name = entry.getName())) {
						implied = entry.isImplied();
					}
					else {
						final PendingEntry registered = registerName(entry, null);
						// registerName returns null once everything is registered. It returns a
						// different entry when it displaced one, and that entry is handled next.
						// When the same entry comes back, its name is held by another live
						// element, so it falls through to get a generated id.
						if (entry != registered) {
							entry = registered;
							continue;
						}
					}
					if (null != entry) {
						// An unnamed entry with an #IMPLIED ID attribute needs no generated id.
						// release() strips the attribute unless the element is an "a" with an href
						// or owns a "name", and the entry is then dropped.
						if (implied && null == entry.release()) {
							savedNames.put(entry.getElement(), name);
							entry = null;
							continue;
						}
						if (generate) {
							buffer.setLength(0);
							Counter counter;
							String baseName;
							if (null == (baseName = entry.getName())) {
								buffer.append(ID_ATTR);
								if (counters.isEmpty() || null == (counter = (Counter)counters.get(ID_ATTR))) {
									counter = new Counter(ID_ATTR);
									counters.put(ID_ATTR, counter);
								}
							}
							else {
								int start = 0;
								final Matcher matcher = TRAILING_DIGITS.matcher(baseName);
								if (!matcher.find()) {
									buffer.append(baseName);
								}
								else {
									buffer.append(baseName.substring(0, matcher.start()));
									// A trailing number seeds the counter, so "sec07" yields
									// prefix "sec" and first tries "sec8". Digits beyond int range
									// make Integer.parseInt throw NumberFormatException.
									start = Integer.parseInt(baseName.substring(matcher.start()));
								}
								// The counter is keyed by the lower-cased prefix, but the buffer
								// keeps the original case. "Sec07" and "sec3" therefore share one
								// counter and produce "Sec8" and "sec9".
								final String prefix = buffer.toString().toLowerCase();
								counter = (Counter)counters.get(prefix);
								if (null == counter) {
									(counter = new Counter(prefix)).count = start;
									counters.put(counter.prefix, counter);
								}
							}
							final int length = buffer.length();
							String generated;
							PendingEntry next;
							// counts up until the name is free
							while (true) {
								generated = buffer.append(counter.next()).toString();
								if (entry != (next = registerName(entry, generated))) {
									break;
								}
								// Cuts the buffer back to the bare prefix so the next number
								// replaces the last one, e.g. "id1" then "id2".
								buffer.setLength(length);
							}
							// Records the generated name, lower-cased like every key, with its
							// base name (null for plain "id"). assignIds and namesByElement
							// iterate these records.
							idTexts.put(generated.toLowerCase(), baseName);
							entry = next;
							continue;
						}
						list.add(entry);
						entry = null;
					}
				}
				pendingCells.clear();
				int size;
				if (!generate) {
					pendingCells = list;
					size = list.size();
				}
				else if (0 < (size = idTexts.size())) {
					assignIds();
				}
				// Counters live for one run only, so the next run seeds them again from the names'
				// own digits.
				counters.clear();
				return size;
			}
			return 0;
		}
		@SuppressWarnings("unchecked")
		private void assignIds()
		{
			Set tables = null;
			for (final Map.Entry entry : (Set<Map.Entry>)idTexts.entrySet()) {
				final HtmlElement element = lookupElement((String)entry.getKey(), false, false);
				if (null == element) {
					continue;
				}
				tables = collectHeaderTables(element, tables);
			}
			if (null != tables) {
				final DocumentEditor document = (DocumentEditor)owner.get();
				final com.dallator.eop.editor.DocumentEditor headerSupport = document.editor.getEditor();
				for (final HtmlElement table : (Set<HtmlElement>)tables) {
					if (hasHeaderContent(table)) {
						final TableGrid grid = (TableGrid)document.resolveRangeOwner(table, null, null, null);
						applyHeaders(grid, headerSupport.buildTableInfo(grid));
					}
				}
			}
		}
		@SuppressWarnings("unchecked")
		private static Set collectHeaderTables(HtmlElement element, Set set)
		{
			// Only "th" cells lead to a table, namely their nearest "table" ancestor. The set is
			// created lazily, so null means no table was found.
			if (!"th".equals(element.getTagName())) {
				return set;
			}
			while (null != element) {
				if ("table".equals(element.getTagName())) {
					if (null == set) {
						set = new HashSet();
					}
					set.add(element);
					break;
				}
				element = (HtmlElement)element.getParent();
			}
			return set;
		}
		@SuppressWarnings("unchecked")
		private static boolean hasHeaderContent(final HtmlElement element)
		{
			final String tagName = element.getTagName();
			// Non-cell elements are searched through their children, which are cast to HtmlElement. A
			// cell counts only if it carries a "headers" attribute.
			if (!"td".equals(tagName) && !"th".equals(tagName)) {
				final Enumeration enumeration = element.getChildren().elements();
				while (enumeration.hasMoreElements()) {
					if (hasHeaderContent((HtmlElement)enumeration.nextElement())) {
						return true;
					}
				}
			}
			else {
				final AttributeSet attributes = element.getAttributes();
				if (null != attributes && 0 < attributes.size() && null != attributes.getProperty("headers")) {
					return true;
				}
			}
			return false;
		}
		private static void applyHeaders(final TableGrid grid, final Map map)
		{
			final String[][] cellIds = (String[][])map.get("cellids");
			final int[] headerCounts = (int[])map.get("rowcolheader");
			String[][] rowHeaders = (String[][])null;
			int headerRows;
			// The row headers take the first headerRows rows of every column, and blank ids stay
			// null. With 2 header rows on a 5x4 grid this gives a 2x4 array. Every row is taken to
			// be as long as row 0.
			if (0 < (headerRows = headerCounts[0])) {
				int length;
				final String[][] rowTarget = rowHeaders = new String[headerRows][length = cellIds[0].length];
				int row = headerRows;
				while (true) {
					final int currentRow = row;
					row = currentRow - 1;
					if (0 >= currentRow) {
						break;
					}
					int column = length;
					while (true) {
						final int currentColumn = column;
						column = currentColumn - 1;
						if (0 >= currentColumn) {
							break;
						}
						final String cellId = cellIds[row][column];
						String trimmed;
						if (null == cellId || 0 >= (trimmed = cellId.trim()).length()) {
							continue;
						}
						rowTarget[row][column] = trimmed;
					}
				}
			}
			String[][] columnHeaders = (String[][])null;
			int headerColumns;
			// The column headers take the first headerColumns cells of each row below the header
			// rows. With 2 header rows and 1 header column on a 5x4 grid this gives a 5x1 array
			// whose rows 0 and 1 stay null.
			if (0 < (headerColumns = headerCounts[1])) {
				int length;
				final String[][] columnTarget = columnHeaders = new String[length = cellIds.length][headerColumns];
				for (int row = headerRows; length > row; ++row) {
					int column = headerColumns;
					while (true) {
						final int currentColumn = column;
						column = currentColumn - 1;
						if (0 >= currentColumn) {
							break;
						}
						final String cellId = cellIds[row][column];
						String trimmed;
						if (null == cellId || 0 >= (trimmed = cellId.trim()).length()) {
							continue;
						}
						columnTarget[row][column] = trimmed;
					}
				}
			}
			grid.assignHeaders(headerRows, headerColumns, rowHeaders, columnHeaders, (String)map.get("summary"));
		}
		/**
		 * Adds an element to the pending entries. With force set, the element's
		 * position and attributes are not checked.
		 */
		@SuppressWarnings("unchecked")
		public HeaderIndex addElement(final HtmlElement element, final boolean force)
		{
			PendingEntry entry = null;
			// While other entries are pending, a new one is only queued so that order is kept.
			// Otherwise it is registered at once, and queued only if its name is taken by another
			// element. With force it is queued unchecked.
			if (null != element && null != (entry = PendingEntry.resolve(element, null, this, force)) && (!pendingCells.isEmpty() || (force || null != (entry = registerName(entry, null))))) {
				pendingCells.add(entry);
			}
			return this;
		}
		/**
		 * Registers the entry under its own name, or under the given one, and then
		 * any entry it displaced. Returns null when done, otherwise the entry that
		 * could not be registered.
		 */
		private PendingEntry registerName(PendingEntry entry, String name)
		{
			// A given name applies only to the first entry. Entries it displaces are re-registered
			// under their own names.
			int renaming = (null != name) ? 1 : 0;
			PendingEntry existing;
			for (; null != entry; entry = existing) {
				if (renaming == 0) {
					name = entry.getName();
				}
				if (null == name) {
					break;
				}
				boolean sameElement = false;
				final String key = name.toLowerCase();
				if (null != (existing = (PendingEntry)entriesByName.get(key))) {
					if (existing == entry) {
						if (renaming != 0) {
							existing.rename(name);
						}
						return null;
					}
					// A new entry for the same element replaces the old one, and its
					// generated-name record is kept.
					if (sameElement = (existing.getElement() == entry.getElement())) {
						existing = null;
					}
					else {
						if (null == existing.reload(currentRoot())) {
							existing = PendingEntry.resolve(null, existing, this, false);
						}
						// The holder of the key is still a live element with that name, so this
						// entry loses. A stale holder is overwritten instead and re-registered in
						// the next pass under its current name.
						if (null != existing && existing.nameMatches(name)) {
							return entry;
						}
					}
				}
				if (renaming != 0) {
					renaming = 0;
					entry.rename(name);
				}
				else if (!sameElement && !idTexts.isEmpty()) {
					// A name read from the document takes the key over from a generated one, so it
					// stops counting as generated.
					idTexts.remove(key);
				}
				entriesByName.put(key, entry);
			}
			return entry;
		}
		/**
		 * Returns the element registered under the given name, or null. With
		 * process set, the pending entries are processed first.
		 */
		public HtmlElement lookupElement(final String name, final boolean process, final boolean generate)
		{
			if (process) {
				processPending(generate);
			}
			HtmlElement element = null;
			String key;
			PendingEntry entry;
			if (null != name && 0 < name.length() && !entriesByName.isEmpty() && null != (entry = (PendingEntry)entriesByName.get(key = name.toLowerCase()))) {
				if (null == entry.reload(currentRoot())) {
					entry = PendingEntry.resolve(null, entry, this, false);
				}
				if (null == entry) {
					entriesByName.remove(key);
				}
				else if (!entry.nameMatches(key)) {
					entriesByName.remove(key);
					if (null != entry.getName() && (!pendingCells.isEmpty() || null != (entry = registerName(entry, null)))) {
						pendingCells.add(entry);
						if (process) {
							processPending(generate);
						}
					}
				}
				else if (null == (element = entry.getElement())) {
					entriesByName.remove(key);
				}
			}
			return element;
		}
		final TreeNode2 currentRoot()
		{
			return ((DocumentEditor)owner.get()).getDocumentTree().getRoot();
		}
		PendingEntry findEntry(final Object target)
		{
			final ArrayList entries = pendingCells;
			PendingEntry pendingEntry = null;
			if (null != entries && null != target) {
				int size = entries.size();
				Object candidate;
				do {
					final int current = size;
					size = current - 1;
					if (0 >= current) {
						return pendingEntry;
					}
					candidate = entries.get(size);
				} while (candidate != target && !candidate.equals(target));
				pendingEntry = (PendingEntry)candidate;
			}
			return pendingEntry;
		}
		private static class PendingEntry {
			boolean attrWritten;
			boolean ownsName;
			private String name;
			private String tagName;
			private WeakReference elementRef;
			private DTDAttribute attrDef;
			HtmlElement getElement()
			{
				return (HtmlElement)elementRef.get();
			}
			boolean refersTo(final Object other)
			{
				return elementRef.get() == other;
			}
			boolean isImplied()
			{
				return DTDDecl.IMPLIED == attrDef.decl;
			}
			boolean nameMatches(final String other)
			{
				return other == name || (null != other && other.equalsIgnoreCase(name));
			}
			HtmlElement release()
			{
				HtmlElement element = getElement();
				if (null == element) {
					tagName = null;
				}
				else if (!"a".equals(element.getTagName()) || !FontNames.hasText(element.getAttributes().getProperty("href"))) {
					if (!ownsName && DTDDecl.IMPLIED == attrDef.decl) {
						element.getAttributes().remove(attrDef.name);
						element = null;
						attrWritten = false;
					}
				}
				return element;
			}
			String getName()
			{
				return (null != name && 0 < name.length()) ? name : null;
			}
			PendingEntry rename(final String newName)
			{
				final HtmlElement element = getElement();
				if (null == element) {
					tagName = null;
				}
				else if (null != newName && 0 < newName.length()) {
					final AttributeSet attributes = element.getAttributes();
					if (ownsName) {
						attributes.setProperty("name", newName);
					}
					if (attrWritten) {
						attributes.setProperty(attrDef.name, newName);
					}
					name = newName;
				}
				else {
					release();
				}
				return this;
			}
			PendingEntry reload(final TreeNode2 root)
			{
				PendingEntry pendingEntry = null;
				HtmlElement element;
				if (null != tagName && null != (element = getElement()) && element.getTagName().equals(tagName) && null != attrDef) {
					if (null == root || element.isDescendant(root)) {
						pendingEntry = this;
						final AttributeSet attributes = element.getAttributes();
						// The id attribute wins. The "name" of an owning "a" is used only when the
						// id is empty, and is otherwise rewritten to match the id.
						name = attributes.getProperty(attrDef.name);
						attrWritten = (null != name && 0 < name.length());
						if (ownsName) {
							final String property = attributes.getProperty("name");
							ownsName = (null != property);
							if (!attrWritten) {
								name = property;
							}
							else if (ownsName && property != name && !property.equals(name)) {
								attributes.setProperty("name", name);
							}
						}
					}
				}
				else {
					tagName = null;
				}
				return pendingEntry;
			}
			static PendingEntry resolve(HtmlElement element, PendingEntry pendingEntry, final HeaderIndex index, final boolean force)
			{
				final TreeNode2 root = index.currentRoot();
				if (null == root) {
					return null;
				}
				String tagName = null;
				String idValue = null;
				DTDAttribute attrDef = null;
				if (null == element) {
					if (null == pendingEntry || null == (element = pendingEntry.getElement())) {
						return null;
					}
					tagName = pendingEntry.tagName;
					attrDef = pendingEntry.attrDef;
				}
				String linkName = null;
				AttributeSet attributes = null;
				if (!force && !element.isDescendant(root)) {
					pendingEntry = null;
				}
				else if (null == tagName && (null == (tagName = element.getTagName()) || null == (attrDef = index.findIdAttribute(tagName))) || !force && (null == (attributes = element.getAttributes()) || (null == attrDef && null == (attrDef = index.findIdAttribute(tagName))) || 0 >= attributes.size() || (null == (idValue = attributes.getProperty(attrDef.name)) && null == (linkName = nameOf(element)) && DTDDecl.IMPLIED == attrDef.decl))) {
					pendingEntry = null;
				}
				else if (null != pendingEntry || null == index.findEntry(element)) {
					PendingEntry target = null;
					boolean attrWritten = false;
					boolean ownsName = force;
					if (!force) {
						attrWritten = (null != idValue && 0 < idValue.length());
						ownsName = (null != linkName || null != (linkName = nameOf(element)));
						if (!attrWritten) {
							idValue = linkName;
						}
						else if (ownsName && linkName != idValue && !linkName.equals(idValue)) {
							final String previous = idValue;
							attributes.setProperty("name", idValue);
						}
						if (null == pendingEntry && null != index && null != idValue) {
							target = (PendingEntry)index.entriesByName.get(idValue.toLowerCase());
						}
					}
					// The element is already registered under this name, so no new entry is made.
					if (null != target && element == target.getElement()) {
						pendingEntry = null;
					}
					else if (null == pendingEntry) {
						target = pendingEntry = new PendingEntry();
					}
					else {
						target = pendingEntry;
					}
					target.attrDef = attrDef;
					target.name = idValue;
					target.tagName = tagName;
					target.attrWritten = attrWritten;
					target.ownsName = ownsName;
					// Keeps the existing weak reference while it still points to this element.
					if (null == target.elementRef || target.getElement() != element) {
						target.elementRef = new WeakReference(element);
					}
				}
				return pendingEntry;
			}

            @Override
            public boolean equals(
                Object other)
            {
                if (other instanceof String) {
                    return nameMatches((String)other);
                }
                else if (other instanceof TreeNode2) {
                    return refersTo(other);
                }
                return super.equals(other);
            }

			static String nameOf(final HtmlElement element)
			{
			    String property = null;
				if ("a".equals(element.getTagName())) {
					property = element.getAttributes().getProperty("name");
				}
				return property;
			}
		}
		@SuppressWarnings("unused")
		private class Counter {
			static final int STEP = 1;
			final String prefix;
			int count;
			Counter(final String namePrefix)
			{
				prefix = namePrefix;
				count = 0;
			}
			int next()
			{
				// Post-increment: returns the count after adding one. A negative start restarts at
				// 1, and so does a count that wrapped past Integer.MAX_VALUE on the previous call.
				if (0 > count++) {
					count = 1;
				}
				return count;
			}
		}
	}
}
