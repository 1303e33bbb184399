package com.dallator.eop.editor;

import com.base.dom.DomDocument;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.document.BlockList;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.EditorIcons;
import com.dallator.eop.editor.document.ImageNode;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.TextAttributes;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.actions.ActionSet;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Selector;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.Node;
import com.dallator.eop.editor.document.styles.TableTemplateManager;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.util.Finder;
import com.dallator.eop.editor.util.LinkedObjectList;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class DocumentEditor {

  EditorSettings document;
  EditorView selectionController;
  EditorModel selection;
  DocumentContext model;
  private Vector changes;
  private Vector changeListeners;
  private int mode = 0;
  private List changeList;
  private TableTemplateManager attributeHandler = null;
  private Finder finder = null;
  private String currentText = "";
  private String previousText = "";
  private boolean busy;
  private boolean active = true;
  private EditorFacade paragraphState = null;
  private String url = null;
  private long lastTime;
  private int counter = 1;
  WinterTreeEngine handler;
  DomDocument domDocument;
  private String marker;
  private String pendingText = new String();
  public String cssUnit = "px";
  private String[] textPair = {"", ""};
  public boolean suspended = false;
  private TrackedChangeList trackedChanges;
  private boolean initialized;
  public int anchor = -1;
  private EditorBean bean;
  private ArrayList listeners = new ArrayList();
  private final ArrayList history = new ArrayList();
  private Runnable pendingTask;
  private static final boolean DEBUG = false;
  String baseUrl = null;
  private String highlightColor = "red";
  private String borderWidth = "1px";
  private boolean autoRefresh = true;
  private String defaultFont = "default";
  private String antialiasing = "default";
  private StyledElement root;

  /**
   * Constructor for DocumentEditor
   * 
   * @param settings
   */
  public DocumentEditor(EditorSettings settings) {
    super();
    document = settings;
    selectionController = settings.getEditorView();
    selection = settings.getModel();
    model = settings.getDocumentContext();
    attributeHandler = new TableTemplateManager(settings);
    
    // Antialiasing is on only when swing.aatext is set and equals "true", ignoring case. An unset
    // property turns it off.
    String aa = System.getProperty("swing.aatext");
    if (aa == null) {
      active = false;
    } else {
      active = "true".equalsIgnoreCase(aa);
    }
  }

  public void setState(InputHandler state) {
    document.setDocument(state);
    
  }
  public InputHandler getState()
  {
    return document.getInputHandler();
  }
  
  public void setMode(int mode)
  {
    this.mode = mode;
  }
  public int getMode()
  {
    return mode;
  }

  /**
   * Sets the marker to the buffer content followed by the suffix; the buffer itself is left unchanged.
   */
  public void setMarker(StringBuffer buffer, String suffix) {
    if (null == buffer) {
      marker = suffix;
    } else if (null == suffix) {
      marker = buffer.toString();
    } else {
      // The suffix is appended to the caller's buffer only to build the marker. Cutting the buffer
      // back to its saved length leaves it as it was. For buffer "abc" and suffix "-x" the marker
      // becomes "abc-x" and the buffer is "abc" again.
      int length = buffer.length();
      marker = buffer.append(suffix).toString();
      buffer.setLength(length);
    }
  }

  /**
   * Returns the index just behind the first occurrence of the marker in the text, or -1.
   */
  public int indexAfterMarker(String text) {
    int index = -1;
    // The assignment inside the condition keeps -1 when the marker is null, the text is null, or
    // the marker is absent. For text "zzabc-xyy" and marker "abc-x" the match is at 2, so 7 is
    // returned.
    if (null != marker && null != text && 0 <= (index = text.indexOf(marker))) {
      index += marker.length();
    }
    return index;
  }

  public Vector getAvailableActions(int index) {
    return findActions(index, (String) null);
  }

  public Vector getNodeActions(int index) {
    return collectNodeActions(index, (Vector) null);
  }

  public Vector collectNodeActions(int index, Vector vector) {
    if (null == vector) {
      vector = new Vector<>();
    }
    ActionSet actionSet;
    if (null != (actionSet = model.getActionRegistry().findActions(
        document.getDocumentContext().getChar(index).getDefaultFont(), true))) {
      String[] names = actionSet.getActionNames();
      for (int i = 0; i < names.length; i++) {
        vector.add(names[i]);
      }
    }
    return vector;
  }

  public boolean isActionAvailable(String action) {
    return null != findActions(selection.getFlags(), action);
  }

  /**
   * Collects the actions available at the index. If an action is given, returns a non-null
   * vector only when that action is available.
   */
  public Vector findActions(int index, String action) {
    // In tracking mode the review actions come first. The two selected-change actions are added
    // only when there is a selection.
    Vector vector = new Vector<>();
    if (isTracking()) {
      vector.add("ACCEPTALL");
      vector.add("REJECTALL");
      vector.add("NEXTDIFF");
      vector.add("PREVDIFF");
      if (selection.hasSelection()) {
        vector.add("ACCEPTSELECTEDCHANGES");
        vector.add("REJECTSELECTEDCHANGES");
      }
      // The size before the node actions are added shows whether the node has actions of its own.
      // If it does, the element walk and the spacer rules below are skipped.
      int size = vector.size();
      collectNodeActions(index, vector);
      if (size < vector.size()) {
        if (null != action) {
          return vector.contains(action) ? vector : null;
        }
        return vector;
      }
      // When the node has no actions, a requested tracking action is answered here. Any other
      // request falls through to the element walk.
      if (null != action && vector.contains(action)) {
        return vector;
      }
    }
    CharacterNode node = document.getDocumentContext().getChar(index);
    Element2 element = (Element2) node.getDefaultFont();
    // Walks from the character's element up to, but not including, the html element. An embedded
    // image element adds no actions of its own.
    while (element != null && !element.getTagName().equals("html")) {
      if (element.getTagName().equals("img") && node instanceof ImageNode && ((ImageNode) node).isEmbedded()) {
        element = (Element2) element.getParent();
        continue;
      }
      // Each element has four action slots. A slot may list several comma-separated actions, each
      // trimmed.
      for (int i = 0; i < 4; i++) {
        String actions = element.getActions(i);
        if (actions != null) {
          if (actions.indexOf(",") != -1) {
            StringTokenizer tokenizer = new StringTokenizer(actions, ",");
            while (tokenizer.hasMoreTokens()) {
              String token = tokenizer.nextToken().trim();
              if (null != action) {
                // In lookup mode, matching ignores case and the matched name is not added. The
                // non-null return only signals availability and need not contain the action. In
                // collection mode, duplicates are dropped by exact string comparison.
                if (token.equalsIgnoreCase(action)) {
                  return vector;
                }
                continue;
              }
              if (!vector.contains(token)) {
                vector.add(token);
              }
            }
          } else if (null != action) {
            if (actions.equalsIgnoreCase(action)) {
              return vector;
            }
          } else if (!vector.contains(actions)) {
            vector.add(actions);
          }
        }
      }
      element = (Element2) element.getParent();
    }
    // A spacer special node takes its action from a style chosen by column index: 1 gives cdata, 3
    // gives processing instructions, and anything else gives comments. The stylesheet rule and the
    // default stylesheet may each add one.
    if (node.getType().equals(NodeKind.SPECIAL) && isSpacerAt(index)) {
      String styleName;
      switch (getColumnIndexAt(index)) {
        case 1:
          styleName = "ro-cdata";
          break;
        case 3:
          styleName = "ro-pi";
          break;
        default:
          styleName = "ro-comment";
          break;
      }
      LinkedObjectList rules = document.getStyleSheet().getRules(styleName);
      String ruleAction;
      if (rules != null && rules.size() > 0
          && (ruleAction = ((Selector) rules.get(0)).getStyle().getValue("ro-action")) != null) {
        if (null != action) {
          if (ruleAction.equalsIgnoreCase(action)) {
            return vector;
          }
        } else if (!vector.contains(ruleAction)) {
          vector.add(ruleAction);
        }
      }
      String defaultAction;
      if (null != DefaultStylesheet.getStyle(styleName)
          && null != (defaultAction = DefaultStylesheet.getStyle(styleName).getValue("ro-action"))) {
        if (null != action) {
          if (defaultAction.equalsIgnoreCase(action)) {
            return vector;
          }
        } else if (!vector.contains(defaultAction)) {
          vector.add(defaultAction);
        }
      }
    }
    // Reaching here in lookup mode means no source offered the action.
    if (null != action) {
      return null;
    }
    return vector;
  }

  /**
   * Applies a block format to the range or to the selected table cells.
   */
  public void applyBlockFormat(int select, int dir, HtmlTokens.BlockFormat format, String value) {
    // Codes do not follow the test order: heading6 is 6 although it is tested after address (8),
    // preformatted is 7, and any unlisted format maps to 15.
    int code;
    if (format.equals(HtmlTokens.BlockFormat.paragraph)) {
      code = 0;
    } else if (format.equals(HtmlTokens.BlockFormat.heading1)) {
      code = 1;
    } else if (format.equals(HtmlTokens.BlockFormat.heading2)) {
      code = 2;
    } else if (format.equals(HtmlTokens.BlockFormat.heading3)) {
      code = 3;
    } else if (format.equals(HtmlTokens.BlockFormat.heading4)) {
      code = 4;
    } else if (format.equals(HtmlTokens.BlockFormat.heading5)) {
      code = 5;
    } else if (format.equals(HtmlTokens.BlockFormat.preformatted)) {
      code = 7;
    } else if (format.equals(HtmlTokens.BlockFormat.address)) {
      code = 8;
    } else if (format.equals(HtmlTokens.BlockFormat.heading6)) {
      code = 6;
    } else {
      code = 15;
    }
    boolean modified = false;
    ItemGroup[] group = null;
    // A non-empty selection model is edited as one range. An empty one means selected table cells,
    // which are edited cell by cell.
    if (!selection.isEmpty()) {
      // An active selection is collapsed to its offset before formatting.
      if (selection.hasSelection()) {
        selection.setCaret(selection.getOffset());
      }
      group = model.applyBlockFormat(select, dir, (byte) code, value, true);
      if (null != group) {
        modified = true;
        selectionController.setDocumentFull(group[0], true, false, false);
      }
    } else {
      TableGrid table = model.lookupRange(select);
      // One undo command covers the table's rows for all cells. It is pushed only if at least one
      // cell changed, so a no-op leaves the undo history untouched.
      Selectable undo = EditOps.createCommand(6, 0, document, table.getTopOffset(), table.getTableHeight(),
          null);
      List ranges = selection.getLines();
      for (int i = 0; i < ranges.size(); i++) {
        // Cells without a location are skipped. The range passed on starts at x and has length y -
        // x.
        Point range = getCellLocation(selection.getFlags(), (Point) ranges.get(i));
        if (range != null) {
          if (selection.hasSelection()) {
            selection.setCaret(selection.getOffset());
          }
          group = model.applyBlockFormat(range.x, range.y - range.x, (byte) code, value, false);
          if (null != group) {
            modified = true;
            selectionController.setDocumentFull(group[0], true, false, false);
          }
        }
      }
      if (modified) {
        document.getUndoHistory().mergeNext().add(undo);
      }
    }
    // Nothing changed, so the selection and caret are left as they were.
    if (!modified) {
      return;
    }

    ScrollControl scroller = selectionController.getCaretPainter();
    if (scroller != null) {
      scroller.setVisible(true);
    }

    // The group is the last one returned. It is null when the final cell returned none, even if
    // earlier cells changed.
    selectionController.setDocumentFull((null == group ? null : group[0]), false, true, true);
    selection.clearSelection();

    selectionController.repaintAll();
  }

  public Object getProperty2(String key)
  {
    return document.getAction(key);
  }
 
  public void setProperty2(String key, String value)
  {
    document.registerAction(key, value);
  }
  public EditorIcons getStyleSheet2()
  {
    return document.getEditorIcons();
  }
  /**
   * Applies a list style to the range or to the selected table cells.
   * 
   * @param select
   * @param dir
   * @param style
   * @param listMarker
   */
  public void applyCommand(int select, int dir, HtmlTokens.ListStyle style, HtmlTokens.ListMarker listMarker) {
    applyCommandWithValues( select, dir, style, listMarker, null, null);
  }  
  
  /**
   * Applies a list style and sets the start and value attributes of the affected lists.
   * 
   * @param select
   * @param dir
   * @param style
   * @param listMarker
   * @param start
   * @param value
   */
  public void applyCommandWithValues(int select, int dir, HtmlTokens.ListStyle style, HtmlTokens.ListMarker listMarker, String start, String value) {
    String value2=null;
    // The default marker is sent as null, so the list style keeps its own marker.
    if(null != listMarker && !listMarker.equals(HtmlTokens.ListMarker.defaultMarker))
    {
      value2 = listMarker.getValue();
    }
    boolean modified = false;
    ItemGroup[] group = null;
    if (!selection.isEmpty()) {

      group = model.applyStyleSheet(select, dir, style, value2, true);
      if (null != group) {
        modified = true;
        applyListAttributes(select, dir, start, value);
        selectionController.setDocumentFull(group[0], true, false, false);
      }
    } else {
      TableGrid table = model.lookupRange(select);
      BlockList.ListType listType = null;
      if (style.equals(HtmlTokens.ListStyle.normal)) {
        listType = BlockList.ListType.none;
      } else if (style.equals(HtmlTokens.ListStyle.unorderedList)) {
        listType = BlockList.ListType.bullet;
      } else if (style.equals(HtmlTokens.ListStyle.orderedList) ) {
        // Only "A" selects upper alpha. Null, "1" and "i" in either case select numbered. Other
        // markers, such as "a", leave the list type null.
        if (value2 != null && value2.equalsIgnoreCase("A")) {
          listType = BlockList.ListType.upperAlpha;
        } else if ( value2 == null || value2.equals("1") || value2.equalsIgnoreCase("i")) {
          listType = BlockList.ListType.numbered;
        }
      }
      
      // The undo parameters are, in order, the list type, the marker value and TRUE.
      Vector params = new Vector();
      params.addElement(listType);
      params.addElement(value2);
      params.addElement(Boolean.TRUE);
      Selectable undo = EditOps.createCommand(5, 0, document, table.getTopOffset(), table.getTableHeight(),
          params);

      List ranges = selection.getLines();
      for (int i = 0; i < ranges.size(); i++) {
        Point range = getCellLocation(selection.getFlags(), (Point) ranges.get(i));
        if (range != null) {
          group = model.applyStyleSheet(range.x, range.y - range.x, style, value2, false);
          if (null != group) {
            modified = true;
            applyListAttributes(range.x, range.y - range.x, start, value);
            selectionController.setDocumentFull(group[0], true, false, false);
          }
        }
      }
      if (modified) {
        document.getUndoHistory().mergeNext().add(undo);
      }
    }
    if (!modified) {
      return;
    }

    ScrollControl scroller = selectionController.getCaretPainter();
    if (scroller != null) {
      scroller.setVisible(true);
    }

    selectionController.setDocumentFull((null == group ? null : group[0]), false, true, true);
    selection.clearSelection();

    selectionController.repaintAll();
  }

  /**
   * Sets or removes the start attribute of the lists and the value attribute of their items
   * within the range.
   * 
   * @param select
   * @param dir
   * @param start
   * @param value
   */
  private void applyListAttributes(int select, int dir, String start, String value) {
    // A null start or value leaves that attribute as it is, while an empty string removes it. Null
    // for both means there is nothing to do.
    if (null == start && null == value) {
      return;
    }
    Span range = model.getCellRange(select);
    Element2 list = null;
    while (true) {
      Element2 element = (Element2) range.getFirstNode();
      int end = range.getEndOffset();
      Element2 item;
      // A range inside the list already handled is skipped, so each list is changed once. A range
      // whose item is followed by a table is also skipped.
      if ((null == list || !element.contains((Node) list))
          && null != (item = element.findChild("li", null, true, null))
          && null == element.findChild("table", null, true, item)) {
        // The value attribute goes only on the item of a range that ends past the edit, that is,
        // the last range. For select 10, dir 5 and range end 20, 15 < 20 sets it. A range ending
        // at 15 does not.
        if (null != value && select + dir < end) {
          if (0 < value.length()) {
            item.getAttributes().setAttribute("value", value);
          } else {
            item.getAttributes().remove2("value");
          }
        }
        list = (Element2) item.getParent();
        if (null != start) {
          if (0 < start.length()) {
            list.getAttributes().setAttribute("start", start);
          } else {
            list.getAttributes().remove2("start");
          }
        }
      }
      // Stops once a range reaches the end of the edit or the model's item count. Otherwise it
      // continues with the range at this range's end offset.
      if (select + dir <= end || model.getItemCount() <= end) {
        return;
      }
      range = model.getCellRange(end);
    }
  }

  /**
   * Applies a text alignment to the range or to the selected table cells.
   * 
   * @param select
   * @param dir
   * @param alignType
   */
  public void applyTextStyle(int select, int dir, HtmlTokens.TextAlign alignType) {
    boolean modified = false;
    ItemGroup[] group = null;
    if (!selection.isEmpty()) {

      group = model.applyCharacterStyle(select, dir, alignType, true);
      if (null != group) {
        modified = true;
        selectionController.setDocumentFull(group[0], true, false, false);
      }
    } else {
      TableGrid table = model.lookupRange(select);
      Selectable undo = null;
      // The second argument encodes the alignment: left 1, center 2, right 3, justify 4, none 5.
      if (alignType.equals(HtmlTokens.TextAlign.justify)) {
        undo = EditOps.createCommand(11, 4, document, table.getTopOffset(), table
            .getTableHeight(), null);
      } else if (alignType.equals(HtmlTokens.TextAlign.left)) {
        undo = EditOps.createCommand(11, 1, document, table.getTopOffset(), table
            .getTableHeight(), null);
      } else if (alignType.equals(HtmlTokens.TextAlign.center)) {
        undo = EditOps.createCommand(11, 2, document, table.getTopOffset(), table
            .getTableHeight(), null);
      } else if (alignType.equals(HtmlTokens.TextAlign.right)) {
        undo = EditOps.createCommand(11, 3, document, table.getTopOffset(), table
            .getTableHeight(), null);
      } else if (alignType.equals(HtmlTokens.TextAlign.none)) {
        undo = EditOps.createCommand(11, 5, document, table.getTopOffset(), table
            .getTableHeight(), null);
      }

      List ranges = selection.getLines();
      for (int i = 0; i < ranges.size(); i++) {
        Point range = getCellLocation(selection.getFlags(), (Point) ranges.get(i));
        if (range != null) {
          group = model.applyCharacterStyle(range.x, range.y - range.x, alignType, false);
          if (null != group) {
            modified = true;
            selectionController.setDocumentFull(group[0], true, false, false);
          }
        }
      }
      if (modified) {
        document.getUndoHistory().mergeNext().add(undo);
      }
    }
    if (!modified) {
      return;
    }

    ScrollControl scroller = selectionController.getCaretPainter();
    if (scroller != null) {
      scroller.setVisible(true);
    }

    selectionController.setDocumentFull((null == group ? null : group[0]), false, true, true);
    selection.clearSelection();

    selectionController.repaintAll();
  }

  /**
   * Sets the boldFlag attribute of the DocumentEditor
   * 
   * @param select
   */
  public void setBoldFlag(boolean select) {
    document.getFormatState().setBold(select);
    applySelection(new ItemGroup(model.getFirstIndex(), model.getSize(), model.getRange(model.getFirstIndex(), model.getSize()), ItemGroup.INTERMEDIATE), -1, null);
  }

  /**
   * Sets the italicFlag attribute of the DocumentEditor
   * 
   * @param select
   */
  public void setItalicFlag(boolean select) {
    document.getFormatState().setItalic(select);
    applySelection(new ItemGroup(model.getFirstIndex(), model.getSize(), model.getRange(model.getFirstIndex(), model.getSize()), ItemGroup.GROUP), -1, null);
  }
  public boolean isChangeTracking()
  {
    return document.getFormatState().isTracking(); 
  }
  public Boolean getBooleanProperty(String key)
  {
     return document.getDocumentContext().getBooleanFormat(key);
  }
  public String getStringProperty(String key)
  {
    return document.getDocumentContext().getStringFormat(key);
  }
  public void insertNode(String tagName, String attributes, TextStyle attrs)
  {
     TextAttributes format  = new TextAttributes(attrs);

     ItemGroup group = model.applyCommand(tagName, attributes, format);
     if(group != null)
     {
       applySelection(group, -1,null);
     }
     
    ((com.dallator.eop.editor.document.DocumentEditor)model).currentItem  =(Element2) (((Element2)model.getChar(document.getModel().getOffset()).getDefaultFont()).clone());
  }
  public void insertNodeFlag(String tagName,boolean add, TextStyle attrs)
  {
     TextAttributes format  = new TextAttributes(attrs);
     ItemGroup group = model.applyToggleCommand(tagName, add, format);
     if(group != null)
     {
       applySelection(group, -1,null);
     }
     
    ((com.dallator.eop.editor.document.DocumentEditor)model).currentItem  =(Element2) (((Element2)model.getChar(document.getModel().getOffset()).getDefaultFont()).clone());
  }
  public void applyTagSpan(int start, int length, String tag, boolean recurse)
  {
    // An empty selection model means selected table cells, each tagged separately. Otherwise the
    // given range is tagged directly.
    if (selection.isEmpty()) {
      TableGrid table = selection.getTable(false);
      List ranges = selection.getLines();
      UndoHistory history = document.getUndoHistory();
      // Batching groups the per-cell edits in the undo history and is switched off after the loop.
      history.setBatching(true);
      
      for (int i = 0; i < ranges.size(); i++) {
        Point cell = table.getCellLocation((Point) ranges.get(i));
        // The length leaves out the cell's last position and is clamped at zero. Cell (10, 15)
        // gives 4, and an empty cell (10, 10) gives 0 rather than -1.
        int cellLength = cell.y - cell.x -1;
        if ( cellLength < 0 ) {
          cellLength = 0;
        }
        
        applyTag(cell.x, cellLength, "span", "false",tag);
      }
      history.setBatching(false);
    }
    else
    {
    applyTag(start, length, "span", "false", tag);
    }
  }
  public void applyStyleCommand(String command, int start, int start2, boolean modified, String attrs, Object object)
  {
    ItemGroup grp = this.document.getDocumentContext().applyStyleCommand(command, attrs, modified, start, start2, object);
    if (grp != null) {
      applySelection(grp, -1, null);
    }
  }
  public void insertNodeWithValue(String otag, String attributes, TextStyle attrs, Object value)
  {
    TextAttributes format  = new TextAttributes(attrs);
    ItemGroup group = model.applyCommandWithData(otag, attributes, format, value);
    if(group != null)
    {
      applySelection(group, -1,null);
    }
    
    ((com.dallator.eop.editor.document.DocumentEditor)model).currentItem =(Element2) (((Element2)model.getChar(document.getModel().getOffset()).getDefaultFont()).clone());
   }
  public void replaceNode(String otag, String attributes, TextStyle attrs, Object value)
  {
    TextAttributes format  = new TextAttributes(attrs);
    ItemGroup group = model.applyCommandWithData(otag, attributes, format, value);
    if(group != null)
    {
      applySelection(group, -1,null);
    }
    
    ((com.dallator.eop.editor.document.DocumentEditor)model).currentItem  =(Element2) (((Element2)model.getChar(document.getModel().getOffset()).getDefaultFont()).clone());
  
  }
  /**
   * Applies the attribute values to the range or to the selected table cells.
   * 
   * @param select
   * @param dir
   * @param values
   */
  public void applyAttributes(int select, int dir, Map values) {

    ItemGroup[] group = null;
    boolean modified = false;
    if (!selection.isEmpty()) {
      group = model.applyMap(select, dir, true, values);
      // modified is set inside the condition. An empty result array still counts as a change but
      // only shows the caret.
      if (modified = (null != group)) {
        if (0 < group.length) {
          for (int i = 0; i < group.length; i++) {
            selectionController.setDocumentFull(group[i], true, true, false);
          }
        } else {
          selectionController.setShowCaret(true);
        }
      }
    } else {

      TableGrid table = model.lookupRange(select);
      Selectable undo = EditOps.createCommand(7, 0, document, table.getTopOffset(), table.getTableHeight(),
          null);

      List areas = selection.getLines();
      for (int i = 0; i < areas.size(); i++) {
        Point range = getCellLocation(selection.getFlags(), (Point) areas.get(i));
        if (range != null) {
          group = model.applyMap(range.x, range.y - range.x, false, values);
          if (null != group) {

            if (0 < group.length) {
              for (int j = 0; j < group.length; j++) {
                selectionController.setDocumentFull(group[j], true, true, false);
              }
            } else {
              selectionController.setShowCaret(true);
            }
            modified = true;
          }
        }
      }

      if (modified) {
        document.getUndoHistory().mergeNext().add(undo);
      }
    }
    if (!modified) {
      return;
    }
    ScrollControl scroller = selectionController.getCaretPainter();
    if (scroller != null) {
      scroller.setVisible(true);
    }

    selectionController.setDocumentFull(null, false, false, true);

    selection.clearSelection();
  }
}
