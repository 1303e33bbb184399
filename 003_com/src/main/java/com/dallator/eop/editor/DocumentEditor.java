package com.dallator.eop.editor;

import com.wintertree.ssce.PropSpellingSession;
import com.dallator.diff.strategy.LorsaTiaStrategy;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.actions.UndoRedoAction;
import com.dallator.eop.editor.undo.StyleMapAction;
import com.dallator.eop.editor.attributes.NamedTable;
import com.dallator.eop.editor.formatting.HtmlTokens.ListMarker;
import com.dallator.eop.editor.formatting.HtmlTokens.ListStyle;
import com.dallator.eop.editor.document.ActionInfo;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.BlockEnclosure;
import com.dallator.eop.editor.document.BlockList;
import com.dallator.eop.editor.document.CharNode;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.EditorIcons;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.FormulaNode;
import com.dallator.eop.editor.document.HorizontalRuleElement;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.LinkedImageElement;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.PageSettings;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.document.StyledSection;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.TextAttributes;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.document.attributes.DefaultStylesheet;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.attributes.Selector;
import com.dallator.eop.editor.document.diff.DiffEntry;
import com.dallator.eop.editor.document.diff.DiffIndexer;
import com.dallator.eop.editor.document.diff.DocumentProcessor;
import com.dallator.eop.editor.document.diff.RodiffUtils;
import com.dallator.eop.editor.document.diff.TableChangeMarker;
import com.dallator.eop.editor.document.diff.TableDiffer;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.styles.TableTemplate;
import com.dallator.eop.editor.document.styles.TableTemplateManager;
import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.for_.CellOperation;
import com.dallator.eop.editor.formatting.HtmlTokens;
import com.dallator.eop.editor.html.MarkupTag;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.html.HtmlTag;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.html.AttributeWriter;
import com.dallator.eop.editor.html.HtmlWriter;
import com.dallator.eop.editor.settings.CellMergeState;
import com.dallator.eop.editor.settings.EditorOptions;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.settings.OptionsDelegate;
import com.dallator.eop.editor.spellcheck.XmlMindSpellChecker;
import com.dallator.eop.editor.util.CharsetUtil;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.Finder;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.LinkedObjectList;
import com.dallator.eop.editor.util.StyleImageUtil;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.TextSearcher;
import com.dallator.eop.editor.util.SourceTextSearcher;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.util.WordRangeUtil;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.FileTextLexicon;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEnumeration;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.InputSource;

public class DocumentEditor {

  EditorSettings document;
  EditorView selectionController;
  EditorModel selection;
  com.dallator.eop.editor.document.DocumentEditor model;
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
  private int checkState = 2;
  PropSpellingSession handler;
  com.dallator.eop.editor.document.nodes.HtmlDocument domDocument;
  private String marker;
  private String pendingText = new String();
  public String cssUnit = "px";
  private String[] textPair = {"", ""};
  public boolean suspended = false;
  private DiffTracker trackedChanges;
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
    model = (com.dallator.eop.editor.document.DocumentEditor) settings.getContext();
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
    document.setUndoManager(state);
    
  }
  public InputHandler getState()
  {
    return document.getUndoManager();
  }

  /**
   * The spell-check state that the completion dialog reads: 2 (active) until a check has run to
   * its end, then 1 (idle: complete) until another document is loaded.
   */
  public int getCheckState() {
    return checkState;
  }

  public void setCheckState(int state, boolean repaint) {
    checkState = state;
    if (repaint) {
      repaintView();
    }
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
    TrackedChange actionSet;
    if (null != (actionSet = model.getDiffTracker().diffFor(
        document.getContext().getChar(index).getParent(), true))) {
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
      if (selection.isModified()) {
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
    CharacterNode node = document.getContext().getChar(index);
    HtmlElement element = (HtmlElement) node.getParent();
    // Walks from the character's element up to, but not including, the html element. An embedded
    // image element adds no actions of its own.
    while (element != null && !element.getTagName().equals("html")) {
      if (element.getTagName().equals("img") && node instanceof LinkedImageElement && ((LinkedImageElement) node).isBlockElement()) {
        element = (HtmlElement) element.getParent();
        continue;
      }
      // Each element has four action slots. A slot may list several comma-separated actions, each
      // trimmed.
      for (int i = 0; i < 4; i++) {
        String actions = element.getReadOnlyAction(i);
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
      element = (HtmlElement) element.getParent();
    }
    // A spacer special node takes its action from a style chosen by column index: 1 gives cdata, 3
    // gives processing instructions, and anything else gives comments. The stylesheet rule and the
    // default stylesheet may each add one.
    if (node.getNodeKind().equals(NodeKind.UNSUPPORTED_TAG) && isSpacerAt(index)) {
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
      LinkedObjectList rules = document.getStylesheet().getTagRules(styleName);
      String ruleAction;
      if (rules != null && rules.getSize() > 0
          && (ruleAction = ((Selector) rules.get(0)).getStyle().getProperty("ro-action")) != null) {
        if (null != action) {
          if (ruleAction.equalsIgnoreCase(action)) {
            return vector;
          }
        } else if (!vector.contains(ruleAction)) {
          vector.add(ruleAction);
        }
      }
      String defaultAction;
      if (null != DefaultStylesheet.findBlock(styleName)
          && null != (defaultAction = DefaultStylesheet.findBlock(styleName).getProperty("ro-action"))) {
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
  public void applyBlockFormat(int select, int dir, HtmlTokens.BlockStyle format, String value) {
    // The model's codes: 0 to 5 are H1 to H6, 6 removes the block element, 7 is PRE, 8 is DIV and
    // any other style (standard) maps to 15, a P.
    int code;
    if (format.equals(HtmlTokens.BlockStyle.heading1)) {
      code = 0;
    } else if (format.equals(HtmlTokens.BlockStyle.heading2)) {
      code = 1;
    } else if (format.equals(HtmlTokens.BlockStyle.heading3)) {
      code = 2;
    } else if (format.equals(HtmlTokens.BlockStyle.heading4)) {
      code = 3;
    } else if (format.equals(HtmlTokens.BlockStyle.heading5)) {
      code = 4;
    } else if (format.equals(HtmlTokens.BlockStyle.heading6)) {
      code = 5;
    } else if (format.equals(HtmlTokens.BlockStyle.preformattedStyle)) {
      code = 7;
    } else if (format.equals(HtmlTokens.BlockStyle.divStyle)) {
      code = 8;
    } else if (format.equals(HtmlTokens.BlockStyle.noneStyle)) {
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
      if (selection.isModified()) {
        selection.setOffset(selection.getOffset());
      }
      group = model.applyBlockStyle(select, dir, (byte) code, value, true);
      if (null != group) {
        modified = true;
        selectionController.setDocumentFull(group[0], true, false, false);
      }
    } else {
      TableGrid table = selection.getDocumentNode(false);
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
          if (selection.isModified()) {
            selection.setOffset(selection.getOffset());
          }
          group = model.applyBlockStyle(range.x, range.y - range.x, (byte) code, value, false);
          if (null != group) {
            modified = true;
            selectionController.setDocumentFull(group[0], true, false, false);
          }
        }
      }
      if (modified) {
        document.getUndoHistory().withMerge().add(undo);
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

  public Object getAction(String key)
  {
    return document.getAction(key);
  }
 
  public void registerActionClass(String key, String value)
  {
    document.registerAction(key, value);
  }
  public EditorIcons getIcons()
  {
    return document.getIcons();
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
      TableGrid table = selection.getDocumentNode(false);
      BlockList.ListType listType = null;
      if (style.equals(HtmlTokens.ListStyle.normal)) {
        listType = BlockList.ListType.NORMAL;
      } else if (style.equals(HtmlTokens.ListStyle.unorderedList)) {
        listType = BlockList.ListType.BULLET_LIST;
      } else if (style.equals(HtmlTokens.ListStyle.orderedList) ) {
        // Only "A" selects upper alpha. Null, "1" and "i" in either case select numbered. Other
        // markers, such as "a", leave the list type null.
        if (value2 != null && value2.equalsIgnoreCase("A")) {
          listType = BlockList.ListType.ALPHABET_LIST;
        } else if ( value2 == null || value2.equals("1") || value2.equalsIgnoreCase("i")) {
          listType = BlockList.ListType.NUMBERED_LIST;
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
        document.getUndoHistory().withMerge().add(undo);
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
    Span range = model.getCellAt(select);
    HtmlElement list = null;
    while (true) {
      HtmlElement element = (HtmlElement) range.getParent();
      int end = range.getEnd();
      HtmlElement item;
      // A range inside the list already handled is skipped, so each list is changed once. A range
      // whose item is followed by a table is also skipped.
      if ((null == list || !element.contains((TreeNode2) list))
          && null != (item = element.findAncestor("li", null, true, null))
          && null == element.findAncestor("table", null, true, item)) {
        // The value attribute goes only on the item of a range that ends past the edit, that is,
        // the last range. For select 10, dir 5 and range end 20, 15 < 20 sets it. A range ending
        // at 15 does not.
        if (null != value && select + dir < end) {
          if (0 < value.length()) {
            item.getAttributes().setProperty("value", value);
          } else {
            item.getAttributes().remove("value");
          }
        }
        list = (HtmlElement) item.getParent();
        if (null != start) {
          if (0 < start.length()) {
            list.getAttributes().setProperty("start", start);
          } else {
            list.getAttributes().remove("start");
          }
        }
      }
      // Stops once a range reaches the end of the edit or the model's item count. Otherwise it
      // continues with the range at this range's end offset.
      if (select + dir <= end || model.getSize() <= end) {
        return;
      }
      range = model.getCellAt(end);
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
      TableGrid table = selection.getDocumentNode(false);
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
        document.getUndoHistory().withMerge().add(undo);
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
   * Whether the formatting marks are shown (show all characters).
   */
  public boolean isAllCharsShown() {
    return document.getView().isWrapping();
  }

  /**
   * Shows or hides the formatting marks (show all characters) and repaints the document.
   * 
   * @param select
   */
  public void setBoldFlag(boolean select) {
    document.getView().setEditable(select);
    applySelection(new ItemGroup(model.getFirstIndex(), model.getSize(), model.getCellRange(model.getFirstIndex(), model.getSize()), ItemGroup.INTERMEDIATE), -1, null);
  }

  /**
   * Shows or hides the table grid and repaints the document; isFormatted reads it back.
   * 
   * @param select
   */
  public void setItalicFlag(boolean select) {
    document.setFormatted(select);
    applySelection(new ItemGroup(model.getFirstIndex(), model.getSize(), model.getCellRange(model.getFirstIndex(), model.getSize()), ItemGroup.GROUP), -1, null);
  }

    /**
     * Returns whether change tracking is enabled.
     */
    public boolean isChangeTracking() {
        return document.isChangeTracking();
    }
  public Boolean getBooleanProperty(String key)
  {
     return document.getContext().getBooleanFormat(key);
  }
  public String getStringProperty(String key)
  {
    return document.getContext().getStringFormat(key);
  }
  public void insertNode(String tagName, String attributes, TextStyle attrs)
  {
     TextAttributes format  = new TextAttributes(attrs);

     ItemGroup group = model.applyCommand(tagName, attributes, format);
     if(group != null)
     {
       applySelection(group, -1,null);
     }
     
    model.currentItem  =(HtmlElement) (((HtmlElement)model.getChar(document.getModel().getOffset()).getParent()).clone());
  }
  public void insertNodeFlag(String tagName,boolean add, TextStyle attrs)
  {
     TextAttributes format  = new TextAttributes(attrs);
     ItemGroup group = model.applyToggleCommand(tagName, add, format);
     if(group != null)
     {
       applySelection(group, -1,null);
     }
     
    model.currentItem  =(HtmlElement) (((HtmlElement)model.getChar(document.getModel().getOffset()).getParent()).clone());
  }
  public void applyTagSpan(int start, int length, String tag, boolean recurse)
  {
    // An empty selection model means selected table cells, each tagged separately. Otherwise the
    // given range is tagged directly.
    if (selection.isEmpty()) {
      TableGrid table = selection.getDocumentNode(false);
      List ranges = selection.getLines();
      UndoHistory history = document.getUndoHistory();
      // Batching groups the per-cell edits in the undo history and is switched off after the loop.
      history.setBatching(true);
      
      for (int i = 0; i < ranges.size(); i++) {
        Point cell = table.getCellOrigin((Point) ranges.get(i));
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
    ItemGroup grp = this.document.getContext().applyStyleCommand(command, attrs, modified, start, start2, object);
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
    
    model.currentItem =(HtmlElement) (((HtmlElement)model.getChar(document.getModel().getOffset()).getParent()).clone());
   }
  public void replaceNode(String otag, String attributes, TextStyle attrs, Object value)
  {
    TextAttributes format  = new TextAttributes(attrs);
    ItemGroup group = model.applyCommandWithData(otag, attributes, format, value);
    if(group != null)
    {
      applySelection(group, -1,null);
    }
    
    model.currentItem  =(HtmlElement) (((HtmlElement)model.getChar(document.getModel().getOffset()).getParent()).clone());
  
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
      group = model.indentRange(select, dir, true, values);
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

      TableGrid table = selection.getDocumentNode(false);
      Selectable undo = EditOps.createCommand(7, 0, document, table.getTopOffset(), table.getTableHeight(),
          null);

      List areas = selection.getLines();
      for (int i = 0; i < areas.size(); i++) {
        Point range = getCellLocation(selection.getFlags(), (Point) areas.get(i));
        if (range != null) {
          group = model.indentRange(range.x, range.y - range.x, false, values);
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
        document.getUndoHistory().withMerge().add(undo);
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
	private String text = "";
	private String[] defaultAttributes = { "", "" };

	/**
	 * Removes one blockquote level from the given range, or from each selected table cell.
	 */
	public void removeBlockquote(int start, int count) 
	{
		Selectable style;

		boolean applied = false;
		if (!selection.isEmpty()) 
		{
			ItemGroup[] groups = model.outdentRange(start, count, true);

			applied = (null != groups);
			if (groups != null) 
			{
				if (0 < groups.length) 
				{
					for (int i = 0; i < groups.length; i++)
						selectionController.setDocumentFull(groups[i], true, false, false);
				} 
				else
				{
					selectionController.setShowCaret(true);
				}
			}
		}
		else 
		{
			TableGrid td = selection.getDocumentNode(false);
			style = EditOps.createCommand(7, 0, document, td.getTopOffset(), td.getTableHeight(), null);
			
			ArrayList lines = selection.getLines();
			for (int i = 0; i < lines.size(); i++) 
			{
				Point p = getCellLocation(selection.getFlags(), (Point) lines.get(i));
				if (p == null)
					continue;

				ItemGroup[] groups = model.outdentRange(p.x, p.y - p.x, false);
				if (groups != null) 
				{
					if (0 < groups.length) 
					{
						for (int j = 0; j < groups.length; j++) 
						{
							selectionController.setDocumentFull(groups[j], true, false, false);
						}
					}
					else
					{
						selectionController.setShowCaret(true);
					}

					applied = true;
				}
			}

			// The undo edit is recorded only when at least one line was styled.
			if (applied)
				document.getUndoHistory().withMerge().add(style);
		}

		// When nothing was styled the selection is left untouched.
		if (!applied)
			return;

		ScrollControl view = selectionController.getCaretPainter();

		if (view != null)
			view.setVisible(true);

		selectionController.setDocumentFull(null, false, true, true);
		selection.clearSelection();
	}


	/**
	 * Returns the range around the given offset that lies inside excludedNode.
	 * p.x returns the start and p.y the length; p.y is -1 when the range
	 * may not be used.
	 */
	Point computeSelectionBounds(final int flags, TreeNode2 excludedNode, final boolean allAsItem, BlockContext context) 
	{
		// The parameter is an offset: x is the start and y the scanning end, both beginning at it.
		final Point p = new Point(flags, flags);

		TreeNode2 startNode = model.getChar(flags).getParent();
		if (null == excludedNode
				|| !startNode.contains(excludedNode))
		{
			excludedNode = startNode;
		}

		// in preview mode a protected (read-only content) element is taken as a whole
		final boolean android = allAsItem && document.previewing;
		// A protected element in preview gives just the one character at the offset.
		if (android
				&& ((HtmlElement) excludedNode).isReadOnlyContent() )
		{
			p.y = 1;
			return p;
		}

		// Only an unprotected element inside the body can give a range; all others fall through
		// to -1.
		if (!((HtmlElement) excludedNode).isReadOnlyContent()
				&& null != ((HtmlElement) excludedNode)
				.findAncestor(HtmlTags.BODY, null, false, null))
		{
			// step backward while the nodes stay inside excludedNode
			while (0 < p.x) 
			{
				// The parent is compared only when it changes, so a run of characters in one
				// element costs one isWithin test.
				TreeNode2 node = model.getChar(--p.x).getParent();
				if (node == startNode)
					continue;

				if (!node.contains(excludedNode)) 
				{
					// The loop stepped one offset outside excludedNode; go back to the first
					// offset inside it.
					p.x++;
					break;
				}

				startNode = node;
			}

			int endReplace = 0;
			CharacterNode boundary;
			// A cell's leading item or non-change element node is left out of the range;
			// endReplace records that the start was moved.
			if (((HtmlElement) excludedNode).isCell()
					&& (boundary = model.getChar(p.x)).getParent() == excludedNode
					&& (boundary instanceof ElementItem
					|| (boundary instanceof ElementNode
					&& !((ElementNode) boundary).isChangeNode())))
			{
				p.x++;
				endReplace = 1;
			}

			// step forward while the nodes stay inside excludedNode
			TreeNode2 endNode = excludedNode;
			while (model.getSize() - 1 > p.y)
			{
				TreeNode2 node = model.getChar(++p.y).getParent();
				if (node == endNode)
					continue;

				if (!node.contains(excludedNode)) 
				{
					p.y--;
					break;
				}

				endNode = node;
			}

			// After the forward scan p.y is the last offset inside excludedNode. A following
			// non-newline, non-CharNode character is either taken into the range or, for a styled
			// element or horizontal rule, makes the range unusable.
			CharacterNode lastChar;
			if ('\n' != (lastChar = model.getChar(p.y)).getChar()
					&& model.getSize() - 1 > p.y
					&& !(lastChar instanceof CharNode)) 
			{
				// Rejection applies only to plain requests; with allAsItem or a block context the
				// character is always taken in.
				if (!allAsItem
						&& null == context
						&& (!(excludedNode instanceof StyledElement)
						|| !(lastChar instanceof HorizontalRuleElement)
						|| !canInsertAt(excludedNode, p.x, p.y + 1))
						&& (excludedNode instanceof StyledElement
						|| lastChar instanceof HorizontalRuleElement))
				{
					p.y = -1;
					return p;
				}

				p.y++;
			}
			else 
			{
				// When the final character belongs to excludedNode itself, or to a cell directly
				// inside it, p.y is not advanced, so that character stays outside the range.
				TreeNode2 lastNode = lastChar.getParent();
				if (excludedNode != lastNode
						&& (!((HtmlElement) lastNode).isCell()
							|| excludedNode != lastNode.getParent()) ) 
				{
					if (!allAsItem
							&& null == context
							&& (!(excludedNode instanceof StyledElement)
							|| !canInsertAt(excludedNode, p.x, p.y + 1)))
					{
						p.y = -1;
						return p;
					}

					p.y++;
				}
			}

			CharacterNode beforeEnd;
			// Likewise a trailing item or non-change element node directly inside a cell is left
			// out of the range.
			if (((HtmlElement) excludedNode).isCell()
					&& (beforeEnd = model.getChar(p.y - 1)).getParent() == excludedNode
					&& (beforeEnd instanceof ElementItem
							|| (beforeEnd instanceof ElementNode
							&& !((ElementNode) beforeEnd).isChangeNode())))
			{
				p.y--;
			}

			// In preview, when skipping a leading item in a cell would leave an empty range,
			// stepping back makes the range that single item (length 1).
			if (p.y == p.x
				&& android
				&& endReplace != 0)
			{
				p.x--;
			}

			// p.y held the inclusive or exclusive end offset until here and now becomes a length,
			// e.g. an end of 15 with a start of 10 gives 5.
			p.y -= p.x;
			return p;
		}

		p.y = -1;
		return p;
	}


    private boolean canInsertAt(final TreeNode2 excludedNode, final int startPoint, final int endPoint)
	{
		boolean allowed = false;
		// A range that ends at the end of the document is never allowed.
		if (endPoint < model.getSize())
		{
			// find the enclosing styled element
			TreeNode2 blockNode;
			for (blockNode = model.getChar(endPoint).getParent();
					!(blockNode instanceof StyledElement);
					blockNode = blockNode.getParent())
			{
			}

			TreeNode2 currentNode = blockNode;
			if ((excludedNode.isDescendant(blockNode)
					|| ((StyledElement) blockNode).isParagraphElement()
					&& excludedNode.isDescendant(currentNode = blockNode.getParent()))
					&& null != currentNode)
			{
				CharacterNode prevChar;
				TreeNode2 node;
				if (model.getFirstIndex() != startPoint
						&& (null == (node = (prevChar = model.getChar(startPoint - 1)).getParent())
						|| null == (node = TreeNode2.childTowards(excludedNode, node))
						|| node.contains(currentNode)))
				{
					TreeNode2 prevNode;
					if (node == currentNode
							&& (blockNode.isDescendant(currentNode)
							|| (prevNode = prevChar.getParent()).isDescendant(currentNode)
							&& TreeNode2.childTowards(currentNode, prevNode) instanceof StyledElement))
					{
						allowed = true;
					}
				}
				else
				{
					allowed = true;
				}
			}
		}

		return allowed;
	}

    /**
     * Returns the markup at the caret, built in preview mode.
     * @param source tag of the element to return, or null
     */
    public String previewText(final String source )
    {
        try
        {
            // computeSelectionBounds reads this flag; finally clears it even when building the
            // markup fails.
            document.previewing = true;
            return getMarkupFor(source);
        }
        finally
        {
            document.previewing = false;
        }
    }

    /**
     * Returns the tag name of the element at the caret, or of its nearest ancestor with the given
     * tag; null when there is no such ancestor.
     * @param parentAttr tag of the element to name, or null
     */
    public String getInnerHtml(final String parentAttr)
    {
        HtmlElement node = resolveChildTag(parentAttr, (HtmlElement) model.getChar(currentOffset()).getParent());
        return null == node ? null : node.getTagName();
    }

    /**
     * resolveChildTag() - returns the nearest element with the given tag,
     * or theRootNode when no tag is given
     *
     * @param parentAttr optional tag name
     */
	HtmlElement resolveChildTag(final String parentAttr, final HtmlElement theRootNode)
	{
		HtmlElement firstNode;
		// An empty tag is treated like null and gives the root element itself.
		if (null == parentAttr
				|| 0 >= parentAttr.length())
		{
			firstNode = theRootNode;
		}
		else
		{
			// find smallest parent with matching tag
			firstNode = theRootNode.findAncestor(parentAttr, null, true, null);
		}

		return firstNode;
	}

	int currentOffset()
	{
		int index = selection.getFlags();
		// Except at a line start or with an embedded object selected as a whole (the view's frame
		// selection), the character before the caret is used.
		if (index != model.getCellAt(index).getStart()
				&& !((EditorView2.InputHandler) selection).isActive())
		{
			--index; // step back onto the character before the caret
		}

		return index;
	}

    /**
     * Returns the markup of the element at the caret, or of its nearest
     * ancestor with the given tag.
     * @param parentAttr tag to find smallest containing block
     */
    public String getMarkupFor(final String parentAttr)
    {
		// The offset may be one before the caret; see currentOffset.
		final int startOffet = currentOffset();
		HtmlElement firstNode = null;
		CharacterNode rootNode = model.getChar(startOffet);
		if (null != parentAttr)
		{
			if (null == (firstNode = resolveChildTag(parentAttr, (HtmlElement) rootNode.getParent())))
			{
				return null;
			}
		}
		else if (rootNode instanceof LinkedImageElement
				&& null != ((LinkedImageElement) rootNode).getAnchorElement())
		{
			firstNode = ((LinkedImageElement) rootNode).getAnchorElement();
		}

	    long features = 0;

		if (isTracking()) {
			features |= 4;
		}

        return buildMarkup(startOffet, firstNode, false, features, getEncoding());
    }

    /**
     * buildMarkup - returns the html of the range around startOffet.
     *
     * @param startOffet offset of the range
     * @param excludedNode element the range should be limited to
     * @param allAsItem true to extend the range over a following node
     *     inside excludedNode
     * @param source serialization flags
     */
    public String buildMarkup(final int startOffet,
                                  TreeNode2 excludedNode, final boolean allAsItem, long source, String encoding)
    {
        String toString = "";
        try
        {
            document.contextNode = model.getChar(startOffet)
                        .getParent();

			if (null != excludedNode)
			{
				// excludedNode is kept only when the context node lies inside it; otherwise the
				// range is not limited.
				if (null != document.contextNode
						&& document.contextNode.isDescendant(excludedNode))
					document.contextNode = excludedNode;
				else
					excludedNode = null;
			}

			final Point top_p = computeSelectionBounds(startOffet, excludedNode, true, null );

            // With allAsItem the range grows by one when the character after it still lies inside
            // excludedNode.
            if (allAsItem
					&& null != excludedNode
                    && 0 <= top_p.y)
			{
				final int endIndex = top_p.x + top_p.y;
				if (model.getSize() > endIndex
					&& model.getChar(endIndex).getParent().contains(excludedNode))
				{
					top_p.y++;
				}
			}

            toString = model.editText(true,
                top_p,
                source,
                false,
                null, null, encoding );
        }
        finally {
			// contextNode is set only while the markup is built.
			document.contextNode = null;
		}

        return toString;
    }

	/**
	 * @param newHtml HTML characters to be inserted into the range
	 * @param excludedNode is the suggested node indicating the preferred type
	 *            of parent node
	 * @param top_p indicates the range to be replaced in the current document.
	 *            If it is a 0 length range, newHtml is returned as it is
	 * @param context block insertion information, or null
	 * @return newHtml wrapped in the tags it needs, or null
	 */
	String wrapWithTags(String newHtml,
		TreeNode2 excludedNode, final Point top_p, final BlockContext context)
	{
		if (null == newHtml)
			newHtml = "";

		if (top_p.y == -1)
			return null;

		// An uneditable range collapses the selection to the caret and yields null.
		if (!isEditableRange(top_p.x, top_p.y, false))
		{
			selection.setAnchor(selection.getFlags());
			selectionController.setDocumentFull(null, false, true, true);
			return null;
		}

		// An empty range needs no wrapping.
		if (0 == top_p.y)
		{
			// nothing to insert.
			return newHtml;
		}

		final int endIndex = top_p.x + top_p.y;
		// endRef is the element after the range, or the root when the range runs to the end of the
		// document.
		final HtmlElement endRef = (HtmlElement) ((model.getSize() == endIndex)
				? model.getDocumentTree().getRoot()
				: model.getChar(endIndex).getParent());

		// startRef is the element before the range, or the root when the range starts the
		// document.
		final HtmlElement startRef = (HtmlElement) ((model.getFirstIndex() == top_p.x)
				? model.getDocumentTree().getRoot()
				: model.getChar(top_p.x - 1).getParent());

		final StringBuffer buffer = new StringBuffer();

		Vector endPathNodes = new Vector();
		if (null == context
			|| excludedNode != context.node)
		{
			// collect the elements that do not enclose the ends of the range
			while (excludedNode instanceof StyledElement
					? !startRef.contains(excludedNode) && !endRef.contains(excludedNode)
					: !startRef.contains(excludedNode) || !endRef.contains(excludedNode))
			{
				endPathNodes.addElement(excludedNode);
				excludedNode = (HtmlElement) excludedNode.getParent();
			}
		}
		else
		{
			if (BlockContext.isRowGroup(((HtmlElement)excludedNode).getTagName()))
			{
				final HtmlElement tableElement;
				// A row group needs a table ancestor with a parent that encloses neither end of
				// the range; the whole table is then the replacement.
				if (null == (tableElement = ((HtmlElement)excludedNode)
						.findAncestor("table", null, false, null))
						|| null == tableElement.getParent()
                    || startRef.contains((TreeNode2) tableElement)
                    || endRef.contains((TreeNode2) tableElement)) {
                    return null;
                }

				context.wrapped = false;
				context.replacement = tableElement;
				context.depth = top_p.x;
			}
			else if (!(context.wrapped = BlockContext.isNotTableOrList(((HtmlElement)excludedNode).getTagName())))
			{
				context.replacement = excludedNode;
				context.depth = top_p.x;
			}

			if (context.wrapped)
			{
				// For other blocks the replacement is the styled common ancestor of excludedNode
				// and the range's last character. That ancestor must not start before the range.
				final int lastIndex = endIndex - 1;
				TreeNode2 deepNode, myNode = model.getChar(lastIndex).getParent();
				int nodeStart;
				if (excludedNode == myNode
						|| null == (deepNode = TreeNode2.childTowards(excludedNode, myNode))
						|| !(deepNode instanceof StyledElement)
						|| top_p.x > (nodeStart = DocumentUtils.findPreviousOffset(deepNode, lastIndex, model)))
				{
					return null;
				}

				context.replacement = deepNode;
				context.depth = nodeStart;
			}
			else
			{
				// Every element from excludedNode up to the context's stop node, exclusive, is
				// wrapped around the HTML.
				for (TreeNode2 target = context.node;
					excludedNode != target;
					excludedNode = excludedNode.getParent() )
				{
					endPathNodes.addElement(excludedNode);
				}
			}
		}

		// open the collected elements from the outermost one
		HtmlElement curElement;
		// Tags open from the outermost collected element inward and close from the innermost
		// outward, so [b, i] gives "<i><b>html</b></i>".
		int endElements = endPathNodes.size();
		while ( 0 < endElements-- )
		{
			curElement = (HtmlElement) endPathNodes.elementAt(endElements);
			AttributeWriter.writeAttributes(
					curElement.getAttributes().getMap(),
					buffer.append('<')
							.append(curElement.getTagName()),
					true, document)
					.append('>');
		}

		buffer.append(newHtml);
		for (int i = 0; i < endPathNodes.size(); i++)
		{
			buffer.append("</")
					.append(((HtmlElement) endPathNodes.elementAt(i))
							.getTagName())
					.append('>');
		}

		return buffer.toString();
	}

	/**
	 * Inserts body inside the nearest element with the given tag; when that
	 * is not possible the body is inserted as a block.
	 */
	public void insertWithTags(final String parentAttr, String body, final com.dallator.eop.bean.settings.EditorSettings settings)
	{
		int oldFlags = -1;
		if (! isTracking())
		{
            BlockContext context = new BlockContext();

			// The nearest-tag insertion is tried first; only when it gives up is the body inserted
			// as a block.
			if (!tryInsertWithTags(parentAttr, body, settings))
			{
				if (null == (body = context.insertIntoBlock(parentAttr, body, this) ) )
					return;

				final Point top_p = context.caretPoint;
				oldFlags = selection.getFlags();

				repaintFrom(top_p.x);

				String sendFull = wrapWithDoctype(body);
				try
				{
					getViewModel().setEnabled(false);
					// With spell mode "always" the exception is thrown deliberately so the body
					// always goes through the clean-up (translate).
					if (null != settings.getSpellSettings()
							&& "always".equals(settings.getSpellSettings().getMode()) )
					{
						throw new Exception();
					}

					insertFragment(top_p.x,
						top_p.y, sendFull, true, false, context);
				}
				catch (Exception exc)
				{
					try
					{
						String errorBody;
						// A null result from translate inserts an empty string, which still
						// replaces the range.
						if (null == (errorBody = settings.getSpellSettings().translate(sendFull, exc.getMessage())))
						{
							errorBody = "";
						}

						insertFragment(top_p.x,
							top_p.y, errorBody, true, false, context);
						return;
					}
					catch (Exception exc2)
					{
						ScrollControl view;

						// restore selections
						selection.setSelected(oldFlags, true);

						if (selectionController.isActive())
						{
							if (null != (view = selectionController.getCaretPainter() ))
								view.update();
						}

						exc.printStackTrace();
					}
				}
				finally
				{
					// This also runs after the return in the error path, so the view model is
					// always re-enabled.
					getViewModel().setEnabled(true);
				}
			}
		}
	}

	/**
	 * @return true if the body was inserted
	 */
	public boolean tryInsertWithTags(String parentAttr, String body, final com.dallator.eop.bean.settings.EditorSettings settings)
	{
		int oldFlags = selection.getFlags();

		if (! isTracking())
		{
			HtmlElement rootNode;

			final int index;
			CharacterNode srcNode = model.getChar(index = currentOffset());
			TreeNode2 excludedNode;
			if (null != (excludedNode = srcNode.getParent())
					&& null != (rootNode = resolveChildTag(parentAttr, (HtmlElement) excludedNode)))
			{
				final Point top_p = computeSelectionBounds(index, rootNode, false, null);

				String newHtml = wrapWithTags(body, rootNode, top_p, null);
				if (null != newHtml)
				{
					repaintFrom(top_p.x);
					// An empty range leaves the selection as it is. Both ends are set at once:
					// repaintFrom has just put the caret at top_p.x.
					if (0 != top_p.y)
					{
						selection.setSelection(top_p.x, top_p.x + top_p.y);
					}

					if (newHtml.length() != 0)
					{
						String sendFull = wrapWithDoctype(newHtml);

                        try
						{
							if (null != settings.getSpellSettings()
									&& "always".equals(settings.getSpellSettings().getMode()) )
							{
									throw new Exception();
							}

							insertHtmlAt(
									top_p.x, top_p.y, sendFull, true );
						}
						catch (Exception exc)
						{
							try
							{
								String errorBody;
								// A null or empty result from translate deletes the range
								// instead of inserting.
								if (null != (errorBody = settings.getSpellSettings().translate(sendFull, exc.getMessage()))
										&& 0 < errorBody.length()) 
								{
									insertHtmlAt(top_p.x,
											top_p.y, errorBody, true);
								}
								else 
								{
									// nothing to insert, just delete the range
									deleteRange(top_p.x, top_p.y, true);
								}
							}
							catch (Exception exc2)
							{
								ScrollControl view;

								// restore selections
								selection.setSelected(oldFlags, true);

								if (selectionController.isActive())
								{
									if (null != (view = selectionController.getCaretPainter() ))
										view.update();
								}

								exc.printStackTrace();
							}
						}
					}
					else if (0 < top_p.y)
					{
						deleteRange(top_p.x,
								top_p.y, true);
					}

					// Returns true once wrapping succeeded, even if inserting failed and the
					// selection was restored.
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Moves the caret to the start or the end of the document.
	 */
	public void moveToEdge(boolean elementEnd)
	{
		// The end is the last character offset, getCharCount() - 1.
		moveCaretTo(elementEnd ? getCharCount() - 1 : 0);
	}

	/**
	 * Selects the given range.
	 */
	public void selectBetween(
			final int startOffset, final int endOffset,
			final boolean atBackward )
	{
		if (! selectionController.hasSelection())
			return;

		selection.insertText(startOffset, endOffset, true);
	}

	/**
	 * Moves caret to a specified location.
	 *
	 * @param newFlags the location to which the caret should be moved
	 */
	public void moveCaretTo(int newFlags)
	{
		if (!selectionController.hasSelection())
			return;

		repaintFrom(newFlags);
		selection.setDirty(true);
	}

	/**
	 * Moves the caret forward to the next named anchor.
	 *
	 * @param atForward whether the search may wrap around the document
	 * @return true if the move was possible
	 */
	public boolean moveToTagBoundary(final boolean atForward)
	{
		return searchTagBoundary(atForward, false);

	}

	/**
	 * Moves the caret to the next or, with rowSection, the previous named anchor.
	 */
	public boolean searchTagBoundary(boolean atForward, boolean rowSection)
	{
		if (!selectionController.hasSelection())
			return false;

		boolean doRestart = false, hasStart = false, found = false;
		int lineIndex = getSelection()
				.getLineIndex();

		TreeNode2 startNode, endNode = null, startParent = null;
		if (rowSection)
		{
			// rowSection searches backward. Wrapping around is allowed only when the search did
			// not start at the far end, so no offset is visited twice.
			doRestart = atForward & (lineIndex < (model.getSize() - 1));
			lineIndex--;
		}
		else if (atForward
				&& (0 < lineIndex))
		{
			doRestart = true;
		}

		// The loop ends once the index comes back to where it began.
		final int goalIndex = lineIndex;
		do
		{
			if (rowSection)
			{
				if (0 >= lineIndex)
				{
					if (doRestart)
					{
						lineIndex = model.getSize() - 1;
						doRestart = false;
						// Clearing endNode makes the anchor of the new position be looked up
						// afresh after a wrap.
						endNode = null;
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				if (model.getSize() - 1 <= lineIndex)
				{
					if (doRestart)
					{
						lineIndex = 0;
						doRestart = false;
						endNode = null;
					}
					else
					{
						break;
					}
				}
			}

			if (null == endNode)
			{
				endNode = model.getChar(lineIndex).getParent();
				startParent = findAnchorFrom(endNode);
				hasStart = null != startParent;
			}

			if (rowSection)
			{
				startNode = model.getChar(--lineIndex).getParent();
			}
			else
			{
				startNode = model.getChar(++lineIndex).getParent();
			}

			if (endNode != startNode)
			{
				endNode = startNode;
				startNode = findAnchorFrom(startNode);
				if (rowSection)
				{
					// Backward, a match is the first offset inside an anchor met from outside,
					// which is that anchor's last character.
					if (!hasStart
						&& startParent != startNode
						&& (null == startParent
						|| startNode.isDescendant(startParent)) )
					{
						found = true;
						break;
					}
				}
				else
				{
					// Forward, a match is the first offset whose anchor differs from the previous
					// one, being none or an enclosing anchor: the offset just past an anchor's
					// end.
					if (hasStart
						&& startParent != startNode
						&& (null == startNode
							|| startParent.isDescendant(startNode)) )
					{
						found = true;
						break;
					}
				}
				startParent = startNode;
				hasStart = null != startParent;
			}
		}
		while (lineIndex != goalIndex);

		if (found)
		{
			// Moving one offset on puts the caret just past the anchor, the same place a forward
			// match gives.
			if (rowSection)
				lineIndex += 1;

			moveCaretTo(lineIndex);
		}

		return found;
	}

	/**
	 * Tells if the element is an "a" element with a non-empty id or name.
	 */
	private static boolean insertNewElement(HtmlElement startParent)
	{
		if (startParent.getTagName().equals("a"))
		{
			final String[] attrsToTest = {
									"id",
									"name"
				};
			for (int ii = 1; ii >= 0; ii-- )
			{
				if (startParent.getAttributes().hasKey(attrsToTest[ii]))
				{
					String id = startParent.getAttributes()
							.getProperty(attrsToTest[ii]);
					if (null != id
							&& 0 < id.length())
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	private TreeNode2 findAnchorFrom(TreeNode2 startNode)
	{
		HtmlElement thatRef = getCurrentCellRange();
		boolean skipTrim = false;
		while (null != startNode)
		{
			// The search stops at the current cell range element; anchors outside it are not found
			// and null is returned.
			if (skipTrim = (thatRef == startNode))
			{
				break;
			}
			else if (insertNewElement((HtmlElement) startNode))
			{
				break;
			}

			startNode = startNode.getParent();
		}

		if (skipTrim)
		{
			startNode = null;
		}

		return startNode;
	}

	public void insertElement(int insPoint, int insLength, Hashtable table)
	{
		if (0 == insLength)
		{
			// An empty range needs a valid offset; a negative result from adjustPosition aborts.
			if (0 > (insPoint = model.adjustPosition(insPoint)))
				return;
		}

		final ItemGroup items = model.insertLink(insPoint, insLength, table, false);
		selectionController.setDocumentFull(items, true, false, false);
		final ScrollControl view = selectionController.getCaretPainter();
		if (view != null)
			view.setVisible(true);

		selection.setSelected(insPoint + items.getCount(), true);
		selectionController.setDocumentFull(items, false, true, true);

		if (view != null)
			view.update();
	}

	/**
	 * Replaces the elements of the given range using the given attributes.
	 */
	public void replaceElements(int insPoint, int insLength, Hashtable table)
	{
		if (0 == insLength)
		{
			if (0 > (insPoint = model.adjustPosition(insPoint)))
				return;
		}

		// Undo stays off during the replacement and is turned back on on both branches.
		document.getUndoHistory().setModified(false);

		final ItemGroup[] items = model.setLink(insPoint, insLength, table, false);
		if (items != null)
		{
			selectionController.setDocumentFull(items[0], true, false, false);

			if (items.length == 2)
				selectionController.setDocumentFull(items[1], true, false, false);

			final ScrollControl view = selectionController.getCaretPainter();
			if (view != null)
				view.setVisible(true);

			selection.setSelected(insPoint + items[1].getCount(), true);
			selectionController.setDocumentFull(items[1], false, true, true);

			if (view != null)
				view.update();
		}
		else
		{
			selectionController.setDocumentFull(null, false, true, true);
		}

		document.getUndoHistory().setModified(true);
	}

	/**
	 * Tells if the current document has pending changes.
	 *
	 * @return true if pending changes.
	 */
	public boolean hasPendingChanges2()
	{
		return hasPendingChanges();
	}

	/**
	 * Gets the cookie that requests to the server send (the applet's setCookie).
	 *
	 * @return The cookie, or null.
	 */
	public String getCookie()
	{
		return document.getText();
	}

	/**
	 * Sets the cookie that requests to the server send.
	 *
	 * @param newValue The cookie.
	 */
	public void setCookie(String newValue)
	{
		document.setText(newValue);
	}

	public void insertText(int insPoint, String fragment)
	{
		insertTextAt(insPoint, fragment, true);
	}

	public void insertTextAt(int insPoint, String fragment, boolean clamp)
	{
		if (fragment == null
				|| 0 == fragment.length())
		{
			return;
		}

		if (clamp)
		{
			int validPoint = model.adjustPosition(insPoint);
			TreeNode2 node = model.getChar(validPoint).getParent();
			// The clamped offset must lie in [start, end) and outside a protected styled element;
			// otherwise the call only beeps.
			if (validPoint < model.getFirstIndex()
					|| validPoint >= model.getSize()
					|| node instanceof StyledElement
					&& ((HtmlElement) node).isReadOnlyContent())
			{
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			insPoint = validPoint;
		}

		final ItemGroup itemRange = model.insertText(insPoint, fragment);
		selectionController.setDocumentFull(itemRange, true, false, false);

		final ScrollControl view = selectionController.getCaretPainter();
		if (view != null)
			view.setVisible(true);

		// The caret moves past the fragment only when the model inserted something.
		if (itemRange != null)
			selection.setSelected(selection.getFlags() + fragment.length(), true);

		selectionController.setDocumentFull(itemRange, false, true, true);

		if (view != null)
			view.update();
	}

	public void wrapTextWithTags(final int selectStart,
			final String value, final String openTag,
			final String closeTag)
	{
		final Selectable insert = EditOps.createCommand(2,
				2, document, selectStart, value.length(), value);

		if (value == null)
		{
			return;
		}

		document.getUndoHistory().add(insert);

		final ItemGroup items = model.insertLink(value, openTag, closeTag, selectStart);

		insert.setData((Object) null);

		selectionController.setDocumentFull(items, true, false, false);
		final ScrollControl view = selectionController.getCaretPainter();
		if (view != null)
			view.setVisible(true);

		int newSelectValue = selectStart + value.length();
		selection.setSelected(newSelectValue, true);

		selectionController.setDocumentFull(items, false, true, true);

		if (view != null)
			view.update();
	}

	public int deleteRange(int boldStart, int boldCount, boolean atForward)
	{
		return deleteRange(boldStart, boldCount, true, atForward);
	}//$NON-NLS-1$ //$NON-NLS-2$

	/* TEXT OPERATIONS */

	/**
	* Remove characters from the document and optionally maintain a transaction log.
	*
	* @param pos The position at which to begin removing characters.
	* @param length The number of characters to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	* @param preserveDiv passed on to the model as "preserve_div".
	*/
	private int deleteRange(int pos, int length, boolean recordAction, boolean preserveDiv)
	{

		// With the caret tracker active, a range outside the editable region is ignored, and pos
		// is returned unchanged.
		if (document.getModel().isModified()
		    && !model.isEditableRange(pos, pos + length))
		{
			return pos;
		}

		boolean isBusy = false;
		DiffTracker diffTracker;

		// A range the diff tracker reports as busy skips the insertAt permission check below.
		if (null != (diffTracker = model.getDiffTracker()))
		{
			if (diffTracker.isBusy(pos, length, true, null))
			{
				isBusy = true;
			}
		}
		if (!isBusy && !insertAt(pos, length, true))
		{

			// call was denied
			return pos;
		}

		EditOps.DivCommand theRecord = null;

		if (recordAction)
		{
			theRecord = (EditOps.DivCommand) EditOps.createCommand(4,
					EditOps.DivCommand.DELETE_FORWARD, document, pos, length, Collections.singletonMap("preserve_div",
							preserveDiv));
		}
		ItemGroup theResult = model.deleteRangeNotifying(pos, length, isBusy, preserveDiv);

		Object theTag = null;
		int isDeleted = 0;

		// An Integer tag on the result is the number of characters removed before pos. The caret
		// and the return value move back by that much; for example, pos 10 with tag 3 gives 7.
		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}
		if (document.getModel().isModified())
		{
			document.getModel().setOffset(pos - isDeleted);
		}
		else if (selection.getOffset() >= model.getSize())
		{
			// Clamps the selection into [0, length - 1]. For example, offset 12, isDeleted 2 and
			// length 8 give 7. On an empty model, length - 1 is -1 and the result is 0.
			selection.setOffset(Math.max(Math.min(selection.getOffset() - isDeleted, model.getSize() - 1), 0));
		}

		if (null != theRecord)
		{
			// The record enters the undo history only when the model returned a result. Its data
			// is cleared in either case.
			if (null != theResult)
			{
				document.getUndoHistory().withMerge().add(theRecord);
			}
			theRecord.setData(null);
		}
		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}

		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			// When the result spans more than one node, the first node is repainted again on its
			// own as an intermediate group, in the same two passes as the full result.
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getModel().clearSelection();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;

	}

	/**
	* Remove characters from the document and optionally maintain a transaction log.
	*
	* @param pos The position at which to begin removing characters.
	* @param length The number of characters to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	public int removeChars(int pos, int length, boolean recordAction)
	{
		if (document.getModel().isModified()
		    && !model.isEditableRange(pos, pos + length))
		{
			return pos;
		}

		// The diff tracker is not consulted, so insertAt alone decides whether the removal goes
		// ahead.
		if (!insertAt(pos, length, true))
		{
			return pos;
		}
		EditOps.RowCommand theRecord = null;
		if (recordAction)
		{
			if (length != 1)
			{
				theRecord =
				    (EditOps.RowCommand) EditOps.createCommand(3,
				            1, document, pos, length, null);
			}
			else if (length == 1
			         && model.getChar(pos).getChar() == '\n')
			{
				Span span = model.getCellAt(pos);
				theRecord =
				    (EditOps.RowCommand) EditOps.createCommand(3,
				            1, document, span.getStart(), model.getNextCell(span)
				            .getDepth()
				            + span.getDepth(), null);
			}
			else
			{
				theRecord =
				    (EditOps.RowCommand) EditOps.createCommand(3,
				            1, document, pos, 1, null);
			}
		}

		ItemGroup theResult = model.deleteChars(pos, length);

		Object theTag = null;
		int isDeleted = 0;

		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}

		if (document.getModel().isModified())
		{
			document.getModel().setOffset(pos - isDeleted);
		}
		if (theRecord != null)
		{
			// Here the record's data is cleared only when the model returned a result.
			if (theResult != null)
			{
				document.getUndoHistory().withMerge().add(theRecord);
				theRecord.setData(null);
			}
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}

		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getModel().clearSelection();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;
	}

	/**
	* Remove the html-element node and all of its contents between 'pos' and 'pos' + length
	* and optionally maintain a transaction log.
	*
	* @param node The element node to remove.
	* @param pos The position at which to begin removing characters.
	* @param length The number of characters to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	public final int removeStyled(TreeNode2 node, int pos, int length, boolean recordAction)
	{

		if (document.getModel().isModified()
		    && !model.isEditableRange(pos, pos + length))
		{
			return pos;
		}
		boolean isBusy = false;
		DiffTracker diffTracker;

		if (null != (diffTracker = model.getDiffTracker()))
		{
			if (diffTracker.isBusy(pos, length, true, null))
			{
				isBusy = true;
			}
		}
		// A busy diff-tracker range bypasses insertAt. Otherwise insertAt must allow the removal,
		// or pos is returned unchanged.
		if (isBusy || insertAt(pos, length, true))
		{
			EditOps.DivCommand theRecord = null;

			if (recordAction)
			{
				theRecord =
				    (EditOps.DivCommand) EditOps.createCommand(4,
				            EditOps.DivCommand.DELETE_FORWARD, document, pos, length, null);
			}

			ItemGroup theResult = model.applyNode(node, pos, length);

			Object theTag = null;
			int isDeleted = 0;

			if (null != theResult)
			{
				if (null != (theTag = theResult.getTag()))
				{
					if (theTag instanceof Integer)
					{
						isDeleted = ((Integer) theTag).intValue();
					}
				}
			}

			if (document.getModel().isModified())
			{
				document.getModel().setOffset(pos - isDeleted);
			}

			if (null != theRecord)
			{
				if (null != theResult)
				{
					document.getUndoHistory().withMerge().add(theRecord);
				}
				theRecord.setData(null);
			}

			document.getEditorView().setDocumentFull(theResult, true, false, false);

			ScrollControl sc = selectionController.getCaretPainter();
			if (sc != null)
			{
				sc.setVisible(true);
			}
			selectionController.setDocumentFull(theResult, false, true, true);

			document.getModel().clearSelection();
			((EditorView2) document.getEditorView()).requestFocus();
			return pos - isDeleted;
		}
		return pos;
	}

	/**
	* Remove a segment from the document.  The method is used when a user selects
	* a portion of the document and presses the delete key.
	*
	* @param segment  The segment to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	public int removeSegment(Span segment, boolean recordAction)
	{
		int pos = segment.getStart();
		int length = segment.getDepth();
		Selectable theRecord = null;

		// Without recordAction, neither the editable-range check nor insertAt is applied, and the
		// segment is always removed.
		if (recordAction)
		{
			if (document.getModel().isModified()
			    && !model.isEditableRange(pos, pos + length))
			{
				// A denied or non-editable removal returns -1. Other removal methods return pos in
				// that case.
				return -1;
			}

			DiffTracker diffTracker;
			boolean isTableBusy = false;

			if (null != (diffTracker = model.getDiffTracker()))
			{
				if (diffTracker.isBusy(pos, length, true, null))
				{
					isTableBusy = true;
				}
			}
			if (!isTableBusy && !insertAt(pos, length, true))
			{

				// call was denied
				return -1;
			}

			theRecord = EditOps.createCommand(4, EditOps.DivCommand.DELETE_SPAN, document, pos, length, null);
		}

		ItemGroup theResult = model.applySpan(segment);

		if (null != theRecord)
		{
			if (null != theResult)
			{
				document.getUndoHistory().withMerge().add(theRecord);
				theRecord.setData(null);
			}
		}
		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		document.getModel().clearSelection();
		((EditorView2) document.getEditorView()).requestFocus();
		// The start of the segment is returned, with no adjustment from the result's tag.
		return pos;
	}

	/**
	* Remove all contents of the table and optionally maintain a transaction log.
	*
	* @param theTable The table to remove.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	private int removeNode(TableGrid theTable, boolean recordAction)
	{
		int pos = theTable.getTopOffset();
		int length = theTable.getTableHeight();

		if (!insertAt(pos, length, true))
		{
			// call was denied
			return pos;
		}
		EditOps.DivCommand theRecord = null;
		if (recordAction)
		{
			theRecord = (EditOps.DivCommand) EditOps.createCommand(4,
					EditOps.DivCommand.DELETE_FORWARD, document, pos, length, null);
		}

		ItemGroup theResult = null;
		try
		{

			// Change tracking deletes the table range; other modes extract it.
			theResult = document.isChangeTracking()
			            ? model.deleteTable(theTable) : model.extractTable(theTable);

		}
		catch (Exception e)
		{
			System.out.println(e);
			return -1;
		}

		// In this method the record's data is cleared before it is added to the undo history, and
		// it is added even when the result is null.
		if (null != theRecord)
		{
			theRecord.setData(null);
			document.getUndoHistory().withMerge().add(theRecord);
		}

		Object theTag = null;
		int isDeleted = 0;

		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}

		if (document.getModel().isModified())
		{
			document.getModel().setOffset(pos - isDeleted);
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getModel().clearSelection();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;
	}

	/**
	* Remove the cell-content of a node in a table and optionally maintain a transaction log.
	*
	* @param theTable The table that holds the cell.
	* @param aCell The cell whose content is removed.
	* @param recordAction true to create a transaction for this call,
	*  false otherwise.
	*/
	private int removeNodeAt(TableGrid theTable, TableGrid.Cell aCell, boolean recordAction)
	{

		int pos = aCell.getStartPosition();

		// Permission is checked only for the cell's span, but the record below covers the whole
		// table.
		if (!insertAt(pos, aCell.getSpanLength(), true))
		{
			// call was denied
			return pos;
		}

		EditOps.DivCommand theRecord = null;

		if (recordAction)
		{
			theRecord = (EditOps.DivCommand) EditOps.createCommand(4,
					EditOps.DivCommand.DELETE_FORWARD, document, theTable.getTopOffset(), theTable.getTableHeight(), null);

		}

		ItemGroup theResult = null;
		try
		{
			// The third argument is passed as false to deleteCell.
			theResult = model.deleteCell(theTable, aCell, false);
		}
		catch (Exception e)
		{

			System.out.println(e);
			return -1;
		}

		if (null != theRecord)
		{
			theRecord.setData(null);
			document.getUndoHistory().withMerge().add(theRecord);
		}

		Object theTag = null;
		int isDeleted = 0;

		if (null != theResult)
		{
			if (null != (theTag = theResult.getTag()))
			{
				if (theTag instanceof Integer)
				{
					isDeleted = ((Integer) theTag).intValue();
				}
			}
		}

		if (document.getModel().isModified())
		{
			document.getModel().setOffset(pos - isDeleted);
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		if (theResult != null)
		{
			if (theResult.getNodes().length > 1)
			{

				Span[] span = new Span[1];
				span[0] = theResult.getNodes()[0];

				ItemGroup g = new ItemGroup(span[0].getStart(), span[0].getEnd()
				                            - span[0].getStart(), span, ItemGroup.INTERMEDIATE);

				document.getEditorView().setDocumentFull(g, true, false, false);
				document.getEditorView().setDocumentFull(g, false, true, true);
			}
		}

		document.getModel().clearSelection();
		((EditorView2) document.getEditorView()).requestFocus();
		return pos - isDeleted;
	}

	/**
	* Insert text at 'pos' and then remove the range starting at 'insertFrom',
	* batched together in the undo history.
	*
	* @param insertFrom The position of the range to remove.
	* @param secondLength The number of characters to remove.
	* @param pos The position at which to insert the text.
	* @param text The text to insert.
	* @param asText true to insert with insertText, false to insert with insertHtmlAt.
	*/
	public void replaceText(int insertFrom, int secondLength, int pos, String text,
	                        boolean asText)
	    throws Exception
	{
		if (document.getModel().isModified())
		{
			document.getModel().setOffset(insertFrom);
		}

		// Batching groups the insertion and the removal into one undo step.
		document.getUndoHistory().setBatching(true);
		int previousLength = model.getSize();
		try
		{
		if (asText)
		{
			if (document.isChangeTracking())
			{
				insertTrackedText(pos, text);
			}
			else
			{
				insertText(pos, text);
			}
		}
		else
		{
			insertHtmlAt(pos, 0, text, true);
		}
		}
		catch (Exception e)
		{
			document.getUndoHistory().setBatching(false);
			throw e;
		}

		// the removed range moves by the number of inserted characters
		if (insertFrom > pos)
		{
			insertFrom = insertFrom + (model.getSize() - previousLength);

		}
		else
		{
			selection.setOffset(selection.getOffset() - secondLength);
		}
		if (document.isChangeTracking())
		{
			removeChars(insertFrom, secondLength, true);
		}
		else
		{
			deleteRange(insertFrom, secondLength, true, true);
		}
		document.getUndoHistory().setBatching(false);
	}

	/**
	* Insert a string in place of 'breakPos' characters at 'pos' and record the
	* change in the undo history.
	*
	* @param pos The position at which to insert the unstyled string.
	* @param breakPos The number of characters to replace.
	* @param text The text to insert in the document.
	*/
	public void insertText(int pos, int breakPos, String text)
	{

		int oldPos = pos;
		Selectable theRecord = null;

		// A positive breakPos records a replacement of breakPos characters. Otherwise the record
		// is an insertion sized to the text.
		if (breakPos > 0)
		{

			theRecord = EditOps.createCommand(3, 1,
			                                  document, pos, breakPos, text);

		}
		else
		{
			theRecord = EditOps.createCommand(2, 2,
			                                  document, pos, text == null ? 0 : text.length(), text);
		}

		// Under tracking, the first record is not added and the range is not deleted here. The
		// range is removed later by removeChars.
		if (!isTracking())
		{
			document.getUndoHistory().add(theRecord);
		}
		UndoHistory udHistory = document.getUndoHistory();
		boolean activeBatch = udHistory.isBatching();

		if (!isTracking())
		{
			pos = deleteRange(pos, breakPos, false, true);
		}

		if (text != null)
		{
			if (0 != text.length())
			{
				// Under tracking, the text goes in through insertText2 and then text is cleared.
				// The insertString call, the record and the length-based loops that follow
				// therefore add no further characters.
				if (isTracking())
				{
					// Batching is switched on only when no batch is open, and switched off again
					// only in that case. A batch opened by the caller, such as replaceText, stays
					// open.
					if (!activeBatch)
					{
						udHistory.setBatching(true);
					}
					pos = insertTrackedText(pos, text);
					text = ""; //$NON-NLS-1$

					removeChars(pos, breakPos, true);
					theRecord = EditOps.createCommand(2, 2,
					                                  document, pos, text.length(), text);

					document.getUndoHistory().add(theRecord);
				}

				ItemGroup theResult = model.insertTextWithUndo(pos, text, null, false);

				if (null != theRecord)
				{
					theRecord.setData(null);
				}

				selectionController.setDocumentFull(theResult, true, false, false);

				if (isTracking())
				{
					if (!activeBatch)
					{
						udHistory.setBatching(false);
					}
				}

				for (int i = oldPos; i < oldPos + text.length() - 1; i++)
				{
					CharacterNode iText = model.getChar(i);
					// Each inserted character node is reset to length 1, except the last one. For
					// example, oldPos 4 and text "abc" reset the nodes at 4 and 5.
					iText.setLength(ElementPainter.SPELL_UNCHECKED);
				}

				ScrollControl sc = selectionController.getCaretPainter();
				if (sc != null)
				{
					sc.setVisible(true);
				}

				if (theResult != null)
				{
					selection.setSelected(selection.getFlags() + text.length(), true);
				}

				selectionController.setDocumentFull(theResult, false, true, true);

				if (sc != null)
				{
					sc.update();
				}
			}
		}
	}

	/**
	* Overwrite 'breakPos' characters at 'pos' with the given text and record the
	* change in the undo history.
	*
	* @param pos The position at which to overwrite.
	* @param breakPos The number of characters to overwrite.
	* @param text The text to write into the document.
	*/
	public void overwriteText(int pos, int breakPos, String text)
	{
		int oldPos = pos;
		Selectable theRecord =
		    EditOps.createCommand(3, 0,
		            document, pos, breakPos, text);

		document.getUndoHistory().add(theRecord);

		ItemGroup theResult = null;
		int length = -1;

		// length is the smaller of text length and breakPos. For example, breakPos 3 and "hello"
		// overwrite 3 characters, and the loop below inserts "lo" at pos+3 and pos+4.
		if (text.length() > breakPos)
		{
			length = breakPos;
		}
		else
		{
			length = text.length();
		}
		if (document.getModel().isModified())
		{
			document.getModel().setOffset(pos);
		}
		// insert full length characters
		for (int i = 0; i < length; i++)
		{
			theResult = model.overwriteChar(pos + i, text.charAt(i), false);
			selectionController.setDocumentFull(theResult, true, false, false);
		}

		if (text.length() > breakPos)
		{

			for (int i = breakPos; i < text.length(); i++)
			{
				// insert the rest of text exceeding selection
				Span spanAt = model.getCellAt((pos + i));

				theResult = model.insertChar((pos + i), text.charAt(i), spanAt);
				selectionController.setDocumentFull(theResult, true, false, false);
			}
		}

		// delete the selected characters that were not overwritten
		if (text.length() < breakPos)
		{
			pos = deleteRange(pos + text.length(), breakPos - text.length(), false, true);
		}

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		for (int i = oldPos; i < oldPos + text.length() - 1; i++)
		{
			CharacterNode iText = model.getChar(i);
			iText.setLength(ElementPainter.SPELL_UNCHECKED);
		}

		document.getModel().setSelected(pos, true);

		if (sc != null)
		{
			sc.update();
		}

		document.getModel().clearSelection();
	}

	/**
	 * Replace the range at 'pos' with the given text carrying the given
	 * attributes, and record the change in the undo history.
	 *
	 * @param pos The position at which to replace.
	 * @param breakPos The number of characters to replace.
	 * @param text The text to insert.
	 * @param attrName The first attribute value passed to the model.
	 * @param attrValue The second attribute value passed to the model.
	 */
	public void replaceWithAttributes(int pos, int breakPos, String text, String attrName,
	                                   String attrValue)
	{

		// ignore request if the range cannot be changed
		if(!canInsertAt(pos, breakPos))
		{
			return;
		}
		Selectable theRecord =
		    EditOps.createCommand(3, 0,
		            document, pos, breakPos, text);

		document.getUndoHistory().add(theRecord);

		// attrName and attrValue are passed to the model in this order.
		ItemGroup theResult =
		    model.replaceText(pos, breakPos, text, attrName, attrValue);

		if (document.getModel().isModified())
		{
			document.getModel().setOffset(pos);
		}

		document.getEditorView().setDocumentFull(theResult, true, false, false);

		// As in insertText, every node of the new text except the last is reset to length 1.
		for (int i = pos; i < pos + text.length() - 1; i++)
		{
			CharacterNode iText = model.getChar(i);
			iText.setLength(ElementPainter.SPELL_UNCHECKED);
		}

		ScrollControl sc = selectionController.getCaretPainter();
		if (sc != null)
		{
			sc.setVisible(true);
		}
		selectionController.setDocumentFull(theResult, false, true, true);

		document.getModel().setSelected(pos, true);

		if (sc != null)
		{
			sc.update();
		}

		document.getModel().clearSelection();
	}

	/**
	 * Replace the range from 'fromPos' to 'toPos' with the given text, keeping the
	 * href and target of the node at 'toPos', if both ends lie in the same element
	 * and the neighbouring nodes outside the range belong to other elements.
	 *
	 * @param fromPos the start of the range.
	 * @param toPos the end of the range.
	 * @param anchorName the text to insert.
	 */
	public void wrapSelection(int fromPos, int toPos, String anchorName)
	{
		// The node at toPos is cast to AnchorNode before any check. Its href and target become the
		// attributes of the replacement.
		AnchorNode newSel = (AnchorNode) model.getChar(toPos);

		// Both ends must share a parent. The element must end at toPos, either at the document end
		// or where the next node has another parent. It must also start at fromPos, either at 0 or
		// where the previous node has another parent.
		if (model.getChar(fromPos).getParent()
		    == model.getChar(toPos).getParent()
		    && (toPos == model.getSize()
		        || (toPos < model.getSize()
		            && model.getChar(toPos + 1) != null
		            && model.getChar(toPos + 1).getParent()
		            != model.getChar(toPos).getParent()))
		    && (fromPos == 0
		        || (fromPos > 0
		            && model.getChar(fromPos - 1) != null
		            && model.getChar(fromPos - 1).getParent()
		            != model.getChar(fromPos).getParent())))
		{
			String newURL = newSel.getHref();
			String newTarget = newSel.getTarget();
			// The call goes through document.getEditor(), not this instance.
			document.getEditor().replaceWithAttributes(fromPos, toPos - fromPos, anchorName, newURL,
			        newTarget);
		}
	}

	/**
	 * Applies the given attributes at the specified position.
	 * If the model reports no change and the node at that position has no href,
	 * the editor view is updated.
	 * @param position the offset at which to set these attributes.
	 * @param attributes the new attributes to add.
	 */
	public void applyStyleAt(int position, Hashtable attributes)
	{
		ItemGroup theResult = model.applyAttributes(position, attributes);

		// A non-null result means the model changed attributes, and the selection is updated from
		// it.
		if (null != theResult)
		{
			applySelection(theResult, -1, null);
		}

		else
		{
			// The node at position is cast to AnchorNode. Without an href, only the view is
			// refreshed, with a null group.
			AnchorNode theSource = (AnchorNode) model.getChar(position);
			if (theSource.getHref() == null)
			{
				document.getEditorView().setDocumentFull(null, false, true, true);
			}
		}

	}

	/**
	 * Sets the given attributes at the specified position.
	 * @param position the offset at which to set these attributes.
	 * @param attributes the attributes to set.
	 */
	public void setAttributesAt(int position, Hashtable attributes)
	{
		ItemGroup t;
		t = model.applyAttributes(position, attributes);

		// When resetAttributes returns null, nothing is refreshed.
		if (null != t)
		{
			applySelection(t, -1, null);
		}

	}

	/**
	 * Returns the selection ("selection") and, if one encloses the range, the
	 * blockquote element ("attributes") for the given range, or null if the range
	 * cannot be used.
	 */
	public Hashtable getBlockquoteSelection(int fromPos, int toPos)
	{

		Hashtable result = null;
		HtmlElement sel = null;

		// Under change tracking no selection is offered and callers get null.
		if (isTracking())
		{
			return null;
		}

		try
		{
			String theTag = "blockquote";
			int offset = DocumentUtils.findTextOffset(theTag, fromPos, toPos, model);

			// An offset below the content start means no blockquote text was found, so sel stays
			// null.
			if (offset >= model.getFirstIndex())
			{
				CharacterNode theSpan = model.getChar(offset);
				sel = ((HtmlElement) theSpan.getParent()).findAncestor(theTag, null, true, null);
			}

			if (null != sel)
			{
				fromPos = DocumentUtils.findPreviousOffset(sel, offset, model);
				// From here on toPos is a length, not an end offset. The returned Point holds
				// (start, length).
				toPos = DocumentUtils.findNextOffset(sel, offset, model) - fromPos;
			}

			if (0 > toPos || model.getFirstIndex() > fromPos || !canInsertAt(fromPos, toPos))
			{
				return result;
			}
			// With toPos of 0 and no enclosing blockquote, the anchor check is skipped and
			// (fromPos, 0) is returned.
			if (null == sel && 0 < toPos)
			{
				String theRoot = HtmlTags.BODY;
				TreeNode2 theEndNode = null;
				TreeNode2 theStartNode = model.getChar(fromPos).getParent();
				TreeNode2 theLeftAnchor;

				// The left anchor is the deepest element shared by the character at fromPos and
				// the one before it. At the content start there is no character before, so the
				// body ancestor is used. It is also kept in theEndNode for the right side.
				if (fromPos > model.getFirstIndex())
				{
					theLeftAnchor = theStartNode.commonAncestor(model.getChar(fromPos - 1)
					                .getParent());
				}
				else
				{
					theLeftAnchor = theEndNode =
					                    ((HtmlElement) theStartNode).findAncestor(theRoot, null, true, null);
				}

				// toPos is a length here, so fromPos + toPos - 1 is the last character of the
				// range. For example, fromPos 10 and toPos 4 give index 13.
				theStartNode = model.getChar(fromPos + toPos - 1).getParent();
				TreeNode2 theRightAnchor;

				if (fromPos + toPos < model.getSize())
				{
					theRightAnchor = theStartNode.commonAncestor(model.getChar(fromPos + toPos)
					                 .getParent());
				}
				else
				{
					theRightAnchor = (null != theEndNode ? theEndNode
					                  : ((HtmlElement) theStartNode).findAncestor(theRoot, null, true, null));
				}

				TreeNode2 theAncestor;

				if (null != (theAncestor = theRightAnchor.commonAncestor(theLeftAnchor)))
				{

					// reject the range if a block element lies between either anchor and the common ancestor
					HtmlElement theNode = (HtmlElement) theLeftAnchor;

					// Runs twice: first the left anchor climbs to the common ancestor, then the
					// right anchor does. Setting i to -1 ends the outer loop once a block element
					// is found. toPos of -1 marks the range as rejected.
					for (int i = 2; 0 < i--;)
					{
						for (; theNode != theAncestor; theNode = (HtmlElement) theNode.getParent())
						{
							if (theNode.isBlockElement())
							{
								toPos = -1;
								i = -1;

								break;
							}
						}
						theNode = (HtmlElement) theRightAnchor;
					}

				}
				else
				{
					toPos = -1;
				}
			}

			if (0 <= toPos)
			{
				result = new Hashtable();
				result.put("selection", new Point(fromPos, toPos));
				if (null != sel)
				{
					result.put("attributes", sel);
				}
			}

		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Returns the selection ("selection") and, if one encloses the range, the
	 * span element ("attributes") for the given range, or null if the range
	 * cannot be used.
	 */
	public Hashtable getSpanSelection(int fromPos, int toPos)
	{

		Hashtable result = null;
		HtmlElement sel = null;

		if (isTracking())
		{
			return null;
		}

		try
		{
			String theTag = "span";
			// The logic follows getBlockquoteSelection, but for the enclosing span element.
			int offset = DocumentUtils.findTextOffset(theTag, fromPos, toPos, model);

			if (offset >= model.getFirstIndex())
			{
				CharacterNode theSpan = model.getChar(offset);
				sel = ((HtmlElement) theSpan.getParent()).findAncestor(theTag, null, true, null);
			}

			if (null != sel)
			{
				fromPos = DocumentUtils.findPreviousOffset(sel, offset, model);
				toPos = DocumentUtils.findNextOffset(sel, offset, model) - fromPos;
			}

			// As in getBlockquoteSelection, a negative length, a start before the content, or a
			// range that cannot be changed returns null.
			if (0 > toPos || model.getFirstIndex() > fromPos || !canInsertAt(fromPos, toPos))
			{
				return result;
			}
			if (null == sel && 0 < toPos)
			{
				String theRoot = HtmlTags.BODY;
				TreeNode2 theEndNode = null;
				TreeNode2 theStartNode = model.getChar(fromPos).getParent();
				TreeNode2 theLeftAnchor;

				if (fromPos > model.getFirstIndex())
				{
					theLeftAnchor = theStartNode.commonAncestor(model.getChar(fromPos - 1)
					                .getParent());
				}
				else
				{
					theLeftAnchor = theEndNode =
					                    ((HtmlElement) theStartNode).findAncestor(theRoot, null, true, null);
				}

				theStartNode = model.getChar(fromPos + toPos - 1).getParent();
				TreeNode2 theRightAnchor;

				if (fromPos + toPos < model.getSize())
				{
					theRightAnchor = theStartNode.commonAncestor(model.getChar(fromPos + toPos)
					                 .getParent());
				}
				else
				{
					theRightAnchor = (null != theEndNode ? theEndNode
					                  : ((HtmlElement) theStartNode).findAncestor(theRoot, null, true, null));
				}

				TreeNode2 theAncestor;

				if (null != (theAncestor = theRightAnchor.commonAncestor(theLeftAnchor)))
				{

					// reject the range if a block element lies between either anchor and the common ancestor
					HtmlElement theNode = (HtmlElement) theLeftAnchor;

					// Checks the left anchor's chain, then the right anchor's. Any block element
					// rejects the range by setting toPos to -1.
					for (int i = 2; 0 < i--;)
					{
						for (; theNode != theAncestor; theNode = (HtmlElement) theNode.getParent())
						{
							if (theNode.isBlockElement())
							{
								toPos = -1;
								i = -1;

								break;
							}
						}
						theNode = (HtmlElement) theRightAnchor;
					}

				}
				else
				{
					toPos = -1;
				}
			}

			if (0 <= toPos)
			{
				result = new Hashtable();
				result.put("selection", new Point(fromPos, toPos));
				if (null != sel)
				{
					result.put("attributes", sel);
				}
			}

		}
		catch (Exception e)
		{

		}

		return result;
	}
      SpellCheckThread attributes;
      private String lastInput;
      private static final boolean debug = false;
     
     public void updateElement(Hashtable attrs)
          {
           Point sel = (Point)attrs.get("selection");
           String elementName;
           Hashtable addAttributes;
           // Nothing changes unless the request names an element and its selection still equals
           // the span selection found now at that place.
           if (null != sel && null != (elementName = (String)attrs.get("elementName"))
                   && null != (addAttributes = getSpanSelection(sel.x, sel.y))
                   && sel.equals(addAttributes.get("selection"))) {
                 HtmlElement elem = (HtmlElement)addAttributes.get("attributes");
                 ItemGroup group = null;
                 Map attributes = (Hashtable)attrs.get("attributes");
                 Boolean arg = (Boolean) attrs.get("remove-element");
                 if (elem == null) {
                       String lang = (String) attributes.get("lang");
                       // An empty lang gives an empty attribute string for markSpan.
                       String langAttributes = (lang.length() > 0) ?
                                       "lang=\"" + lang + "\"" : "";
                       markSpan(getSelection().getOffset(), getSelection().getLineIndex(), langAttributes, true);
                 } else if (null != attributes && attributes.size() != 0 &&
                             (arg == null || arg != true)) {
                      // The undo command is added with the element before its attributes are
                      // cleared.
                      document.getUndoHistory().withMerge().add(
                            EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                      AttributeSet elemAttributes = elem.getAttributes();
                      // The old style is read before clear drops it, and updateElementStyle gets
                      // that old value.
                      String key = elemAttributes.getProperty("style");
                      AttributeSet.clear(elemAttributes);
                      for (Iterator e = ((Map)attrs.get("attributes")).entrySet().iterator();
                          e.hasNext(); ) {
                          Map.Entry entry = (Map.Entry)e.next();
                          elemAttributes.setProperty((String)entry.getKey(), (String)entry.getValue());
                      }
                      model.applyStyleAttribute(elem, key);
                      repaintAndScroll();
                 } else {
                       // Otherwise only the lang attribute is removed, and the element stays.
                       AttributeSet elemAttributes = elem.getAttributes();
                       String key = elemAttributes.getProperty("style");
                       document.getUndoHistory().withMerge().add(
                             EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                       elemAttributes.remove("lang");
                       model.applyStyleAttribute(elem, key);
                       repaintAndScroll();
                    }
                  if (group != null) {
                      applySelection(group, -1, null);
                 }
              }
          }

    public Hashtable getElementData(int pos, int length) {
        Hashtable select = getSpanSelection(pos, length);
        if (null == select) {
            return null;
        }
        // Only TEXT and LINK_TEXT nodes in the range add to acronymText.
        Point sel = (Point) select.get("selection");
        if (0 < sel.y) {
            StringBuffer text = new StringBuffer(sel.y);
            for (int i = 0; sel.y > i; i += 1) {
                CharacterNode temp = model.getChar(i + sel.x);
                NodeKind kind = temp.getNodeKind();
                if ((kind == NodeKind.TEXT) ||
                        (kind == NodeKind.LINK_TEXT)) {
                    text.append(temp.getChar());
                }
            }
            select.put("acronymText", text.toString());
        }
        // The live element is swapped for a copy of its attribute map, empty when it has none, so
        // changing the returned table leaves the document as it is.
        HtmlElement elem = (HtmlElement) select.remove("attributes");
        if (null != elem) {
            Map attributes = elem.getAttributes().getMap();
            select.put("attributes", (null == attributes) ? new Hashtable() :
                    new Hashtable(attributes));
            select.put("elementName", elem.getTagName());
        }
        return select;
    }

    public Hashtable getBlockquoteData(int pos, int length)
          {
           Hashtable select = getBlockquoteSelection(pos, length);
           if (null == select) {
                 return null;
              }
           // Unlike getElementData, a range with no element gives null.
           HtmlElement elem = (HtmlElement) select.remove("attributes");
           if (null != elem) {
                 Map attributes = elem.getAttributes().getMap();
                 select.put("attributes", (null == attributes) ? new Hashtable() :
                         new Hashtable(attributes));
                 select.put("elementName", elem.getTagName());
                 return select;
              }
           return null;
          }

     public Hashtable findElement(String elementName, int pos, int length)
          {
           // Nothing is looked up while tracking, and callers get null as for no match.
           if (isTracking()) {
                 return null;
              }
           Hashtable rtn = null;
           try {
                 com.dallator.eop.editor.document.nodes.HtmlElement elem = null;
                 String elementName1 = null;
                 // without an element name, acronym and then abbr are looked up
                 if (null == elementName) {
                       elementName = "acronym";
                       elementName1 = "abbr";
                    }
                 while (null != elementName) {
                       // A caret (length 0 or less) searches the two characters pos - 1 and pos,
                       // so an element touching the caret on either side is found.
                       int found = (0 < length)
                                   ? com.dallator.eop.editor.document.DocumentUtils.findTextOffset(elementName, pos, length, model)
                                   : com.dallator.eop.editor.document.DocumentUtils.findTextOffset(elementName, pos - 1, 2, model);
                       if (found >= model.getFirstIndex()) {
                             com.dallator.eop.editor.document.CharacterNode chRef = model.getChar(found);
                             HtmlElement parent = (HtmlElement)chRef.getParent();
                             elem = parent.findAncestor(elementName, null, true, null);
                             // With only a caret, an inline element that directly holds the hit
                             // character, where the caret sits on its edge and not on a boundary,
                             // is passed over for the nearest outer element of the same name.
                             // Without one the match is dropped. Which edge counts depends on
                             // whether the hit was at pos or at pos - 1 and on isAtStart. An empty
                             // element is passed over when the hit is at pos - 1.
                             if (elem.isInline() &&
                                   0 >= length &&
                                   elem == parent &&
                                   chRef instanceof EditSurface &&
                                   !model.isEditableBoundary(found) &&
                                   ((found == pos) ? ((EditSurface)chRef).isOpeningTag() :
                                         (!((EditSurface)chRef).isOpeningTag() || elem.isSelfClosing())) &&
                                   null == (elem = elem.findAncestor(elementName, null,
                                         false, null))) {
                                 found = Integer.MIN_VALUE;
                              }
                          }
                       // A match widens pos and length to the whole element and ends the loop. No
                       // match moves on to the fallback name, and after that the loop ends with
                       // elem null.
                       if (null != elem) {
                             pos = com.dallator.eop.editor.document.DocumentUtils.findPreviousOffset(elem, found, model);
                             length = com.dallator.eop.editor.document.DocumentUtils.findNextOffset(elem, found, model) -
                                         pos;
                             elementName = null;
                          } else {
                             elementName = elementName1;
                             elementName1 = null;
                          }
                    }

                 // A result comes only for a range that starts inside the document, ends before
                 // the end of the block holding pos, and passes canInsertAt.
                 if (0 <= length && model.getFirstIndex() <= pos
                       && length + pos < model.getCellAt(pos).getEnd() && canInsertAt(pos, length)) {
                       // a new element may not cross the boundary of an inline element
                       checkLink: {
                             TreeNode2 parent1;
                             TreeNode2 parent2;
                             // For a new element over a selection, common ancestors are taken at
                             // the start edge (elem2) and the end edge (parent1). The body element
                             // stands in at the document start or end. Walking each edge up to
                             // their shared ancestor parent2 must meet no inline element, or
                             // length becomes -1 and nothing is returned.
                             if (null == elem && 0 < length) {
                                   String bodyTag = com.dallator.eop.editor.document.HtmlTags.BODY;
                                   TreeNode2 parent = null;
                                   TreeNode2 child = model.getChar(pos).getParent();
                                   TreeNode2 elem2;
                                   if (pos > model.getFirstIndex()) {
                                         elem2 = child.commonAncestor(model.getChar(pos - 1).getParent());
                                      } else {
                                         parent = elem2 = ((HtmlElement)child).findAncestor(bodyTag, null, true, null);
                                      }
                                   child = model.getChar(pos + length - 1).getParent();
                                   if (pos + length < model.getSize()) {
                                         parent1 = child.commonAncestor(model.getChar(pos + length).getParent());
                                      } else {
                                         parent1 = (null != parent) ? parent : ((HtmlElement)child).findAncestor(bodyTag, null, true, null);
                                      }
                                   if (null != (parent2 = parent1.commonAncestor(elem2))) {
                                         com.dallator.eop.editor.document.nodes.HtmlElement elem1 = (HtmlElement)elem2;
                                         // The outer loop runs twice, first from elem2 and then
                                         // from parent1. Setting i to -1 ends it at once after an
                                         // inline hit.
                                         int i = 2;
                                         while (0 < i--) {
                                               while (elem1 != parent2) {
                                                     if (elem1.isInline()) {
                                                           i = -1;
                                                           length = -1;
                                                           break;
                                                        }
                                                     elem1 = (HtmlElement)elem1.getParent();
                                                  }
                                               elem1 = (HtmlElement)parent1;
                                            }
                                         break checkLink;
                                      }
                                   // Edges without a common ancestor also give no result.
                                   length = -1;
                                }
                          }
                       if (0 <= length) {
                             rtn = new Hashtable();
                             rtn.put("selection", new Point(pos, length));
                             if (null != elem) {
                                   rtn.put("attributes", elem);
                                }
                          }
                    }
              } catch (Exception ex) {
              }
           // Exceptions during the lookup are swallowed, and rtn is returned as it stands, null
           // unless the final step was reached.
           return rtn;
          }

    public Hashtable getAcronymData(int pos, int length) {
        // A null name looks for acronym first, then abbr.
        Hashtable select = findElement(null, pos, length);
        if (null == select) {
            return null;
        }
        Point sel = (Point) select.get("selection");
        if (0 < sel.y) {
            StringBuffer text = new StringBuffer(sel.y);
            for (int i = 0; sel.y > i; i += 1) {
                CharacterNode temp = model.getChar(i + sel.x);
                NodeKind kind = temp.getNodeKind();
                if ((kind == NodeKind.TEXT) ||
                        (kind == NodeKind.LINK_TEXT)) {
                    text.append(temp.getChar());
                }
            }
            select.put("acronymText", text.toString());
        }
        HtmlElement elem = (HtmlElement) select.remove("attributes");
        if (null != elem) {
            Map attributes = elem.getAttributes().getMap();
            select.put("attributes", (null == attributes) ? new Hashtable() :
                    new Hashtable(attributes));
            select.put("elementName", elem.getTagName());
        }
        return select;
    }

    public void updateAcronym(Hashtable attrs) {
        updateInlineElement(attrs);
    }

    public Hashtable getQuoteData(int pos, int length) {
        Hashtable select = findElement("q", pos, length);
        if (null == select) {
            return null;
        }
        Point sel = (Point) select.get("selection");
        if (0 < sel.y) {
            StringBuffer text = new StringBuffer(sel.y);
            for (int i = 0; sel.y > i; i += 1) {
                CharacterNode temp = model.getChar(i + sel.x);
                NodeKind kind = temp.getNodeKind();
                if ((kind == NodeKind.TEXT) ||
                        (kind == NodeKind.LINK_TEXT)) {
                    text.append(temp.getChar());
                }
            }
            select.put("acronymText", text.toString());
        }
        HtmlElement elem = (HtmlElement) select.remove("attributes");
        if (null != elem) {
            Map attributes = elem.getAttributes().getMap();
            select.put("attributes", (null == attributes) ? new Hashtable() :
                    new Hashtable(attributes));
            select.put("elementName", elem.getTagName());
            return select;
        }
        // A range without a q element gives null.
        return null;
    }

     public void updateBlockquote(Hashtable attrs)
          {
           Point sel = (Point)attrs.get("selection");
           String elementName;
           Hashtable current;
           HtmlElement elem;
           // The current element must have the requested name, or there must be none.
           if (null != sel && null != (elementName = (String)attrs.get("elementName"))
                   && null != (current = getBlockquoteSelection(sel.x, sel.y))
                   && sel.equals(current.get("selection"))
                   && (null == (elem = (HtmlElement)current.get("attributes"))
                           || elementName.equals(elem.getTagName()))) {
                 ItemGroup group = null;
                 Map attributes = (Hashtable)attrs.get("attributes");
                 Boolean arg = (Boolean) attrs.get("remove-element");
                 if (null != attributes && attributes.size() != 0 &&
                             (arg == null || arg != true)) {
                      document.getUndoHistory().withMerge().add(
                            EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                      AttributeSet elemAttributes = elem.getAttributes();
                      String key = elemAttributes.getProperty("style");
                      AttributeSet.clear(elemAttributes);
                      for (Iterator e = ((Map)attrs.get("attributes")).entrySet().iterator();
                          e.hasNext(); ) {
                          Map.Entry entry = (Map.Entry)e.next();
                          elemAttributes.setProperty((String)entry.getKey(), (String)entry.getValue());
                      }
                      model.applyStyleAttribute(elem, key);
                      repaintAndScroll();
                 } else {
                      // Empty attributes, or a remove-element flag of true, remove the blockquote.
                      removeBlockquote(sel.x, sel.y);
                 }
                 if (group != null) {
                      applySelection(group, -1, null);
                 }
              }
          }


     public void updateInlineElement(Hashtable attrs)
          {
           Point sel = (Point)attrs.get("selection");
           String elementName;
           Hashtable current;
           HtmlElement elem;
           if (null != sel && null != (elementName = (String)attrs.get("elementName"))
                   && null != (current = findElement(elementName, sel.x, sel.y))
                   && sel.equals(current.get("selection"))
                   && (null == (elem = (HtmlElement)current.get("attributes"))
                           || elementName.equals(elem.getTagName()))) {
                 ItemGroup group = null;
                 Hashtable attributes;
                 String content;
                 // An insert or update needs both attributes and a non-empty acronymText.
                 if (null != (attributes = (Hashtable)attrs.get("attributes"))
                         && null != (content = (String)attrs.get("acronymText")) && 0 < content.length()) {
                       // With only a caret, the element and its text are inserted as markup. For
                       // elementName "abbr" and text "WHO" this is "<abbr", the written
                       // attributes, then ">WHO</abbr>". Insert failures are ignored.
                       if (0 >= sel.y) {
                             // nothing selected: insert the element together with its text
                             StringBuffer buffer = new StringBuffer("<");
                             buffer.append(elementName);
                             AttributeWriter.writeAttributes(attributes, buffer, true, document);
                             buffer.append('>').append(content).append("</").append(elementName).append('>');
                             try {
                                   insertHtmlAt(sel.x, 0, buffer.toString(), true);
                                } catch (Exception ex) {
                                }
                          } else if (null == elem) {
                             // A selection with no element yet is wrapped in a new one. The
                             // written attributes are trimmed, or null when the writer returns
                             // none.
                             StringBuffer buffer = AttributeWriter.writeAttributes(attributes, null, true, document);
                             applyTag(sel.x, sel.y, elementName, "false",
                                     null == buffer ? null : buffer.toString().trim());
                          } else {
                             document.getUndoHistory().withMerge().add(
                                   EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                             AttributeSet elemAttributes = elem.getAttributes();
                             String key = elemAttributes.getProperty("style");
                             AttributeSet.clear(elemAttributes);
                             for (Iterator e = ((Map)attrs.get("attributes")).entrySet().iterator();
                                 e.hasNext(); ) {
                                 Map.Entry entry = (Map.Entry)e.next();
                                 elemAttributes.setProperty((String)entry.getKey(), (String)entry.getValue());
                             }
                             model.applyStyleAttribute(elem, key);
                             repaintAndScroll();
                          }
                    } else if (null != elem && elem.isInline()) {
                       // Without attributes or text, an existing inline element is removed at the
                       // selection start.
                       removeElementAt(sel.x, 1, true);
                    }
                 if (group != null) {
                      applySelection(group, -1, null);
                 }
              }
          }

    /**
     * Removes the element holding the character at pos (count levels up, 1 is the character's own
     * element) and keeps its content: its characters and child elements move to its parent.
     */
    public void removeElementAt(int pos, int count, boolean recordAction)
          {
           TreeNode2 element = model.getChar(pos).getParent();
           while (0 < --count && null != element.getParent())
                 element = element.getParent();
           TreeNode2 parent = element.getParent();
           int start = pos, end = pos + 1;
           while (0 < start && model.getChar(start - 1).getParent().contains(element))
                 --start;
           while (model.getSize() > end && model.getChar(end).getParent().contains(element))
                 ++end;
           if (null == parent || !model.isEditableRange(start, end))
                 return;
           EditOps.DivCommand record = recordAction
                   ? (EditOps.DivCommand) EditOps.createCommand(4, EditOps.DivCommand.DELETE_FORWARD, document, start, end - start, null) : null;
           for (int i = start; end > i; i++)
                 if (element == model.getChar(i).getParent())
                       model.getChar(i).setParent(parent);
           for (TreeNode2 child; null != (child = element.firstChild()); )
                 parent.insertBefore(element.removeNode(child, false), element);
           parent.removeNode(element, false);
           DocumentUtils.applyStyleRecursive((HtmlElement) parent, model.getDocumentTree().getIds(),
                   model.getDocumentTree().getNames(), document);
           if (null != record) {
                 document.getUndoHistory().withMerge().add(record);
                 record.setData(null);
              }
           applySelection(new ItemGroup(start, end - start, model.getCellRange(start, end - start),
                   ItemGroup.INTERMEDIATE), -1, null);
          }

    public EditorView getEditMode()
          {
           return document.getEditorView();
          }

    public void setDocumentOption(boolean option)
          {
           model.setOption(option);
          }

     private void undoEdits(boolean update)
          {
           EditorModel selection = document.getModel();
           UndoHistory history = document.getUndoHistory();
           if (history.canUndo()) {
                 document.setRefreshEnabled(false);
                 if (selection.isModified()) {
                       selection.replaceRange(selection.getOffset(),
                             selection.getLimit(), false);
                       selection.setAnchor(selection.getOffset());
                    } 
                 // The undo entry is a chain of commands linked by getNext and getPrevious. The
                 // walk finds the last one, so the chain is undone in reverse order.
                 Selectable command = history.undo();
                 Selectable tmp = null;
                 for (; null != command; command = command.getNext()) {
                       tmp = command;
                    }
                  Selectable comp;
                  for (comp = tmp;
                      null != comp; comp = tmp) {
                       tmp = comp.getParent();
                       // Only the head of the chain, which runs last, gets the final update, and
                       // only when the caller asked for it.
                       boolean upd = update && null == tmp;
                       // getEndRange (false) restores the state recorded before the edit.
                       ItemGroup group = comp.getRange(false);
                       int curpos;
                       // With a change group the view is updated twice: once before the caret
                       // moves, and once afterwards with the scroll control locked. The caret is
                       // scrolled into view only after the unlock.
                       if (group != null) {
                             // group to be undone to current dm
                             document.getEditorView().setDocumentFull(group, true,
                                    false, false);
                             if (comp instanceof EditOps.DivCommand &&
                                 comp.getOffset() == 1) {
                                 // A DivCommand at offset 1 leaves the caret one past its offset.
                                 selection.setOffset(comp.getOffset() + 1);
                              } else {
                                 selection.setOffset(comp.getOffset());
                              }
                             ScrollControl scCtrl = selectionController.getCaretPainter();
                             if (scCtrl != null) {
                                 scCtrl.setVisible(true);
                              }
                             document.getEditorView().setDocumentFull(group, false, 
                                        true, upd);
                             if (scCtrl != null) {
                                 scCtrl.update();
                              }
                             selection.clearSelection();
                          } else {
                             // Without a group the caret goes to the end of the undone range,
                             // clamped to the last position. Offset 10 and length 5 in a 12-long
                             // model give 11. In an empty model curpos is -1 and the caret stays
                             // put.
                             curpos = comp.getOffset() + comp.getMode();
                             if (curpos < model.getSize()) {
                                 ;
                              } else {
                                 curpos = model.getSize() - 1;
                              }
                             if (0 <= curpos) {
                                 if (comp instanceof EditOps.DivCommand &&
                                     comp.getOffset() == 1) {

                                     selection.setOffset(curpos - 1);
                                  } else {
                                     selection.setOffset(curpos);
                                  }
                              }
                             ScrollControl scCtrl = selectionController.getCaretPainter();
                             if (scCtrl != null) {
                                 scCtrl.setVisible(true);
                              }
                             document.getEditorView().setDocumentFull(group, false, 
                                        true, upd);
                             if (scCtrl != null) {
                                 scCtrl.update();
                              }
                              selection.clearSelection();
                             document.getEditorView().setDocumentFull((ItemGroup)null, false, 
                                              true, true);
                          }
                    }
                 document.setRefreshEnabled(true);
              } 
          }



   /**
    * Every call but the last passes false, so the final view update happens once. A steps value of
    * 0 or less still runs one undoEdits(true).
    */
   public void undo(int steps)
        {
                if (steps == 1) {
                    undoEdits(true);
                 } else {
                    for (int i = 0; i < steps - 1; ++i) {
                             undoEdits(false);
                          }
                    undoEdits(true);
                 }
        }

     private void redoEdits(boolean update)
          {
           EditorModel selection = document.getModel();
           UndoHistory history = document.getUndoHistory();
           if (history.canRedo()) {
                 document.setRefreshEnabled(false);
                 if (selection.isModified()) {
                       selection.replaceRange(
                           selection.getOffset(),
                           selection.getLimit(), false);
                       selection.setAnchor(selection.getOffset());
                    }
                 Selectable comp = history.redo();
                 Selectable tmp;
                 // For redo the chain is walked back to its first command and replayed forward.
                 // Only the last command, with no getNext, gets the final update.
                 for (tmp = null; null != comp; comp = comp.getParent()) {
                       tmp = comp;
                    }
                 Selectable command;
                 for (command = tmp; null != command; command = comp) {
                       comp = command.getNext();
                       boolean upd = update && null == comp;
                       ItemGroup group = command.getRange(true);
                       int curpos;
                       if (group != null) {
                           document.getEditorView().setDocumentFull(group, true, 
                                              true, false);
                           // Div, row and table commands put the caret at their offset.
                           if (command instanceof EditOps.DivCommand ||
                               command instanceof EditOps.RowCommand ||
                               command instanceof EditOps.TableEditCommand) {
                               selection.setOffset(command.getOffset());
                            } else {
                               // Range-select and list commands keep the caret at their offset;
                               // others move it to the end of their range. The end is clamped:
                               // offset 8 and length 6 in a 10-long model give 9.
                               curpos = (!(command
                                        instanceof EditOps.RangeSelectCommand) &&
                                      !(command
                                        instanceof EditOps.ListCommand)) 
                                                 ? 
                                                     command.getMode() : 0;
                               curpos = (command.getOffset() + curpos < model.getSize()) ? curpos : (model.getSize() - command.getOffset() - 1);
                               selection.setOffset(command.getOffset() + curpos);
                            }
                           selection.clearSelection();
                           if (upd) {
                               ScrollControl scCtrl = selectionController.getCaretPainter();
                               if (scCtrl != null) {
                                   scCtrl.setVisible(true);
                                 }
                               selectionController.setDocumentFull(group, false, 
                                              true, true);
                               if (scCtrl != null) {
                                   scCtrl.update();
                                 }
                            }
                        } else {
                           document.getEditorView().setDocumentFull((ItemGroup)null, false, 
                                              true, true);
                           curpos = command.getOffset() + command.getMode();
                           if (curpos < model.getSize()) {
                               ;
                            } else {
                              curpos = model.getSize() - 1;
                             }
                           if (0 <= curpos) {
                               if (command instanceof EditOps.DivCommand &&
                                   command.getOffset() == 1) {
                                   selection.setOffset(curpos - 1);
                                } else {
                                  selection.setOffset(curpos);
                                 }
                               selection.clearSelection();
                            }
                           // The selection controller is updated only for the last command of the
                           // final call.
                           if (upd) {
                               ScrollControl scCtrl = selectionController.getCaretPainter();
                               if (scCtrl != null) {
                                   scCtrl.setVisible(true);
                                }
                               selectionController.setDocumentFull(group, false,
                                              true, true);
                               if (scCtrl != null) {
                                   scCtrl.update();
                                }
                            }
                        }
                    }
                 document.setRefreshEnabled(true);
              }
          }

            /**
             * As with undo, a steps value of 0 or less still redoes once.
             */
            public void redo(int steps) {
                if (steps == 1) {
                    redoEdits(true);
                 } else {
                    for (int i = 0; i < steps - 1; i += 1) {
                             redoEdits(false);
                    }
                    redoEdits(true);
               }
            }

     public void applyStyle(int pos, int length, String styleSheetName)
          {
           applySelection(model.applyCssClass(pos, length, styleSheetName), -1, null);
           selectionController.setShowCaret(true);
           fireEvent("ONCURRENTSTYLEMODIFIED");
          }

     public void applyClass(String className)
          {
           // Applying a class needs a selection; without one this throws.
           if (!getSelection().isModified()) {
                 throw new RuntimeException();
              }
           int pos = getSelection().getOffset();
           int anchor = getSelection().getLineIndex();
           String styleSheet = null;
           String styleSheetName = className;
           // A class name may carry a style sheet prefix: "main.note" gives sheet "main" and class
           // "note". The sheet ends at the last dot and the class starts after the first, so
           // "a.b.c" gives "a.b" and "b.c".
           if (styleSheetName != null &&
               styleSheetName.lastIndexOf(".") != -1) {
                 styleSheet = styleSheetName.substring(0, className.lastIndexOf("."));
                 styleSheetName = styleSheetName.substring(className.indexOf(".") + 1);
              }
           com.dallator.eop.editor.document.Span[] spans = model.getCellRange(pos, anchor);
           // A lone span that does not match the selection exactly gets a class attribute when
           // there is no sheet or the sheet is "*". Any other sheet goes through applyStyle with
           // the full name.
           if (spans.length == 1 &&
               (spans[0].getStart() != pos || spans[0].getEnd() != anchor)) {
                 if (className != null && (styleSheet == null || styleSheet.equalsIgnoreCase("*"))) {
                       markSpan(pos, anchor, "class=\"" + styleSheetName + "\"", true);
                    } else {
                       applyStyle(pos, anchor, className);
                    }
              } else {
                 // Several spans, or one that matches exactly, are changed one by one inside a
                 // single undo group. Grouping is switched off again only if this method switched
                 // it on.
                 UndoHistory history = document.getUndoHistory();
                 boolean bUndos = history.isBatching();
                 if (!bUndos) {
                       history.setBatching(true);
                    }
                 int i;
                 com.dallator.eop.editor.document.ItemGroup group = null;
                 String style = (null != className)
                             ? className.substring(className.indexOf(".") + 1) : className;
                 for (i = 0; i < spans.length; i += 1) {
                       // Spans without a block element of their own (kind 6, whose class the
                       // model's applyCssClass can only remove) get a span with a class attribute
                       // from start to end - 1, with the sheet prefix dropped. Other spans pass the
                       // full name to the document's applyCssClass.
                       if (6 == spans[i].getKind() && style != null) {
                             markSpan(spans[i].getStart(), spans[i].getEnd() - 1,
                                         "class=\"" + style + "\"", true);
                          } else {
                             model.applyCssClass(spans[i].getStart(), spans[i].getEnd(), className);
                          }
                    }
                 if (!bUndos) {
                       history.setBatching(false);
                    }
                 // One change group over the whole selection refreshes all spans together.
                 group = new ItemGroup(pos, anchor, spans, ItemGroup.INTERMEDIATE);
                 applySelection(group, -1, null);
                 fireEvent("ONCURRENTSTYLEMODIFIED");
              }
          }

    public void insertLineBreak(boolean breakPara)
          {
           // breakPara types '\r'; otherwise '\n' is typed.
           EditorView2.insertTypedChar((breakPara) ? '\r' : '\n', false, true, document);
          }

     /**
      * Replaces the range with a horizontal rule (the model's buildDefaultBlock; undo command 13).
      */
     public void insertHorizontalRule(int pos, int endpos)
          {
           // With a selection over a range that is not editable, nothing is deleted and no undo
           // entry is added.
           if (document.getModel().isModified() &&
               !model.isEditableRange(pos, pos + endpos)) {
                 return; 
              }
           ItemGroup group = null;
           // The undo command is recorded before anything is deleted.
           Selectable undoop = EditOps.createCommand(13, 1, document, pos, endpos, null);
           UndoHistory history = document.getUndoHistory();
           history.add(undoop);
           com.dallator.eop.editor.document.ItemGroup source = null;
           if (document.getModel().isModified()) {
                 source = model.deleteChars(pos, endpos);
                 selection.setAnchor(pos);
                 selectionController.setDocumentFull(source, true, false, false);
                 selectionController.setDocumentAndReset(source, false);
              }
           int length = 0;
           // Deleting the selection may shift the content, so pos moves back by the reported
           // shift: pos 20 with a shift of 3 deletes at 17.
           pos = (source == null || null == source.getTag()) ? pos : pos - ((Integer) source.getTag()).intValue();
           group = model.buildDefaultBlock(pos);
           undoop.setData(null);
           selectionController.setDocumentFull(group, true, false, false);
           ScrollControl scCtrl = selectionController.getCaretPainter();
           if (scCtrl != null) {
                 scCtrl.setVisible(true);
              }
           // The caret lands at pos, or past the group's length when a rule was inserted.
           if (group == null) {
                 selection.setOffset(pos);
              } else {
                 selection.setOffset(pos + group.getCount());
              }
           selectionController.setDocumentAndReset(group, false);
           if (scCtrl != null) {
                 scCtrl.update();
              }
          }
  private DtdHtmlWriter htmlWrapper;

  public void insertImage( int offset, int orientation, String url, int width, int height, String alt, int hSpace, Hashtable attrs )
  {
    if( document.getModel().isModified() && !model.isEditableRange( offset, offset + orientation ) )
    {
      return;
    }
    Selectable cmd = EditOps.createCommand( 9, 1, document, offset, orientation, null );

    document.getUndoHistory().add( cmd );

    if( document.getModel().isModified() )
    {
      com.dallator.eop.editor.document.ItemGroup group = model.deleteChars( offset, orientation );
      selection.setOffset( offset );
      selectionController.setDocumentFull( group, true, false, false );
    }

    // The align value is passed on only when it is present and not empty. Otherwise null is
    // passed.
    String align = attrs != null && attrs.get( "align" ) != null && !attrs.get( "align" ).equals( "" ) ? ( String )attrs.get( "align" ) : null;
    // Undo stays off while the model is edited, so the single command added above is the only
    // history entry for this insert.
    document.getUndoHistory().setModified( false );
    com.dallator.eop.editor.document.ItemGroup update = model.insertImage( offset, null, url, width, height, alt, hSpace, align );
    com.dallator.eop.editor.document.ImageElement image = null;
    if( null != update.getTag() )
    {
      image = ( com.dallator.eop.editor.document.ImageElement )update.getTag();
      // The undo command stores the image's index so undo can find the inserted element.
      cmd.setData( new Integer( model.indexOf( image ) ) );
    }
    if( null != image )
    {
      if( null != attrs )
      {
        List allowed = model.getAllowedChildren( "img" );
        Set<Map.Entry> set = attrs.entrySet();
        for( Map.Entry entry : set ) 
        {
          String name = ( String )entry.getKey();
          String value = ( String )entry.getValue();
          // Only attribute names in the allowed list for img are copied, and empty values are
          // skipped.
          if( allowed.contains( name ) && value.length() > 0 )
          {
            image.setProperty( name, value );
          }
        }
      }
      HtmlElement elem = image.getStyledElement();
      String nodeText;
      AttributeSet attributes;
      // In tracking mode, an image with no text and no rodiff:index is marked as inserted and
      // given ids and names. attributes is assigned only when this part of the condition is
      // reached.
      if( isTracking() && null != elem && ( null == ( nodeText = elem.getText() ) || 0 >= nodeText.length() ) && null == ( attributes = elem.getAttributes() ).getProperty( "rodiff:index" ) )
      {
        attributes.setProperty( "rodiff:insert", "true" );
        com.dallator.eop.editor.document.nodes.HtmlDocument doc = model.getDocumentTree();
        elem.applyStyles( doc.getIds(), doc.getNames(), document );
      }
    }
    selectionController.setDocumentFull( update, true, false, false );
    ScrollControl drawer = null;
    if( selectionController.isCaretVisible() )
    {
      drawer = selectionController.getCaretPainter();
    }
    if( null != drawer )
    {
      drawer.setVisible( true );
    }
    // The caret is placed just after the image, which occupies one position.
    selection.setSelected( offset + 1, true );
    selectionController.setDocumentAndReset( update, false );
    if( null != drawer )
    {
      drawer.update();
    }
    document.getUndoHistory().setModified( true );
  }

  public void updateAttributes( int position, Hashtable newAttributes )
  {
    if( newAttributes == null )
    {
      return;
    }
    // The element at position must be a PageSettings. Any other type fails the cast.
    com.dallator.eop.editor.document.PageSettings oldPage = ( com.dallator.eop.editor.document.PageSettings )model.getChar( position );
    // A snapshot of the current attributes is taken before the replacement, so the undo command
    // can restore them.
    Hashtable oldAttributes = new Hashtable();
    Set set = oldPage.getStyleSheet().getMap().keySet();
    for( java.util.Iterator it = set.iterator(); it.hasNext(); )
    {
      String name = ( String )it.next();
      oldAttributes.put( name, oldPage.getProperty( name ) );
    }
    document.getUndoHistory().add( EditOps.createCommand( 9, 2, document, position, 0, oldAttributes ) );

    com.dallator.eop.editor.document.ItemGroup update = model.updateImage( position, newAttributes );
    ScrollControl drawer = selectionController.getCaretPainter();
    if( drawer != null )
    {
      drawer.setVisible( true );
    }
    selectionController.setDocumentFull( update, true, true, true );
    selection.clearSelection();
  }

  public void insertHtml( String newText, String startTag ) throws Exception
  {
    replaceHtml( newText, startTag, false, false );
  }

  public void replaceHtml( String newText, String startTag, boolean keepValid, boolean isCss ) throws Exception
  {
    selectionController.setBorderVisible( true );
    com.dallator.eop.editor.document.ItemGroup newModel = null;
    // The view is writable only while the content is replaced, and is set read-only again at the
    // end.
    selectionController.setReadOnly( false );
    ScrollControl caret = selectionController.getCaretPainter();
    if( null != caret )
    {
      caret.reset();
    }
    try
    {
      clearDocument( keepValid );
      document.getUndoHistory().setModified( false );
      newModel = model.openUrl( true, newText, startTag, isCss );
    }
    catch( Exception e )
    {
      selectionController.setReadOnly( true );
      document.getUndoHistory().setModified( true );
      // A parse failure restores read-only and undo state before rethrowing. Only the message is
      // kept, not the cause.
      throw new Exception( e.getMessage() );
    }
    try
    {
      // With keepValid set, the view is not re-laid out from the new model.
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, true, false, false );
      }
      if( null != caret )
      {
        caret.setVisible( true );
      }
      selectionController.setBackground( model.getBackground() );
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, false, true, true );
      }
      selection.clearSelection();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    selectionController.setReadOnly( true );
    document.getUndoHistory().setModified( true );
    notifyListeners();
  }

  public void replaceHtmlQuietly( String newText, String startTag, boolean keepValid, boolean isCss ) throws Exception
  {
    com.dallator.eop.editor.document.ItemGroup newModel = null;
    // In fragment mode the border, the read-only state and the selection are left as they are.
    if( !document.isChangeTracking() )
    {
      selectionController.setBorderVisible( true );
      selectionController.setReadOnly( false );
    }
    ScrollControl caret = selectionController.getCaretPainter();
    if( null != caret )
    {
      caret.reset();
    }
    try
    {
      clearDocument( keepValid );
      document.getUndoHistory().setModified( false );
      newModel = model.openUrl( false, newText, startTag, isCss );
    }
    catch( Exception e )
    {
      if( !document.isChangeTracking() )
      {
        selectionController.setReadOnly( true );
      }
      document.getUndoHistory().setModified( true );
      throw new Exception( e.getMessage() );
    }
    try
    {
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, true, false, false );
      }
      if( null != caret )
      {
        caret.setVisible( true );
      }
      selectionController.setBackground( model.getBackground() );
      if( !keepValid )
      {
        selectionController.setDocumentFull( newModel, false, true, true );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    if( !document.isChangeTracking() )
    {
      selection.clearSelection();
      selectionController.setReadOnly( true );
    }
    document.getUndoHistory().setModified( true );
    notifyListeners();
  }


  private com.dallator.eop.editor.document.ItemGroup parseDocument( String str, EditorSettings doc_model, com.dallator.eop.editor.document.DocumentEditor doc_this )
      throws Exception
  {
    com.dallator.eop.editor.document.ItemGroup update = null;
    try
    {
      repaintView();
      doc_model.setStylesheet((DefaultStylesheet)null );
      if( null != doc_model.getStyleSheetUrl() )
      {
        try
        {
          com.dallator.eop.editor.html.CssHandler handler = new com.dallator.eop.editor.html.CssHandler( doc_model, doc_model.getStylesheet() );
          String results = StreamUtil.readText( doc_model, doc_model.getStyleSheetUrl() );
          handler.parseByMode( results, ( byte )2 );
          doc_this.commitChanges();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
      // Before loading, the document is reset to one default block at offset 0 with length 1,
      // styled as valid, and marked as not dirty.
      doc_this.reset();
      doc_this.clearContent();
      doc_this.selectWithParent( doc_this.getRootCell(), 0, 1 );
      doc_this.selectRange( 0, 1, null, new TextAttributes( "valid", 1, true, true, true, Color.white ) );
      doc_this.dirty = false;
      doc_model.getUndoHistory().setModified( false );
      update = doc_this.loadSource( str );
    }
    catch( Exception e )
    {
      doc_model.getUndoHistory().setModified( true );
      throw new Exception( e.getMessage() );
    }
    doc_model.getUndoHistory().setModified( true );
    notifyListeners();

    return update;
  }

  /**
   * Returns the offset at which a fragment may be inserted, or -1 if the
   * position lies at an open table.
   */
  public int resolveOffset( int offset, int width )
  {
    // A zero-width insert is moved off a boundary item at a cell edge. It is refused if the result lies
    // outside [getFirstIndex, getSize) or inside a protected (read-only content) element.
    if( 0 == width )
    {
      int start = model.adjustPosition( offset );
      TreeNode2 node = model.getChar( start ).getParent();
      if( start < model.getFirstIndex() || start >= model.getSize() || node instanceof StyledElement && ( ( StyledElement )node ).isReadOnlyContent() )
      {
        return -1;
      }
      offset = start;
    }
    else
    {
      TreeNode2 node = model.getCellAt( offset + width ).getParent();
      // With a range, the insert is refused only when both ends fall exactly on cell starts and
      // the end cell's node is protected.
      if( model.getCellAt( offset ).getStart() == offset && model.getCellAt( offset + width ).getStart() == offset + width && node instanceof StyledElement
          && ( ( StyledElement )node ).isReadOnlyContent() )
      {
        return -1;
      }
    }
    return offset;
  }

  public void insertHtmlAt( int offset, int orientation, String text, boolean undo ) throws Exception
  {
    insertFragment( offset, orientation, text, undo, true, null );
  }

  public void insertFragment( int offset, int width, String text, boolean undo, boolean doUndo, BlockContext deleteRange ) throws Exception
  {
    int anchor = offset;
    String newText = text;
    EditOps.RowCommand change = null;
    if( !isEditableRange( offset, width, false ) )
    {
      return;
    }
    if( !canInsertAt( offset, width ) )
    {
      selectionController.setDocumentFull( null, false, true, true );
      return;
    }
    if( !model.isComplete() )
    {
      return;
    }
    if( null == newText )
    {
      return;
    }
    boolean hasSelection = selection.isModified();
    if( null != deleteRange )
    {
      // A supplied delete range overrides the caller's undo flag and selection. Undo is recorded
      // here only when the range carries no command of its own, and the selection spans caretPoint.x
      // to caretPoint.y.
      doUndo = null == deleteRange.block;
      hasSelection = deleteRange.caretPoint.x < deleteRange.caretPoint.y;
      if( hasSelection )
      {
        offset = deleteRange.caretPoint.x;
        selection.setStart( offset );
        anchor = deleteRange.caretPoint.y;
        selection.setEnd( anchor );
        width = anchor - offset;
      }
    }
    else
    {
      // Without a delete range, the target is snapped by resolveOffset. A negative result means an
      // open table, which is refused with a beep.
      offset = resolveOffset( offset, width );
      if( 0 > offset )
      {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }
    newText = wrapWithDoctype( text );
    if( undo )
    {
      try
      {
        getDocumentParser().parse( newText, document.getLangBase(), document.getTagList(), true );
      }
      catch( Exception e )
      {
        throw e;
      }
    }
    com.dallator.eop.editor.document.ItemGroup update = null;
    EditOps.RowCommand reposted = null;
    if( doUndo && hasSelection && null == change )
    {
      reposted = ( EditOps.RowCommand )EditOps.createCommand( 3, 1, document, offset, width, null );
    }
    if( null != change )
    {
      reposted = change;
    }
    if( hasSelection )
    {
      update = model.deleteChars( offset, width );
      int k = 0;
      Object c = null;
      if( null != update && null != ( c = update.getTag() ) && c instanceof Integer )
      {
        k = ( ( Integer )c ).intValue();
      }
      // The group's Integer tag is a count to step back by, so the insert lands at the start of
      // the removed group. With offset 20 and tag 3, the insert happens at 17.
      offset = offset - k;
      selection.setOffset( offset );
      selectionController.setDocumentFull( update, true, false, false );
      if( null != deleteRange )
      {
        offset = com.dallator.eop.editor.document.DocumentUtils.findPreviousOffset( deleteRange.getTarget(), selection.getFlags(), model );
      }
      else
      {
        TreeNode2 node = model.getCellAt( offset ).getParent();
        if( ( node instanceof StyledElement ) )
        {
          StyledElement elem = ( StyledElement )node;
          if( elem.isInline() && !elem.isReadOnlyContent() )
          {
            int anchor2 = model.adjustPosition( offset );
            if( ( anchor2 >= model.getFirstIndex() ) && ( anchor2 < model.getSize() ) )
            {
              offset = anchor2;
            }
          }
        }
      }
    }
    try
    {
      Selectable reposted2 = null;
      if( doUndo && !hasSelection && null == change )
      {
        reposted2 = EditOps.createCommand( 2, 2, document, offset, -1, text );
      }
      document.getUndoHistory().setModified( false );
      update = model.loadDocumentWith( text, offset, deleteRange );
      // The offset advances past the inserted items so the caret ends up after them. With offset
      // 17 and a count of 5, the caret goes to 22.
      offset = null != update ? offset + update.getCount() : offset;
      if( doUndo && ( null != reposted || ( null != update && 0 < update.getCount() ) ) )
      {
        // The deletion of the selection and the insertion are merged into one undo step, so a
        // single undo restores the replaced text.
        document.getUndoHistory().requestMerge();
        if( null != reposted )
        {
          reposted.setData( ( Object )null );
        }
        else if( null != update && !hasSelection && null != reposted2 )
        {
          document.getUndoHistory().add( reposted2 );
          reposted2.setData( ( Object )null );
        }
        if( hasSelection || null != change )
        {
          reposted.setPayload( new Integer( update.getCount() ) );
          document.getUndoHistory().add( reposted );
        }
      }
      selectionController.setDocumentFull( update, true, false, false );
      // Tables collected during the insert are re-spaced and redrawn over their full row bounds.
      // The list is then cleared so the next edit does not process them again.
      List array = document.getUndoList();
      if( null != array )
      {
        java.util.Iterator it = array.iterator();
        while( it.hasNext() )
        {
          com.dallator.eop.editor.document.TableGrid table = ( com.dallator.eop.editor.document.TableGrid )it.next();
          table.resolveWidths();
          table.setEditable( true );
          com.dallator.eop.editor.document.ItemGroup group = new com.dallator.eop.editor.document.ItemGroup( table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), com.dallator.eop.editor.document.ItemGroup.GROUP );
          selectionController.setDocumentFull( group, true, false, false );
        }
        array.clear();
      }
      if( null != deleteRange )
      {
        if( null != deleteRange.node )
        {
          update = model.applyElement( ( StyledElement )deleteRange.node );
        }
        if( null != deleteRange.block )
        {
          deleteRange.block.setData( ( Object )null );
          document.getUndoHistory().withMerge().add( deleteRange.block );
        }
        selectionController.setDocumentFull( update, true, false, false );
      }
      ScrollControl drawer = null;
      if( selectionController.isCaretVisible() )
      {
        drawer = selectionController.getCaretPainter();
      }
      if( null != drawer )
      {
        drawer.setVisible( true );
      }
      selection.setAnchor( offset );
      selection.clearSelection();
      selectionController.setDocumentFull( update, false, true, true );
      if( null != drawer )
      {
        drawer.update();
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      if( null != update )
      {
        selectionController.setDocumentFull( update, true, false, false );
      }
    }
    // Undo is re-enabled even after a failed insert, because the catch block above does not
    // rethrow.
    document.getUndoHistory().setModified( true );
    if( document.pasting )
    {
      selectionController.setDocument( ( com.dallator.eop.editor.document.ItemGroup )null );
    }
  }

  public String wrapWithDoctype( String text )
  {
    boolean html = false;
    if( -1 != text.indexOf( "<html" ) )
    {
      com.dallator.eop.editor.html.HtmlParser p = new com.dallator.eop.editor.html.HtmlParser( document, "http://", text, 0, model, -1 );
      try
      {
        // Only a document whose closing html tag the parser finds is passed through unchanged. A
        // parse error counts as not complete, and the text gets wrapped.
        html = p.isReady() && p.hasElement( "html" );
      }
      catch( Exception notfound )
      {
      }
      p.release();
    }
    if( !html )
    {
      // htmlWrapper is rebuilt from the current DTD on every wrap, replacing any context set
      // through setDtdContext.
      htmlWrapper = DtdHtmlWriter.create( ( DTD )getDocumentObject(), this );
      String header = DtdHtmlWriter.headerOf( htmlWrapper );
      String prefix = document.getDoctype();
      // The document prefix is added only when the DTD header does not already start with it. The
      // result is prefix, header, text, footer.
      return ( null != prefix && !header.startsWith( prefix ) ? prefix : "" ) + header + text + DtdHtmlWriter.footerOf( htmlWrapper );
    }
    return text;
  }

  public void setDtdContext( Object input )
  {
    htmlWrapper = DtdHtmlWriter.create( input, this );
  }


  public String ensureHtmlHead( String body )
  {
    if( -1 != body.indexOf( "<head" ) )
    {
      com.dallator.eop.editor.html.HtmlParser p = new com.dallator.eop.editor.html.HtmlParser( document, "http://", body, 0, model, -1 );
      boolean head = false;
      try
      {
        head = p.isReady() && p.hasElement( "head" );
      }
      catch( Exception notfound )
      {
      }
      p.release();
      if( head )
      {
        return body;
      }
    }
    // Without a complete head, the text becomes the head of an empty skeleton document.
    // "<title>t</title>" turns into "<html><head><title>t</title></head><body></body></html>".
    return "<html><head>" + body + "</head><body></body></html>";
  }

  public String extractBody( String text )
  {
    if( null == text )
    {
      throw new IllegalArgumentException();
    }
    if( -1 != text.indexOf( "<body>" ) )
    {
      // The last "<body>" is paired with the first "</body>", and only a bare tag without
      // attributes is recognised.
      int begin = text.lastIndexOf( "<body>" );
      int end = text.indexOf( "</body>" );
      if( begin != -1 && end != -1 )
      {
        // The 6 characters of "<body>" are skipped, then one LF or CRLF line break.
        // "<body>\r\nHi</body>" gives "Hi".
        begin += 6;
        if( '\n' == text.charAt( begin ) )
        {
          begin++;
        }
        else if( '\r' == text.charAt( begin ) && '\n' == text.charAt( begin + 1 ) )
        {
          begin += 2;
        }
        text = text.substring( begin, end );
        String copy = text.trim();
        // A body holding only whitespace is returned as the empty string. Otherwise the content
        // keeps its surrounding whitespace.
        if( 0 == copy.length() )
        {
          text = copy;
        }
      }
    }
    return text;
  }


  public boolean isEditableRange( int offset, int orientation, boolean ignore )
  {
    // With a selection, the range must be valid and modifiable. Without one, an empty range at an
    // offset with no margin is refused with a beep unless ignore is set.
    if( document.getModel().isModified() )
    {
      if( !model.canRemove( offset, orientation, false ) || !model.isEditableRange( offset, offset + orientation ) )
      {
        return false;
      }
    }
    else if( !ignore && 0 >= orientation && 0 >= model.getMarginOffset( offset, 1 ) )
    {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
    return true;
  }

  public Transferable copySelection( CaretState positionController, boolean ignore, boolean recursive, boolean selection, boolean copyOnly, DataFlavor flavor )
      throws Exception
  {
    int offset, anchor;
    com.dallator.eop.editor.document.TableGrid group = null;
    // An active table selection uses the table's top offset and height instead of the caret range.
    if( positionController.isActive() && null != ( group = positionController.getDocumentNode( true ) ) )
    {
      offset = group.getTopOffset();
      anchor = group.getTableHeight();
    }
    else
    {
      offset = positionController.getOffset();
      anchor = positionController.getLineIndex();
    }
    return copyRangeContents( offset, anchor, ignore, recursive, selection, copyOnly, flavor );
  }

  public void copyRange( int offset, int orientation, boolean recursive, boolean selection ) throws Exception
  {
    copyRangeContents( offset, orientation, false, recursive, selection, false, null );
  }


  public Transferable copyRangeContents( int offset, int orientation, boolean copyOnly, boolean ignore, boolean recursive, boolean selection, DataFlavor flavor )
      throws Exception
  {
    Transferable result = null;
    if( !isEditableRange( offset, orientation, false ) )
    {
      return result;
    }
    if( !canInsertAt( offset, orientation ) )
    {
      selectionController.setDocumentFull( null, false, true, true );
      return result;
    }
    // creating a selection once initialises its static document flavor
    if( null == JwDocumentSelection.documentFlavor )
    {
      new JwDocumentSelection( null, null, null, null );
    }
    model.getDiffTracker().setTracking( true );
    Transferable clipped[] = new Transferable[1];
    com.dallator.eop.editor.util.ClipboardHandler clipboard = document.getClipboardHandler();
    Object content = clipboard.paste( selection, recursive, flavor, clipped );
    if( content instanceof String )
    {
      String plainText = ( String )content;
      plainText = StyleImageUtil.replaceTabsWithSpaces( plainText );
      if( null != plainText )
      {
        try
        {
          // When plain-text fallback is requested or change tracking is on, the thrown exception
          // skips the HTML path, and the catch block inserts the system clipboard's string content
          // as plain text instead.
          if( ignore || ( ignore = isTracking() ) )
          {
            // fall back to inserting the clipboard's plain text
            clipped[0] = clipboard.getSystemClipboard().getContents( clipboard );
            throw new Exception();
          }
          DataFlavor flv = new DataFlavor( "text/html; class=java.lang.String; charset=Unicode", "text/html" );
          if( !clipboard.isCopied() && ( null == clipped[0] || !clipped[0].isDataFlavorSupported( flv ) && !clipped[0].isDataFlavorSupported( DataFlavor.imageFlavor ) ) )
          {
            insertText( offset, orientation, filterNewlines( offset, plainText ) );
          }
          else
          {
            boolean fragmentMode = false;
            document.pasting = copyOnly;
            // A clipboard string that starts with a table part (tr, td, tbody and so on) sets
            // fragmentMode, and then nothing is inserted here. Other copied content is wrapped
            // into a full document and flagged as an HTML paste.
            if( clipboard.isCopied() && !( fragmentMode = isTableFragment( plainText ) ) )
            {
              plainText = wrapWithDoctype( plainText );
              document.pastingHtml = true;
              document.pasting = true;
            }
            if( !fragmentMode )
            {
              insertHtmlAt( offset, orientation, plainText, true );
            }
          }
        }
        catch( Exception e )
        {
          if( !ignore && !clipboard.isCopied() )
          {
            e.printStackTrace();
          }
          try
          {
            insertText( offset, orientation, filterNewlines( offset, ( String )clipped[0].getTransferData( DataFlavor.stringFlavor ) ) );
          }
          catch( Exception noerror )
          {
          }
        }
      }
    }
    else if( content instanceof JwDocumentSelection )
    {
      JwDocumentSelection col = ( JwDocumentSelection )content;
      try
      {
        String html = wrapWithDoctype( col.getHTMLContent() );
        document.pasting = copyOnly;
        insertHtmlAt( offset, orientation, html, true );
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
    else if( content instanceof Boolean )
    {
      // A Transferable is returned only when the clipboard handler answers Boolean.TRUE. Every
      // other branch inserts content and returns null.
      Boolean sync = ( Boolean )content;
      if( sync == Boolean.TRUE )
      {
        result = clipped[0];
      }
    }
    // The paste flags are reset on every path, including after a failed insert, so later edits are
    // not treated as pastes.
    document.pastingHtml = false;
    document.pasting = false;
    selectionController.setReadOnly( true );
    return result;
  }

  String stripNewlines( String text )
  {
    // Each run of CR and LF characters becomes one space: "a\r\n\nb" gives "a b".
    return text.replaceAll( "[\r\n]+", " " );
  }

  private boolean isTableFragment( String plainText )
  {
    if( null != plainText )
    {
      int pos = plainText.indexOf( "<t" );
      // The first "<t" must open the string, with only whitespace allowed before it.
      if( 0 == pos || ( 0 < pos && 0 == plainText.substring( 0, pos ).trim().length() ) )
      {
        String tag = null;
        String str = plainText.substring( pos + 1 );
        // thead and tbody are tested before th and td, so the longer tag name is matched first.
        // The character after the name must be '>', '/' or whitespace: "  <tr>" matches, "<table>"
        // does not.
        if( str.startsWith( ( tag = "tbody" ) ) || str.startsWith( ( tag = "tfoot" ) ) || str.startsWith( ( tag = "thead" ) ) || str.startsWith( ( tag = "th" ) ) || str.startsWith( ( tag = "td" ) ) || str.startsWith( ( tag = "tr" ) ) )
        {
          if( str.length() > tag.length() )
          {
            char ch = str.charAt( tag.length() );
            if( '>' == ch || '/' == ch || Character.isWhitespace( ch ) )
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public String filterNewlines( int offset, String plainText )
  {
    // Newlines are flattened where the edit policy refuses a paragraph break (the model's
    // isCancelledInsert refuses a typed newline there too).
    if( document.getEditPolicy().isRetained() && document.getEditPolicy().isRetainedAt( offset ) )
    {
      plainText = stripNewlines( plainText );
    }
    return plainText;
  }

  public void cutToClipboard( int offset, int anchor )
  {
    if( null == JwDocumentSelection.documentFlavor )
    {
      new JwDocumentSelection( null, null, null, null );
    }
    com.dallator.eop.editor.document.TableGrid group = null;
    com.dallator.eop.editor.document.TableGrid.Cell cell = null;
    EditorModel sel = null;
    if( null != ( sel = document.getModel() ) )
    {
      // Table or cell bounds replace the arguments only when the arguments match the stored
      // selection exactly.
      if( sel.isActive() && offset == sel.getOffset() && anchor == sel.getAnchor() )
      {
        if( null != ( group = sel.getDocumentNode( true ) ) )
        {
          offset = group.getTopOffset();
          anchor = group.getTableHeight();
        }
        else if( null != ( cell = sel.getNodeStyle() ) )
        {
          offset = cell.getStartPosition();
          anchor = cell.getSpanLength();
        }
      }
    }
    // The range is copied first, then deleted by its kind: a whole table, cells, raw characters in
    // fragment mode, or else a plain range.
    copyToClipboard( offset, anchor, true );
    if( group != null )
    {
      removeNode( group, true );
    }
    else if( null != cell )
    {
      removeNodeAt( sel.getDocumentNode( false ), cell, true );
    }
    else if( document.isChangeTracking() )
    {
      removeChars( offset, anchor, true );
    }
    else
    {
      deleteRange( offset, anchor, false );
    }
  }

  public void copyToClipboard( int offset, int anchor, boolean checkEditable )
  {
    EditorModel sel = document.getModel();
    // A copy happens only with a modified selection or a positive length.
    if( sel.isModified() || 0 < anchor )
    {
      com.dallator.eop.editor.document.TableGrid group = null;
      com.dallator.eop.editor.document.TableGrid.Cell cell = null;
      if( sel.isActive() )
      {
        boolean equal = offset == sel.getOffset() && anchor == sel.getAnchor();
        if( null != ( group = sel.getDocumentNode( true ) ) )
        {
          int o2 = group.getTopOffset();
          int a2 = group.getTableHeight();
          if( equal )
          {
            offset = o2;
            anchor = a2;
          }
          else if( offset != o2 && anchor != a2 )
          {
            group = null;
          }
        }
        else if( null != ( cell = sel.getNodeStyle() ) )
        {
          int o2 = cell.getStartPosition();
          int a2 = cell.getSpanLength();
          if( equal )
          {
            offset = o2;
            anchor = a2;
          }
          else if( offset != o2 && anchor != a2 )
          {
            cell = null;
          }
        }
      }
      // Outside a table or cell, an unmodifiable range gives a beep instead of a copy when
      // checkEditable is set.
      if( null == group && null == cell && checkEditable && !model.isEditableRange( offset, offset + anchor ) )
      {
        Toolkit.getDefaultToolkit().beep();
      }
      else
      {
        try
        {
          JwDocumentSelection mine = model.createSelection( offset, anchor );
          document.getClipboardHandler().copy( mine );
        }
        catch( NullPointerException e )
        {
          e.printStackTrace();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }
    }
    ( ( EditorView2 )selectionController ).requestFocus();
  }


	public void applySelection(int offset, int length) {
		// determine valid range
		if (!getSelection().isModified()) {
			// Without a modified selection, the change widens to the spans around the caret.
			applyToRows();
			return;
		}
		applySelection(model.selectAndMark(offset, length), -1, null);
	}

	public void applyToRows() {
		// determine valid range
		int caret = getSelection().getOffset();
		// Without a modified selection, one character at the caret is used to find the containing
		// span.
		int anchor = getSelection().isModified() ? getSelection().getLineIndex() : 1;
		// determine valid cells
		Span[] cells = model.getCellRange(caret, anchor);
		caret = cells[0].getStart();
		// Widened to whole spans. For example, a caret of 40 inside a single span [35,50) gives
		// caret 35 and anchor 15.
		anchor = cells[cells.length - 1].getEnd() - caret;
		applySelection(model.selectWithFlag(caret, anchor), -1, null);
	}

	/**
	 * Inserts the element with its attribute text and its content (HTML) in place of the range
	 * from start to end, as the bean's custom tag insert asks. Without a tag nothing is inserted.
	 */
	public boolean insertElement(int start, int end, String tag, String attributes, String content) {
		if (tag == null || tag.length() == 0)
			return false;
		StringBuffer buffer = new StringBuffer("<").append(tag);
		if (attributes != null && attributes.length() != 0)
			buffer.append(' ').append(attributes);
		buffer.append('>').append(content == null ? "" : content).append("</").append(tag).append('>');
		try {
			insertHtmlAt(start, end - start, wrapWithDoctype(buffer.toString()), true);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The id is passed as the attribute text of a non-empty span tag.
	 */
	public void markSpan(int offset, int length, String id, boolean useCount) {
		if (!useCount) 
			return;
		applyTag(offset, length, "span", "false", id);
	}
	
	/**
	 * Applies the given markup tag to the range. If the range spans several
	 * blocks, the tag is applied to the text of each block separately.
	 * 
	 * @param offset index position in the document
	 * @param length number of characters
	 * @param tag markup tag without delimiters
	 * @param empty "true" for an empty element
	 * @param attributes optional attribute text of the start tag
	 */
	public boolean applyTag(int offset, int length, String tag, String empty, String attributes) {
		busy = true;
		if (isTracking() || !canInsertAt(offset, length)) {
			Toolkit.getDefaultToolkit().beep();
			return false;
		}
		FontSetting font = (FontSetting) document.getTagFlags().get(tag);
		boolean empty2 = true;
		boolean empty0 = empty != null && empty.equalsIgnoreCase("true");
		Span[] spans = model.getCellRange(offset, length);
		// Several spans get per-block handling only for inline tags. Void or block tags and
		// configured font settings fall back to one insertTag call.
		boolean empty1 = 1 < spans.length ? true : false;
		if (empty1) {
			if (HtmlTag.isKnownTag(tag)) {
				empty0 = HtmlTag.isVoidElement(tag);
				empty2 = StyledElement.isBlockTag(tag, null);
			} else if (null != font) {
				// A font setting's bold flag is treated as standalone and its italic flag as
				// block, as in insertTag.
				empty0 = font.isBold();
				empty2 = font.isItalic();
			}
			empty1 = (null == font && !empty0 && !empty2);
		}
		// test for marking selection or inserting new format		
		boolean empty3 = false;
		if (null == font && !empty0 && 0 < length && !empty2 && 1 == spans.length)
			empty3 = DocumentUtils.hasTextBetween(offset, offset + length, model);
		if (!empty1 && (empty2 || null != font || !empty3)) {
			// insertTag will prove validity 
			this.insertTag (offset, length, tag, empty0 ? "true" : "false", attributes, false);
			// True only if insertTag got through its insertion. Any beep or early return inside
			// insertTag leaves busy set and yields false.
			return !busy;
		}
		int [] pstart = new int [spans.length];
		int [] plength = new int [spans.length];
		// marks a block that is skipped
		int empty4 = -1;
		// find valid range
		for (int i = 0; i < spans.length; i++) {
			TreeNode2 span = spans [i].getParent();
			if (this.addChangeRange ((HtmlElement) span) || spans [i].getEnd () - spans [i].getStart () < 2 ||
				((HtmlElement) span).isSelfClosing ())
				pstart [i] = empty4;
			else {
				int begin = spans [i].getStart ();
				if (begin < offset)	begin = offset;
				CharacterNode character = model.getChar (begin);
				if (character.getNodeKind () == NodeKind.CUSTOM_TAG) {
					ElementItem item = (ElementItem) character;
					if (item.isOpeningTag () && item.isActive ())
						begin++;
				} 
				pstart [i] = begin;
				// The span's last character is never covered. For example, span [10,20) with
				// offset 12 and length 20 gives pstart 12, end 19 and plength 7.
				int end = spans [i] .getEnd () - 1;
				if (end > offset + length) end = offset + length;
				character = model.getChar (end - 1);
				if (character.getNodeKind () == NodeKind.CUSTOM_TAG) {
					ElementItem item = (ElementItem) character;
					if (!item.isOpeningTag () && item.isActive ())
						end--;
				} 
				plength [i] = end - pstart [i];
				// An empty or inverted range after trimming the custom tags marks the block as
				// skipped.
				if (0 >= plength [i] ) pstart [i] = empty4;
			}
		}
		// create single undo item for all modifications
		boolean empty5 = true;
		// One command covers all blocks. Per-block insertTag calls pass isRange true so they add
		// no commands of their own. The command is kept only if at least one insertion call was
		// made.
		Selectable command = EditOps.createCommand (3, 1, document, offset, length, null);				
		// apply new tag
		for (int i = 0; i < spans.length; i++) {
			if (pstart [i] == empty4)
				continue;
			if (!DocumentUtils.hasTextBetween (pstart [i], pstart [i] + plength [i], model)) { 
				// node insertion of a new tag
				this.insertTag(pstart [i], plength [i], tag, empty, attributes, true);
				empty5 = false;
			} else {
				// split text at element boundaries
				int end = pstart [i] + plength [i];
				int start = empty4;
				boolean change = true;
				// The bound is inclusive so that p == end closes the last segment. Custom and
				// unsupported tag characters end a segment and are themselves left out.
				for (int p = pstart [i]; p <= end; p++) {
					if (start == empty4) { 
						start = p;
						change = this.addChangeRange ((HtmlElement) model.getChar (start).getParent ());
					}
					NodeKind kind = model.getChar (p).getNodeKind();
					if (NodeKind.CUSTOM_TAG == kind || NodeKind.UNSUPPORTED_TAG == kind || p == end) { 
						if(!change && start < p) {
							this.insertTag(start, p - start, tag, empty, attributes, true);
							empty5 = false;
						}
						start = empty4;
					}
				}
			}
		}
		if (!empty5 && null != command) {
			command.setData(null);
			document.getUndoHistory().requestMerge();
			document.getUndoHistory().add(command);
		}
		// True when at least one insertTag call was made for a block, even if that call beeped.
		return !empty5;
	}

	/**
	 * Inserts the given markup tag around the range, or as an empty element at
	 * the offset. Beeps if the tag cannot be inserted there.
	 * 
	 * @param offset index position in the document
	 * @param length number of characters
	 * @param markupName markup tag without delimiters
	 * @param elementString "true" for an empty element
	 * @param attributes optional attribute text of the start tag
	 * @param isRange true if the caller records the undo command
	 */
	private void insertTag(int offset, int length, String markupName, 
		String elementString, String attributes, boolean isRange) {
		if (markupName != null && 0 != markupName.length () && !com.dallator.eop.editor.document.nodes.HtmlDocument.isStructuralTag(markupName)) {
			FontSetting style = (FontSetting) document
					.getTagFlags().get(markupName);
			// check for default elements
			boolean isStandalone = elementString != null && elementString.equalsIgnoreCase("true");
			// check for user defined tag names
			if (null != style)
				isStandalone = style.isBold();
			// check for empty tags
			if (HtmlTag.isKnownTag(markupName))
			{
				// A known HTML tag overrides both the passed flag and the font setting.
				if (HtmlTag.isVoidElement(markupName))
					isStandalone = true;
				else
					isStandalone = false;
			}
			// set valid range at cursor position for empty tags
			if (isStandalone) {
				// Standalone elements are inserted at the caret, so the range collapses before the
				// validity checks below.
				length = 0;
				selection.setOffset(offset);
				selectionController.setDocumentFull(null, false, true, true);
			}
			// reject modification at invalid positions 
			if (!canInsertAt(offset, length)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// A non-void, non-block known tag needs a non-empty range.
			if (!isStandalone
					&& 0 == length
					&& HtmlTag.isKnownTag(markupName)
					&& !StyledElement.isBlockTag(markupName, null)) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			if (BlockList.matchesStyle(model.getCellAt (offset), "list")) { 
				if (null != style && style.isItalic()) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}
			// A range whose next character lies in another span is accepted only for
			// italic-flagged settings over an editable range.
			if (model.getCellRange (offset, length + 1).length > 1)
				if ((null == style || !style.isItalic() || !model.isEditableRange(offset, offset + length))){	
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			// check for valid node positions
			CharacterNode character = model.getChar (offset);
			TreeNode2 start = character.getParent ();
			if (character instanceof EditSurface && ((EditSurface) character).isOpeningTag ())
				start = start.getParent ();
			TreeNode2 end = start; 
			if (0 < length) {
				character = model.getChar (offset + length - 1);
				end = character.getParent ();
				if (character instanceof EditSurface && (!((EditSurface) character).isOpeningTag () || ((EditSurface) character).isEmptyTag ()))
					end = end.getParent ();
			}
			TreeNode2 common;
			if (isValidName(markupName)) {
				common = model.getDocumentTree().findEnclosingCellFrom((HtmlElement) start);
			} else {
				common = start.commonAncestor (end);
			}
			// Blocked when the end node is not under the common node, or when any read-only (block) element
			// lies on the path from either end up to it.
			boolean blocked = !end.contains (common);
			if (!blocked && start != common)
				for (; start != common; start = start.getParent ())
					if (((HtmlElement) start).isReadOnly ()) {
						blocked = true;
						break;
					}
			if (!blocked && end != common)
				for (; end != common; end = end.getParent ())
					if (((HtmlElement) end).isReadOnly ()) {
						blocked = true;
						break;
					}
			if (blocked) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			// check for locked nodes before insertion
			int start0 = offset;
			int end0 = start0 + length;
			if (!isValidName (markupName)) {
				if (((HtmlElement) model.getCellAt (start0).getParent ()).isSelfClosing ()) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// check for split units
				EditSurface splitted = null;
				// An active custom item right at the end, or just before the start, of the range
				// blocks insertion.
				character = model.getChar (end0);
				if (character instanceof EditSurface) {
					splitted = (EditSurface) character;
					if (!splitted.isOpeningTag () || splitted.isEmptyTag ())
						splitted = null;
				} else if (start0 > 0) {
					character = model.getChar (start0 - 1);
					if (character instanceof EditSurface) {
						splitted = (EditSurface) character;
						if (splitted.isOpeningTag ())
							splitted = null;
					}
				}
				if (splitted != null && splitted instanceof ElementItem && ((ElementItem) splitted).isActive ()) { 
					Toolkit.getDefaultToolkit().beep();
					return;
				} 
			}
			// reject italic markup inside open blocks
			if (null != style && style.isItalic()) {
				TreeNode2 node = model.getChar (start0).getParent ();
				while (node != model.getDocumentTree().getRoot()) {
					if (node instanceof StyledElement && ((StyledElement) node).isReadOnly()) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					node = node.getParent();
				}
				node = model.getChar (end0).getParent ();
				while (node != model.getDocumentTree().getRoot()) {
					if (node instanceof StyledElement && ((StyledElement) node).isReadOnly()) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					node = node.getParent();
				}
				if (6 != model.getCellAt (start0).getKind () && start0 != end0 && 6 == model.getCellAt (end0).getKind ()) {
				}
			}
			// skip a leading line break inside a block
			if (start0 < end0 && model.getSize() - 1 > start0 && model.charAt(start0) == '\n' && model.getCellAt (start0).getStart() != start0)
				start0++;
			// move backwards for block elements
			if (0 < start0 && model.getCellAt(start0).getStart() == start0 
					&& model.getCellAt(start0 - 1).getParent() == model.getCellAt(end0).getParent()) 
				start0--;
			// adjust offsets
			if (length != end0 - start0) {
				length = end0 - start0;
				selection.replaceRange(start0, end0, true);
			}
			// build full tag complex
			StringBuffer buffer = new StringBuffer("<").append(markupName);
			// add tracking attribute
			if (isTracking())
				buffer.append(' ').append("rodiff:new-container").append("=\"true\"");
			// add styles
			if (attributes != null && attributes.length() != 0)
				buffer.append(' ').append(attributes);
			String endTag;
			String startTag;
			if (isStandalone) {
				endTag = "";
				startTag = buffer.append(" />").toString();
			} else {
				startTag = buffer.append('>').toString();
				buffer.setLength(0);
				endTag = buffer.append("</").append(markupName).append('>').toString();
			}
			// turn starts at 1 for standalone and 2 for unknown container tags, plus one per
			// boundary inside a span for valid names. For example, "hr" inserted mid-span under a
			// valid name gives 1 + 1 = 2, since hr skips the end increment.
			int turn = 0;
			if (isStandalone)
				turn = 1;
			else if (!HtmlTag.isKnownTag(markupName))
				turn = 2;
			// count the breaks added around non text nodes
			if (isValidName (markupName)) {
				if (start0 != model.getCellAt(start0).getStart())
					turn++;
				if ((end0 != model.getCellAt(end0).getStart() || 0 == length) && !markupName.equals("hr"))
					turn++; 
			}
			Point point = new Point (start0, length);
			String undoMarkup = model.editText (true, point, 1L, false, startTag, endTag, null);
			int anchor = model.anchor;
			HtmlElement rootNode = model.rootNode;
			// serialize may move the range through the Point it is given, so isRow must be
			// computed here, before end0 is overwritten below. isRow is true only when serialize
			// moved the end of the range.
			boolean isRow = end0 != point.x + point.y;
			if (length != point.y || start0 != point.x) {
				length = point.y;
				start0 = point.x;
				end0 = point.x + point.y;
				selection.replaceRange (start0, end0, true);
				// Each adjustment reported by serialize adds two to turn.
				turn += (model.currentPosition << 1);
			}
			if(!HtmlTag.isKnownTag(markupName) && !isStandalone && isValidName(markupName) && (0 != length || !((HtmlElement) model.getCellAt (start0).getParent()).isSelfClosing ())) {
				TreeNode2 caretNode = model.caretNode;
				TreeNode2 span0 = model.getCellAt (start0).getParent();
				TreeNode2 span1 = model.getCellAt (start0 == end0 ? start0 : end0 - 1).getParent();
				if (span0.isDescendant(caretNode))
					turn++;
				if (span1.isDescendant(caretNode))
					turn++;
			}
			if (null == rootNode) { 
				// not in a table
				rootNode = (HtmlElement) model.getChar(start0).getParent();
			} 
			// For a non-empty range the first "tr" child is used, falling back to the document
			// root.
			if (start0 < end0) { 
				rootNode = rootNode.findAncestor("tr", null, false, null);
				if (null == rootNode) 
					rootNode = (HtmlElement) model.getDocumentTree().getRoot();
			} 
			Selectable command = null;
			int paragraphs = model.depthOf (point.x + point.y);
			// With isRange set, no command is created here and the caller records the undo step.
			if (start0 < end0 && model.isEditableRange (start0, end0) && !isStandalone) {
				if (!isRange) {
					command = EditOps.createCommand(3, 1, document, start0, length,
							new Integer((HtmlTag.isVoidElement(markupName) ? 1 : length) + turn));
					document.getUndoHistory().add(command);
				}
				// The covered range is extracted and the view refreshed before the element is
				// inserted.
				ItemGroup group = model.deleteRange(start0, length, true);
				selection.setOffset(start0);
				selectionController.setDocumentFull(group, true, false, false);
			} else if (!isRange) {
				command = EditOps.createCommand(2, 2, document, start0, turn, undoMarkup);
				document.getUndoHistory().add(command);
			}
			try {
				document.getUndoHistory().setModified(false);
				boolean isFirst = model.getCellAt (start0) != null && model.getCellAt (start0).getStart () == start0;
				boolean isLast;
				if (isValidName(markupName)) {
					if ('\n' == model.charAt (start0)) {
					}
					isLast = !isRow;
				} else {
					isLast = false;
				}
				// find the enclosing styled element
				CharacterNode v;
				TreeNode2 openNode;
				// Walks up to the nearest StyledElement; v keeps the character at start0 for the
				// rule test.
				for (openNode = (v = model.getChar(start0)).getParent(); null != openNode && !(openNode instanceof StyledElement); openNode = openNode.getParent()) {
				}
				boolean isRule = v instanceof HorizontalRuleElement;
				boolean isLocked = null != openNode && ((HtmlElement) openNode).isLocked();
				ActionInfo action = new ActionInfo (undoMarkup, null, isFirst,
						isLast, paragraphs, rootNode, anchor, isRule, isLocked,
						(HtmlTag.isVoidElement(markupName) ? 1 : length) + turn);
				ItemGroup group = model.loadFromParent (start0, action);
				if (null != command) {
					command.setOwner(action);
					command.setData(null);
				}
				// The selection moves past the inserted group only when it produced items.
				if (group.getCount() != 0) {
					selectionController.setDocumentFull(group, true, false, false);
					selection.setEnd(group.getIndex() + group.getCount());
					ScrollControl soperator = selectionController.getCaretPainter(); 
					if (soperator != null)
						soperator.setVisible(true);
					selectionController.setDocumentFull(group, false, true, true);
					if (soperator != null)
						soperator.update();
				}
				document.getUndoHistory().setModified(true);
				busy = false;
			} catch (Exception error) {
				error.printStackTrace();
			}
			return;
		}
		// Reached for null, empty or excluded tag names.
		Toolkit.getDefaultToolkit().beep();
	}

	//  -----

	public TableGrid insertTable(int position, int length, 
			Hashtable attributes, Hashtable cellAttributes, int rowCount, int colCount, 
			String sheet, String view) throws Exception {
		if (document.getModel().isModified()) {
			if (!model.isEditableRange(position, position + length))
				return null;
		}
		if (!canInsertAt(position, length))
			return null;
		if (0 == rowCount || 0 == colCount) {
			new Exception("Must be greater than 0 for Row count or Column count");
			return null;
		}
		Selectable type = null; 
		// determine valid cells
		ArrayList list = model.getRangeNodes (position);
		TableGrid.Cell splitedCell = null;
		if (list != null) {
			splitedCell = (TableGrid.Cell) list.get(0);
			list.clear();
		}
		int length1 = length;
		int offset = position;
		// For an empty insert next to a table, the undo range is widened to the span's offset
		// value, starting at the span start unless that value is 1.
		if (0 == length1 && null != splitedCell && (1 == model.getCellAt (position).getStart ()|| position + 1 == model.getCellAt (position).getEnd ()))
		{
			// correct empty paragraphs next to tables
			length1 = model.getCellAt (position).getStart ();
			if (1 != length1)
				offset = model.getCellAt (position).getStart ();
		}  
		// Added to history before the document changes and completed by setData(null) after
		// insertion.
		type = EditOps.createCommand (10, 1, document, 
				offset, length1, null);
		document.getUndoHistory ().add (type);
		ItemGroup members = null;
		// Selected content is removed first. The Integer tag of the extracted group gives how far
		// the insert position moves back.
		if (this.selection.isModified ()) {
			members = model.extractRange (position, length);
			selection.setOffset (position);
			selectionController.setDocumentFull (members, true, true, false);
		}
		int position0 = 0;
		if (null != members && null != members.getTag ()) {
			position0 = ((Integer) members.getTag ()).intValue ();
			position -= position0;
		}
		ItemGroup group = model.insertTable (position, length, 
				attributes, cellAttributes, rowCount, colCount, sheet, view); 
		type.setData(null);
		TableGrid table = (TableGrid) group.getTag (); 
		selectionController.setDocumentFull (group, true, false, false);
		getViewModel().processPending(true);
		ScrollControl soperator = selectionController.getCaretPainter();
		if (soperator != null)
			soperator.setVisible(true);
		// do not change caret position for merged cells
		if (group != null && position0 == 0)
			selection.setSelected(document.getModel().getAnchor() + group.getCount (), true);
		selectionController.setDocumentFull (group, false, true, true);
		if (soperator != null)
			soperator.update();
		return table;
	}

	public TableGrid insertStyledTable(int position, int length, 
			Hashtable attributes, Hashtable cellAttributes, int rowCount, int colCount, 
			String sheet, String view, String template) throws Exception {
		if (document.getModel().isModified()) {
			if (!model.isEditableRange(position, position + length))
				return null;
		}
		if (!canInsertAt(position, length))
			return null;
		if (0 == rowCount || 0 == colCount) {
			new Exception("Must be greater than 0 for Row count or Column count");
			return null;
		}
		Selectable type = null; 
		ItemGroup members = null;
		// determine valid cells
		ArrayList list = model.getRangeNodes (position);
		TableGrid.Cell splitedCell = null;
		if (list != null) {
			splitedCell = (TableGrid.Cell) list.get(0);
			list.clear();
		}
		int length1 = length;
		int offset = position;
		if (0 == length1 && null != splitedCell && (1 == model.getCellAt (position).getStart ()|| position + 1 == model.getCellAt (position).getEnd ())) {
			// correct empty paragraphs next to tables
			length1 = model.getCellAt (position).getStart ();
			if (1 != length1)
				offset = model.getCellAt (position).getStart ();
		}  
		type = EditOps.createCommand (10, 1, document, 
				offset, length1, null);
		document.getUndoHistory ().add (type);
		if (this.selection.isModified ()) {
			members = model.extractRange (position, length);
			this.selection.setOffset (position);
			selectionController.setDocumentFull (members, true, true, false);
		}
		int position0 = 0;
		if (null != members && null != members.getTag ()) {
			position0 = ((Integer) members.getTag ()).intValue ();
			position -= position0;
		}
		ItemGroup group = model.insertTable (position, length, 
				attributes, cellAttributes, rowCount, colCount, sheet, view); 
		type.setData(null);
		TableGrid table = (TableGrid) group.getTag (); 
		// Template styling and nested table bookkeeping run after insertion and before the view
		// refresh.
		this.attributeHandler.applyTemplate (table, template, null);
		DocumentUtils.countNestedTables (table);
		DocumentUtils.applyStyleRecursive (table.getTableNode (), 
				model.getDocumentTree().getIds (),
				model.getDocumentTree().getNames(), document);
		selectionController.setDocumentFull (group, true, false, false);
		ScrollControl soperator = selectionController.getCaretPainter();
		if (soperator != null)
			soperator.setVisible(true);
		// do not change caret position for merged cells
		if (group != null && position0 == 0)
			selection.setSelected(document.getModel().getAnchor() + group.getCount (), true);
		selectionController.setDocumentFull (group, false, true, true);
		if (soperator != null)
			soperator.update();
		return table;
	}

	// ---- 

	/**
	 * Inserts |length| columns after (length > 0) or before the cell at offset.
	 */
	public void insertColumns(int offset, int length, boolean rebase, boolean undo) throws Exception {
		ItemGroup members = model.insertColumns(offset, length, rebase, undo); 
		// Nothing to refresh when the model returned no group.
		if (members != null)
			applySelection(members, offset, null);
	}

	/**
	 * Inserts |length| rows after (length > 0) or before the row at offset.
	 */
	public void insertRows(int offset, int length, boolean undo)
			throws Exception {
		ItemGroup members = model.insertRows(offset, length, undo);
		// The cell start is read after the change, so it reflects the document after it.
		int row = model.lookupRange(offset).getCellAt(offset).getStartPosition();
		if (members != null)
			applySelection(members, row, null);
	}

	private boolean isEncodable(char c, Map map) {
		CharsetEncoder encoder;
		// ASCII is written as is, except the five markup characters, which fall through to false.
		// Non-ASCII depends on the current encoding, and with no encoding name it is always false.
		if ('\u0080' > c) {
			switch (c) {
			case '<':
			case '>':
			case '"':
			case '\'':
			case '&':
				break;
			default:
				return true;
			}
		} else {
			String encodingName;
			if (null != (encodingName = getEncoding()) && 0 < encodingName.length()) {
				Charset charset;
				boolean isEncoder = true;
				// encoders are cached per charset name in the given map
				if ((null != map && (isEncoder = null != (encoder = (CharsetEncoder) map.get(encodingName))))
						|| (null != (charset = Charset.forName(encodingName))
								&& null != (encoder = charset.newEncoder()))) {
					if (!isEncoder) {
						map.put(encodingName, encoder);
					}
					return encoder.canEncode(c);
				}
			}
		}
		return false;
	}

	private String encodeEntity(String text, Map charsetEncoders) {
		if (null != text) {
			char c;
			Object n;
			// Only the first character is used and the rest of text is dropped. Control characters
			// other than tab, LF and CR, and empty input, give null. For example, with entities
			// disabled '&' becomes "&#38;", and 'é' becomes "&#233;" unless the encoding can hold
			// it.
			if (0 < text.length() && (' ' <= (c = text.charAt(0)) || '\t' == c || '\n' == c || '\r' == c)) {
				if (isEncodable(c, charsetEncoders)) {
					text = text.substring(0, 1);
				} else if (!document.isEntityDisabled() && null != (n = HtmlWriter.entityNames.get(new Character(c)))) {
					text = "&" + (String) n + ';';
				} else {
					text = "&#" + (int) c + ';';
				}
			} else {
				text = null;
			}
		}
		return text;
	}

	public void insertText(String text, String[] fontData, int modifiers, Map charsetEncoders) {
		String data;
		if (1 == modifiers) {
			if (null != (data = encodeEntity(text, charsetEncoders))) {
				getFontSettings().insertAtCaret(data);
			}
		} else {
			// Only the first character of text is inserted, so text must be non-empty on this
			// path.
			insertCharStyled(selection.getOffset(), selection.getLineIndex(), text.charAt(0), fontData, true);
			if (isTracking()) {
				// The caret has already moved past the new character, so it sits at offset - 1.
				markInserted(selection.getOffset() - 1, 1);
				repaintAll();
			}
		}
	}

	public void insertChar(int offset, int anchor, char c) {
		insertChar(offset, anchor, c, true);
	}

	public void insertChar(int offset, int anchor, char c, boolean record) {
		insertCharStyled(offset, anchor, c, (String[]) null, record);
	}

	public void insertCharStyled(int offset, int anchor, char c, String[] fontData, boolean record) {
		if (!isEditableRange(offset, anchor, ('\n' == c))) {
			return;
		}
		Object n;
		Selectable s = null;
		Object o, o2 = null;
		char cGroup[] = { c };
		int off = 0;
		ItemGroup group;
		if (record) {
			// The undo command is recorded before the model changes. With a modified selection it
			// spans offset..anchor; otherwise it is a single-character insert at offset.
			if (selection.isModified()) {
				s = EditOps.createCommand(3, 1, document, offset, anchor, new String(cGroup));
			} else {
				s = EditOps.createCommand(2, 2, document, offset, 1, new String(cGroup));
			}
			document.getUndoHistory().add(s);
		}
		if (selection.isModified()) {
			group = model.deleteChars(offset, anchor);
			ItemGroup altGroup = null;
			// An Integer tag on the found group is subtracted from offset before the caret is
			// placed.
			if (null != group && null != (n = group.getTag()) && n instanceof Integer) {
				off = ((Integer) n).intValue();
			}
			offset -= off;
			selection.setOffset(offset);
			selectionController.setDocumentFull(group, true, false, false);
		}
		group = model.insertChar(offset, c, model.getCellAt(offset));
		TextStyle newStyle = null;
		newStyle = resolveFontChange(offset, fontData);
		if (null != s) {
			s.setData((Object) null);
		}
		selectionController.setDocumentFull(group, true, false, false);
		ScrollControl highlightNode = null;
		if (selectionController.isActive()) {
			highlightNode = selectionController.getCaretPainter();
		}
		if (null != highlightNode) {
			highlightNode.setVisible(true);
		}
		// The caret ends one past its current position, just after the inserted character.
		selection.setSelected(selection.getFlags() + 1, true);
		selectionController.setDocumentFull(group, false, true, true);
		if (null != highlightNode) {
			highlightNode.update();
		}
		// resolveFontChange returns the style at offset whenever one exists, even if its name
		// already equals fontData[0], so this reset to the "DF" font runs whenever fontData[1]
		// differs from fontData[0], not only after a switch. A non-null style implies fontData is
		// non-null here.
		if (null != newStyle && null != fontData[1] && !fontData[1].equals(fontData[0])) {
			insertNode("CmdFontSelect", document.getLangBase().getString("DF"), newStyle);
		}
	}

	private TextStyle resolveFontChange(int offset, String[] fontData) {
		TextStyle newStyle = null;
		String name;
		if (null != fontData && null != (newStyle = getCellFormat(offset))
				&& (null == (name = newStyle.getName()) ? null != fontData[0] : !name.equals(fontData[0]))) {
			String oldFont = null;
			// If the enclosing span's lone font-family matches neither requested font, it is first
			// reset to "DF", and only then is fontData[0] applied.
			if (null != (oldFont = fontFamilyAt(offset)) && !oldFont.equals(fontData[0])
					&& !oldFont.equals(fontData[1])) {
				insertNode("CmdFontSelect", document.getLangBase().getString("DF"), newStyle);
				model.applyFormats(offset, null, false);
			}
			insertNode("CmdFontSelect", fontData[0], newStyle);
			model.applyFormats(offset, null, false);
		}
		return newStyle;
	}

	// font family of a span that carries nothing but a single font-family style
	private String fontFamilyAt(int offset) {
		CharacterNode node = model.getChar(offset);
		HtmlElement element;
		AttributeSet attributes, styleAttrs;
		if (null != node && null != (element = (HtmlElement) node.getParent()) && "span".equals(element.getTagName())
				&& null != (attributes = element.getAttributes()) && 1 == attributes.size()
				&& attributes.hasKey("style") && null != (styleAttrs = element.getStyle())
				&& 1 == styleAttrs.size()) {
			return styleAttrs.getProperty("font-family");
		}
		return null;
	}

	/**
	 * Adds a paragraph after a table when offset is the last position of its last cell (the
	 * model's breakParagraph), and moves the caret into it; beeps otherwise.
	 */
	public void focusSection(int offset) {
		ScrollControl highlightNode = null;
		ItemGroup group = model.breakParagraph(offset);
		if (group != null) {
			selectionController.setDocumentFull(group, true, false, false);
		} else {
			// With no group at offset, the method beeps and leaves the caret unchanged.
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		if (selectionController.isActive()) {
			highlightNode = selectionController.getCaretPainter();
		}
		if (null != highlightNode) {
			highlightNode.setVisible(true);
		}
		selection.setSelected(selection.getFlags() + 1, true);
		selectionController.setDocumentFull(group, false, true, true);
		if (null != highlightNode) {
			highlightNode.update();
		}
	}

	public void reset() {
		clearDocument(false);
	}

	public void clearDocument(boolean hide) {
		repaintView();
		document.setStylesheet((DefaultStylesheet) null);
		if (currentStylesheet != null) {
			setStylesheet(currentStylesheet, hide);
		}
		if (null != document.getStyleSheetUrl()) {
			try {
				new CssHandler(document, document.getStylesheet()).parseByMode(StreamUtil.readText(document,
						document.getStyleSheetUrl()), (byte) 2);
				model.commitChanges();
				queueEvent("ONCURRENTSTYLEMODIFIED");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		model.reset();
		// a new document has not been spell checked
		checkState = 2;
		ItemGroup group = null;
		if (selection.isModified()) {
			selection.setOffset(0);
		}
		ItemGroup group2 = model.clearContent();
		// With hide, the model is still rebuilt, but the view is not refreshed.
		if (!hide) {
			selectionController.setDocumentFull(group2, true, false, false);
		}
		ItemGroup group3 = model.selectWithParent(model.getRootCell(), 0, 1);
		if (!hide) {
			selectionController.setDocumentFull(group3, true, false, false);
		}
		ItemGroup group4 = model.selectRange(0, 1, null,
				new TextAttributes("valid", 1, true, true, true, Color.white));
		if (!hide) {
			selectionController.setDocumentFull(group4, true, false, false);
		}
		ScrollControl highlightNode = null;
		if (selectionController.isActive()) {
			highlightNode = selectionController.getCaretPainter();
		}
		if (null != highlightNode) {
			highlightNode.setVisible(true);
		}
		selection.setSelected(0, selectionController.isActive());
		if (!hide) {
			selectionController.setDocumentAndReset(group4, false);
		}
		if (!hide) {
			selection.clearSelection();
		}
		model.dirty = false;
	}

	// values from table win; missing ones are taken from default_table
	private void applyFontAttributes(Rule rule, Hashtable table, Hashtable default_table) {

		if (table.get("font-weight") != null) {
			rule.setProperty("font-weight", ((String) table.get("font-weight")));
		} else {
			rule.setProperty("font-weight", ((String) default_table.get("font-weight")));
		}
		if (table.get("color") != null) {
			rule.setProperty("color", ((String) table.get("color")));
		} else {
			rule.setProperty("color", ((String) default_table.get("color")));
		}
		if (table.get("background-color") != null) {
			rule.setProperty("background-color", ((String) table.get("background-color")));
		} else {
			rule.setProperty("background-color", ((String) default_table.get("background-color")));
		}
		if (table.get("font-style") != null) {
			rule.setProperty("font-style", ((String) table.get("font-style")));
		} else {
			rule.setProperty("font-style", ((String) default_table.get("font-style")));
		}
		if (table.get("text-decoration") != null) {
			rule.setProperty("text-decoration", ((String) table.get("text-decoration")));
		} else {
			rule.setProperty("text-decoration", ((String) default_table.get("text-decoration")));
		}
		if (table.get("font-family") != null) {
			rule.setProperty("font-family", ((String) table.get("font-family")));
		} else {
			rule.setProperty("font-family", ((String) default_table.get("font-family")));
		}

		// Only a size taken from table gets the CSS unit appended, for example "12" plus the unit.
		// Default values are used unchanged, and a key missing from both tables sets null.
		if (table.get("font-size") != null) {

			String unit = getCssUnit();

			rule.setProperty("font-size", (String) table.get("font-size") + unit);
		} else {
			rule.setProperty("font-size", ((String) default_table.get("font-size")));
		}
	}

	public void applyStyleTable(Hashtable table) {
		Vector styleNames = new Vector();

		Hashtable fontTable = null;
		Hashtable properties;
		Enumeration keys;
		DefaultStylesheet ssheet = document.getStylesheet();
		Rule rule = null, rule1;

		keys = table.keys();
		while (keys.hasMoreElements()) {
			String k = (String) keys.nextElement();
			Vector styleEntry = (Vector) table.get(k);
			// Each entry is a Vector: [0] Integer action, [1] NamedTable of the old style, [2]
			// font table, [3] optional properties. An unknown action is skipped without touching
			// the stylesheet.
			fontTable = (Hashtable) styleEntry.elementAt(2);
			if (styleEntry.size() >= 4) {
				properties = (Hashtable) styleEntry.elementAt(3);
			} else
				properties = new Hashtable();

			switch (((Integer) styleEntry.elementAt(0)).intValue()) {
			case 1:
				rule1 = ssheet.parseValue(((NamedTable) styleEntry.elementAt(1)).toString());
				try {
					ssheet.removeStyle(rule1);
				} catch (Exception e) {
				}
				rule = ssheet.parseRule(k);
				Enumeration keys1 = properties.keys();
				while (keys1.hasMoreElements()) {
					String propname = (String) keys1.nextElement();
					String value = (String) properties.get(propname);
					rule.setProperty(propname, value);
				}
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				// The font table is applied after the plain properties, so its values override
				// them. The properties themselves serve as the fallback values.
				applyFontAttributes(rule, fontTable, properties);
				break;
			// Action 4 creates the rule without removing any old style first.
			case 4:
				rule = ssheet.parseRule(k);
				keys1 = properties.keys();
				while (keys1.hasMoreElements()) {
					String propname = (String) keys1.nextElement();
					String value = (String) properties.get(propname);
					rule.setProperty(propname, value);
				}
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				applyFontAttributes(rule, fontTable, properties);
				break;
			// Action 3 only removes the style. Unlike actions 1 and 2, a failed removal
			// propagates, and continue skips parseDeclarations.
			case 3:
				rule1 = ssheet.parseValue(((NamedTable) styleEntry.elementAt(1)).toString());
				ssheet.removeStyle(rule1);
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				continue;
			case 2:
				rule1 = ssheet.parseValue(((NamedTable) styleEntry.elementAt(1)).toString());
				try {
					ssheet.removeStyle(rule1);
				} catch (Exception e) {
				}
				rule = ssheet.parseRule(k);
				if (!styleNames.contains(k))
					styleNames.addElement(k);
				// Action 2 also tracks the selector's own name, so both names reach
				// setTrackedNames.
				if (!styleNames.contains(rule.getSelector().getElementName()))
					styleNames.addElement(rule.getSelector().getElementName());
				keys1 = properties.keys();
				while (keys1.hasMoreElements()) {
					String propname = (String) keys1.nextElement();
					String value = (String) properties.get(propname);
					rule.setProperty(propname, value);
				}
				applyFontAttributes(rule, fontTable, properties);
				break;
			default:
				continue;
			}
			if (rule != null)
				ssheet.parseDeclarations(rule.getSelector().toString());
		}

		model.addStyleSheets(styleNames);

		ItemGroup ig = new ItemGroup(model.getFirstIndex(), model.getSize(),
				model.getCellRange(model.getFirstIndex(), model.getSize()), ItemGroup.INTERMEDIATE);

		refreshEmbeddedObjects();
		applySelection(ig, -1, model.getBackground());

		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	public void deleteRows(int flags) throws Exception {
		deleteRows(flags, null);
	}

	public void deleteRows(int offset, Object bounds) throws Exception {
		HtmlElement element;
		TableGrid table = null;
		ArrayList lines = null;
		ItemGroup group;

		if (null != bounds) {
			if (bounds instanceof TableGrid) {
				table = (TableGrid) bounds;
			} else if (null != (element = ((HtmlElement) bounds).findAncestor("table", null, true, null))) {
				// A failed table lookup is ignored and handled by the fallback below.
				try {
					table = (TableGrid) model.resolveRangeOwner(element, null, null, null);
				} catch (Exception ex) {
					table = null;
				}
			}
		}
		// The table must contain offset, with the top bound inclusive and the bottom exclusive.
		// Otherwise the selection's table and lines are used, then the table at offset, and
		// without one nothing changes.
		if (null == table || offset < table.getTopOffset() || offset >= table.getBottomOffset()) {
			if (null != (table = selection.getDocumentNode(false))) {
				lines = selection.getLines();
			} else if (null == (table = model.lookupRange(offset))) {
				return;
			}
		}
		int row = table.findRowAt(offset).getStartColumn();
		selection.setSelection(-1, -1);
		selection.setOffset(-1);
		if (null != (group = model.deleteRows(offset, table, lines))) {
			applySelection(group, row, null);
		}
	}

	public void deleteColumns(int flags) throws Exception {

		TableGrid table = null;
		ArrayList lines = null;
		TreeNode2 node;
		ItemGroup group;
		int row;
		boolean even = false;
		if (null != (table = selection.getDocumentNode(false))) {
			lines = selection.getLines();
		} else {
			table = model.lookupRange(flags);
		}
		row = table.getTopOffset();
		selection.setSelection(-1, -1);
		selection.setOffset(-1);
		even = table.hasEvenColumnPercents();
		if (null != (group = model.deleteColumns(flags, table, lines))) {
			applySelection(group, row, null);
		}
		// With even column percents, the whole table node is refreshed as well, but only while the
		// node still has a parent.
		if (even && null != (node = table.getTableNode()) && null != node.getParent()) {
			applySelection(new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(), ItemGroup.GROUP), flags, null);
		}
	}

	public void deleteTable(int flags) throws Exception {
		// The top offset is read before deleting, since the table no longer exists afterwards.
		int startPos = model.lookupRange(flags).getTopOffset();
		ItemGroup group = null;

		if (null != (group = model.deleteTableAt(flags))) {
			applySelection(group, startPos, null);
		} else {
			// When nothing was deleted, only the caret is shown again.
			selectionController.setShowCaret(true);
		}
	}

	public void extractTable(int flags) {
		int startPos = model.lookupRange(flags).getTopOffset();
		ItemGroup group = null;

		if (null != (group = model.extractTableAt(flags))) {
			applySelection(group, startPos, null);
		} else {
			selectionController.setShowCaret(true);
		}
	}

	public void setCellAttributes(int flags, Vector columns, Hashtable styles) {
		ItemGroup group;

		TableGrid table = document.getModel().getDocumentNode(false);
		group = model.setCellAttributes(table, flags, columns, styles);
		applySelection(group, flags, null);
	}

	public void setRowAttributes(int flags, Hashtable styles) {
		ItemGroup group = null;
		TableGrid table = document.getModel().getDocumentNode(false);
		// An empty selection applies the styles to every cell.
		if (!selection.isEmpty()) {
			group = model.setRowCellAttributes(table, flags, styles);
		} else {
			group = model.setRowAttributes(styles);
		}
		applySelection(group, flags, null);
	}

	public void setColumnAttributes(int flags, Hashtable styles) {
		ItemGroup group = null;
		TableGrid table = document.getModel().getDocumentNode(false);
		if (!selection.isEmpty()) {
			group = model.setColumnCellAttributes(table, flags, styles);
		} else {
			group = model.setColumnAttributes(styles);
		}
		applySelection(group, flags, null);
	}

	public boolean selectElements(Collection nodes, int flags) {
		// LinkedHashMap keeps the given order and merges duplicates. Null values with recurse mean
		// only the names are checked.
		Map attributes = new LinkedHashMap(nodes.size());
		for (Iterator i = nodes.iterator(); i.hasNext();) {
			attributes.put(i.next(), null);
		}
		return applyAttributes(-1, null, attributes, flags, true);
	}

	public boolean applyMap(Map attributes, int flags, boolean recurse) {
		return applyAttributes(-1, null, attributes, flags, recurse);
	}

	public boolean applyAttributes(int flags, TableGrid table, Map attributes, int mode, boolean recurse) {
		ItemGroup group = null;
		Hashtable styles;
		// A negative flags value means "use the selection's flags".
		if (0 > flags) {
			flags = selection.getFlags();
		}
		// Nothing is applied, and false is returned, while tracking, when insertion is not
		// allowed, or when no attribute passed.
		if (!isTracking() && canInsertAt(flags, 1) && null != (styles = collectAttributes(flags, attributes, mode,
				recurse))) {
			switch (mode) {
			case 0:
				group = model.setRowCellAttributes(table, flags, styles);
				break;
			case 2:
				group = model.setCellAttributes(table, flags, null, styles);
				break;
			default:
				group = model.setColumnCellAttributes(table, flags, styles);
				break;
			}
			applySelection(group, flags, null);
			return true;
		}
		return false;
	}

	private Hashtable collectAttributes(int flags, Map attributes, int mode, boolean recurse) {
		Vector entryValue;
		HtmlElement font, parent;
		Hashtable styles = null;

		if (null != attributes && null != (font = (HtmlElement) model.getChar(flags).getParent())
				&& null != (parent = font.findAncestor(null, TableGrid.tableTags, true, null))) {
			List names = model.getAllowedChildren("td");
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Object key, value;
				Map.Entry entry;
				entry = (Map.Entry) i.next();
				value = null;
				// only non-empty String keys are taken
				if (null == (key = entry.getKey()) || key != key.toString() || "".equals(key)) {
					continue;
				}
				// With recurse, or with a null value, only the key's name is checked against the
				// td attribute names, and the value stays null. Otherwise the value must be a
				// String. "id" is taken only in mode 2, and DTD errors are logged but the value is
				// still kept.
				if (recurse || null == (value = entry.getValue())) {
					if (!names.contains(key)) {
						continue;
					}
				} else {
					if ("id".equals(key) && 2 != mode) {
						continue;
					}
					if (!(value instanceof String)) {
						continue;
					}
					try {

						com.dallator.eop.editor.util.DtdAttributeValidator.validateAttribute(document, parent,
								(String) key, (String) value);
					} catch (EditorException ex) {
						document.getMessageLog().logSevere(ex.getMessage());
					}
				}
				// Each entry is [value, Boolean.TRUE]. The table is created lazily, so null means
				// no key passed or no table ancestor was found.
				entryValue = new Vector(2);
				entryValue.add(value);
				entryValue.add(Boolean.TRUE);
				if (null == styles) {
					styles = new Hashtable(attributes.size());
				}
				styles.put(key, entryValue);
			}
		}
		return styles;
	}

	public Hashtable[] getCellAttributes(int flags) {
		Map map, attributes;
		ArrayList cells;
		StyledElement element;
		AttributeSet attr;
		List names;
		int i;

		Hashtable[] rowFlags = null;
		cells = model.getCellList(selection.getFlags(), flags);
		if (null != cells && 0 < (i = cells.size())) {
			names = model.getAllowedChildren("td");
			rowFlags = new Hashtable[i];
			// Cells are filled from last to first. A cell without attributes gets an empty table.
			// The result is null when the range holds no cells.
			while (0 < i--) {
				attributes = rowFlags[i] = new Hashtable();
				TableGrid.Cell cell = (TableGrid.Cell) cells.get(i);
				element = cell.getParentElement();
				if (null != element && null != (attr = element.getAttributes())) {
					if (null != (map = attr.getMap())) {
						attributes.putAll(map);
						attributes.keySet().retainAll(names);

					}
				}

			}
		}

		return rowFlags;
	}

	public void applyDocumentStyle(TableGrid table, Hashtable styles) {
		applySelection(model.setTableAttributes(table, -1, styles), -1, null);
	}

	public void applyTableStyle(int flags, Hashtable styles) {
		TableGrid table = document.getModel().getDocumentNode(false);
		applySelection(model.setTableAttributes(table, flags, styles), flags, null);
	}

	public TableGrid getDocumentAt(int flags, boolean mode) {
		return null;
	}

	public TableGrid getDocumentFor(TableGrid table, int flags) {
		return null;
	}

	public void setCellContent(TableGrid table, int pos, int topRow, int leftCol, String content[][],
			String attributes[][], String style) {
		table.assignHeaders(topRow, leftCol, content, attributes, style);
		Hashtable inlineStyles = model.getDocumentTree().getIds();
		Hashtable blockStyles = model.getDocumentTree().getNames();
		// Styles are reapplied after the cells are written, so new content picks up inline and
		// block rules.
		com.dallator.eop.editor.document.DocumentUtils.applyStyleRecursive(table.getTableNode(), inlineStyles,
				blockStyles, document);
		applySelection(new ItemGroup(table.getTopOffset(), table.getTableHeight(), table.getRowBounds(),
				ItemGroup.GROUP), pos, null);
	}

	public void setCellContentAt(int flags, int rows, int cols, String offset[][], String styles[][], String tag) {
		setCellContent(model.lookupRange(flags), flags, rows, cols, offset, styles, tag);
	}

	public void updateAt(int flags) {

		TableGrid table;
		ItemGroup group = null;

		table = document.getModel().getDocumentNode(false);
		if (null == table) {
			table = model.lookupRange(flags);
		}
		group = model.clearCells(table, flags);
		applySelection(group, flags, null);
	}

	public void setSectionStyle(int flags, Hashtable table) {
		ItemGroup group = null;
		if (null != (group = model.setSectionGroup(flags, table))) {
			applySelection(group, -1, null);
		}
	}

	private void applySelection( ItemGroup group, int aCellStart, Color color )
	{
		// The view is updated in two passes, with the caret shown and the selection and background
		// applied in between; the selection is cleared at the end.
		selectionController.setDocumentFull( group, true, false, false );

		ScrollControl scroll = selectionController.getCaretPainter();
		if( scroll != null )
		{
			scroll.setVisible( true );
		}

		// A negative cell start leaves the selection alone, and a null color keeps the background.
		if( 0 <= aCellStart )
		{
			selection.setSelected( aCellStart, true );
		}
		if( null != color )
		{
			selectionController.setBackground( color );
		}
		selectionController.setDocumentFull( group, false, true, true );

		selection.clearSelection();
	}

	public void insertTag( int position, Hashtable atributesValues )
	{
		// The command is created and added before the attributes change and completed with setData
		// after it; deleteElement, applyCellSplit and updateAttribute keep the same order.
		Selectable command = EditOps.createCommand( 3, 1, document, position, 1, null );
		document.getUndoHistory().add( command );

		model.applyAttributes( position, atributesValues );

		command.setData( null );
	}

	public void moveCaret( int position, boolean select )
	{
		selectPosition( position, select, false );
	}

	public void selectPosition( int position, boolean select, boolean toEnd )
	{
		int offset = model.getFirstIndex();
		int end = model.getSize();
		// The end offset is exclusive; positions outside the range are ignored without moving the
		// caret.
		if( position < offset || position >= end )
		{
			return;
		}

		// A modified selection is reset to its own offset and painted at once before the new
		// position is applied.
		if( selection.isModified() )
		{
			selection.setOffset( selection.getOffset() );
			Graphics g = selectionController.getComponent().getGraphics();
			selectionController.getComponent().paint( g );
			if( g != null )
			{
				g.dispose();
			}
		}

		ScrollControl scroll = selectionController.getCaretPainter();
		if( scroll != null )
		{
			scroll.setVisible( true );
		}

		selection.selectLineRange( position, select, toEnd );
		selectionController.setDocumentFull( null, false, true, true );
		// The scroll control is updated only when the selection is extended.
		if( select )
		{
			if( scroll != null )
			{
				scroll.update();
			}
		}
	}

	/**
	 * Returns the start and end offsets of the nearest enclosing block element that
	 * spans from the given position, or null if there is none.
	 */
	public int[] findElementSpan( int aPosition )
	{
		HtmlElement node;
		int[] range;
		try
		{
			range = new int[]
			{ aPosition, aPosition };

			CharacterNode item = model.getChar( aPosition );
			elements: for( node = (HtmlElement) item.getParent(); null != node; node = (HtmlElement) node.getParent() )
			{
				// Each block ancestor moves range[0] back to its previous offset before its
				// closing item is looked for, so a failed ancestor still widens the start.
				if( node.isReadOnly() && !node.isRoot() )
				{
					int columnIndex;
					if( 0 <= ( columnIndex = DocumentUtils.findPreviousOffset( node, range[0], model ) ) )
					{
						ElementItem element;
						CharacterNode lineNode;
						range[0] = columnIndex;
						if( ( lineNode = model.getChar( columnIndex ) ) instanceof ElementItem && null != ( element = ( (ElementItem) lineNode ).getParentItem() ) )
						{
							// This is a linear scan forward to the end of the document for the
							// item that closes the block.
							for( int index = range[1]; index < model.getSize(); index++ )
							{
								if( element == model.getChar( index ) )
								{
									range[1] = index;
									break elements;
								}
							}
						}
					}
				}
			}
			if( null == node )
			{
				range = null;
			}
		}
		catch( Exception retVal )
		{
			// Any exception, including a failed cast of a non-element ancestor, gives null in
			// place of a partial range.
			range = null;
		}

		return range;
	}

	public void deleteElement( boolean entireChangeNode, int lineIndex, int[] rangeIndices )
	{
		int endOffset;
		CharacterNode charItem = model.getChar( lineIndex );
		TreeNode2 element = charItem.getParent();
		// When no span is passed, the last group fills rangeIndices from findElementSpan; its
		// result does not decide the branch, and a null span ends the method below.
		if( !( charItem instanceof ElementItem ) || 0 < lineIndex && model.getChar( lineIndex - 1 ).getParent().contains( element ) && ( null != rangeIndices || null != ( rangeIndices = findElementSpan( lineIndex ) ) || null == rangeIndices ) )
		{
			if( null == rangeIndices )
			{
				return;
			}
			lineIndex = rangeIndices[0];
			element = model.getChar( lineIndex ).getParent();
		}
		HtmlElement parent = (HtmlElement) element;
		// the nearest ancestor carrying the property decides how the deletion is done
		boolean value = false;
		for( ; null != element; element = element.getParent() )
		{
			String entry;
			if( null != ( entry = ( (HtmlElement) element ).getStyleProperty( "ro-deleteableusingaction" ) ) )
			{
				value = Boolean.valueOf( entry ).booleanValue();
				break;
			}
		}
		if( entireChangeNode )
		{
			if( null != rangeIndices )
			{
				endOffset = rangeIndices[1];
			}
			else
			{
				endOffset = lineIndex + 1;
				lineIndex = DocumentUtils.findPreviousOffset( parent, lineIndex, model );
			}
			// endOffset becomes a length from lineIndex. Example: lineIndex 10 moved back to 4,
			// with a next offset of 15 after 11, gives 11 characters.
			endOffset = DocumentUtils.findNextOffset( parent, endOffset, model ) - lineIndex;
		}
		else
		{
			// Without entireChangeNode only the single node at lineIndex is removed.
			endOffset = 1;
		}
		EditOps.DivCommand command = (EditOps.DivCommand) EditOps.createCommand( 4, EditOps.DivCommand.DELETE_FORWARD, document, lineIndex, endOffset, null );
		int version = model.getSize();
		ItemGroup modifiedParts = model.deleteRange( lineIndex, endOffset, value );
		// An unchanged document size means nothing was deleted, so the command is dropped before
		// it reaches the undo history and the view is left as it was.
		if( version == model.getSize() )
		{
			return;
		}

		document.getUndoHistory().withMerge().add( command );

		command.setData( null );

		selectionController.setDocumentFull( modifiedParts, true, false, false );
		if( !entireChangeNode && parent instanceof StyledElement )
		{
			selectionController.setDocumentFull( null, true, false, false );
		}
		ScrollControl scroll = selectionController.getCaretPainter();
		if( scroll != null )
		{
			scroll.setVisible( true );
		}
		selectionController.setDocumentFull( modifiedParts, false, true, true );

		if( modifiedParts != null && modifiedParts.getPoints() != null && modifiedParts.getPoints().length > 1 )
		{
			int anchorOffset = lineIndex;
			Point[] rowSpan = modifiedParts.getPoints();
			int i = 0;
			// One of the points must have an x equal to lineIndex, or the index runs past the
			// array. Example: x values 3, 7, 10 and lineIndex 10 step back twice, giving an anchor
			// of 8.
			while( lineIndex != rowSpan[i++].x )
			{
				anchorOffset--;
			}
			selection.setAnchor( anchorOffset );
		}

		selection.clearSelection();
	}

	public void removeBookmarkAt( int aPosition )
	{
		applySelection( model.removeBookmark( aPosition ), -1, null );
	}

	public void removeLinkAt( int aPosition )
	{
		applySelection( model.removeLink( aPosition ), -1, null );
	}

	public void unwrapNodes( HashMap elementToType )
	{
		boolean scrollUpdatePending = true;

		// Only the nearest StyledElement ancestor of each key counts; keys without one add
		// nothing, and shared ancestors collapse in the set.
		HashSet keys = new HashSet( elementToType.size() );
		Iterator it = elementToType.keySet().iterator();
		while( it.hasNext() )
		{
			for( TreeNode2 node = (TreeNode2) it.next(); null != node; node = node.getParent() )
			{
				if( node instanceof StyledElement )
				{
					keys.add( node );
					break;
				}
			}
		}
		// With no StyledElement found, no undo batch is opened and the view is not touched.
		if( !keys.isEmpty() )
		{
			ItemGroup updated = null;
			ScrollControl scroll = selectionController.getCaretPainter();
			document.getUndoHistory().setBatching( true );

			List spans = model.filterCells( keys );
			// Spans are handled from last to first so that inserting or removing at one span
			// leaves the offsets of the earlier spans unchanged.
			for( int rangeIndex = spans.size() - 1; 0 <= rangeIndex; rangeIndex-- )
			{
				Span span = (Span) spans.get( rangeIndex );
				if( null != span )
				{
					TreeNode2 group = span.getParent();
					TreeNode2 node = group;
					int startOffset = span.getEnd();
					boolean leftSide = false;
					int pos = span.getStart();
					// walk backwards through the span and unwrap each listed element once
					while( !leftSide )
					{
						int next = pos;
						pos = next - 1;
						TreeNode2 currentNodOffsetGroup;
						// On the last pass the span's start node stands in for a lookup, so
						// elements still open at the span boundary are closed too.
						if( leftSide = startOffset >= next )
						{
							currentNodOffsetGroup = group;
						}
						else
						{
							currentNodOffsetGroup = model.getChar( pos ).getParent();
						}
						if( currentNodOffsetGroup != node )
						{
							TreeNode2 commonRoot = currentNodOffsetGroup.commonAncestor( node );
							while( commonRoot != node )
							{
								// Removing from the map makes each listed element unwrap only
								// once; ancestors not in the map are passed over on the way to the
								// common ancestor.
								if( null == elementToType.remove( node ) )
								{
									node = node.getParent();
									continue;
								}

								// The region of the previous edit goes to the view before the next
								// edit replaces it; the caret is shown only before the first of
								// these updates, and the last region goes to applySelection.
								if( null != updated )
								{
									if( scrollUpdatePending )
									{
										if( scroll != null )
										{
											scroll.setVisible( true );
										}
										scrollUpdatePending = false;
									}
									selectionController.setDocumentFull( updated, true, true, false );
								}

								Map m = ( (HtmlElement) node ).getAttributes().getMap();
								if( null != m && 0 < m.size() && m.containsKey( "href" ) )
								{
									// A copy is edited, so the element's own attribute map keeps
									// name and id.
									Hashtable inserted = new Hashtable( m );
									inserted.remove( "name" );
									inserted.remove( "id" );
									updated = model.setBookmarkAttributes( pos + 1, inserted );
								}
								else
								{
									updated = model.removeLink( pos + 1 );
								}
								// At most one element is unwrapped per offset step.
								break;
							}
							node = currentNodOffsetGroup;
						}
					}
				}
			}
			document.getUndoHistory().setBatching( false );
			applySelection( updated, -1, null );
		}
	}

	public com.dallator.eop.editor.document.DocumentEditor.HeaderIndex getViewModel()
	{
		return model.getUndoManager();
	}

	public void wrapWithTag( int position, Hashtable attributes )
	{
		// wraps the node at position in a link carrying the attributes (removeLinkAt unlinks)
		applySelection( model.insertLink( position, 1, attributes, false ), -1, null );
	}

	public void applyCellSplit( int aPosition, CellOperation pMode ) throws Exception
	{
		byte splitMode;
		Selectable command;
		ItemGroup item = null;
		{
			if( pMode.equals( CellOperation.MERGE_ABOVE ) )
			{
				item = StyledSection.KIND_LIST;
			}
			else if( pMode.equals( CellOperation.MERGE_BELOW ) )
			{
				item = StyledSection.KIND_IMAGE;
			}
			else if( pMode.equals( CellOperation.MERGE_LEFT ) )
			{
				item = StyledSection.KIND_CODE;
			}
			else if( pMode.equals( CellOperation.MERGE_RIGHT ) )
			{
				item = StyledSection.KIND_TABLE;
			}
			else
			{
				// An unknown mode only beeps and returns before any undo entry is made.
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			TableGrid table = model.lookupRange( aPosition );
			command = EditOps.createCommand( 10, EditOps.TableEditCommand.MERGE_CELLS, document, aPosition, 0, table );

			document.getUndoHistory().add( command );

			ItemGroup descr = table.neighbourCell( new Point( table.getCellIndexAt( aPosition ), table.getRowIndexAt( aPosition ) ), item );
			selectionController.setDocumentFull( descr, true, false, false );

			splitMode = 0;
			ItemGroup rowSelection = table.getCellAt( descr.getIndex() ).createGroup();
			// When the cell's own selection has points it replaces the region, and splitMode 1
			// makes the final view pass take the first flag.
			if( rowSelection.getPoints() != null )
			{
				descr = rowSelection;
				splitMode = 1;
			}
			refreshElement( table, false );

			command.setData( null );

			ScrollControl scroll = selectionController.getCaretPainter();
			if( scroll != null )
			{
				scroll.setVisible( true );
			}

			selection.setSelected( table.getCellAt( descr.getIndex() ).getStartPosition(), true );
			selectionController.setDocumentFull( descr, splitMode == 1, true, true );
			selection.clearSelection();
		}
	}

	public void wrapSelectedNodes() throws Exception
	{
		byte splitParameter;
		Selectable selectionCommand;
		{
			ArrayList selectionLines = selection.getLines();
			// Fewer than two selected lines leaves everything unchanged.
			if( null == selectionLines || selectionLines.size() <= 1 )
			{
				return;
			}

			TableGrid grid = model.lookupRange( selection.getFlags() );
			selectionCommand = EditOps.createCommand( 10, EditOps.TableEditCommand.MERGE_CELLS, document, selection.getFlags(), 0, grid );

			document.getUndoHistory().add( selectionCommand );

			// The caret and selection are reset before the grid selects the points.
			selection.setSelection( -1, -1 );
			selection.setOffset( -1 );
			ItemGroup selectedRegion = grid.selectPoints( selectionLines );
			selectionController.setDocumentFull( selectedRegion, true, false, false );

			splitParameter = 0;
			ItemGroup rowSelection = grid.getCellAt( selectedRegion.getIndex() ).createGroup();
			if( rowSelection.getPoints() != null )
			{
				selectedRegion = rowSelection;
				splitParameter = 1;
			}
			refreshElement( grid, false );

			selectionCommand.setData( null );

			ScrollControl scroll = selectionController.getCaretPainter();
			if( scroll != null )
			{
				scroll.setVisible( true );
			}

			selection.setSelected( grid.getCellAt( selectedRegion.getIndex() ).getStartPosition(), true );
			selectionController.setDocumentFull( selectedRegion, splitParameter == 1, true, true );
			selection.clearSelection();
		}
	}

	public void applyRangeAction( int position, int type, CellOperation rangeStartOrEndOffset )
	{
		boolean expand = true;
		// Every mode other than SPLIT_COLUMN splits along the row.
		if( rangeStartOrEndOffset.equals( CellOperation.SPLIT_COLUMN ) )
		{
			expand = false;
		}
		applySelection( model.splitCell( position, type, expand ), position, null );
	}

	public boolean canUndo()
	{
		return document.getUndoHistory().canUndo();
	}

	public boolean isDocumentEmpty()
	{
		return model.isEmpty();
	}

	public boolean isEditableAt( int aCurrentOffset )
	{
		return model.hasRange( aCurrentOffset );
	}

	public boolean isWithinBlock( int aCaretOffset )
	{
		return DocumentUtils.isBoundaryParagraph( model, model.getCellAt( aCaretOffset ), 0 );
	}

	public boolean isResizableAt( int currentOffset )
	{
		CharacterNode node = model.getChar( currentOffset );
		if( node instanceof ElementItem )
		{
			return ( (ElementItem) node ).hasContent();
		}
		else
		{
			return false;
		}
	}

	public boolean isBreakableAt( int position )
	{
		CharacterNode item = model.getChar( position );
		if( item instanceof ElementItem )
		{
			return ( (ElementItem) item ).isAllowed();
		}
		else
		{
			return false;
		}
	}

	public boolean isSpacerAt( int anOffset )
	{
		CharacterNode item = model.getChar( anOffset );
		if( item instanceof ElementNode )
		{
			return ( (ElementNode) item ).isChangeNode();
		}
		else
		{
			return false;
		}
	}

	public HtmlElement findElementById( String id )
	{
		return getViewModel().lookupElement( id, true, true );
	}

	public int getColumnIndexAt( int position )
	{
		CharacterNode item = model.getChar( position );
		if( item instanceof ElementNode )
		{
			return ( (ElementNode) item ).getChangeType();
		}
		else
		{
			// -1 is returned for any node that is not an ElementNode.
			return -1;
		}
	}

	public String getSerializedHtml( boolean selectedOnly, Point range, String style )
	{
		EditorModel selection;
		// a range equal to the current empty selection is widened to the selected table or cell
		if( null != range && null != ( selection = document.getModel() ) && selection.isEmpty() && range.x == selection.getOffset() && range.y == selection.getAnchor() )
		{
			TableGrid table;
			if( null != ( table = selection.getDocumentNode( true ) ) )
			{
				range.x = table.getTopOffset();
				range.y = table.getTableHeight();
			}
			else
			{
				TableGrid.Cell cell;
				if( null != ( cell = selection.getNodeStyle() ) )
				{
					range.x = cell.getStartPosition();
					range.y = cell.getSpanLength();
				}
			}
		}

		boolean addXsl = false;
		long flags = 0L;
		if( isTracking() )
		{
			// While tracking is on, flag 4 is passed to the serializer.
			flags = 4L;
		}
		return model.editText( selectedOnly, range, flags, addXsl, null, null, style );
	}

	public String getHtmlFragment( String style)
	{
		return model.editText( false, null, 0, false, null, null, style );
	}

	public Color getBackgroundColor()
	{
		return model.getTextColor();
	}

	public String getText()
	{
		return model.getPlainText();
	}

	public boolean hasContentBetween( int dropOffset, int selectedTypeLength )
	{
		return model.isFreeRange( dropOffset, selectedTypeLength );
	}

	public boolean isInsideAnchor( int offset )
	{
		HtmlElement element = (HtmlElement) model.getChar( offset ).getParent();
		if( element instanceof StyledElement )
		{
			return false;
		}
		return null != element.findAncestor( (HtmlElement) model.getDocumentTree().getHead().nextSibling() ) && null == ( (HtmlElement) model.getCellAt( offset ).getParent() ).findAncestor( (HtmlElement) model.getDocumentTree().getHead().nextSibling() );
	}

	public Span getElementAt( int offset )
	{
		return model.getCellAt( offset );
	}

	public String[] getStyleProperties( String tagName )
	{
		Enumeration e;
		Selector ss;
		Rule block2;
		Rule rules = null;
		if( tagName == null || document.getStylesheet().getTagRules( tagName ) == null )
		{
			Rule rules2 = tagName == null ? null : DefaultStylesheet.findBlock( tagName );
			if( rules2 != null )
			{
				// A missing property appears as the text null in this joined entry.
				String fontStyle = rules2.getProperty( "font-style" ) + ";" + rules2.getProperty( "font-weight" ) + "," + rules2.getProperty( "text-decoration" );
				// Entries are the joined font style, size, family, color, background color and
				// class description, in that order.
				return new String[]
						{
								fontStyle, rules2.getProperty( "font-size" ), rules2.getProperty( "font-family" ), rules2.getProperty( "color" ), rules2.getProperty( "background-color" ), rules2.getProperty( "ro-classdescription" )
						};
			}
			else
			{
				// An unknown tag gives six nulls, not null itself.
				return new String[]
						{
								null, null, null, null, null, null
						};
			}
		}
		else
		{
			e = document.getStylesheet().getTagRules( tagName ).elements();
			block2 = DefaultStylesheet.findBlock( tagName );
			for( ss = null; e.hasMoreElements(); )
			{
				ss = (Selector) e.nextElement();
				if( ss.getSpecificity() == 1 )
				{
					rules = ss.getStyle();
					break;
				}
			}
			if( document.getStylesheet().getClassRules( tagName ) != null )
			{

				// A class rule of specificity 1, when present, replaces the tag rule found above;
				// only the first such rule of each kind is taken.
				e = document.getStylesheet().getClassRules( tagName ).elements();

				for( ss = null; e.hasMoreElements(); )
				{
					ss = (Selector) e.nextElement();
					if( ss.getSpecificity() == 1 )
					{
						rules = ss.getStyle();
						break;
					}
				}
			}

			Rule block = DefaultStylesheet.mergeStyles( block2, rules, null );
			String size;
			// relative font sizes are resolved against the element at the current offset
			if( null != ( size = block.getProperty( "font-size" ) ) && -1 != size.indexOf( '%' ) )
			{
				size = Integer.toString( StyleImageUtil.parseFontSize( size, (HtmlElement) model.getChar( getSelection().getOffset() ).getParent().getParent() ).intValue() );
			}
			// Example: italic, bold and underline join as "italic;bold,underline".
			String fontStyle = block.getProperty( "font-style" ) + ";" + block.getProperty( "font-weight" ) + "," + block.getProperty( "text-decoration" );
			return new String[]
					{
							fontStyle, size, block.getProperty( "font-family" ), block.getProperty( "color" ), block.getProperty( "background-color" ), block.getProperty( "ro-classdescription" )
					};
		}
	}

	public int getStartOffset()
	{
		return model.getFirstIndex();
	}

	public NodeKind getCaretBiasAt( int position )
	{
		return model.getKind( position );
	}

	public String getTextAt( int aOffsetInText, int endOffsetInText )
	{
		CharacterNode leaf = model.getChar( aOffsetInText );
		String retVal = null;
		if( leaf instanceof FormulaNode )
		{
			retVal = ( (FormulaNode) leaf ).getHtml( true );
		}
		return retVal;
	}

	public boolean updateAttribute( int aOffSetInText, int currentCTypeInText, String newHtml, String oldFormula )
	{
		boolean retvalue = false;
		CharacterNode leaf = model.getChar( aOffSetInText );
		if( leaf instanceof FormulaNode )
		{
			String formula = ((HtmlElement)leaf.getParent()).getTagName();
			if( formula.equals( oldFormula ) )
			{
				if( !canInsertAt(aOffSetInText, 1))
				{
					java.awt.Toolkit.getDefaultToolkit().beep();
					// A formula that cannot be changed here beeps and returns false without the
					// HTML fallback below.
					return retvalue;
				}
				else
				{
					Selectable command = EditOps.createCommand( 3, 1, document, aOffSetInText, 1, null );
					retvalue = ( (FormulaNode) leaf ).parseHtml( newHtml );
					if( retvalue )
					{
						command.setData( null );

						// requestMerge precedes add so the formula edit joins the undo entry
						// requested for merging.
						document.getUndoHistory().requestMerge();
						document.getUndoHistory().add( command );

						ItemGroup region = new ItemGroup( aOffSetInText, 1, model.getCellRange( aOffSetInText, 1 ), ItemGroup.INTERMEDIATE );

						ScrollControl scroll = selectionController.getCaretPainter();
						if( scroll != null )
						{
							scroll.setVisible( true );
						}

						selectionController.setDocumentFull( region, true, true, true );

						if( scroll != null )
						{
							scroll.setVisible( true );
						}

						selection.clearSelection();
					}
				}
			}
		}
		// Any other failure, including a changed formula source, falls back to inserting the HTML;
		// an error there is only printed and false is still returned.
		if( false == retvalue )
		{
			try
			{
				insertHtmlAt( aOffSetInText, currentCTypeInText, newHtml, true );
			}
			catch( Exception ex )
			{
				System.err.println( "insertHTML( " + aOffSetInText + ", " + currentCTypeInText + " ) :" );
				System.err.println( newHtml );
				ex.printStackTrace();
			}
		}
		return retvalue;
	}

	public int findBlockStart( int lineOffset )
	{
		NodeKind kind;
		HtmlElement element;
		if( ( ( kind = getCaretBiasAt( lineOffset ) ) == NodeKind.UNSUPPORTED_TAG && !isSpacerAt( lineOffset ) ) || kind == NodeKind.CUSTOM_TAG )
		{
			// The offset is already a block start and is returned unchanged.
			return lineOffset;
		}
		else if( ( element = (HtmlElement) model.getChar( lineOffset ).getParent() ).isReadOnly() )
		{
			int lowerBound = 0;
			element = (HtmlElement) model.getChar( lineOffset ).getParent();
			kind = getCaretBiasAt( lineOffset );
			// move back through the block until an offset of a stopping kind is reached
			while( lineOffset > lowerBound && ( kind != NodeKind.UNSUPPORTED_TAG || isSpacerAt( lineOffset ) ) && kind != NodeKind.CUSTOM_TAG )
			{
				if( model.getChar( --lineOffset ).getParent() == element )
				{
					kind = getCaretBiasAt( lineOffset );
				}
			}
			return lineOffset;
		}
		else
		{
			// -1 means the offset lies outside any block element.
			return -1;
		}
	}

	/**
	 * Returns the temporary files that are still referenced by images in the document,
	 * keyed by their absolute path, or null if there are none.
	 */
	public HashMap findLocalImages()
	{
		HashMap<String, File> retValue = null;
		List filenames;
		if( null != ( filenames = document.getTempFiles() ) && !filenames.isEmpty() )
		{
			HashMap<String, File> tmpFiles = new HashMap<String, File>( filenames.size() * 2, 0.5F );
			Iterator fnIt = filenames.iterator();
			while( fnIt.hasNext() )
			{
				try
				{
					File current = new File( (String) fnIt.next() );
					if( current.exists() && current.isFile() )
					{
						// Files are keyed by their URL text so they can be matched against the src
						// attribute of img elements; entries that are missing or not plain files
						// are left out.
						tmpFiles.put( current.toURL().toString(), current );
					}
				}
				catch( MalformedURLException ex )
				{}
				catch( RuntimeException ex )
				{}
			}
			int imgCount = tmpFiles.size();
			if( 0 < imgCount )
			{
				int offset = getStartOffset();
				TreeNode2 partNode = null;
				HtmlElement imgNode = null;
				// The walk runs from the last character back to the start offset; consecutive
				// offsets with the same element or the same img are looked at only once.
				t_loopOfElements: for( int i = getCharCount(); offset < i; )
				{
					try
					{
						TreeNode2 currentPart;
						if( null != ( currentPart = model.getChar( --i ).getParent() ) && partNode != currentPart )
						{
							partNode = currentPart;
							HtmlElement currentImg;
							if( null != ( currentImg = ( (HtmlElement) partNode ).findAncestor( "img", null, true, null ) ) && imgNode != currentImg )
							{
								Object tmpFile;
								imgNode = currentImg;
								if( null != ( tmpFile = tmpFiles.remove( imgNode.getAttributes().getProperty( "src" ) ) ) )
								{
									if( null == retValue )
									{
										retValue = new HashMap<String, File>( imgCount * 2, 0.5F );
									}
									retValue.put( ( (File) tmpFile ).getAbsolutePath(), (File) tmpFile );
									if( tmpFiles.isEmpty() )
									{
										// The walk stops as soon as every temporary file has been
										// matched.
										break t_loopOfElements;
									}
								}
							}
						}
					}
					catch( RuntimeException x )
					{}
				}
			}
		}

		return retValue;
	}
    private DocumentEditor fContext;
    
/**
 *  Writes the input streams to the files named by their keys.
 *  Each newly created file is deleted on exit.
 */
public void writeStreamsToFiles (final Map map)
{
	if (null != map)
	{
		if (map.isEmpty())
			return;
		// One 32 KiB buffer is shared by all entries.
		final byte[] iobuff = new byte[32*1024];
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			final Map.Entry entry = (Map.Entry) iter.next();
			final InputStream i = (InputStream) entry.getValue();
			final String outFileName = (String) entry.getKey();
			final File file = new File(outFileName);
			int nRead;    		
			try
			{
				// Only files that do not exist yet are written. For an existing path the stream is
				// neither read nor closed.
				if (file.createNewFile())
				{
					// The file is registered for deletion before writing, so a partly written file
					// is still removed at exit.
					file.deleteOnExit();
					document.addTempFile(outFileName);
					
					final OutputStream out = new FileOutputStream(file);
					while (0 <= (nRead = i.read(iobuff, 0, iobuff.length)))
					{
						out.write(iobuff, 0, nRead);
					}
					out.close();
					i.close();
				}
			}
			catch (IOException ioe)
			{}
			catch (RuntimeException rte)
			{}
		}
	}
}

    /**
     *  Returns the images to upload for the given upload setting (the model's findExternalImages).
     */
    public Vector findSettingValues(String str) {
        return model.findExternalImages(str);
    }
    
    /**
     *  Reloads the images whose src is the given URL (the model's loadFrames).
     */
    public void removeSetting(String str) {
        model.loadFrames(str);
    }
    
    /**
     *  Returns the objects to upload for the given upload setting (the model's findObjects).
     */
    public Vector getSettingList(String word) {
        return model.findObjects(word);
    }

    /**
     *  Returns the text style in effect at the given node.
     */
    public TextStyle getCellFormat(int nodeID) {
        TreeNode2 child, seek;
        Rule aStylesheet;
        String value;
        
        String nm = document.getLangBase().getString("DF");             // to detect default font name
        String sz = "0";  // to detect if font size set
        String[] lbl = {"",""};  
        
        boolean bl = false, it = false, un = false, sk = false;
        Color fc = null, bc = null;
        boolean setFC = false, setBC = false;

        seek = model.getChar(nodeID).getParent();
        if (seek != null) {
            // walk up the ancestors as long as they are the body or inside it
            while (((HtmlElement)seek).getTagName().equals("body") || ((HtmlElement)seek).hasAncestor("body")) {
				if (seek != null && (aStylesheet = ((HtmlElement)seek).getStyle()) != null) {
					// Each property is taken from the nearest ancestor that sets it. A font name
					// still equal to the "DF" resource means none has been found yet.
					if ((value = aStylesheet.getProperty("font-family")) != null && nm.equalsIgnoreCase(document.getLangBase().getString("DF")))    // in order to get "highest" level element
                        nm = document.getFontRegistry().resolveAlias(value);
                    if ((value = aStylesheet.getProperty("font-size")) != null && sz.equals("0"))  {
						String str = value;
						if (str.endsWith(getCssUnit())) {
							// With a two-letter unit, "14pt" becomes "14".
							sz = str.substring(0,(str.length() - 2));  // assumes the css unit has 2 letters
						}
                        else {
                            if (!str.matches("\\D+")) {
                                lbl[0] = "indigit";
                                lbl[1] = str.substring(str.length() - 2);
                                // Any other value holding a digit is taken to end in a two-letter
                                // unit, which is kept as a label. "1.5em" gives size "1.5",
                                // rounded to 2 further down.
                                sz = str.substring(0,(str.length() - 2));
                            } else {
                                // size given by keyword: use the rough equivalent
                                sz = StyleImageUtil.parseFontSize(str).toString();
                                lbl[0] = "inletter";
                                lbl[1] = str;
                            }
                        }
                    }
                    if ((value = aStylesheet.getProperty("color")) != null && fc == null && !setFC)  {
                        fc =  ColorParser.parseColor(value);
                        // The flag keeps the first color found even when it does not parse to a
                        // Color, so an unparseable value still stops outer ancestors from
                        // supplying one.
                        setFC = true;    // one time only
                    }
                    if ((value = aStylesheet.getProperty("background-color")) != null && bc == null && !setBC)  {
                        bc =  ColorParser.parseColor(value);
                        setBC = true;    // one time only
                    }
                    if ((value = aStylesheet.getProperty("text-decoration")) != null && value.indexOf("underline") != -1)
                        un = true;
                    if ((value = aStylesheet.getProperty("text-decoration")) != null && value.indexOf("line-through") != -1) 
                        sk = true;
                }
			
                // stop once font name, size, color and underline are all known
                if (nm.equalsIgnoreCase(document.getLangBase().getString("DF")) || sz.equals("0") || fc == null || !un ) {
                    seek = seek.getParent();
                }
                else
                    break;
 			}
        }
        
        // The following for handling b-,i-,u-,strike-tags
        child  = model.getChar(nodeID).getParent();      
        String tagName = ((HtmlElement)child).getTagName();
        if (tagName.equals("b") ||
            ((HtmlElement)child).hasAncestor("b") ||
            tagName.equals("strong") ||
            ((HtmlElement)child).hasAncestor("strong"))
            bl = true;
        if (tagName.equals("i") ||
            ((HtmlElement)child).hasAncestor("i") ||
            tagName.equals("em") ||
            ((HtmlElement)child).hasAncestor("em"))
            it = true;
        if (tagName.equals("u") ||
            ((HtmlElement)child).hasAncestor("u"))
            un = true;
        if (tagName.equals("strike") ||
            ((HtmlElement)child).hasAncestor("strike"))
            sk = true;
        
        // A size equal to the "NFZ" resource is treated as unset.
        if(sz.equalsIgnoreCase(document.getLangBase().getString("NFZ")))
            sz = "0";
            
        TextAttributes ta = model.getTextAttributes(nodeID);
        int nSize;
        try {
            nSize = Integer.parseInt(sz);
        }
        catch (NumberFormatException e) {
            // A size that is neither an integer nor a decimal throws NumberFormatException out of
            // this method.
            nSize = (int) Math.round((new Double(sz)).doubleValue());
        }
           
        // The strike flag given here is replaced by sk below, which also counts strike tags.
        TextStyle aCellFormat = new TextStyle(nm, nSize, bl, it, un, ta.isSuperscript(), ta.isStrike(), fc);
        aCellFormat.setBackground(bc);
        
        if (lbl[0].length() > 0)
            aCellFormat.setLabels(lbl[0], lbl[1]);
        
        // super/sub script
        String[] match = new String[2];
        match[0] = "sub";
        match[1] = "sup";
        
        TreeNode2 sub = ((HtmlElement)child).findAncestor(null, match, true, null);
        if (sub == null)
            sub = child;
        
        if ( ((HtmlElement)sub).getTagName().equals("sup") ) 
            aCellFormat.setIndent( 2 );       // superscript
        else {
            if ( ((HtmlElement)sub).getTagName().equals("sub") ) 
                aCellFormat.setIndent( 1 );   // subscript
            else {
                aCellFormat.setIndent( 0 );   // normal
            }
        }
        
        aCellFormat.setStrikeThrough(sk);
            
        return aCellFormat;
    }

    public String getTextAt(int index)
    {
      // The character at index as a string.
      return model.getText(index, 1);
    }


    public Color getDefaultColor() {
        return model.getTextColor();    
    }

    public String getHref(int index) {
        return model.getHref(index);
    }

    public Hashtable getLinkAttributes(int index) {
        return model.getLinkAttributes(index);
    }

    public void setLinkAttributes(int index, Hashtable attributes) {
        ItemGroup group = model.setLinkHref(index, attributes);
        if (null != group) {
            applySelection(group, -1, null);
        }
    }

    /**
     * Returns the id, else the name, of the anchor at the given position, or null.
     */
    public String getBookmarkName(int index) {
        CharacterNode node = model.getChar(index);
        return node instanceof AnchorNode ? ((AnchorNode) node).getAnchorName() : null;
    }

    public void removeLink(int index) {
        ItemGroup group = model.removeLink(index);
        if (null != group) {
            applySelection(group, -1, null);
        }
    }

    public void removeBookmark(int index) {
        ItemGroup group = model.removeBookmark(index);
        if (null != group) {
            applySelection(group, -1, null);
        }
    }

    public void setBookmarkAttributes(int index, Hashtable attributes) {
        ItemGroup group = model.setBookmarkAttributes(index, attributes);
        if (null != group) {
            applySelection(group, -1, null);
        }
    }

    public void setRuleAttributes(int index, Hashtable attributes) {
        ItemGroup group = model.setHrAttributes(index, attributes);
        if (null != group) {
            applySelection(group, -1, null);
        }
    }

    public Hashtable getTagProperties(int index) {
        return model.getNodeAttributes(index);
    }

    public Hashtable getListProperties(int index) {
        return model.getListInfo(index);
    }

    public Hashtable getCommentProperties(int index) {
        return model.getCommentAttributes(index);
    }

    public void setCommentProperties(int index, Hashtable attributes) {
        model.setCommentAttributes(index, attributes);
    }

/**
 *  Return the text of the selected cell.
 */
public String getCellValue(int nodeID)
{
  TableGrid.Cell cell = model.lookupRange(nodeID).getCellAt(nodeID);
  return model.getText(cell.getStartPosition(), cell.getEndPosition() - cell.getStartPosition());
}

public Hashtable getCellAttributesAt(int nodeID)
{
  return model.getCellAttributes(model.lookupRange(nodeID), nodeID);
}


public Hashtable getRowAttributes(int lineID)
{
  TableGrid table = model.lookupRange(lineID);
  return table.getRow(table.getRowIndexAt(lineID)).collectAttributes();
}

public Hashtable getTableAttributes(int tableID)
{
  return model.getTableAttributes(model.lookupRange(tableID));
}

/**
 *  Returns the word, character, paragraph and image counts of the document.
 */
public Hashtable getDocumentInfo()
{
	return model.getDocumentStatistics();
}

/**
 *  Returns the attributes of the current table.
 */
public Hashtable getDocumentAttributes()
{
	// The selected table takes precedence. Otherwise the table at the caret offset is used, which
	// may be null.
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(selection.getOffset());
	}
	return model.getAllAttributes(documentRoot);
}


/**
 *  Returns data describing the given row of the current table.
 */
public Vector getRowData(int rowID)
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		// Without a selected table, the row id itself is used to look up the table.
		documentRoot = model.lookupRange(rowID);
	}
	return documentRoot.describeCellSpan(rowID, selection.getLines());
}


/**
 *  Returns the user (i.e. HTML) style properties associated to the given row
 */
public Hashtable getRowStyles(int rowID)
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(rowID);
	}
	return model.getCellAttributes(documentRoot, rowID);
}


/**
 *  Return the user (i.e. HTML) style properties associated to the given column
 */
public Hashtable getColumnStyles(int colID)
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(colID);
	}
	return model.getCellAttributes(documentRoot, colID);
}

public Vector getColumnData(int columnID)
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(columnID);
	}
	ArrayList animoss = null;
	boolean noSelection = false;
	if (documentRoot == selection.getDocumentNode(false))
	{
		animoss = selection.getLines();
	}
	else if (noSelection = selection.isEmpty())
	{
		// 		nothing is selected
	}
	Vector result = documentRoot.describeSection(animoss, columnID);
	if (noSelection && 1 < result.size())
	{
		// Entry 1 of the result is forced to FALSE when nothing is selected.
		result.set(1, Boolean.FALSE);
	}
	return result;
}


public Hashtable getTableStyles()
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(selection.getOffset());
	}
	return model.getTableAttributes(documentRoot);
}

public Map getTableInfo()
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(selection.getOffset());
	}
	return buildTableInfo(documentRoot);
}

/* Return a map that contains the following objects for the given table:

	"rowcolcount"      : an array of two ints: the row and col count
	"rowcolheader"     : an array of two ints: the row and col header counts
	"validcellsinfo"   : a 2d array to indicate valid and invalid (i.e. a span cell) cells
	"cellids"          : id for each cell that correspond to the id value of TH cells or null otherwise
	"summary"          : the summary string of this table

  Header rows and cols counts are set to zero if no "TH" cells are in the table.
  The 2D cell id's is used mainly to determine the header rows and cols of the table.
*/
public Map buildTableInfo(TableGrid table)
{
	if (null == table)
	{
		return null;
	}

	int rcInfo[] = new int[2];

	// get row and col count
	rcInfo[0] = table.getRowCount();
	rcInfo[1] = table.getColumnCount();

	boolean validCellInfo[][] = new boolean[rcInfo[0]][rcInfo[1]];

	String tableHeaderCellIds[][] = new String[rcInfo[0]][rcInfo[1]];

	// are there TH cells in this?
	boolean hasHeaders = false;

	for (int i = 0; i < rcInfo[0]; i++)
	{
		TableGrid.Row aRow = table.getRow(i);
		int rows = aRow.size();
		// Rows with fewer cells than the column count leave their trailing entries false and null.
		for (int j = 0; j < rows; j++)
		{
			TableGrid.Cell aCell = aRow.cellAt(j);
			validCellInfo[i][j] = (0 == aCell.getRowCount());
			if (validCellInfo[i][j] &&
				(aCell.getParentElement().getTagName().equals("th")) )
			{
				hasHeaders = true;
				tableHeaderCellIds[i][j] = aCell.getAttribute("id");
				if (null == tableHeaderCellIds[i][j])
				{
					// An empty id still marks a th cell, because later steps treat any non-null
					// entry as a header.
					tableHeaderCellIds[i][j] = "";
				}
			}
		}
	}

	int hRowCol[] = new int[2];

	hRowCol[0] = 0;
	hRowCol[1] = 0;

	if (hasHeaders)
	{
		// count the leading columns made up of header cells only
		boolean hasFullRow = true;
		// The scan stops at the first column holding a non-header cell, so only a leading run of
		// header columns is counted. If column 0 is th in every row except the corner and column 1
		// is not, the result is 1.
		for (int i = 0; i < rcInfo[1] && hasFullRow; i++)
		{
			for (int j = 0; j < rcInfo[0] && hasFullRow; j++)
			{
				// The top-left corner cell is exempt, so a corner td does not stop columns below
				// header cells from counting as header columns.
				if (!(0 == i && 0 == j))
				{
					hasFullRow = (null != tableHeaderCellIds[j][i]);
				}
			}
			if (hasFullRow)
			{
				hRowCol[1]++;
			}
		}
		if (hRowCol[1] != rcInfo[1])
		{
			// the header rows end at the last row holding a header cell outside the header columns
			boolean bFound = false;
			// Scanning bottom-up, the first row with a th beyond the header columns sets the
			// count. With one header column and th cells in row 0 only, this gives one header row.
			for (int i = rcInfo[0] - 1; i >= 0; i--)
			{
				bFound = false;
				for (int j = hRowCol[1]; j < rcInfo[1] && !bFound; j++)
				{
					bFound = (null != tableHeaderCellIds[i][j]);
				}
				if (bFound)
				{
					hRowCol[0] = i + 1;
					break;
				}
			}
		}
		else
		{
			// When every column is a header column, every row counts as a header row too.
			hRowCol[0] = rcInfo[0];
		}
	}

	Map result;

	result = new HashMap();
	result.put("rowcolcount", rcInfo);
	result.put("rowcolheader", hRowCol);
	result.put("validcellsinfo", validCellInfo);
	result.put("cellids", tableHeaderCellIds);
	result.put("summary", table.getSummary());

	return result;
}

public String getSummary()
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(selection.getOffset());
	}
	return (null == documentRoot)
				?
				null
				:
				documentRoot.getSummary();
}

public String getAlignment()
{
	TableGrid documentRoot = document.getModel().getDocumentNode(false);
	if (null == documentRoot)
	{
		documentRoot = model.lookupRange(selection.getOffset());
	}
	if (null != documentRoot)
	{
		return documentRoot.getAttribute("align");
	}
	return null;
}

/**
 *  Returns the user (i.e. HTML) style properties for the current table
 */
public Hashtable getTableProperties()
{
	TableGrid tableRoot = document.getModel().getDocumentNode(false);
	if (null == tableRoot)
	{
		tableRoot = model.lookupRange(selection.getOffset());
	}
	return model.getTableAttributes(tableRoot);
}

/**
 *  Returns the style of the class of the current table,
 *  or the default style if it has none.
 */
public String getCssClass() {
    TableGrid pos = document.getModel().getDocumentNode(false);
    if (null == pos) {
        pos = model.lookupRange(selection.getOffset());
    } 
    
    // With no table, or a class that has no template, the registry's default style is returned.
    String classAttr = pos != null ? pos.getTableAttribute("class") : null;
    TableTemplate template = null; 
    if (classAttr != null) {
        template = attributeHandler.findTemplateIgnoreCase(classAttr);
        if (template != null)
            return template.toString().trim();
    }
    
    return document.getLangBase().getString("TEMPLATENONE"); 
}

/**
 *  Applies the given attributes to the currently selected
 *  text/table
 */
public void applyStyles(Map attr) {
    applyTableStyle(selection.getOffset(), new Hashtable(attr));
}

/**
 *  Returns the css style names that can be applied.
 */
public List getStyleNames() {
    return attributeHandler.getTemplates();
}

/**
 *  Return the template object associated to the given style name.
 */
public TableTemplate getStyle(String name) {
    return attributeHandler.getTemplate(name);
}

/**
 *  Returns the paragraph (list, block style, alignment) at the given position.
 */
public Span getParagraph(int position)
{
	return model.getCellAt(position);
}

/**
 *  Returns a Hashtable of the (flow element) HTML properties of the given position.
 */
public Hashtable getParagraphAttributes(int position)
{
	// The paragraph's element is the parent of the span at the position.
	return new Hashtable(((HtmlElement) model.getCellAt(position).getParent()).getAttributes().getMap());
}

/**
 *  Returns a Hashtable of the span element HTML properties of the given position.
 */
public Hashtable getSpanAttributes(int position)
{
	return model.getSpanAttributes(position);
}

/**
 *  Returns a Hashtable of the font element HTML properties of the given position.
 */
public Hashtable getFontAttributes(int position)
{
	// Empty when no font element encloses the position.
	HtmlElement font = ((HtmlElement) model.getChar(position).getParent()).findAncestor("font", null, true, null);
	return null == font ? new Hashtable() : new Hashtable(font.getAttributes().getMap());
}

public void applyListFormat( int lineID, int columnID, Map style )
{
	final Map listAtts = (Map)style.get( "listAttributes" );

	ListMarker marker = null;
	String listType = null;
	String listStart = null;
	String listItemValue = null;


	// An empty type selects the default marker. A missing type leaves marker null.
	if (	(null !=
				(listType = (String)listAtts.get( "type" ))) &&
			(0 >= listType.length()) )
	{
		marker = ListMarker.defaultMarker;
		listType = null;
	}

	ListStyle listStyle;
	if (Boolean.TRUE.equals(
			style.get("listOrdered")))
	{
		// Ordered lists need an "itemAttributes" map in the style as well as "listAttributes".
		listItemValue =
			(String)((Map)style.get( "itemAttributes" )).get("value");
		listStart =
			(String)listAtts.get( "start" );
		listStyle = ListStyle.orderedList;

		// Each test assigns its candidate to marker before comparing, so the chain stops with
		// marker set to the first marker whose value equals the type. If none matches, the default
		// marker is used.
		if (	(null != listType) &&
				!listType.equals(
					(marker = ListMarker.decimal).getValue()) &&
				!listType.equals(
					(marker = ListMarker.lowerAlpha).getValue()) &&
				!listType.equals(
					(marker = ListMarker.upperAlpha).getValue()) &&
				!listType.equals(
					(marker = ListMarker.lowerRoman).getValue()) &&
				!listType.equals(
					(marker = ListMarker.upperRoman).getValue()) )
		{
			marker = ListMarker.defaultMarker;
		}
	}
	else
	{
		// Unordered lists always send an empty start and a null item value.
		listStart = "";
		listStyle = ListStyle.unorderedList;
		if (	(null != listType) &&
				!listType.equals(
					(marker = ListMarker.circle).getValue()) &&
				!listType.equals(
					(marker = ListMarker.disc).getValue()) &&
				!listType.equals(
					(marker = ListMarker.square).getValue()) )
		{
			marker = ListMarker.defaultMarker;
		}
	}

	applyCommandWithValues(
		lineID, columnID,
		listStyle, marker,
		listStart, listItemValue );
}


/**
 *  Returns a Hashtable of the image element HTML properties of the given position.
 */
public Hashtable getImageAttributes(int position )  
{
	return model.getImageAttributes(position);
}

public char getCharAt( final int pos )
{
	return model.charAt( pos );
}

public String getTextRange( final int startIndex, final int endIndex )
{
	return model.getText( startIndex, endIndex );
}

/**
*  Returns elements contained in the given position.
*/
public Vector getElementsAt(int position)
{
	// From the element holding the character outwards to the root.
	Vector elements = new Vector();
	for (TreeNode2 node = model.getChar(position).getParent(); null != node; node = node.getParent()) {
		if (node instanceof HtmlElement) {
			elements.addElement(node);
		}
	}
	return elements;
}


public Vector getBoundaryItems(int position, boolean open, boolean close)
{
	return model.getCompatibleNodes( position, open, close );
}

public String getStyleSheetName(int position)
{
	return model.getQualifiedClass( position );
}

/**
*   Returns The number of characters in the editor.
*/
public int getCharCount()
{
	return model.getSize();
}

public String getPlainText()
{
	return model.getPlainText();
}

/**
 *  Returns the start and the length of the word at the given position,
 *  or null if there is no word character there.
 */
public Point getWordBounds( final int caret )
{
	int start = caret;
	int end   = caret;
	try
	{
		// node type 2 marks a word character
		if (model.getChar( caret ).getLength() != ElementPainter.SPELL_MISSPELLED)
		{
			return null;
		}
		while (model.getChar( start ).getLength() == ElementPainter.SPELL_MISSPELLED & start > 0)
		{ //Searching backwards from caret for index where white space starts
			--start;
		}
		while (model.getChar( end ).getLength() == ElementPainter.SPELL_MISSPELLED & end < model.getSize())
		{
			++end; //Searching forwards from end of caret for index where white space ends
		}
	}
	catch (Exception e)
	{
		// Any failure while probing nodes, such as a position past the end, is reported as "no
		// word" rather than thrown.
		return null;
	}
	// The point holds the word start and its length, not an end index. The start loop stops on the
	// first non-word node before the word, so one is added unless it ran down to 0 on a word node.
	// For word nodes at 3 to 5 and caret 4, start stops at 2 and end at 6, giving (3, 3).
	int wordStart = (model.getChar( start ).getLength() != ElementPainter.SPELL_MISSPELLED) ? start + 1 : start;
	return new Point( wordStart, end - wordStart );
}

/**
 *  Returns the spelling suggestions for the word at the given position,
 *  or null if no spell checker is set.
 */
public Vector getSuggestions( final int pos, final int nodeID )
{
	if (null == paragraphState)
	{
		return null;
	}
	final Vector answers = new Vector();
	final Point p = getWordBounds(pos);// Get boundaries for word at caret

	String word = "";
	// With no word at the position, the spell checker is asked about an empty string.
	if (null != p)
	{
		word = model.getText( p.x, p.y);
	}
	final Vector resulsts = new Vector();
	paragraphState.applyStyle(word, 10,  null, answers);
	for (int j = 0; j < answers.size(); j++)
	{
		resulsts.add(answers.elementAt(j));
	}
	return resulsts;
}

public Vector getThesaurusSuggestions()
{
	final Action action = getActionOrFail(  "THESAURUSSUGGESTION" );
	// A missing action yields an empty Vector instead of null.
	return (null == action) ? new Vector() : (Vector)action.getValue("THESAURUSSUGGESTION");
}

/**
 *  Adds the word at the given pos to the user's
 *  personal Dictionary.
 */
public void addToDictionary( final int pos )
{
	String word = "";
	try
	{
		Point p = getWordBounds(pos);
		if (null != p)
		{
			word = model.getText( p.x, p.y);
		}
		paragraphState.clearProperty(word);
	}
	catch (Exception exc)
	{
		System.err.println( "Can't add " + word + ": " + exc );
	}
	// The dictionary is reloaded even when adding the word failed.
	reloadSpellCheckDictionary( isSpellCheckRunning(), getDocumentPath(), false );
}

/**
 *  Posts the word at the given position to the online dictionary, if one is set.
 *  <p>
 *  nodeID - where to look for the word
 *  encoding - charset used for the request, or null
 */
public void lookupOnlineDefinition( final int nodeID, final String encoding )
{
	Point p = getWordBounds(nodeID);
	String word = "";
	if (null != p)
	{
		word = model.getText( p.x, p.y);
	}
	if (null != document.getAddWordUrl())
	{
		final String lang = document.getLanguageName().trim();
		final String encode = ((null == encoding) || (0 >= encoding.trim().length())) ? null : encoding.trim();

		if (null != p)
		{
			word = model.getText( p.x, p.y);
		}
		try
		{
			URL base = null;
			try
			{
				// If the document base cannot be read, base stays null and the dictionary URL has
				// to be absolute.
				base = new URL( document.getPageUrl().toString() );
			}
			catch (Exception exc)
			{
			}
			// resolve relative to the document base
			final URL url = UrlResolver.asUrl(new URL(base,document.getAddWordUrl() ));
			// open the connection
			final URLConnection connection = url.openConnection();
			// setDefaultUseCaches changes the default for URLConnections opened later. The
			// setUseCaches(false) below replaces the per-connection setting made here.
			connection.setDefaultUseCaches( true );
			connection.setUseCaches( true );
			// allocate stream to spool the data, set up the output stream, and spool the data
			final ByteArrayOutputStream postStream = new ByteArrayOutputStream( 512 );
			// With lang "en" and word "cat" this gives "LANG=en&WORD=cat". A null encode falls
			// back to the one-argument URLEncoder.encode.
			final String data =
				(null != encode)
				?
				("LANG=" + URLEncoder.encode( lang, encode ) + '&' +
				"WORD=" + URLEncoder.encode( word, encode ))
				:
				("LANG=" + URLEncoder.encode( lang ) + '&' +
				"WORD=" + URLEncoder.encode( word ));
			OutputStreamWriter ostream = null;
			ostream = new OutputStreamWriter(postStream);
			ostream.write(data);
			ostream.flush();

			// The encoded form is plain ASCII, so its byte count from the writer's default charset
			// equals the length sent.
			final String dataLength = String.valueOf( postStream.size() );

			if (null != getCookie())
			{
				connection.setRequestProperty(  "Cookie", getCookie() );
			}
			connection.setRequestProperty(
				"Content-Type",
				"application/x-www-form-urlencoded" +
				(	(null == encode)
					?
					""
					:
					(";charset=" + CharsetUtil.toMimeCharset( encode ))) );
			connection.setRequestProperty( "Content-Length", dataLength );
			connection.setDoOutput( true );
			connection.setDoInput( true );
			connection.setUseCaches( false );

			postStream.writeTo(connection.getOutputStream());

			final BufferedReader in =
			new BufferedReader(
				new InputStreamReader( connection.getInputStream() ) );
			String inputLine = "";
			String html = "";
			try
			{
			while (inputLine !=  null)
			{
				html += inputLine;
				inputLine = in.readLine();
				if (null != inputLine && !"".equals(inputLine))
				{
					inputLine = inputLine + "\r\n";
				}
			}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// The spell checker is told about the word and the dictionary is reloaded whether or not the
	// online request ran or succeeded.
	try
	{
		if (null != paragraphState)
		{
			paragraphState.executeAction( word );
		}
	}
	catch (Exception exc)
	{
	}
	reloadSpellCheckDictionary( isSpellCheckRunning(), getDocumentPath(), false );
}

/**
 *  Adds the given dictionary to the spell checker unless it is already there.
 */
public void addWordEntry( final com.wintertree.ssce.FileTextLexicon dictionary )
throws Exception
{
	final com.wintertree.ssce.Lexicon[] dictionaries = (com.wintertree.ssce.Lexicon[])paragraphState.getValues();
	boolean included = false;
	for (int i = 0; i < dictionaries.length; ++i)
	{
		// Only entries of the same dictionary type are compared, and comparing stops after the
		// first equal one.
		if (dictionaries[i] instanceof com.wintertree.ssce.FileTextLexicon && !included)
		{
			included = ((com.wintertree.ssce.FileTextLexicon)dictionaries[i]).equals( dictionary );
		}
	}
	if (!included)
	{
		// The new dictionary is appended last, so the existing order is kept.
		final com.wintertree.ssce.Lexicon[] varargs = new com.wintertree.ssce.Lexicon[dictionaries.length + 1];
		for (int i = 0; i < dictionaries.length; ++i)
		{
			varargs[i] = dictionaries[i];
		}
		varargs[varargs.length - 1] = dictionary;
		paragraphState.setValues( varargs );
	}
}
	// The URL of the current style sheet
	private String buffer = new String();
	// The flag defines if spellcheck is enabled
	public boolean spellCheckEnabled = false;

	private String variant = "default";

	/**
	 * Tells for the table cell at the given index in which directions it can
	 * be merged with its neighbour.
	 * 
	 * @param i
	 *            the index of the cell
	 * @return the CellMergeState for the specified cell, or null if there is
	 *         no table cell at the index
	 */
	public CellMergeState getCellBorders(int i) {

		// Every direction starts out mergeable and is only cleared by a failed check; a table cell
		// therefore never gets a null result, and any other index does.
		boolean left = true;
		boolean right = true;
		boolean up = true;
		boolean down = true;

		if (model.hasRange(i)) {

			TableGrid grid = model.lookupRange(i);
			int top = grid.getTopOffset();
			int bottom = grid.getTableHeight();

			TableGrid.Row[] rows = grid.getRowsInRange(top, bottom);
			int rowIndex = grid.getRowIndexAt(i);
			int colIndex = rows[rowIndex].indexOfCellAt(i);

			TableGrid.Cell cell = rows[rowIndex].cellAt(colIndex);

			if (colIndex == 0) {
				left = false;
			} else {
				// Any exception while looking at the neighbour, such as an index past the row or a
				// missing cell, is taken to mean that side cannot be merged.
				try {
					TableGrid.Cell prev = rows[rowIndex].cellAt(
							colIndex - 1);

					// A neighbour of type 1 is resolved through its position to the cell it refers
					// to. If that cell starts in another row, the left side cannot be merged.
					if (prev.getRowCount() == 1) {

						Point position = prev.getPosition();

						if (position.y != rowIndex) {
							left = false;
						} else {
							prev = rows[position.y]
									.cellAt(position.x);
						}
					}
					// Cells side by side can only merge if they span the same number of rows.
					if (prev.getRowSpan() != cell.getRowSpan()) {
						left = false;
					}
				} catch (Exception ex) {
					left = false;
				}
			}
			try {
				// The cell touches the right edge when its last spanned column is the table's last
				// column. For example, colIndex 2 with colSpan 2 in a 4-column table gives 2 + 2 -
				// 1 = 3, so right is false.
				if (colIndex + cell.getColSpan() - 1 == grid
						.getColumnCount() - 1) {
					right = false;
				} else {
					// The right neighbour starts directly after the columns this cell spans. A
					// neighbour of type 1 is not resolved here; it always blocks the merge.
					TableGrid.Cell next = rows[rowIndex].cellAt(colIndex
							+ cell.getColSpan());
					if (next.getRowCount() == 1) {
						right = false;
					} else {
						if (next.getRowSpan() != cell.getRowSpan()) {
							right = false;
						}
					}
				}
			} catch (Exception ex) {
				right = false;
			}
			if (rowIndex == 0) {
				up = false;
			} else {
				try {
					TableGrid.Cell prev = rows[rowIndex - 1].cellAt(colIndex);
					if (prev.getRowCount() == 1) {

						Point position = prev.getPosition();
						// The cell above may be part of a larger cell. If that cell starts in
						// another column, the top side cannot be merged.
						if (position.x != colIndex) {
							up = false;
						} else {
							prev = rows[position.y]
									.cellAt(position.x);
						}
					}
					// Stacked cells can only merge if they span the same number of columns.
					if (prev.getColSpan() != cell.getColSpan()) {
						up = false;
					}
				} catch (Exception ex) {
					up = false;
				}
			}
			try {
				// The cell touches the bottom when its last spanned row is the table's last row.
				// For example, rowIndex 1 with rowSpan 2 in a 3-row table gives 1 + 2 - 1 = 2, so
				// down is false.
				if (rowIndex + cell.getRowSpan() - 1 == grid.getRowCount()
						- 1) {
					down = false;
				} else {
					TableGrid.Cell next = rows[rowIndex
							+ cell.getRowSpan()].cellAt(colIndex);
					if (next.getRowCount() == 1) {
						down = false;
					} else {
						if (next.getColSpan() != cell.getColSpan()) {
							down = false;
						}
					}
				}
			} catch (Exception ex) {
				down = false;
			}
			return new CellMergeState(left, up, right, down);
		}

		return null;
	}

	/*
	 * Parses the given CSS as style element
	 * @param text the text of the stylesheet.
	 */
	public void applyStyleSheet(String text) {
		// The style element is reset before parsing with mode 0, so this replaces the earlier
		// sheet. applyStyleFragment uses mode 4 and skips the reset.
		document.getStylesheet().resetAll();
		CssHandler css = new CssHandler(document, document.getStylesheet());
		css.parseByMode(text, (byte) 0);
		// Styles are refreshed before the selection is cleared and the cache invalidated, so the
		// repaint already uses the new rules. Listeners are notified last.
		model.commitChanges();
		selectionController.setShowCaret(true);
		selection.clearSelection();
		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	/*
	 * Parses the given fragment of CSS
	 * @param text the text of the fragment.
	 */
	public void applyStyleFragment(String text) {
		CssHandler css = new CssHandler(document, document.getStylesheet());
		css.parseByMode(text, (byte) 4);
		model.commitChanges();
		selectionController.setShowCaret(true);
		selection.clearSelection();
		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	public String getCurrentFile() {
		return buffer;
	}

	/*
	 * Loads the stylesheet from the given URL and applies it
	 * @param url the URL of the stylesheet.
	 */
	public void setCurrentFile(String url) {
		// The URL is kept and set on the document even when loading fails, so getCurrentFile
		// reports it regardless.
		buffer = url;
		document.setStyleSheetUrl(url);
		document.getStylesheet().clearTagRules();
		CssHandler css = new CssHandler(document, document.getStylesheet());
		String source;
		try {
			source = StreamUtil.readText(document, url, null);
			try {
				// A base URL lets relative references in the sheet resolve. If the URL is
				// malformed, parsing still goes ahead without a base.
				css.setBaseUrl(new URL(url));
			} catch (Exception e) {
			}
			css.parseByMode(source, (byte) 2);
			model.commitChanges();

			queueEvent("ONCURRENTSTYLEMODIFIED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The selection and cache are reset even when loading failed, and errors here are ignored.
		try {
			selectionController.setShowCaret(true);
			selection.clearSelection();
		} catch (Exception e) {
		}
	}

	/*
	 * Loads the stylesheet from the given path and applies it
	 * @param path the location of the stylesheet.
	 */
	public void applyStyleSheetFromPath(String path) throws Exception {
		// Unlike setCurrentFile, existing style mappings are not cleared. readSource already
		// resets the busy flag itself; the finally block resets it again when parsing fails.
		document.setStyleSheetUrl(path);
		CssHandler css = new CssHandler(document, document.getStylesheet());
		String source = null;
		try {
			source = readSource(path, null);
			css.parseByMode(source, (byte) 2);
			model.commitChanges();
			queueEvent("ONCURRENTSTYLEMODIFIED");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			document.setBusy(false);
		}
	}

	/*
	 * Clears the styles of the current document
	 */
	/** The CSS text of the document's style sheet (what the writer puts into the head's style element). */
	public String getCurrentStyle() {
		return document.getStylesheet().toString();
	}

	public void clearDocument() {
		document.getStylesheet().clearAll();
		model.commitChanges();
		selectionController.setShowCaret(true);
		selection.clearSelection();
		queueEvent("ONCURRENTSTYLEMODIFIED");
	}

	/**
	 * The css unit used modifying the stylesheet
	 * 
	 * @param unit
	 */
	public void setCssUnit(String unit) {
		cssUnit = unit;
	}

	public String getCssUnit() {
		return cssUnit;
	}

	public void setLanguageInfo(String style, String value) {
		defaultAttributes[0] = style;
		defaultAttributes[1] = value;
	}

	public String[] getLanguageInfo() {
		// Returns the stored array itself, so changes by the caller change the stored language
		// info.
		return defaultAttributes;
	}

	/**
	 * Enables / disables the spellcheck mode.
	 * 
	 * @param enabled
	 */
	public void setSpellCheckEnabled(boolean enabled) {
		spellCheckEnabled = enabled;
	}

	/**
	 * Checks if the spellcheck mode is enabled
	 * 
	 * @return
	 */
	public boolean isSpellCheckEnabled() {
		return spellCheckEnabled;
	}

	/*
	 * Creates path to the preferences
	 */
	public String getPreferencesPath() {
		// The directory is created as a side effect. With user.home "/home/u" and "/" as
		// separator, the result is "/home/u/.dallator/eopuserpreferences".
		String userHome = System.getProperty("user.home");

		String sep = System.getProperty("file.separator");
		if (sep == null) {
			sep = "\\";
		}
		StringBuffer propfile = new StringBuffer(userHome).append(sep).append(
		".dallator").append(sep);
		File prefDir = new File(propfile.toString());
		if (!prefDir.exists()) {
			prefDir.mkdirs();
		}
		propfile.append("eopuserpreferences");
		return propfile.toString();
	}

	/**
	 * Reads the preferences if prop is null, otherwise saves prop.
	 */
	public Properties loadOrSavePreferences(Properties prop) {
		String propfile = getPreferencesPath();
		// A null argument means read. A missing or unreadable file gives empty properties, and in
		// read-only mode the disk is never touched.
		if (prop == null) { // read
			Properties props;
			props = new Properties();
			if (!isReadOnly2()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(propfile);
					props.load(fis);
					fis.close();
				} catch (Exception ex) {
					return new Properties();
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
					} catch (Exception ex) {
					}
				}
			}
			return props;
		}
		// save preferences
		else {
			// Saving always returns null. Write failures are ignored, and in read-only mode
			// nothing is written.
			if (!isReadOnly2()) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(propfile);
					prop.store(fos, "");
					fos.close();
				} catch (Exception ex) {
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (Exception ex) {
					}
				}
			}
			return null;
		}
	}

	// /////////////////////////////////////////////////////////
	// Property management
	// /////////////////////////////////////////////////////////

	public void setDocumentOption(boolean value, String name) {
		document.putAttribute(name, Boolean.valueOf(value));
	}

	public void setDocumentProperties(Properties properties) {
		document.setProperties(properties);
	}

	public Properties getDocumentProperties() {
		return document.getProperties();
	}

	/**
	 * Gets the range around the given index.
	 * 
	 * @param selectionStart
	 *            the current index
	 * @return int[] starting and end index
	 */
	public int[] getParagraphRange(int selectionStart, boolean getParagraph) {
		return WordRangeUtil.editorWordRange(document, selectionStart,
				getParagraph);
	}

	/**
	 * Reads the text at the given location while the view is marked busy.
	 */
	public String readSource(String encoding, String encoding2) throws Exception {
		// The first argument is the location handed to StreamUtil. The busy flag is cleared even
		// if reading throws.
		document.setBusy(true);
		Object result = null;
		try {
			result = StreamUtil.readText(document, encoding, encoding2);
		} finally {
			document.setBusy(false);
		}
		return (String) result;

	}

	/**
	 * Reloads the spellcheck dictionary in the context of the document
	 * 
	 */
	public void reloadSpellCheck(boolean enabled, String type) {
		reloadSpellCheckDictionary(enabled, type, true);
	}

	/** Registers a listener for the view's edits and mode switches, as the spellcheck thread is. */
	public void addSpellListener(StateListener listener) {
		selectionController.addSelectionListener(listener);
	}

	/**
	 * Reloads the spellcheck dictionary in the context of the document
	 * 
	 */
	public void reloadSpellCheckDictionary(boolean enabled, String type,
			boolean reset) {
		// Stop any existing spellcheck thread
		if (attributes != null) {
			// The running thread is stopped before the checker is dropped, so no thread keeps
			// working with a stale checker.
			selectionController.removeSelectionListener(attributes);
			attributes.interrupt();
			attributes = null;
		}
		if (reset) {
			paragraphState = null;
		}
		// Reset the old marks
		SpellCheckThread.resetMarks(model);

		if (enabled) {

			if (reset || paragraphState == null) {
				// Setup the dictionary map
				HashMap map = new HashMap();
				map.put("selectedlang", getLanguageName());
				map.put("fulluserlexaddress", getUserLexiconPath());
				try {
					String jarPath = getDictionaryJarPath(true);
					String sep = System.getProperty("file.separator");
					if (sep == null) {
						sep = "\\";
					}
					// Cuts the jar path down to its directory. An empty path, which means there is
					// no dictionary URL, stays empty.
					if (jarPath.lastIndexOf(sep) != -1) {
						jarPath = jarPath.substring(0, jarPath.lastIndexOf(sep));
					}
					map.put("dictpath", jarPath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// createSpellChecker sets paragraphState itself. For an unknown type it stays null
				// after a reset, and no thread is started.
				createSpellChecker(document
						.getSpellEngineKey());
			}

			// Setup the spellcheck thread that checks the document
			if (paragraphState != null) {
				attributes = new SpellCheckThread(document,
						paragraphState);
				selectionController.addSelectionListener(attributes);
				attributes.start();
			}
		}
		// The whole document is re-selected so that marks are repainted after they were removed or
		// rechecked.
		selectionController.setDocumentFull(new ItemGroup(0, model.getSize(), model
				.getCellRange(0, model.getSize()),
				ItemGroup.INTERMEDIATE), false, true, true);
	}

	/**
	 * Downloads the dictionary jar from the given location relative to the
	 * code base unless it exists already.
	 * 
	 */
	public void downloadDictionary(String propsfile, String lang,
			boolean useSelectedLang) throws Exception {

		// Construct path to the spellcheck jar
		String path = getDictionaryJarPath(useSelectedLang);
		File file = new File(path);
		// An existing jar is never downloaded again.
		if (file.exists()) {
			return;
		}
		InputStream is = null;
		BufferedInputStream bis = null;
		FileOutputStream fis = null;
		boolean completed = false;
		try {

			URL url = new URL(document.getBaseUrl(), propsfile);
			is = ImageUtil.openStreamQuietly(url, true);
			fis = new FileOutputStream(path);
			if (is != null) {
				bis = new BufferedInputStream(is);
				byte[] buf = new byte[4096 + 1];
				int n = -1;
				// Copies until read returns -1 or 0. A null stream or a failed copy leaves no
				// file at the path, so the next call downloads again.
				while ((n = bis.read(buf, 0, 4096)) > 0) {
					fis.write(buf, 0, n);
				}
				completed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
			if (!completed) {
				file.delete();
			}
		}
	}

	/**
	 * The thesaurus archive that the applet's loadThesaurus downloads (with downloadDictionary,
	 * into the jar that getDictionaryJarPath(false) names) when set.
	 */
	public String getLineSeparator() {
		return document.getThesaurusFile();
	}

	/** The thesaurus archive whose name, without folder and extension, names the properties in the jar. */
	public String getWordCount() {
		return document.getThesaurusFileName();
	}

	/** The thesaurus language, handed to downloadDictionary with the archive. */
	public String getBookmarkText() {
		return document.getThesaurusLanguage();
	}

	/**
	 * Create path to the spellcheck jar (the thesaurus jar when useSelectedLang is false).
	 * 
	 * @return the path to the jar as string
	 */
	public String getDictionaryJarPath(boolean useSelectedLang) {

		// Returns "" when the URL of the requested archive (the selected spell-check dictionary, or
		// the thesaurus) is null.
		if (document.getSpellCheckFile() == null
				&& useSelectedLang || document.getThesaurusFile() == null
				&& !useSelectedLang) {
			return "";
		}
		String userHome = System.getProperty("user.home");

		String sep = System.getProperty("file.separator");
		if (sep == null) {
			sep = "\\";
		}
		StringBuffer propfile = new StringBuffer(userHome).append(sep).append(
		".dallator").append(sep);
		// Check the existence of the user dir
		File prefDir = new File(propfile.toString());
		// If the dir doesn't exist create a new one
		if (!prefDir.exists()) {
			prefDir.mkdirs();
		}
		// Directory and extension are stripped from the URL, so it must contain a "." after its
		// last separator, or substring throws. For example, "dicts/en_US.jar" with dictionary
		// language "en" gives ".../.dallator/en_US.en.jar".
		String name = useSelectedLang ? document.getSpellCheckFile()
				: document.getThesaurusFile();

		int index = name.lastIndexOf(sep);
		if (index == -1) {
			index = name.lastIndexOf("/") == -1 ? name.lastIndexOf("\\") : name
					.lastIndexOf("/");
		}
		name = name.substring(index + 1, name.lastIndexOf("."));
		propfile.append(name);
		// The dictionary language takes precedence over the document language. With neither set,
		// there is no language part.
		if (document.getSpellDictionary() != null) {
			propfile.append(".").append(
					document.getSpellDictionary());
		} else if (document.getLanguageName() != null) {
			propfile.append(".").append(
					document.getLanguageName());
		}

		propfile.append(".jar");

		return propfile.toString();
	}

	public String getUserLexiconPath() {
		String userHome = System.getProperty("user.home");

		String sep = System.getProperty("file.separator");
		if (sep == null) {
			sep = "\\";
		}
		StringBuffer propfile = new StringBuffer(userHome).append(sep).append(
		".dallator").append(sep);
		// Check the existence of the user dir
		File prefDir = new File(propfile.toString());
		// If the dir doesn't exist create a new one
		if (!prefDir.exists()) {
			prefDir.mkdirs();
		}
		String name = null;
		// The dictionary URL takes precedence over the user dictionary URL, and null is returned
		// when both are null. For example, "dicts/en_US.jar" gives
		// ".../.dallator/en_US.user.tlx".
		if ((name = document.getSpellCheckFile()) == null
				&& (name = document.getUserDictionaryUrl()) == null) {
			return null;
		}
		int index = name.lastIndexOf(sep);
		if (index == -1) {
			index = name.lastIndexOf("/") == -1 ? name.lastIndexOf("\\") : name
					.lastIndexOf("/");
		}
		return propfile.append(name.substring(index + 1, name.lastIndexOf(".")))
		.append(".").append("user").append(".tlx").toString();
	}

	/**
	 * Renders a document fragment into an image
	 * 
	 * @param html
	 *            the content to render
	 * @param size
	 *            the first size passed to the view
	 * @param thumbnailSize
	 *            the second size passed to the view
	 * @param treeMaster
	 *            the component the image is rendered for
	 * @return the rendered image
	 */
	public Image renderImage(String html, Dimension size,
			Dimension thumbnailSize, Component treeMaster) {
		ItemGroup nodes = null;
		// The fragment is rendered into a separate context, so the edited document is untouched.
		// It shares the base URL so relative references resolve.
		EditorSettings layout = new EditorSettings();
		layout.setRendering(true);
		com.dallator.eop.editor.document.DocumentEditor modifier = new com.dallator.eop.editor.document.DocumentEditor(
				layout);
		layout.setContext(modifier);
		layout.setBaseUrl(document.getBaseUrl());
		EditorView2 zone = ((EditorView2) document.getEditorView());
		try {
			// If wrapping fails, the unwrapped html is used.
			html = wrapWithDoctype(html);
		} catch (Exception e) {
		}
		zone.prepareThumbnail(html, size, thumbnailSize, treeMaster, layout);
		EditorIcons iconProvider = new EditorIcons(treeMaster, UrlResolver
				.resolveResource(EditorView2.class,
				"", layout.getBaseUrl()));
		layout.setIcons(iconProvider);
		try {
			// We parse the document which should be rendered
			nodes = parseDocument(html, layout, modifier);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fragment's queued image loaders start before it is rendered.
		if (!layout.isThreadsStarted()) {
			layout.setThreadsStarted(true);
		}
		// Render the image fragment
		Image image = zone.renderThumbnail(layout, nodes);
		layout.setRendering(false);
		return image;
	}

	PropSpellingSession loadSpellCheckProperties(String propsFileName) {
		document.setBusy(true);
		// Download dict in any case
		if (document.getSpellCheckFile() != null) {
			try {
				downloadDictionary(document.getSpellCheckFile(), document
						.getSpellDictionary(), true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			handler = null;
			// Create properties
			Properties properties = new Properties();
			try {
				URL propsurl = null;
				// An explicit properties name is resolved against the code base. Otherwise
				// "<name>.properties" is read from inside the downloaded dictionary jar.
				if (propsFileName != null && propsFileName.length() > 0) {
					propsurl = new URL(document.getBaseUrl(), propsFileName);
				} else if (document.getSpellCheckFile() != null) {
					String url = "jar:file://"
							+ getDictionaryJarPath(true) + "!/";
					URL temp = new URL(url);
					String sep = System.getProperty("file.separator");
					if (sep == null) {
						sep = "\\";
					}
					String name = document.getSpellCheckFile();
					int index = name.lastIndexOf(sep);
					if (index == -1) {
						index = name.lastIndexOf("/") == -1 ? name
								.lastIndexOf("\\") : name.lastIndexOf("/");
					}
					name = name.substring(index + 1, name.lastIndexOf("."));
					propsurl = new URL(temp, name + ".properties");
				}
				InputStream propsStream = ImageUtil.openStreamQuietly(propsurl, true);
				try {
					properties.load(propsStream);
				} finally {
					if (propsStream != null)
						propsStream.close();
				}
			} catch (Exception ex) {
				// When the URL route fails, the name is tried as a local file. An exception from
				// that escapes to the outer handler.
				if (propsFileName != null && propsFileName.length() > 0) {
					InputStream fileStream = new FileInputStream(propsFileName);
					try {
						properties.load(fileStream);
					} finally {
						fileStream.close();
					}
				}
			}
			LicenseKey.setKey(560681561);
			URL dictBase = document.getBaseUrl();
			if (document.getSpellCheckFile() != null) {
				String url = "jar:file://"
						+ getDictionaryJarPath(true) + "!/";
				dictBase = new URL(url);
			}
			handler = new PropSpellingSession(properties, dictBase);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception when loading the spellcheck properties "
					+ propsFileName);

			// On failure handler stays null, and the stored dictionary choice is removed from the
			// document properties and written back to the preferences.
			getDocumentProperties().remove("spelldlgdictionary");
			loadOrSavePreferences(getDocumentProperties());
		}
		try {
			String lexicon = getUserLexiconPath();
			if (lexicon != null) {
				File torlexfile = new File(lexicon);
				// A missing user lexicon is created with a single header line before it is
				// registered.
				if (!torlexfile.exists()) {
					FileWriter fw = new FileWriter(torlexfile);
					fw.write("#LID 30840");
					fw.close();
				}
				addWordEntry(new FileTextLexicon(lexicon));
			}
		} catch (Exception ex) {
		}
		// Reached on every path, because the blocks above catch their exceptions.
		document.setBusy(false);
		return handler;
	}

	EditorFacade createSpellChecker(String type) {
		// Download dict in any case
		if (document.getSpellCheckFile() != null) {
			try {
				downloadDictionary(document.getSpellCheckFile(), document
						.getSpellDictionary(), true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		HashMap map = new HashMap();
		// The properties containing the definition of the
		// spell checker config
		String propsFileName = getDocumentPath();
		map.put("spellcheckpropertiesfilename", propsFileName);
		map.put("fulluserlexaddress", getUserLexiconPath());
		URL propsurl = null;
		try {
			if (propsFileName != null && propsFileName.length() > 0) {
				propsurl = new URL(document.getBaseUrl(), propsFileName);
			} else if (document.getSpellCheckFile() != null) {
				final String url = "jar:file://"
						+ getDictionaryJarPath(true) + "!/";
				URL temp = new URL(url);
				String sep = System.getProperty("file.separator");
				if (sep == null) {
					sep = "\\";
				}
				String name = document.getSpellCheckFile();
				int index = name.lastIndexOf(sep);
				if (index == -1) {
					index = name.lastIndexOf("/") == -1 ? name.lastIndexOf("\\")
							: name.lastIndexOf("/");
				}
				name = name.substring(index + 1, name.lastIndexOf("."));
				propsurl = new URL(temp, name + ".properties");
			}
			URL dictBase = document.getBaseUrl();
			if (document.getSpellCheckFile() != null) {
				final String url = "jar:file://"
						+ getDictionaryJarPath(true) + "!/";
				dictBase = new URL(url);
			}
			map.put("codebaseurl", dictBase);

		} catch (Exception ex) {
		}
		map.put("propertiesurl", propsurl);
		// By default use the wintertree implementation
		if (type != null && type.length() != 0
				&& !type.equalsIgnoreCase("wintertree")) {
			if (type.equalsIgnoreCase("xmlmind")) {
				String jarPath = getDictionaryJarPath(true);
				String sep = System.getProperty("file.separator");
				if (sep == null) {
					sep = "\\";
				}
				// Cuts the jar path at its last separator, so a dictionary URL is required here.
				map.put("dictpath", jarPath.substring(0, jarPath
						.lastIndexOf(sep)));
				map.put("selectedlang", getLanguageName());
				paragraphState = new EditorFacade(new XmlMindSpellChecker(map),
						document);
			}
		} else {
			paragraphState = new EditorFacade(map,
					document);
			try {
				String lexicon = getUserLexiconPath();
				if (lexicon != null) {
					File torlexfile = new File(lexicon);
					if (!torlexfile.exists()) {
						FileWriter fw = new FileWriter(torlexfile);
						fw.write("#LID 30840");
						fw.close();
					}
					addWordEntry(new FileTextLexicon(
							lexicon));
				}
			} catch (Exception ex) {
			}
		}
		return paragraphState;
	}

	public PropSpellingSession getSpellCheckProperties(String propsFileName) {
		// Loads only once; propsFileName is ignored while a handler exists.
		if (handler == null) {
			loadSpellCheckProperties(propsFileName);
		}
		return handler;
	}

	public EditorFacade getSpellChecker(String type) {
		// A checker is recreated when there is none, or when a non-null type differs from the
		// current delegate's title (ignoring case).
		if (paragraphState == null || paragraphState != null && type != null
				&& !paragraphState.getDelegate().getTitle().equalsIgnoreCase(
						type)) {
			paragraphState = createSpellChecker(type);
		}
		return paragraphState;
	}

	/**
	 * Creates a word tokenizer on the editor's view
	 * 
	 * @return the WordTokenizer
	 */
	public WordTokenizer newDocumentReader(boolean newline) {
		return new WordTokenizer(selectionController, newline,
				document);
	}

	/**
	 * Returns the index range for one word at the current selection start
	 * index
	 * 
	 * @return the range as array of int
	 */
	public int[] getSelectionRange() {
		return WordRangeUtil.wordAt(model,
				(getSelection().getFlags()));
	}

	// **************************************************************************** 
	// Editor modes
	// ****************************************************************************

	/**
	 * Returns a finder for the WYSIWYG or the source view.
	 * 
	 * @param xmlmode
	 *            true to always create a new finder instead of the cached one
	 * @param textmode
	 *            true for the WYSIWYG view, false for the source view
	 * @return the finder
	 */
	public Finder getEditorMode(boolean xmlmode, boolean textmode) {

		boolean modeChanged = false;
		String type = textmode ? "wysiwyg" : "source";
		// An empty text means no view was recorded yet, so the first call is never a mode change.
		if (text.length() > 0 && !text.equals(type)) {
			modeChanged = true;
		}
		// In xmlmode a fresh finder is returned and not cached, but the recorded view still
		// changes. A later cached call for the other view therefore builds a new finder.
		if (xmlmode) {
			if (textmode) {
				text = "wysiwyg";
				return new TextSearcher(selectionController, document);
			} else {
				text = "source";
				return new SourceTextSearcher(document.getScrollPane()
						.getEditor());
			}
		} else {
			if (finder != null && !modeChanged) {
				return finder;
			} else {
				if (textmode) {
					text = "wysiwyg";
					finder = new TextSearcher(selectionController,
							document);
				} else {
					text = "source";
					finder = new SourceTextSearcher(document
							.getScrollPane().getEditor());
				}
			}
		}
		return finder;
	}

	public FontSetting createEditRecord(String bgColor, String transRatio,
			String boxDir, String radius, boolean fntChg, boolean fontSize,
			boolean color, boolean trigger, boolean italic) {
		return new FontSetting(bgColor, fntChg, italic);
	}
	
	/**
	 * Retrieves the options applying to the current selection
	 * 
	 * @return the attribute set, or null if there is no caret locator
	 */
	public OptionsDelegate getCaretState() {
		OptionsDelegate result = null;
		if (document.getLicense() != null) {
			result = document.getLicense().getLicenseDetails();
		}
		return result;
	}
	
	//****************************************************************************************** 
//	 Document Api
	//******************************************************************************************
	
	
	public int getNodeCount() {
		return document.getNodeCount();
	}

	public void setCurrentIndex(int currentIndex) {
		document.setCurrentIndex(currentIndex);
	}

	public boolean isDocumentReady() {
		return document.isInitialized();
	}

	public void setModifiedFlag(boolean modifiedFlag) {
		document.getUndoHistory().setModified(modifiedFlag);
	}

	public boolean isReadOnly3() {
		return document.isReadOnly();
	}

    public void setTrackChanges(boolean mode) {
        // Switching off clears the tracker before the flag changes. Switching on registers four
        // document processors, which switching off drops again.
        if (!mode && model.getDiffTracker() != null) {
            model.getDiffTracker().clear();
        }
        document.setChangeTracking(mode);
        if (mode) {
            addChangeObserver(new DiffIndexer(1));
            addChangeObserver(new TableDiffer());
            addChangeObserver(new TableChangeMarker(document.getTagList()));
            addChangeObserver(new DiffIndexer(TableChangeMarker.buildIgnoredTags(document.getTagList()),
                    2L));
        } else {
            if (changeList != null) {
                changeList.clear();
                changeList = null;
            }
        }
    }

	public void setLocked(boolean b) {
		document.setLocked(b);
	}

	public String getTitle2() {
		return document.getSpellDictionary();
	}

	public void setTitle3(String title) {
		document.setSpellDictionary(title);
	}

	public String getBaseUrl3() {
		return getBaseUrl();
	}

	public void setBaseUrl(String baseURL) {
		setBaseUrl2(baseURL);
	}

	public void clearRangeFlags(int start, int end){
		com.dallator.eop.editor.document.DocumentEditor mutator = (com.dallator.eop.editor.document.DocumentEditor) document.getContext();
		// Sets flag 4 on every character from start up to, but not including, end; isFlagged tests
		// for exactly this value.
		for (int i = start; i < end; i++) {
			mutator.getChar(i).setLength(
					ElementPainter.SPELL_IGNORED);
		}
	}
	
	public boolean isFlagged(int index){
		return (((com.dallator.eop.editor.document.DocumentEditor)document.getContext()).getChar(index).getLength() == ElementPainter.SPELL_IGNORED);
	}
	
	//**********************************************************************************************
//	        Spellcheck Api
	//**********************************************************************************************
	
	public void setLanguage(LangBase language){
		document.setLangBase(language);
	}
	
	public void setEditHandler(FontRegistry editHandler) {
		document.setFontRegistry(editHandler);
	}
	
	public FontRegistry getEditHandler(){
		return document.getFontRegistry();
	}
	
	public void ignoreWord(String word) {

		String normalized;

		// Null or blank words are ignored. The word is trimmed and stored in lower case, and only
		// the map keys matter.
		if (null == word || 0 >= (normalized = word.trim()).length()) {

			return;

		}

		Map list = document.getMapFor(false);

		if (null == list) {

			// The word map is created on first use.
			document.setDefaultMap(list = new HashMap());

		}

		list.put(normalized.toLowerCase(), null);

	}
	
	public boolean addWordToDictionary(String candidate) {

		// Quit if there's no word list or the word is empty
		Map list;

		// Fails when the word list is missing or empty, or the candidate is null or empty.
		if ((null == (list = document.getMapFor(false)) || list
		.isEmpty())
				|| (null == candidate || 0 >= candidate.length())) {

			return false;

		}

		// An exact, case-sensitive match counts as success without changes. The untrimmed
		// candidate is used here.
		if (list.containsKey(candidate)) {

			return true;

		}

		Map mutator;

		// A candidate already held in the second map is refused.
		if ((mutator = document.getMapFor(true))
				.containsKey(candidate)) {

			return false;

		}

		// Compare case-insensitively with the word list
		if (!list.containsKey(candidate.trim().toLowerCase())) {

			mutator.put(candidate, null);

			return false;

		}

		else {

			list.put(candidate, null);

			return true;

		}

	}
	
	public void setVocabulary(Vector v) {
		document.setItems(v);
	}
	
	public void setSpellOptions(Hashtable options) {
		document.setOptions(options);
	}

	/** Hands the configuration's extras (bean settings) to the hub, which reads visualimageresize. */
	public void setExtraTable(Hashtable extras) {
		document.setExtraTable(extras);
	}
	
	public String getQuotedPaths() {

		// Each path is quoted so one containing spaces stays a single argument. For example,
		// program "a b.exe" and file "c.txt" give "\"a b.exe\" \"c.txt\"". A null path appears as
		// null.
		return "\"" + document.getProgramPath()
				+ "\"" + " \"" + document.getFilePath() + "\"";

	}
	
	//****************************************************************************************** 
//	MISCELLANEOUS Methods
	//******************************************************************************************
	
	public Hashtable getAttributeMap2() {
		return document.getAttributeMap();
	}
	
	public Hashtable getOptionMap() {
		return document.getOptionMap();
	}
	
	public void setSelectedIndex(int index) {
		document.setSelectedIndex(index);
	}
    PropSpellingSession appearance;
    private BlockEnclosure overlay;

    public void setDocumentText(String text) {
        document.setText(text);
    }
    
    public String getStyleSheetText() {
        return document.getStylesheet().toString();
    }
    
    public Enumeration getElements() {
        return document.getStylesheet().getAllStyleItems();
    }
    
    public boolean isTagAllowed(String styleName) {
        return document.getStylesheet().hasStyle(styleName);
    }
    
    public boolean isDirty() {
        return document.isDirtyFlag();
    }
    
    public void setModified2(boolean modified) {
        document.getUndoHistory().setModified(modified);
    }
    
    public Vector getVisibleRows(boolean onlyLinks) {
        return getViewModel().takeIdAttributes(onlyLinks, false);
    }
    
    public Vector getRows(boolean spanOnly, boolean showStyle) {
        return document.getStylesheet().getSpanSelectors(spanOnly, showStyle);
    }
    
    /**
     * Looks only at the element at the current position, not the whole selection.
     */
    public boolean isSpanSelected() {
        return ((HtmlElement)model.getChar(selection.getFlags()).getParent()).getTagName().equals("span");
    }
    
    public Vector getCells(boolean showStyle) {
        return document.getStylesheet().getBlockSelectors(showStyle);
    }
    
    /**
     * Returns false at once unless tagName is one of StyledElement.PARAGRAPH_TAGS. Otherwise it is true when some
     * span in the range from offset is owned by an element with a different tag.
     */
    public boolean isInTableRange(String tagName, int offset, int length) {
        boolean otherTag = false;
        int k = StyledElement.PARAGRAPH_TAGS.length;
        do {
            int l = k--;
            if(0 >= l) {
                return otherTag;
            }
        } while(!StyledElement.PARAGRAPH_TAGS[k].equals(tagName));
        // true as soon as one span in the range has another tag
        Span spans[] = model.getCellRange(offset, 0 < length ? length : 1);
        int spanIndex = spans.length;
        int spansLeft;
        do {
            spansLeft = spanIndex--;
        } while(0 < spansLeft && !(otherTag = !tagName.equals(((HtmlElement)spans[spanIndex].getParent()).getTagName())));
        return otherTag;
    }
    
    public boolean canUndo2() {
        return document.getUndoHistory().canUndo();
    }
    
    public boolean canRedo() {
        return document.getUndoHistory().canRedo();
    }
    
    public boolean isValidName(String tagName) {
        return StyledElement.isBlockTag(tagName, document.getTagList());
    }
    
    public Vector getUndoEntries() {
        return document.getUndoHistory().getUndoDescriptions();
    }
    
    public Vector getRedoEntries() {
        return document.getUndoHistory().getRedoDescriptions();
    }
    
    /** The most undo steps kept (the history's capacity); the source view's undo manager takes it. */
    public int getUndoLimit() {
        return document.getHistoryCapacity();
    }
    
    public int getRedoLimit() {
        return document.getUndoHistory().getRedoCount();
    }
    
    public boolean isSourceModified() {
        return document.getUndoHistory().isModified();
    }

    public void setAutoFormatEnabled(boolean autoFormatEnabled) {
        document.setAutoFormatEnabled(autoFormatEnabled);
    }
    
    /**
     * Requires the selection model to implement CaretState; otherwise the cast fails.
     */
    public CaretState getSelection() {
        return (CaretState)selection;
    }
    
    /**
     * point.x is the column and point.y the row. The result holds the cell's start offset in x and
     * its end offset in y. It is null when there is no table, no cell there, or the cell is of
     * kind 1.
     */
    public Point getCellLocation(int i, Point point) {
        TableGrid tablegrid = model.lookupRange(i);
        if(tablegrid == null) {
            return null;
        }
        TableGrid.Cell cell = tablegrid.getRow(point.y).cellAt(point.x);
        if(cell == null || cell.getRowCount() == 1) {
            return null;
        } else {
            return new Point(cell.getStartPosition(), cell.getEndPosition());
        }
    }
    
    public void refreshView() {
        repaintFrom(-1);
    }
    
    /**
     * An argument of -1 keeps the caret at its current offset; any other value moves it there.
     * Scroll updates are held during the repaint.
     */
    public void repaintFrom(int i) {
        ScrollControl scrollcontroller = selectionController.getCaretPainter();
        if(scrollcontroller != null) {
            scrollcontroller.setVisible(true);
        }
        ((EditorView2) selectionController).selectRange(selection.getOffset(), selection.getLimit());
        Graphics g = selectionController.getComponent().getGraphics();
        selectionController.getComponent().paint(g);
        if(g != null) {
            g.dispose();
        }
        if(i == -1) {
            selection.setSelected(selection.getFlags(), true);
        } else {
            selection.setSelected(i, true);
        }
        if(scrollcontroller != null) {
            scrollcontroller.update();
        }
    }
    
    public void selectRange(int i, int j) {
        // Near the document end the range is trimmed. The --j runs only when i+j reaches the
        // length, so a range touching the end loses one character and an empty range there moves
        // back one. With length 10, (7,3) becomes (7,2) and (10,0) becomes (9,0).
        if(0 >= model.getSize() - i - j && 0 > --j) {
            i--;
            j = 0;
        }
        ScrollControl scrollcontroller = selectionController.getCaretPainter();
        // Scroll updates are held around the change except while the document is loading; hold and
        // release must stay paired under the same condition.
        if(!document.isBusy() && scrollcontroller != null) {
            scrollcontroller.setVisible(true);
        }
        int k = i;
        // During a selection drag the old range is repainted and the caret moved; otherwise the
        // selection first collapses to i before the new bounds are set.
        if(((EditorView2.InputHandler) selection).dragging) {
            ((EditorView2) selectionController).selectRange(selection.getOffset(), selection.getLimit());
            selection.setSelected(k, true);
        } else {
            selection.setEnd(k);
            selection.setStart(k);
        }
        selection.clearSelection();
        selection.setStart(i);
        selection.setEnd(j + i);
        ((EditorView2) selectionController).selectRange(selection.getOffset(), selection.getLimit());
        selectionController.getComponent().paint(selectionController.getComponent().getGraphics());
        if(!document.isBusy() && scrollcontroller != null) {
            scrollcontroller.update();
        }
    }
    
    /**
     * Call endSelection afterwards; it releases the scroller's updates.
     */
    public void beginSelection() {
        ScrollControl scrollcontroller = selectionController.getCaretPainter();
        if(scrollcontroller != null) {
            scrollcontroller.setVisible(true);
        }
    }
    
    public void endSelection() {
        ScrollControl scrollcontroller = selectionController.getCaretPainter();
        if(scrollcontroller != null) {
            scrollcontroller.update();
        }
    }
    
    /**
     * The scroller must be a Thread here; any other implementation makes the cast fail.
     */
    public void interruptWorker() {
        ScrollControl scrollcontroller = selectionController.getCaretPainter();
        if(scrollcontroller != null) {
            ((Thread)scrollcontroller).interrupt();
        }
    }
    
    public LangBase createLangBase(String url) throws Exception {
        return new LangBase(document, url);
    }
    
    public LangBase loadLangBase(String localeText) throws Exception {
        return new LangBase(localeText);
    }
    
    public UndoHistory getDocumentHistory() {
        return document.getUndoHistory();
    }
    
    public boolean hasSelection() {
        return document.getModel().isModified();
    }
    
    public void setReadOnly(boolean readOnly) {
        document.setReadOnly(readOnly);
    }
    
    public boolean isFormatted() {
        return document.isFormatted();
    }
    
    public void setSpellCheck(boolean spellCheck) {
        document.setCheckFlag(spellCheck);
    }
    
    public boolean isSpellCheck() {
        return document.isCheckFlag();
    }
    
    public void setWordWrap(boolean wordWrap) {
        document.setWrapEnabled(wordWrap);
    }
    
    public void setFontName(String fontName) {
        document.setFontName(fontName);
    }
    
    public String getFileName2() {
        return document.getLanguageName();
    }
    
    public void setTitle4(String spellDictionary) {
        document.setSpellDictionary(spellDictionary);
    }
    
    public void setOwnerFrame(Frame frame) {
        document.setOwnerFrame(frame);
    }
    
    public Frame getOwnerFrame() {
        return document.getOwnerFrame();
    }
    
    public Dialog getOwnerDialog() {
        return document.getOwnerDialog();
    }
    
    public void setShowToolbar(boolean showToolbar) {
        document.setShowToolbar(showToolbar);
    }
    
    public String getAddWordUrl() {
        return document.getAddWordUrl();
    }
    
    public String getBaseUrl() {
        URL url = document.getBaseUrl();
        // A missing URL is reported as an empty string, never null.
        if(url == null) {
            return "";
        } else {
            return url.toString();
        }
    }
    
    /**
     * A malformed or null string is ignored, and the previous base URL stays in place.
     */
    public void setBaseUrl2(String url) {
        try {
            document.setBaseUrl(new URL(url));
        } catch(Exception _ex) { }
    }
    
    public String getSourceUrl() {
        URL url = document.getResourceUrl();
        if(url == null) {
            return "";
        } else {
            return url.toString();
        }
    }
    
    /**
     * A malformed or null string is ignored, and the previous source URL stays in place.
     */
    public void setSourceUrl(String url) {
        try {
            document.setResourceUrl(new URL(url));
        } catch(Exception _ex) { }
    }
    
    public URL getLocation() {
        return document.getBaseUrl();
    }
    
    public void setLocation(URL url) {
        document.setBaseUrl(url);
    }
    
    public boolean isLoaded2() {
        return document.isSpellCheckRunning();
    }
    
    public void setLoaded(boolean spellCheckRunning) {
        document.setSpellCheckRunning(spellCheckRunning);
    }
    
    public EditorOptions getEditorOptions() {
        return document.getOptions();
    }
    
    public void setEditorOptions(EditorOptions editoroptions) {
        document.setOptions(editoroptions);
    }

    /** Clean-up is switched off for loading: the clean-up settings' load mode is "off". */
    public boolean isCleanupDisabled() {
        return null != document.getOptions() && EditorOptions.offMode.equals(document.getOptions().getMode());
    }
    
    public void setListener(CommandHandler commandhandler) {
        document.setCommandHandler(commandhandler);
    }
    
    public void setApplet(ISwingEditorApplet iswingeditorapplet) {
        document.setApplet(iswingeditorapplet);
    }
    
    /**
     * Both arguments must be non-null, or the call does nothing. The bean becomes the source of
     * every later event, so the most recent registration wins. A listener already present is not
     * added twice.
     */
    public void addEditorListener(TaskListener taskagent, EditorBean editorbean) {
        if(null != taskagent && null != editorbean) {
            bean = editorbean;
            if(!listeners.contains(taskagent)) {
                listeners.add(taskagent);
            }
        }
    }
    
    public void removeEditorListener(TaskListener taskagent) {
        if(null != taskagent) {
            listeners.remove(taskagent);
        }
    }
    
    /**
     * Null or blank messages are dropped. Listeners are called from last added to first. A
     * RuntimeException from one is swallowed but ends the round, so listeners added before it miss
     * that event. With [A, B, C], C runs first, and if B throws, A is skipped.
     */
    private void fireEvent(String message) {
        if(null != message && 0 < message.trim().length() && !listeners.isEmpty()) {
            try {
                EditorEvent editorevent = new EditorEvent(bean, message);
                int i = listeners.size();
                do {
                    int j = i--;
                    if(0 >= j) {
                        break;
                    }
                    ((TaskListener)listeners.get(i)).eventFinished(editorevent);
                } while(true);
            }
            catch(RuntimeException runtimeexception) {}
        }
    }
    
    /**
     * Fires queued messages in queue order while holding the history lock, then clears the queue.
     * Resetting pendingTask lets the next queueEvent schedule a new flush.
     */
    public void flushPendingEvents() {
        synchronized(history) {
            int i = history.size();
            if(0 < i) {
                for(int j = 0; i > j; j++) {
                    fireEvent((String)history.get(j));
                }
                
                history.clear();
            }
            pendingTask = null;
        }
    }
    
    public void queueEvent(String message) {
        queueEventDeferred(message, true);
    }
    
    /**
     * A message still waiting in the queue is not added again. With flag false, the message only
     * waits for the next flush.
     */
    public void queueEventDeferred(String message, boolean schedule) {
        synchronized(history) {
            if(!history.contains(message)) {
                history.add(message);
            }
            // only one flush is scheduled at a time
            schedule = null == pendingTask && schedule;
        }
        // Nothing is scheduled while the document is disposing. The task also rechecks, since
        // dispose sets document to null before it may run.
        if(!document.isDisposing() && schedule) {
            SwingUtilities.invokeLater(pendingTask = new Runnable() {

                public void run() {
                    if(null != document && !document.isDisposing()) {
                        flushPendingEvents();
                    }
                }
            }
);
        }
    }
    
    public Hashtable getTableAttributes() {
        return getDocumentAttributes();
    }
    
    public void setChanged(boolean dirty) {
        document.setDirtyFlag(dirty);
    }
    
    public boolean addChangeRange(HtmlElement element2) {
        return null != model.getDiffTracker().findDiff(element2);
    }
    
    /**
     * A length of 0 is checked as 1, so an empty range still tests the character at i.
     */
    public boolean canInsertAt(int i, int j) {
        int k = j == 0 ? 1 : j;
        return ((com.dallator.eop.editor.document.DocumentEditor)document.getContext()).canModify(i, k, false, false);
    }
    
    /**
     * A length of 0 is checked as 1, as in canInsertAt.
     */
    public boolean insertAt(int i, int j, boolean explicit) {
        int k = j == 0 ? 1 : j;
        return ((com.dallator.eop.editor.document.DocumentEditor)document.getContext()).canModify(i, k, false, explicit);
    }
    
    /**
     * Offset 0 always counts as a row start; elsewhere only the first offset of a span does.
     */
    public boolean isRowStart(int i) {
        if(i == 0) {
            return true;
        }
        Span span = document.getContext().getCellAt(i);
        if(span != null && i == span.getStart()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The markup is parsed before the model content is replaced, so if parsing throws, the content
     * is left unchanged. The view is then refreshed over the whole new content in two passes, with
     * the background taken from the new model in between.
     */
    public void insertElement(String source) throws Exception {
        getDocumentParser().parse(source, document.getLangBase(), document.getTagList(), true);
        model.loadSource(source);
        ItemGroup group = new ItemGroup(model.getFirstIndex(), model.getSize(), model.getCellRange(model.getFirstIndex(), model.getSize()), ItemGroup.INTERMEDIATE);
        selectionController.setDocumentFull(group, true, false, false);
        ScrollControl scrollcontroller = selectionController.getCaretPainter();
        if(scrollcontroller != null) {
            scrollcontroller.setVisible(true);
        }
        selectionController.setBackground(model.getBackground());
        selectionController.setDocumentFull(group, false, true, true);
        selection.clearSelection();
        notifyListeners();
    }
    
    public String getProperty(String key) {
        return document.getProperties().getProperty(key);
    }
    
    public void repaintAll() {
        selectionController.setDocumentFull(null, false, true, true);
    }
    
    public void repaintAndScroll() {
        selectionController.setDocumentFull(null, true, true, true);
        selection.clearSelection();
    }
    
    public static String formatText(String text, String initcaps, boolean unicode) {
        return MarkupTag.escape(text, initcaps, unicode);
    }
    
    public static String escapeText(String value) {
        return HtmlTokenizer.unescape(value);
    }
    
    public void flushDocument() {
        document.getModel().normalize();
    }
    
    /**
     * Every step checks for null, so a second call does nothing. With document null, a flush
     * already scheduled by queueEventDeferred becomes a no-op. The spell-check worker is detached
     * from the view before it is interrupted.
     */
    public void dispose() {
        if(document != null) {
            document.dispose();
            document = null;
        }
        overlay = null;
        if(attributes != null) {
            if(selectionController != null) {
                selectionController.removeSelectionListener(attributes);
            }
            attributes.interrupt();
            attributes = null;
        }
        appearance = null;
        if(selectionController != null) {
            selectionController = null;
        }
        if(model != null) {
            model.release();
            model = null;
        }
        if(changeList != null) {
            changeList.clear();
            changeList = null;
        }
        selection = null;
    }
    
    public HtmlElement getCurrentElement() {
        return (HtmlElement)model.getDocumentTree().getRoot();
    }
    
    public HtmlElement getSelectedElement() {
        return (HtmlElement)getParentElementAt(selection.getOffset());
    }
    
    /**
     * A character of an inline image resolves to the parent of its element, so attribute lookups
     * and changes target the surrounding element rather than the image.
     */
    private TreeNode2 getParentElementAt(int i) {
        CharacterNode characternode = document.getContext().getChar(i);
        if(characternode instanceof LinkedImageElement && ((LinkedImageElement)characternode).isBlockElement()) {
            return (HtmlElement)characternode.getParent().getParent();
        } else {
            return characternode.getParent();
        }
    }
    
    public void focusView() {
        selectionController.getComponent().requestFocus();
    }
    
    public Hashtable getTableData(boolean climbToStyled) {
        return getTableDataFor(null, climbToStyled);
    }
    
    /**
     * With no tag name, the element at the caret is used, climbing to the nearest StyledElement
     * when climbToStyled is set. With a tag name, the nearest ancestor of that tag is used, and null is
     * returned if there is none. The result is a copy.
     */
    public Hashtable getTableDataFor(String tagName, boolean climbToStyled) {
        Object node = getParentElementAt(currentOffset());
        if(null == tagName || 0 >= tagName.length()) {
            if(climbToStyled) {
                for(; !(node instanceof StyledElement); node = ((TreeNode2) (node)).getParent()) {
                }
            }
        } else {
            Object taggedElement = null;
            if(null != (taggedElement = resolveChildTag(tagName, (HtmlElement)node))) {
                if(node != taggedElement) {
                    node = taggedElement;
                }
            } else {
                return null;
            }
        }
        return new Hashtable(((HtmlElement)node).getAttributes().getMap());
    }
    
    /**
     * Every name is mapped to null, which applyAttributeMap treats as removal, so this removes the
     * listed attributes.
     */
    public boolean applyAttributes(String tagName, Collection collection) {
        HashMap hashmap = new HashMap(collection.size());
        Object attributeName;
        for(Iterator iterator = collection.iterator(); iterator.hasNext(); hashmap.put(attributeName, null)) {
            attributeName = iterator.next();
        }
        
        return applyAttributeMap(tagName, hashmap, false, false);
    }
    
    /**
     * With clearFirst set, all existing attributes are cleared before the map is applied, so it acts
     * even with a null or empty map. Without it, an empty map returns true and changes nothing.
     * climbToStyled climbs to the nearest StyledElement when no tag name is given. Returns false, often
     * with a beep, while isTracking() is true, when the offset is not editable, or when the tag is
     * not found or an entry is invalid.
     */
    public boolean applyAttributeMap(String tagName, Map map, boolean clearFirst, boolean climbToStyled) {
        if(isTracking()) {
            return false;
        }
        if(clearFirst || null != map && 0 != map.size()) {
            if(null == map) {
                map = new HashMap();
            }
            // The element is found from the caret offset, while table changes and the later
            // repaint use the selection start.
            int selectionStart = selection.getOffset();
            int caretOffset = currentOffset();
            if(!canInsertAt(caretOffset, 1)) {
                Toolkit.getDefaultToolkit().beep();
                return false;
            }
            Object node = getParentElementAt(caretOffset);
            if(null != tagName) {
                Object taggedElement = null;
                if(null != (taggedElement = resolveChildTag(tagName, (HtmlElement)node))) {
                    if(node != taggedElement) {
                        node = taggedElement;
                    }
                } else {
                    return false;
                }
            } else if(climbToStyled) {
                while(!(node instanceof StyledElement)) 
                    node = ((TreeNode2) (node)).getParent();
            }
            HtmlElement element2 = (HtmlElement)node;
            if(null == tagName) {
                tagName = element2.getTagName();
            }
            DTDElement dtdelement = (DTDElement)((DTD)document.getDocumentObject()).elements.get(element2.getTagName());
            DTDAttribute dtdattribute;
            // every attribute must be declared, and enumerated ones must take a listed value
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
                java.util.Map.Entry entry1 = (java.util.Map.Entry)iterator.next();
                Object attributeName = entry1.getKey();
                Object attributeValue;
                // All entries are checked before anything changes, so a rejected map leaves the
                // element untouched. A null value means removal and skips the enumeration check.
                if(!dtdelement.attributes.containsKey(attributeName) || null != (attributeValue = entry1.getValue()) && (dtdattribute = (DTDAttribute)dtdelement.attributes.get(attributeName)).getType() instanceof DTDEnumeration && !((DTDEnumeration)dtdattribute.type).getItemsVec().contains(attributeValue)) {
                    Toolkit.getDefaultToolkit().beep();
                    return false;
                }
            }
            
            // Table attributes are merged into a copy of the current set, with null values
            // removing keys. The result is applied as one table change.
            if("table".equals(element2.getTagName())) {
                TableGrid tablegrid = model.lookupRange(selectionStart);
                Hashtable hashtable = new Hashtable();
                Hashtable hashtable1;
                hashtable.put("tableAttributes", hashtable1 = model.getTableAttributes(tablegrid));
                Object attributeName;
                Object attributeValue;
                for(Iterator iterator1 = map.entrySet().iterator(); iterator1.hasNext();) {
                    java.util.Map.Entry entry = (java.util.Map.Entry)iterator1.next();
                    if(null != (attributeName = entry.getKey())) {
                        if(null == (attributeValue = entry.getValue())) {
                            hashtable1.remove(attributeName);
                        } else {
                            hashtable1.put(attributeName, attributeValue);
                        }
                    }
                }
                
                applySelection(model.setTableAttributes(tablegrid, selectionStart, hashtable), selectionStart, null);
                return true;
            }
            // A cell tag hands the change to applyTableAttributes when the enclosing table
            // resolves. A failure to resolve is swallowed, and the generic path below runs
            // instead.
            int j = TableGrid.headerCellTags.length;
            do {
                int k = j--;
                if(k <= 0) {
                    break;
                }
                if(tagName.equals(TableGrid.headerCellTags[j])) {
                    HtmlElement element3 = element2.findAncestor("table", null, false, null);
                    try {
                        TableGrid tablegrid1;
                        if(null != element3 && null != (tablegrid1 = (TableGrid)model.resolveRangeOwner(element3, null, null, null))) {
                            return applyAttributes(selectionStart, tablegrid1, map, 2, clearFirst);
                        }
                    }
                    catch(Exception exception) { }
                }
            } while(true);
            CharacterNode characternode = model.getChar(caretOffset);
            Selectable selectable;
            if(characternode instanceof ObjectElement) {
                selectable = EditOps.createCommand(3, 1, document, caretOffset, 1, null);
            } else {
                selectable = EditOps.createCommand(19, 1, document, selectionStart, 0, element2);
            }
            // The undo command is created while the element still has its old attributes; keep it
            // ahead of the changes below.
            document.getUndoHistory().withMerge().add(selectable);
            AttributeSet attributeset1 = element2.getAttributes();
            if(clearFirst) {
                AttributeSet.clear(attributeset1);
            }
            // Keys and values must be Strings; a null value removes the attribute.
            for(Iterator iterator2 = map.entrySet().iterator(); iterator2.hasNext();) {
                java.util.Map.Entry entry2 = (java.util.Map.Entry)iterator2.next();
                Object attributeValue = entry2.getValue();
                if(null == attributeValue) {
                    attributeset1.remove(entry2.getKey());
                    continue;
                }
                attributeset1.setProperty((String)entry2.getKey(), (String)attributeValue);
            }
            
            element2.setAttributesModified(true);
            int bounds[] = getSelectionBounds(element2, caretOffset);
            if(characternode instanceof ObjectElement) {
                ((ObjectElement)characternode).reload();
                selectable.setData(null);
            }
            setElementName(element2, null);
            refreshEmbeddedObjects();
            // A non-empty range repaints just that element; otherwise the whole view is refreshed
            // and scrolled.
            if(0 < bounds[1]) {
                applySelection(new ItemGroup(bounds[0], bounds[1], model.getCellRange(bounds[0], bounds[1]), ItemGroup.INTERMEDIATE), selectionStart, null);
            } else {
                repaintAndScroll();
            }
            return true;
        } else {
            return true;
        }
    }
    
    /**
     * Returns {start, length} of the element. Rows and cells take their bounds from the table
     * grid, so a cell from 40 to 55 gives {40, 15}. The loop body runs at most once, and break
     * leaves it early for tags that are neither tr nor a cell tag.
     */
    public int[] getSelectionBounds(HtmlElement element2, int offset) {
        int bounds[] = {
            0, 0
        };
        String tagName = element2.getTagName();
        for(boolean isCellTag = false; !isCellTag; isCellTag = true) {
            if(!"tr".equals(tagName)) {
                int j = TableGrid.headerCellTags.length;
                do {
                    int k = j--;
                    if(k <= 0 || isCellTag) {
                        break;
                    }
                } while(!(isCellTag = TableGrid.headerCellTags[j].equals(tagName)));
                if(!isCellTag) {
                    break;
                }
            }
            Object owner = null;
            try {
                owner = model.resolveRangeOwner(element2, null, null, null);
            }
            catch(Exception exception) { }
            if(null != owner) {
                if(isCellTag) {
                    TableGrid.Cell cell = (TableGrid.Cell)owner;
                    cell.resetState();
                    bounds[0] = cell.getStartPosition();
                    bounds[1] = cell.getEndPosition() - bounds[0];
                } else {
                    TableGrid.Row row = (TableGrid.Row)owner;
                    row.markDirty();
                    bounds[0] = row.getStartColumn();
                    bounds[1] = row.getEndColumn() - bounds[0];
                }
            }
        }
        // Fallback when the table gave no length: the range is searched from offset, which is first
        // moved up to the start. When the length is not positive, callers should ignore the start,
        // which may then be negative.
        if(0 >= bounds[1] && 0 <= offset && 0 <= (bounds[0] = com.dallator.eop.editor.document.DocumentUtils.findPreviousOffset(element2, offset, model))) {
            if(offset < bounds[0]) {
                offset = bounds[0];
            }
            bounds[1] = com.dallator.eop.editor.document.DocumentUtils.findNextOffset(element2, offset, model) - bounds[0];
        }
        return bounds;
    }
    
    public List getElementList(boolean documentOrder) {
        return getViewModel().takeIdAttributes(true, documentOrder);
    }
    
    /**
     * Returns whether the element was found, even when selecting it failed; the view is repainted
     * only on success.
     */
    public boolean selectElement(String name, int mode) {
        HtmlElement element = getViewModel().lookupElement(name, true, true);
        if(null != element && selectNode(element, mode, true)) {
            repaintAll();
        }
        return null != element;
    }
    
    /**
     * Mode 1 places the caret at the element start and mode 2 at its end; any other mode selects
     * the range. An end past the document is pulled back to length - 1. With length 100, range
     * (98, 100) selects 98 to 99, and range (100, 100) returns false. An empty range only gets the
     * caret.
     */
    public boolean selectNode(HtmlElement element, int mode, boolean toEnd) {
        Point point = ((com.dallator.eop.editor.document.DocumentEditor)document.getContext()).getNodePosition(element);
        if(null == point) {
            return false;
        }
        if(1 == mode) {
            selectPosition(point.x, true, toEnd);
        } else {
            if(point.y >= model.getSize() && point.x > (point.y = model.getSize() - 1)) {
                return false;
            }
            if(2 == mode || point.x >= point.y) {
                selectPosition(point.y, true, toEnd);
            } else {
                selectPosition(point.x, true, toEnd);
                document.getModel().replaceRange(point.x, point.y, true);
            }
        }
        return true;
    }
    
    public void setElementName(HtmlElement element, String style) {
        model.applyStyleAttribute(element, style);
    }
    
    public void bindKey(KeyStroke keystroke, Object actionKey, boolean updateReverse) {
        bindKeyWithFlags(keystroke, actionKey, updateReverse, false);
    }
    
    public void bindKeyWithFlags(KeyStroke keystroke, Object actionKey, boolean updateReverse, boolean asDefault) {
        document.bindKey(keystroke, actionKey, updateReverse, asDefault);
    }
    
    public KeyStroke getKeyStroke(Object actionKey) {
        return document.getKeyStroke(actionKey);
    }
    
    public InputMap getInputMap() {
        return document.keyMap;
    }
    
    public boolean isKeyBound(KeyStroke keystroke) {
        return document.isActiveKey(keystroke);
    }
    
    public void bindKeyDefault(KeyStroke keystroke, Object actionKey) {
        document.bindKey(keystroke, actionKey, true, true);
    }
    
    public final boolean isActionEnabled(String actionKey) {
        return document.isActionEnabled(actionKey);
    }
    
    public final void runAction(String actionKey) {
        document.runAction(actionKey);
    }
    
    public void registerAction(Object actionKey, Action action) {
        registerActionWithFlag(actionKey, action, true);
    }
    
    public void registerActionWithFlag(Object actionKey, Action action, boolean asDefault) {
        document.putAction(actionKey, action, asDefault);
    }
    
    /**
     * Unlike findAction, a missing action throws IllegalArgumentException, whose message starts
     * with the MSG_ACTIONID resource text.
     */
    public Action getActionOrFail(String actionKey) {
        Action action = document.getEditorAction(actionKey);
        if(action == null) {
            String message = document.getLangBase().getString("MSG_ACTIONID") + " : " + actionKey;
            throw new IllegalArgumentException(message);
        } else {
            return action;
        }
    }
    
    public Action getActionByName(String actionKey) {
        return document.getEditorAction(actionKey);
    }
    
    public Action getActionByKey(Object actionKey) {
        return document.getEditorAction(actionKey);
    }
    
    public Action findAction(Object actionKey) {
        return document.getEditorAction(actionKey);
    }

    public Action getDefaultAction(Object actionKey) {
        return document.getDefaultAction(actionKey);
    }
    
    public KeyStroke getKeyStrokeByName(String actionKey) {
        return document.getKeyStroke(actionKey);
    }
    
    public Vector getActionNames() {
        return new Vector(document.getActionNames());
    }
    
    /**
     * The view controller must be an EditorView2 here, or the cast fails.
     */
    public Point getViewLocation() {
        return ((EditorView2)selectionController).getCaretPoint();
    }
    
    public Vector getMarkers() {
        return document.getMarkers();
    }
    
    public Object getDocumentObject() {
        return document.getDocumentObject();
    }

    public void setEncoding(String enc) {
        document.setEncoding(enc);
    }

    public String getEncoding2() {
        return document.getEncoding();
    }

    public void setDirty(boolean dirty) {
        document.setDirtyFlag(dirty);
    }

    public boolean isDirty2() {
        return document.isDirtyFlag();
    }

    public void setReadOnly2(boolean state) {
        document.setReadOnlyFlag(state);
    }
    
    /**
     * Helper to lookup the state of read only mode.
     */
    public boolean isReadOnly() {
        return document.isReadOnlyFlag();
    }

    /**
     * Checks whether the selected cells of the current table can be merged.
     *
     * @return false if no cells of a table are selected
     */
    public boolean canMergeCells() {
        // Any non-empty selection yields false. Otherwise the table at getFlags() decides, working
        // on a shallow copy of the cell list so canMergeCells can't alter the selection's own
        // list.
        if (selection.isEmpty()) {
            TableGrid grid = model.lookupRange(selection.getFlags());
            if (null != grid) {
                return grid.canMergeCells((ArrayList) selection.getLines().clone());
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean canDeleteColumn() {
        TableGrid grid = document.getModel().getDocumentNode(false);
        int start = selection.getFlags();
        // A cached table that doesn't contain start is cleared and looked up again from the model.
        // The result is false when no table is found.
        if (grid != null && !grid.containsRow(start)) {
            document.getModel().clearSelection();
            grid = null;
        }
        if (grid == null) {
            grid = model.lookupRange(start);
        }
        if (grid == null) {
            return false;
        }
        return grid.isColumnUniform(start);
    }

    /**
     * Reorders cell points so that points sharing a column x sit together, with groups in order of
     * first appearance: (1,0),(2,0),(1,1) becomes (1,0),(1,1),(2,0). The input list is emptied.
     * Each outer pass removes at least the first point, which always matches itself, so the loop
     * ends.
     */
    private ArrayList groupByColumn(ArrayList in) {
        ArrayList tmp = new ArrayList();
        Point point = null;

        while (in.size() > 0) {
            point = (Point) in.get(0);
            for (int index = 0; index < in.size(); index++) {
                if (((Point) in.get(index)).x == point.x) {
                    tmp.add(in.get(index));
                    // Stepping back after a removal keeps the element that shifts into this slot
                    // from being skipped.
                    in.remove(index);
                    index--;
                }
            }
        }

        return tmp;
    }

    public void setLanguageName(String languageName) {
        document.setLanguageName(languageName);
    }

    public String getLanguageName() {
        return document.getLanguageName();
    }

    /** The properties of the active spelling checker, as the configuration names them by checker. */
    public String getDocumentPath() {
        Hashtable properties = null == document.getExtraTable() ? null
                : (Hashtable) document.getExtraTable().get("spellcheckerproperties");
        return null == properties ? document.getDictionaryPath() : (String) properties.get(document.getSpellEngineKey());
    }

    public Hashtable getProperties() {
        return document.getProperties();
    }

    public Hashtable getAttributes() {
        return document.getAttributes();
    }
    
    public boolean isSpellCheckRunning() {
        return document.isSpellCheckRunning();
    }

    public void setSpellCheckRunning(boolean state) {
        document.setSpellCheckRunning(state);
    }

    public void setStatus(String status) {
        document.setCommandId(status);
    }

    public String getStatus() {
        return document.getCommandId();
    }

    public String getSpellDictionaryName() {
        return document.getSpellDictionaryName();
    }

    public void setProperty(String propertyId, Object value) {
        document.putAttribute(propertyId, value);
    }

    public Object getAttribute(String key) {
        return document.getAttribute(key);
    }

    public String getCodeBase() {
        return null == document.getBaseUrl() ? null : document.getBaseUrl().toString();
    }

    /** The page's URL, which the applet hands over as the document URL (setDocumentUrl). */
    public String getDocumentBase() {
        return document.getDocumentUrlText();
    }

    public String getBaseUrl2() {
        return document.getDocumentUrlText();
    }

    public void setEditable(boolean active) {
        document.setEditable(active);
    }

    public boolean isEditable() {
        return document.isEditable();
    }

    public void setTitle(String value) {
        document.setSpellDictionary(value);
    }

    public String getTitle() {
        return document.getSpellDictionary();
    }

    public Action[] getActions() {
        // The view's component must be an EditorView2.DocumentCanvas, or the cast fails.
        return ((EditorView2.DocumentCanvas) document.getEditorView().getComponent()).createDragActions();
    }

    public com.dallator.eop.editor.html.DocumentParser getDocumentParser() {
        return new com.dallator.eop.editor.html.DocumentParser(document);
    }

    public void executeCommand(final String command, final boolean emptyCache) throws Exception {
        // Each call uses a new parser.
        com.dallator.eop.editor.html.DocumentParser parser = getDocumentParser();
        parser.parseWithValidation(command, document.getLangBase(), null, true, emptyCache);
    }

    public void runCommandQuietly(final String command) throws Exception {
        com.dallator.eop.editor.html.DocumentParser parser = getDocumentParser();
        parser.parse(command, document.getLangBase(), null, true);
    }

    public void executeAction(final String command) throws Exception {
        com.dallator.eop.editor.html.DocumentParser parser = getDocumentParser();
        parser.parseLenient(command);
    }

    public void setAutoCompletion(boolean complete) {
        document.setWordCompletionEnabled(complete);
    }

    public boolean isModified() {
        return document.getUndoHistory().isModified();
    }

    public void setFocusTracking(boolean tracking) {
        // With tracking on, the component stops receiving its own focus events. With it off,
        // removing before adding keeps it registered exactly once, however often this is called.
        // The component must implement FocusListener or the cast fails.
        if (tracking) {
            ((EditorView2) document.getEditorView()).getComponent().removeFocusListener((FocusListener) ((EditorView2) document.getEditorView()).getComponent());
        } else {
            // re-register so the component is listening exactly once
            ((EditorView2) document.getEditorView()).getComponent().removeFocusListener((FocusListener) ((EditorView2) document.getEditorView()).getComponent());
            ((EditorView2) document.getEditorView()).getComponent().addFocusListener((FocusListener) ((EditorView2) document.getEditorView()).getComponent());
        }
        ((EditorView2) document.getEditorView()).setTracking(tracking);
    }

    public void repaintView() {
        document.getEditorView().repaintAll();
    }

    public boolean isViewReady() {
        return document.getEditorView().isFocusable();
    }

    public void refreshEmbeddedObjects() {
        // The end index is exclusive, and only ElementItem nodes are refreshed.
        for (int i = model.getFirstIndex(); i < model.getSize(); i++) {
            CharacterNode content = model.getChar(i);
            if (content instanceof ElementItem) {
                ((ElementItem) content).clearIcons();
            }
        }
    }

    public void resolveImageSize() {
        // More than one selected item ends here. A single one is repainted first, and processing
        // then continues at the selection offset.
        if (selection.isModified()) {
            if (selection.getLineIndex() > 1) {
                return;
            } else {
                repaintFrom(selection.getOffset());
            }
        }
        CharacterNode node = model.getChar(selection.getOffset());
        // Only a PageSettings node with at least one of width or height set goes on.
        if (!(node instanceof PageSettings)) {
            return;
        }
        PageSettings image = (PageSettings) node;
        if (image.getProperty("width") == null && image.getProperty("height") == null) {
            return;
        }

        // The command gets four values in this order: the width and height attributes, each ""
        // when missing, then the current pixel width and height of the buffer.
        // Image.getWidth(null) is -1 while the size is still unknown.
        Vector p = new Vector();
        String width = image.getProperty("width");
        String height = image.getProperty("height");
        if (width == null) {
            p.addElement("");
        } else {
            p.addElement(width);
        }
        if (height == null) {
            p.addElement("");
        } else {
            p.addElement(height);
        }
        p.addElement(new Integer(image.getBuffer().getWidth(null)));
        p.addElement(new Integer(image.getBuffer().getHeight(null)));

        Selectable del = EditOps.createCommand(9, 3, document, selection.getOffset(), 1, p);
        document.getUndoHistory().add(del);

        // Bounds are taken before the image and its size attributes change.
        Rectangle r = selectionController.getLineBounds(selection.getOffset());
        Image iconLoaded;
        iconLoaded = image.getBackgroundImage();
        if (iconLoaded == null) {

            // The src is resolved against the document URL, then against the base URL, and is
            // taken as absolute when neither is set. A malformed URL skips loading and gets the
            // placeholder below.
            try {
                URL url = null;
                if (document.getDocumentUrl() != null) {
                    url = new URL(document.getDocumentUrl(), com.dallator.eop.editor.html.HtmlTokenizer.unescape(image.getProperty("src")));
                } else if (document.getBaseUrl() != null) {
                    url = new URL(document.getBaseUrl(), com.dallator.eop.editor.html.HtmlTokenizer.unescape(image.getProperty("src")));
                } else {
                    url = new URL(com.dallator.eop.editor.html.HtmlTokenizer.unescape(image.getProperty("src")));
                }

                List list =
                        ImageLoader.fetchSizedImageUrl(document,
                        url,
                        document.getEditorView().getComponent(),
                        0,
                        0);

                // The loader's list holds the loaded image at 0, the image to display at 1 and the
                // page width at 2. A missing or zero-sized result is replaced by a 16 by 16
                // placeholder, and the background and page width are cleared.
                iconLoaded = (Image) list.get(0);
                if (iconLoaded == null || iconLoaded.getWidth(null) <= 0 || iconLoaded.getHeight(null) <= 0) {
                    iconLoaded = ImageUtil.createButtonImage(
                            document.getEditorView().getComponent(),
                            16,
                            16,
                            image.getAlt());
                    image.setBackgroundImage(null);
                    image.setPageWidth(0);
                } else {
                    image.setBackgroundImage(iconLoaded);
                    iconLoaded = (Image) list.get(1);
                    image.setPageWidth(((Integer) list.get(2)).intValue());
                }
            } catch (MalformedURLException mex) {
                iconLoaded = ImageUtil.createButtonImage(
                        document.getEditorView().getComponent(),
                        16,
                        16,
                        image.getAlt());
                image.setBackgroundImage(null);
                image.setPageWidth(0);
            }
        }
        image.setBuffer(iconLoaded);
        image.setProperty("width", null);
        image.setProperty("height", null);

        Span[] spans = model.getCellRange(selection.getOffset(), 1);
        ItemGroup group = new ItemGroup(selection.getOffset(),
                1,
                spans,
                ItemGroup.BASE);
        group.setTag(r);

        ScrollControl scrollbar = selectionController.getCaretPainter();
        if (scrollbar != null) {
            scrollbar.setVisible(true);
        }
        selectionController.setDocumentFull(group, true, true, true);
        if (scrollbar != null) {
            scrollbar.update();
        }
    }

    public String getHtmlSource() {
        return document.getMarkupText();
    }

    public String getCurrentUrl() {
        return document.getDocumentUrlText();
    }

    public void setDocumentUrl(String url) {
        document.setDocumentUrl(url);
    }

    /** The DTD entity that lists the custom inline tags (the configuration's customtagsentities inlinetags). */
    public void setInlineTags(String entityName) {
        document.setInlineEntityName(entityName);
    }

    /** The DTD entity that lists the custom block tags (the configuration's customtagsentities blocktags). */
    public void setBlockTags(String entityName) {
        document.setBlockEntityName(entityName);
    }

    /** The action the view runs when something is dropped on it (the UI configuration's dragndropaction). */
    public void setDragAndDropAction(String actionId) {
        document.setDragMode(actionId);
    }

    public String getDragAndDropAction() {
        return document.getDragMode();
    }

    /** The document type declaration the parser read from the document, or null. */
    public String getDocumentType() {
        return document.getDoctype();
    }

    /** The model's count status: the counted characters against the expected count, as "3/5". */
    public com.dallator.eop.editor.document.DocumentEditor.HeaderStatus getMessageCenter() {
        return model.getStyleCache();
    }

    /** Empty paragraphs are written with a non-breaking space (the configuration's nbspfill). */
    public void setNbspFill(boolean nbspFill) {
        document.setNbspFill(nbspFill);
    }

    /** Empty table cells are written with a non-breaking space (the configuration's nbspfill filltable). */
    public void setTableNbspFill(boolean tableNbspFill) {
        document.setTableNbspFill(tableNbspFill);
    }

    /** Bold, italic and underline are written as b, i and u tags (the configuration's oldfontstylemode). */
    public void setOldFontStyleMode(boolean oldFontStyleMode) {
        document.setOldFontStyleMode(oldFontStyleMode);
    }

    public boolean isNbspFill() {
        return document.fillEmptyParagraphs();
    }

    public boolean isTableNbspFill() {
        return document.fillEmptyCells();
    }

    public boolean isOldFontStyleMode() {
        return document.usesPhysicalStyles();
    }

    /** Characters are written as numeric references instead of named entities (the bean's export-as-numerical). */
    public boolean isEntityDisabled() {
        return document.isEntityDisabled();
    }

    public void setEntityDisabled(boolean numeric) {
        document.setEntityDisabled(numeric);
    }

    /** The most undo steps the history keeps (the bean's maximum undo/redo steps). */
    public int getHistoryCapacity() {
        return document.getHistoryCapacity();
    }

    public void setHistoryCapacity(int steps) {
        document.setHistoryCapacity(steps);
    }

    /** The HTML writer indents its output (the bean's smart indent). */
    public boolean isIndentEnabled() {
        return document.isIndentEnabled();
    }

    public void setIndentEnabled(boolean indent) {
        document.setIndentEnabled(indent);
    }

    /** The markup inside the document's head, as the HTML writer writes it in the given encoding. */
    public String getHead(String encoding) {
        return model.insertText(encoding);
    }

    /** Replaces the document's head with the head of html, a whole document (see ensureHtmlHead). */
    public void setHead(String html) {
        model.loadHead(html);
        refreshView();
    }

    /**
     * Makes template the document's default template (getDefaultTemplate). The DTD read so far is
     * dropped, so the next parse reads the DOCTYPE and DTD (and custom tags) anew.
     */
    public void applyTemplate(String template) {
        document.setTemplate(template);
        document.setDoctype(null);
        document.setDtdFile(null);
    }

    /**
     * A symbol font shows its glyphs in the private use area from 0xF000 instead of at their
     * Latin-1 codes, so the view and the character dialog shift characters there.
     */
    public boolean isSymbolFont(String fontName) {
        java.awt.Font font = new java.awt.Font(fontName, java.awt.Font.PLAIN, 12);
        return !font.canDisplay('A') && font.canDisplay('\uF041');
    }

    /**
     * The colour of the change bar the view draws beside lines that hold a tracked change; no
     * setting gives one, so null lets the view use its red default.
     */
    public Color getCaretLineColor() {
        return null;
    }

    /** The change bar's width; 0 (none set) lets the view draw it 1 pixel wide. */
    public int getCaretLineWidth() {
        return 0;
    }

    /** Whether the style sheet can parse selector as a CSS selector. */
    public boolean isValidSelector(String selector) {
        return null != document.getStylesheet().parseSelector(selector);
    }

    /** The custom tags the DTD declares: tag name to FontSetting(name, empty, block). */
    public Hashtable getCustomTagMap() {
        return document.getParamOverrides();
    }

    public void setFrameName(String frameName) {
        document.setFrameName(frameName);
    }

    public boolean isCurrentSpanEmpty() {
        int index = selection.getFlags();
        CharacterNode node = document.getContext().getChar(index);
        // True only for a LinkedImageElement at the caret that is a block element.
        if (node instanceof LinkedImageElement) {
            return ((LinkedImageElement) node).isBlockElement();
        } else {
            return false;
        }
    }

    /**
     * Adds an attribute edit at the caret position to the history.
     *
     * @param knot the container for the hashtables
     */
    public void addHashtableEdit(Hashtable[] knot) {
        Selectable selectable = null;
        int start = selection.getFlags();
        selectable = EditOps.createCommand(16, 0, document, start, 0, knot);
        document.getUndoHistory().add(selectable);
    }

    public HtmlElement getCurrentCellRange() {
        return (HtmlElement) model.getDocumentTree().getRoot();
    }

    /**
     * Changes the case of the characters in the range (mode as in the model's changeWordCase) and records it
     * when the model changed them.
     */
    public void insertSegment(final int pos,
            final int length,
            final int divider) {
        if (!isEditableRange(pos, length, false)) {
            return;
        }
        // The command is built before the model check, but it is recorded in the history only when
        // changeWordCase changed it.
        Selectable selectable = EditOps.createCommand(17, 1, document, pos, length, null);

        if (model.changeWordCase(pos, length, divider)) {
            document.getUndoHistory().add(selectable);
            selectionController.setDocumentFull(new ItemGroup(
                    pos,
                    length,
                    model.getCellRange(pos, length),
                    ItemGroup.INTERMEDIATE), true, true, true);
            selection.clearSelection();
        }
    }

    /**
     * The listener list is copy-on-write: add and remove replace the field with a changed clone.
     * notifyListeners can therefore walk its snapshot without locking while listeners register or
     * unregister during onEvent.
     */
    public synchronized void removeChangeListener(EditorEventListener e) {
        if (changeListeners != null && changeListeners.contains(e)) {
            Vector v =
                    (Vector) changeListeners.clone();
            v.removeElement(e);
            changeListeners = v;
        }
    }

    /**
     * Duplicates are ignored, and the field is replaced only when the listener was actually added.
     */
    public synchronized void addChangeListener(EditorEventListener e) {
        Vector v = (changeListeners == null) ? new Vector() : (Vector) changeListeners.clone();
        if (!v.contains(e)) {
            v.addElement(e);
            changeListeners = v;
        }
    }

    protected void notifyListeners() {
        if (changes != null) {
            // notifyChanged() must not add or remove listeners, because the Vector's iterator is
            // fail-fast and throws ConcurrentModificationException.
            for (com.dallator.eop.bean.BeanNotificationListener l : (Vector<com.dallator.eop.bean.BeanNotificationListener>) changes) {
                l.notifyChanged();
            }
        }
        if (changeListeners != null) {
            Vector v = changeListeners;
            int cnt = v.size();
            for (int i = 0; i < cnt; i++) {
                ((EditorEventListener) v.elementAt(i)).onEvent();
            }
        }
    }

    public String getSelectedText() {
        try {
            // Any exception, such as a range past the document end, yields "".
            return model.getText(selection.getOffset(), selection.getLineIndex());
        } catch (Exception e) {
            return "";
        }
    }

    public void setAttributes(String name, Hashtable atts) {
        document.putTable(name, atts);
    }

    public Hashtable getNamedAttributes(String name) {
        return document.getTable(name);
    }

    public void setEventHandler(String eventId, ResourceSource handler) {
        document.putHandler(eventId, handler);
    }

    public ResourceSource getEventHandler(String eventId) {
        return document.getHandler(eventId);
    }

    public boolean isUpdating() {
        return document.isBusy();
    }

    public void setUpdatesSuspended(boolean state) {
        document.setBusy(state);
    }

    public Map getStyleMap() {
        return model.getPageAttributes();
    }

    /**
     * Applies a change of the style map as an undoable edit.
     *
     * @param oldMap the style map to switch from
     * @param newMap the style map to switch to, or null for the current one
     */
    public void applyStyles(Map oldMap, Map newMap) {
        UndoRedoAction ust = new StyleMapAction();
        ust.setDocument(model);
        // Null means the current style map. The states are stored as {old, new}, and the group
        // returned by undo() on this action is what gets repainted.
        if (newMap == null) {
            newMap = model.getPageAttributes();
        }
        ust.setStates(new Map[]{oldMap, newMap});
        final Selectable selectable = EditOps.createCommand(20, 1, document, 0, 0, ust);
        document.getUndoHistory().add(selectable);
        ItemGroup group = ust.undo();
        ScrollControl sc = selectionController.getCaretPainter();
        if (sc != null) {
            sc.setVisible(true);
        }
        selectionController.setDocumentFull(group, true, true, true);
        if (sc != null) {
            sc.update();
        }
    }

    /**
     * Set the cursor to the given position.
     *
     * @param position the target position
     */
    public void setCaretPosition(final int position) {
        document.getModel().setOffset(position);
    }

    /**
     * Returns the current position in the model.
     *
     * @return the current position referring to the model
     */
    public int getCaretPosition() {
        return document.getModel().getOffset();
    }

    public void setViewVisible(boolean visibility) {
        document.getEditorView().setTracking(visibility);
    }

    /**
     * Flushes the pending edits: an open undo batch ends, so the next edit is an entry of its own.
     */
    public void flushEdits() {
        document.getUndoHistory().setBatching(false);
    }

    public boolean isTracking() {
        return document.isChangeTracking();
    }

    /**
     * Accepts or rejects the tracked changes inside the selection.
     *
     * @return true if any change was processed
     */
    public boolean applySelectedChanges(final boolean apply) {
        DiffTracker tracker = model.getDiffTracker();
        if (null == tracker) {
            return false;
        }
        LinkedHashSet affected = new LinkedHashSet();
        int size = 0;
        TableGrid grid;
        // For table cells, each selected Point is (column x, row y), and only cells whose
        // getRowCount() is 0 (no spanned placeholder) add a {colSpan, rowSpan} pair. Otherwise the selection is passed as
        // one {offset, limit} range.
        if (selection.isEmpty() && null != (grid = selection.getDocumentNode(false))) {
            ArrayList cells = selection.getLines();
            int length = cells.size();
            ArrayList index = new ArrayList(length);
            Point p = null;
            for (int i = 0; i < length; i++) {
                p = (Point) cells.get(i);
                TableGrid.Cell cell = grid.getRow(p.y).cellAt(p.x);
                TableGrid.Cell heading = cell.getRowCount() == 0 ? cell : null;
                if (null != heading) {
                    index.add(new int[]{heading.getColSpan(), heading.getRowSpan()});
                }
            }
            size = tracker.countAffected(affected, (int[][]) index.toArray(new int[index.size()][]));
        } else {
            size = tracker.countAffected(affected,
                    new int[][]{{selection.getOffset(), selection.getLimit()}});
        }

        if (null == affected || affected.isEmpty()) {
            return false;
        }
        // The loop below needs at least one element, since next() on an empty iterator throws; the
        // isEmpty check above guarantees that. The last change goes to slot 0 and the others fill
        // slots 1 onward in iteration order, so A, B, C becomes [C, A, B].
        TrackedChange[] changes = new TrackedChange[affected.size()];
        int counter = 0;
        Iterator allBlocks = affected.iterator();
        while (true) {
            TrackedChange next = (TrackedChange) allBlocks.next();
            if (!allBlocks.hasNext()) {
                // the last change takes the first slot, the others follow it in order
                changes[0] = next;
                break;
            }
            counter++;
            changes[counter] = next;
        }

        EditorView current = null;
        Thread masterThread = null;
        UndoHistory log = null;
        TrackedChange change = null;
        try {
            log = document.getUndoHistory();
            // Batching is switched on only if it was off; otherwise log is nulled, so the finally
            // block only ends a batch this call started and never cuts short an outer one.
            if (!log.isBatching()) {
                log.setBatching(true);
            } else {
                log = null;
            }
            masterThread = Thread.currentThread();
            // The worker thread follows the same rule. masterThread stays set only when this call
            // claimed the thread, and only then does the finally block release it, clear the busy
            // state and repaint. The busy indicator is shown only when more than 22 changes are
            // affected.
            if (document.isOtherThread(masterThread)) {
                document.setWorkerThread(masterThread, false);
                if (22 < size) {
                    current = document.getEditorView();
                    document.setBusy(true);
                }
            } else {
                masterThread = null;
            }
            // Walking from the end processes the example above as B, A, C: all but the last change
            // in reverse order, then the last one.
            for (int i = changes.length; i-- > 0;) {
                change = changes[i];
                tracker.lookupDiff(change, apply);
            }
        } catch (java.lang.RuntimeException rux) {
            throw rux;
        } finally {
            if (null != log) {
                log.setBatching(false);
            }
            if (null != masterThread) {
                if (null != current) {
                    document.setBusy(false);
                }
                document.setWorkerThread(masterThread, true);
                document.getEditorView().setDocumentFull(null, false, true, true);
            }
        }

        // The finish event is queued only when every change was processed; an exception leaves the
        // method before this point.
        if (apply) {
            queueEvent("ONACCEPTSELECTEDCHANGESFINISHED");
        } else {
            queueEvent("ONREJECTSELECTEDCHANGESFINISHED");
        }
        return true;
    }

    public void acceptChangeAt(int index) {
        // -1 stands for the position from selection.getFlags(). A null result from resolveDiff is
        // ignored by acceptChange.
        if (index == -1) {
            index = selection.getFlags();
        }
        DiffTracker tracker = model.getDiffTracker();
        if (tracker != null) {
            TrackedChange target =
                    tracker.resolveDiff(
                    (HtmlElement) model.getChar(index).getParent(),
                    true);
            acceptChange(target);
        }
    }

    public void rejectChangeAt(int index) {
        if (index == -1) {
            index = selection.getFlags();
        }
        DiffTracker tracker = model.getDiffTracker();
        if (tracker != null) {
            TrackedChange target =
                    tracker.resolveDiff(
                    (HtmlElement) document.getContext().getChar(index).getParent(),
                    true);
            rejectChange(target);
        }
    }

    public void acceptChange(TrackedChange target) {
        if (target != null) {
            model.getDiffTracker().lookupDiff(target, true);
            // Kind 0 is an insertion, 1 a deletion and 2 a format change. Any other kind is
            // processed without an event.
            switch (target.getKind()) {
                case 0:
                    queueEvent("ONACCEPTINSERTIONFINISHED");
                    break;
                case 1:
                    queueEvent("ONACCEPTDELETIONFINISHED");
                    break;
                case 2:
                    queueEvent("ONACCEPTFORMATFINISHED");
                    break;
                default:
                    ;
            }
        }
    }

    public void rejectChange(TrackedChange target) {
        if (target != null) {
            model.getDiffTracker().lookupDiff(target, false);
            switch (target.getKind()) {
                case 0:
                    queueEvent("ONREJECTINSERTIONFINISHED");
                    break;
                case 1:
                    queueEvent("ONREJECTDELETIONFINISHED");
                    break;
                case 2:
                    queueEvent("ONREJECTFORMATFINISHED");
                    break;
                default:
                    ;
            }
        }
    }

    /**
     * Add a change observer to the change tracker.
     *
     * @param observer the diff observer to be registered
     */
    public void addChangeObserver(DiffEntry observer) {
        model.getDiffTracker().applyNode(observer);
    }

    /**
     * Remove a change observer.
     *
     * @param observer the change observer to be removed
     */
    public void removeChangeObserver(DiffEntry observer) {
        model.getDiffTracker().revertNode(observer);
    }

    /**
     * Accept all pending changes.
     */
    public void acceptAllChanges() {
        model.getDiffTracker().applyPending();
    }

    /**
     * Reject all pending changes.
     */
    public void rejectAllChanges() {
        model.getDiffTracker().revertPending();
    }

    public void toggleCurrentChange(boolean accept) {
        int from = selection.getOffset();
        CharacterNode element = model.getChar(from);
        DiffTracker tracker = model.getDiffTracker();
        TrackedChange atCaret = tracker.resolveDiff((HtmlElement) element.getParent(), true);
        TrackedChange current = null;
        TrackedChange target = atCaret;
        // With no change at the caret, a nearby one from findAt becomes the target only if its
        // cursor is deleted. A found change that isn't deleted is selected directly.
        if (atCaret == null) {
            current =
                    tracker.findAt(
                    (HtmlElement) element.getParent(),
                    from,
                    accept,
                    model);
            if (null != current && current.getCursor().isDeleted()) {
                target = current;
            }
        }
        // From a target, accepting moves to the previous change and rejecting moves to the next
        // one.
        if (atCaret != null || target != null) {
            if (accept) {
                current = tracker.findPrevious(target.getCursor());
            } else {
                current = tracker.findNext(target.getCursor());
            }
        }
        if (current != null) {
            int pos = current.computeIndex(model);
            int len = current.computeOffset(model);
            // The length is clamped so the selection stops one before the model end: with end 100
            // and pos 90, a length of 15 becomes 9.
            if (len < model.getSize() - pos) {
            } else {
                len = model.getSize() - pos - 1;
            }
            selectRange(pos, len);
            document.setPendingEvent(current);
        }
    }

    public void gotoNextChange() {
        toggleCurrentChange(false);
    }

    public void gotoPreviousChange() {
        toggleCurrentChange(true);
    }

    /**
     * Selects the tracked change at the given position unless it is deleted.
     *
     * @param position the position of the change
     */
    public void removeChangeAt(int position) {
        CharacterNode node = model.getChar(position);
        TrackedChange target =
                model.getDiffTracker().resolveDiff((HtmlElement) node.getParent(), true);
        // Deleted changes and negative positions aren't selected, but the pending event is set in
        // every case, even to null.
        if (target != null && !target.getCursor().isDeleted()) {
            int location = target.computeIndex(model);
            if (location >= 0) {
                selectRange(location, target.computeOffset(model));
            }
        }
        document.setPendingEvent(target);
    }

    /**
     * Selects the given tracked change unless it is deleted.
     *
     * @param change the tracked change
     */
    public void removeTrackedChange(TrackedChange change) {
        if (change != null && !change.getCursor().isDeleted()) {
            int location = change.computeIndex(model);
            if (location >= 0) {
                selectRange(location, change.computeOffset(model));
            }
        }
        document.setPendingEvent(change);
    }

    public boolean hasPendingChanges() {
        return model.getDiffTracker().isEmpty();
    }

    /**
     * Add a change listener to the view.
     */
    public void addChangeRange(com.dallator.eop.editor.document.diff.TrackedChangeListener listener) {
        selectionController.addChangeListener(listener);
    }

    public void removeChangeRange(com.dallator.eop.editor.document.diff.TrackedChangeListener listener) {
        selectionController.removeChangeListener(listener);
    }

    /**
     * Accept all tracked changes.
     */
    public void acceptAllChangesInView(boolean background) {
        DiffTracker tracker = model.getDiffTracker();
        TrackedChange change = tracker.getFirst();
        if (null != change) {
            try {
                document.setBusy(true);
                document.setWorkerThread(Thread.currentThread(), false);
                // Unlike applySelectedChanges, batching and the worker thread are set and reset
                // here without looking at their earlier state.
                document.getUndoHistory().setBatching(true);
                // The loop ends only when getFirst() returns null, so lookupDiff must take each
                // processed change out of the tracker. Thread.yield() lets other threads run
                // between changes.
                while (change != null) {
                    tracker.lookupDiff(change, true);
                    change = tracker.getFirst();
                    Thread.yield();
                }
            } catch (java.lang.RuntimeException ex) {
                throw ex;
            } finally {
                document.getUndoHistory().setBatching(false);
                document.setWorkerThread(Thread.currentThread(), true);
                document.setBusy(false);
                selectionController.setDocumentFull(null, false, true, true);
            }
        }
    }

    /**
     * Reject all tracked changes.
     */
    public void rejectAllChangesInView(boolean background) {
        DiffTracker tracker = model.getDiffTracker();
        TrackedChange change = tracker.getFirst();
        if (null != change) {
            try {
                document.setBusy(true);
                document.setWorkerThread(Thread.currentThread(), false);
                document.getUndoHistory().setBatching(true);
                while (change != null) {
                    tracker.lookupDiff(change, false);
                    change = tracker.getFirst();
                    Thread.yield();
                }
            } catch (java.lang.RuntimeException ex) {
                throw ex;
            } finally {
                document.getUndoHistory().setBatching(false);
                document.setWorkerThread(Thread.currentThread(), true);
                document.setBusy(false);
                selectionController.setDocumentFull(null, false, true, true);
            }
        }
    }

    public void insertHtml(String html) {
        try {
            // Errors are printed and not passed to the caller.
            replaceHtmlQuietly("", html, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public List getRecordedEvents() {
        return model.getDiffTracker().collectDiffs();
    }

    public TreeMap getHistoryMap(boolean clear) {
        return model.getDiffTracker().getTrackedDiffs(clear);
    }

    public int getChangeOffset(TrackedChange change) {
        return change.computeIndex(document.getContext());
    }

    public String wrapHtml(StringBuffer b, String source) {
        String prefix = null;
        int begin;
        int end;
        // end is one past findBodyEnd's result, and the pair counts only when begin isn't negative
        // and not after end. Without a body, source is wrapped with a doctype, and that wrapped
        // form is returned.
        if (0 <= (begin = com.dallator.eop.editor.util.LineEndings.findBodyStart(source))
                && begin <= (end = com.dallator.eop.editor.util.LineEndings.findBodyEnd(source) + 1)) {
            prefix = source.substring(0, begin);
        } else {
            source = wrapWithDoctype(source);
        }

        // b is rewritten in place. Its body section, or all of it when no body is found, is
        // appended to source's text before the body and closed with </body></html>. When source
        // has no body, b is doctype-wrapped instead.
        String body = b.toString();
        int bodyBegin;
        int bodyEnd;
        if (0 <= (bodyBegin = com.dallator.eop.editor.util.LineEndings.findBodyStart(body))
                && bodyBegin <= (bodyEnd = com.dallator.eop.editor.util.LineEndings.findBodyEnd(body) + 1)) {
            body = body.substring(bodyBegin, bodyEnd);
        }
        b.setLength(0);
        if (null != prefix) {
            b.append(prefix).append(body).append("</body></html>");
        } else {
            b.append(wrapWithDoctype(body));
        }
        return source;
    }

    /**
     * <p>
     * Replaces the current document with the provided document and displays
     * the differences to the previous document.
     * </p>
     *
     * @param asXml if true, <code>result</code> is loaded as it is
     * @param result result document (xml compliant)
     * @param other reference document (xml compliant)
     * @param current current document in string form, serialized if null
     * @throws Exception if the document could not be built or loaded
     */
    public void showDiff(boolean asXml, String result, String other, String current)
            throws Exception {
        int pos = -1;

        if (!asXml && (null == result) && (other == null)) {
            pos = selection.getFlags();
        }

        try {
            selectionController.setBorderVisible(true);

            if (null == current) {
                current = getSerializedHtml(false, null, null);
            }

            if (asXml) {
                result = result;
            } else {
                if (0 <= pos) {
                    int idx = current.indexOf("<html");
                    StringBuffer buf = new StringBuffer(result = current.substring(0, idx));
                    if (0 > result.indexOf("<!DOCTYPE")) {
                        buf.append((null != document) && document.hasDoctype() && (null != (result = document.getDoctype()))
                                ? result
                                : "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"xhtml1-transitional.dtd\">");
                    }
                    buf.append("<html").append(' ').append("");
                    buf.append('=').append('"').append("http://www.vendor.example/ns/diff/rodiff").append('"');
                    buf.append(current.substring(idx + "<html".length()));
                    result = buf.toString();
                } else {
                    LorsaTiaStrategy diff = new LorsaTiaStrategy();

                    if (null != baseUrl) {
                        diff.setIgnoreContentFilter(baseUrl);
                    }

                    diff.setConfig("codebase", getSourceUrl());
                    result = diff.diff(result, other);
                }
            }

            replaceHtmlQuietly("", applyListeners(result)
                    , false, false);

            if (pos > -1) {
                // restore the caret position
                moveCaretTo(pos);
            }
        } catch (Exception e) {
            e.printStackTrace();

            throw e;
        } finally {
            selectionController.setBorderVisible(false);
        }
    }

    /**
     * <p>
     * Adds a processor that is applied to documents loaded by
     * <code>showDiff</code>.
     * </p>
     *
     * @param processor processor reference
     */
    public void addChangeObserver(DocumentProcessor processor) {
        if (null == changeList) {
            changeList = new ArrayList();
        }
        changeList.add(processor);
    }

    /**
     * <p>
     * Removes a previously added processor.
     * </p>
     *
     * @param processor processor to remove
     * @return boolean true is removed otherwise false
     * @see #addChangeObserver(DocumentProcessor)
     */
    public boolean removeChangeObserver(DocumentProcessor processor) {
        if (null == changeList) {
            return false;
        }
        return changeList.remove(processor);
    }

    private String applyListeners(String xml)
            throws Exception {
        if (null == changeList) {
            return xml;
        }

        DocumentBuilderFactory bfac = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder builder = bfac.newDocumentBuilder();
        InputSource source = new InputSource(new StringReader(xml));

        source.setSystemId(getSourceUrl());
        builder.setEntityResolver(getDocumentParser().getEntityResolver());
        Document result = builder.parse(source);
        for (Iterator it = changeList.iterator(); it.hasNext(); ) {
            ((DocumentProcessor) it.next()).apply(result, xml);
        }

        StringWriter swriter = new StringWriter();
        StreamResult pseudo = new StreamResult(swriter);
        javax.xml.transform.Transformer serializer = javax.xml.transform.TransformerFactory
                .newInstance().newTransformer();
        serializer.setOutputProperty(javax.xml.transform.OutputKeys.METHOD, "xml");
        serializer.setOutputProperty("omit-xml-declaration"
                , "yes");
        final String encoding = getEncoding();
        serializer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, (null == encoding)
                ? "us" + '-' + "ascii" : encoding);
        DocumentType type = result.getDoctype();
        if (null != type) {
            String proposed;
            if (((null != (proposed = type.getSystemId())) && (proposed.length() > 0))) {
                serializer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_SYSTEM
                        , proposed);
            }
            if (((null != (proposed = type.getPublicId())) && (proposed.length() > 0))) {
                serializer.setOutputProperty(javax.xml.transform.OutputKeys.DOCTYPE_PUBLIC
                        , proposed);
            }
            type.getParentNode().removeChild(type);
        }
        serializer.transform(new DOMSource(result.getDocumentElement()), pseudo);

        return swriter.toString();
    }

    public String getEncoding() {
        return document.getEncoding();
    }

    /*
     * -------------------------------------------------------------------
     * Modification mode
     * -------------------------------------------------------------------
     */
    /**
     * <p>
     * Processes balloon commands. The following balloon commands are currently
     * available:
     * </p>
     * <ul>
     * <li><code>BALLOONHIDE</code></li>
     * <li><code>BALLOONINSERT</code></li>
     * <li><code>BALLOONDELETE</code></li>
     * <li><code>BALLOONFORMAT</code></li>
     * </ul>
     *
     * @param balloonCommand command string
     */
    public void handleBalloonCommand(String balloonCommand) {
        boolean changed = false;
        int balloonMode = document.getBalloonMode();

        if (balloonCommand.equals("BALLOONHIDE")) {

            if (balloonMode != EditorSettings.BALLOON_HIDE) {
                document.setBalloonMode(EditorSettings.BALLOON_HIDE);
                changed = true;
            }
        } else if (balloonCommand.equals("BALLOONINSERT")) {

            if (balloonMode != EditorSettings.BALLOON_INSERT) {
                document.setBalloonMode(EditorSettings.BALLOON_INSERT);
                changed = true;
            }
        } else if (balloonCommand.equals("BALLOONDELETE")) {
            if (balloonMode != EditorSettings.BALLOON_DELETE) {
                document.setBalloonMode(EditorSettings.BALLOON_DELETE);
                changed = true;
            }
        } else if (balloonCommand.equals("BALLOONFORMAT")) {
            if (balloonMode != EditorSettings.BALLOON_FORMAT) {
                document.setBalloonMode(EditorSettings.BALLOON_FORMAT);
                changed = true;
            }
        }

        if (changed) {
            selectionController.setBorderVisible(true);

            ItemGroup itemSelection;
            itemSelection = new ItemGroup(model.getFirstIndex(), model.getSize(),
                    model.getCellRange(0, model.getSize()),
                    ItemGroup.INTERMEDIATE);

            DocumentUtils.applyStyleRecursive
                    ((StyledElement) model.getDocumentTree().getRoot(),
                            model.getDocumentTree().getIds(),
                            model.getDocumentTree().getNames(),
                            document);

            if (selection.isModified() && (document.getBalloonMode() != EditorSettings.BALLOON_HIDE)) {
                if (((StyledElement) model.getChar(
                        selection.getAnchor())
                        .getParent())
                        .isHidden()) {
                    refreshView();
                }
            }

            selectionController.selectRange(document.getBalloonMode(), balloonMode);
            applySelection(itemSelection, selection.getFlags(), null);

            selectionController.setBorderVisible(false);
        }
    }

    /**
     * Returns the current balloon mode as command string.
     *
     * @return a
     *         <code>String</code> containing the
     *         balloon
     *         state, one of:
     *         <ul>
     *         <li><code>BALLOONHIDE</code></li>
     *         <li><code>BALLOONINSERT</code></li>
     *         <li><code>BALLOONDELETE</code></li>
     *         <li><code>BALLOONFORMAT</code></li>
     *         </ul>
     *         or <code>null</code> for any other mode
     */
    public String getBalloonCommand() {
        String balloonState = null;

        switch (document.getBalloonMode()) {
            case EditorSettings.BALLOON_HIDE:
                balloonState = "BALLOONHIDE";
                break;

            case EditorSettings.BALLOON_INSERT:
                balloonState = "BALLOONINSERT";
                break;

            case EditorSettings.BALLOON_DELETE:
                balloonState = "BALLOONDELETE";
                break;

            case EditorSettings.BALLOON_FORMAT:
                balloonState = "BALLOONFORMAT";
                break;
        }

        return balloonState;
    }

    /**
     * Sets the content filter that is passed to the diff engine.
     *
     * @param ignoreContentFilter new content filter
     */
    public void setIgnoreContentFilter(String ignoreContentFilter) {
        baseUrl = ignoreContentFilter;
    }

    /*
     * -------------------------------------------------------------------
     * Undo management
     * -------------------------------------------------------------------
     */
    /**
     * Returns the pending event of the undo history.
     *
     * @return the pending event
     */
    public Object getCurrentChange() {
        return document.getPendingEvent();
    }

    /**
     * Marks the specified range as inserted element (insert change mark).
     *
     * @param nodePos start value
     * @param lineLength range count for change marking
     */
    public void markInserted(int nodePos, int lineLength) {
        int pos = 0;
        int p = nodePos;
        int l = lineLength;
        int pos2 = p;
        int numNodes = -1;
        ItemGroup selection = null;
        String tag = model.getDiffType((StyledElement)
                model.getChar(p).getParent());

        // only ranges within a change element other than del are marked
        if (tag.equals("") || tag.equals("del")) {
            return;
        }

        boolean typesMatch = false;

        while (!typesMatch) {
            StyledElement firstNode = (StyledElement)
                    model.getChar(p).getParent();
            StyledElement currentNode;

            for (pos = p; pos <= (p + l); pos++) {
                pos2 = pos;
                currentNode = (StyledElement)
                        model.getChar(pos).getParent();

                numNodes++;

                if (!firstNode.equals(currentNode)) {
                    break;
                }
            }

            StyledElement paragraphElement;

            if (model.findCommonElement(p
                    , p + (numNodes - 1)) != null) {
                paragraphElement = (StyledElement) model.findCommonElement(p
                        , p + (numNodes - 1));
                document.getUndoHistory()
                        .withMerge()
                        .add(EditOps.createCommand(19
                                , 1
                                , document
                                , p, numNodes, paragraphElement));

                paragraphElement.getAttributes()
                        .setProperty("rodiff:insert"
                                , "true");
                paragraphElement.applyStyles
                        (
                                model.getDocumentTree().getIds(),
                                model.getDocumentTree().getNames(),
                                document
                        );
                Span[] spans = model.getCellRange(
                        p, numNodes);
                selection = new ItemGroup(p, numNodes, spans,
                        ItemGroup.INTERMEDIATE);
            } else {
                paragraphElement = new StyledElement
                        ("");
                selection = model.wrapInline(p, numNodes
                        , paragraphElement
                        , true);
                paragraphElement.applyStyles
                        (
                                model.getDocumentTree().getIds(),
                                model.getDocumentTree().getNames(),
                                document
                        );
            }

            l -= (pos2 - p);
            p = pos2;
            numNodes = -1;

            if (l <= 0) {
                typesMatch = true;
            }
        }

        selectionController.setDocumentFull(selection, true, false, false);
        document.getEditorView().repaintAll();
    }

    /**
     * Marks the specified range as deleted element (delete change mark).
     *
     * @param nodePos start value
     * @param lineLength range count for change marking
     * @param undoable set true if an undoable command should be created
     * @return the changed range, or null if <code>lineLength</code> is not
     *         positive
     */
    public ItemGroup markDeleted(int nodePos, int lineLength, boolean undoable) {
        if (lineLength <= 0) {
            return null;
        }

        int pos = 0;
        int p = nodePos;
        int l = lineLength;
        int pos2 = p;
        int numNodes = -1;
        StyledElement firstNode;
        StyledElement lastNode;
        ItemGroup selection = null;
        String tag1 = model.getDiffType((StyledElement)
                model.getChar(p).getParent());
        String tag2 = "";

        if (p > 0) {
            tag2 =
                    model.getDiffType((StyledElement) model.getChar
                            (p - 1).getParent());
        }

        boolean offsetElementsFlag = (tag1.equals("")) &&
                !tag2.equals("del") ? false : true;

        boolean split = false;
        boolean typesMatch = false;

        // repeat until the total number of lines has been processed
        while (!typesMatch) {
            firstNode = (StyledElement)
                    model.getChar(p).getParent();

            String firstNodeTag = firstNode.getTagName();

            // determine how many lines have the same element
            for (pos = p; pos <= (p + l); pos++) {
                pos2 = pos;
                lastNode = (StyledElement)
                        model.getChar(pos).getParent();
                String lastNodeTag = lastNode.getTagName();

                numNodes++;

                if (!firstNode.equals(lastNode)) {
                    // a del element continues into nodes that its parent
                    // contains
                    if ((firstNodeTag.equals("del")
                            &&
                            ((StyledElement) firstNode.getParent()).contains(lastNode))
                            ||
                            (((StyledElement) lastNode.getParent()).contains(firstNode)
                                    &&
                                    lastNodeTag.equals("del"))) {
                        if (numNodes > 1) {
                            split = true;
                        }
                        continue;
                    } else {
                        break;
                    }
                }
            }

            if ((!firstNodeTag.equals("del") || split)
                    && firstNode.getAttributes()
                    .getProperty("rodiff:delete") == null) {
                if (!firstNodeTag.equals("")
                        && firstNode.getAttributes()
                        .getProperty("rodiff:insert") == null) {
                    // check whether the element carries rodiff attributes
                    boolean hasFormattingAttributes = false;

                    if (!("".equals(firstNode.getTagName()))
                            &&
                            !("del".equals(firstNode.getTagName()))) {
                        for (Iterator it = firstNode.getAttributes()
                                .getMap()
                                .entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry me = (Map.Entry) it.next();

                            if (((String) me.getKey()).startsWith("rodiff:")) {
                                hasFormattingAttributes = true;

                                break;
                            }
                        }
                    } else {
                        hasFormattingAttributes = true;
                    }

                    boolean isParagraph = (firstNode instanceof StyledElement);
                    StyledElement paragraphElement;

                    if ((model.findCommonElement(p, p
                            + (numNodes - 1)) != null) && !split
                            && (!hasFormattingAttributes || isParagraph)) {
                        paragraphElement = (StyledElement) model.findCommonElement(p, p
                                + (numNodes - 1));
                        if (undoable) {
                            document.getUndoHistory()
                                    .withMerge()
                                    .add(EditOps.createCommand(19
                                            , 1, document
                                            , p, numNodes, paragraphElement));
                        }
                        if (hasFormattingAttributes && isParagraph) {
                            String newAttributes;
                            String oldAttributes;
                            if (null != (newAttributes = paragraphElement.getAttributes()
                                    .getProperty("rodiff:new-attributes"))) {
                                RodiffUtils.updateAttributeMap
                                        (newAttributes, paragraphElement.getAttributes()
                                                .getMap(), false);
                            }
                            if (null != (oldAttributes = paragraphElement.getAttributes()
                                    .getProperty("rodiff:old-attributes"))) {
                                RodiffUtils.updateAttributeMap
                                        (oldAttributes, paragraphElement.getAttributes()
                                                .getMap(), true);
                            }

                            paragraphElement.getAttributes()
                                    .remove("rodiff:old-attributes");
                            paragraphElement.getAttributes()
                                    .remove("rodiff:new-attributes");
                        } else {
                            paragraphElement.getAttributes()
                                    .setProperty("rodiff:delete",
                                            "true");
                        }

                        DocumentUtils
                                .applyStyleRecursive
                                        (paragraphElement,
                                                model.getDocumentTree().getIds(),
                                                model.getDocumentTree().getNames(),
                                                document
                                        );
                        Span[] spans = model.getCellRange(
                                p, numNodes);
                        selection = new ItemGroup(p, numNodes, spans,
                                ItemGroup.INTERMEDIATE);
                    } else {
                        paragraphElement = new StyledElement
                                ("del");
                        if (firstNodeTag.equals("del")) {
                            paragraphElement.getAttributes()
                                    .setProperty("rodiff:index",
                                            firstNode.getAttributes()
                                                    .getProperty
                                                            (
                                                                    "rodiff:index"
                                                            )
                                    );
                        }
                        if (undoable) {
                            Selectable command = EditOps
                                    .createCommand
                                            (
                                                    1
                                                    , 13
                                                    , document
                                                    , p, numNodes
                                                    , model.getTextAttributes(p)
                                            );
                            document.getUndoHistory()
                                    .add(command
                                    );
                        }

                        selection = model.wrapInline(p, numNodes,
                                paragraphElement,
                                true
                        );
                        paragraphElement.applyStyles
                                (
                                        model.getDocumentTree().getIds(),
                                        model.getDocumentTree().getNames(),
                                        document
                                );
                    }
                } else {
                    EditOps.DivCommand command = !undoable ? null
                            : (EditOps.DivCommand) EditOps.createCommand(4
                                    , EditOps.DivCommand.DELETE_FORWARD, document
                                    , p, numNodes, null);
                    selection = model.deleteChars(p, numNodes);
                    if (null != command) {
                        if (null != selection) {
                            document.getUndoHistory()
                                    .withMerge()
                                    .add(command);
                        }
                        command.setData((Object) null);
                    }
                    if (offsetElementsFlag) {
                        pos2 -= numNodes + 1;
                        p -= numNodes;
                    } else {
                        pos2 -= numNodes;
                        p -= numNodes;
                    }
                }
            }

            l -= (pos2 - p);
            p = pos2;
            numNodes = -1;

            split = false;

            if (l <= 0) {
                typesMatch = true;
            }
        }

        selectionController.setDocumentFull(
                        selection,
                        true, false, false
                );

        return selection;
    }

    /**
     * Inserts a line break at the given position with change marks: the rest
     * of the paragraph is marked as deleted and inserted again as a new,
     * inserted paragraph.
     *
     * @param offset position of the line break
     */
    public void insertTrackedLineBreak(int offset) {
        if (!isEditableRange(offset, 1, false)) {
            return;
        }
        Span paragraph = model.getCellAt(offset);
        int end = paragraph.getEnd() - 1;
        if (end > 0 && isParagraphBreak(end - 1)) {
            end--;
        }
        int length = end - offset;
        String content = model.editText(false, new Point(offset, length), 4L, false, null, null, null);
        UndoHistory history = document.getUndoHistory();
        int remaining = paragraph.getEnd() - offset - 1;
        Selectable command;
        if (0 < remaining) {
            command = EditOps.createCommand(3, 1, document, offset, remaining, null);
        } else {
            command = EditOps.createCommand(2, 2, document, offset, -1, null);
        }
        markDeleted(offset, length, false);
        try {
            end = paragraph.getEnd() - 1;
            if (end > 0 && isParagraphBreak(end - 1)) {
                end--;
            }
            insertFragment(end, 0, content, false, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HtmlElement previous = (HtmlElement) model.getCellAt(end).getParent();
        insertChar(end, 1, '\n', false);
        Span next = model.getCellAt(paragraph.getEnd());
        int start = next.getStart();
        StyledElement element = (StyledElement) next.getParent();
        if (element == previous) {
            Span before = model.getCellAt(--start);
            start = before.getStart();
            element = (StyledElement) before.getParent();
        }
        element.getAttributes().remove("rodiff:group");
        element.getAttributes().remove("rodiff:index");
        element.getAttributes().remove("rodiff:delete");
        element.getAttributes().remove("rodiff:insert");
        element.getAttributes().remove("rodiff:new-attributes");
        element.getAttributes().remove("rodiff:old-attributes");
        element.getAttributes().remove("rodiff:new-container");
        DocumentUtils.applyStyleRecursive(element, model.getDocumentTree().getIds(),
                model.getDocumentTree().getNames(), document);
        element.getAttributes().setProperty("rodiff:insert", "true");
        DocumentUtils.applyStyleRecursive(element, model.getDocumentTree().getIds(),
                model.getDocumentTree().getNames(), document);
        Span[] spans = model.getCellRange(start, length);
        int spanLength = 1;
        if (spans.length > 0) {
            spanLength = spans[0].getEnd() - spans[0].getStart();
        }
        ItemGroup group = new ItemGroup(start, spanLength, spans,
                ItemGroup.INTERMEDIATE);
        if (null != command) {
            command.setData((Object) null);
            history.withMerge().add(command);
        }
        document.getEditorView().setDocumentFull(group, true, false, false);
    }

    private boolean isParagraphBreak(int offset) {
        CharacterNode item = document.getContext().getChar(offset);
        return item instanceof CharNode && item.getParent() instanceof StyledElement;
    }

    /**
     * Inserts the given text with insert change marks. Each line feed starts a
     * new paragraph.
     *
     * @param offset insert position
     * @param content text to insert
     * @return the position after the inserted text
     */
    public int insertTrackedText(int offset, String content) {
        UndoHistory history = document.getUndoHistory();
        boolean grouping = history.isBatching();
        if (!grouping) {
            history.setBatching(true);
        }
        int pos = offset;
        if (content.indexOf("\n") != -1) {
            String[] lines = content.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                insertText(pos, line);
                markInserted(pos, line.length());
                pos += line.length();
                if (lines.length - i > 1) {
                    selection.setSelected(pos, true);
                    insertTrackedLineBreak(pos);
                    pos = model.getCellAt(pos).getEnd();
                } else {
                    moveCaretTo(pos);
                }
            }
        } else {
            insertText(pos, content);
            markInserted(pos, content.length());
            pos += content.length();
        }
        if (!grouping) {
            history.setBatching(false);
        }
        return pos;
    }

    public ISwingEditorApplet getApplet() {
        return document.getApplet();
    }

    /*
     * -------------------------------------------------------------------
     * Layout settings
     * -------------------------------------------------------------------
     */
    /**
     * Sets the text antialiasing value and stops using the default
     * antialiasing.
     *
     * @param caretState "true", "false" or anything else for the default
     */
    public void setTextRenderingHint(String caretState) {
        active = false;
        defaultFont = caretState;
    }

    /**
     * Sets antialias setting value for graphics activity.
     *
     * @param query "true", "false" or anything else for the default
     */
    public void setAntialiasing(String query) {
        antialiasing = query;
    }

    /**
     * Apply antialias setting of this editor to the specified graphics object.
     *
     * @param g2d out the antialias settings
     */
    public void applyAntialiasing(Graphics2D g2d) {
        if (active) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        } else if (antialiasing.equals("false")) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        } else if (antialiasing.equals("true")) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
    }

    /**
     * Apply text antialias setting of this editor to the specified graphics
     * object.
     *
     * @param g2d out the antialias settings
     */
    public void applyTextAntialiasing(Graphics2D g2d) {
        if (defaultFont.equals("false")) {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        } else if (defaultFont.equals("true")) {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        } else {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
        }
    }

    /**
     * Sets the name of the highlight color.
     *
     * @param color color name
     */
    public void setHighlightColor(String color) {
        this.highlightColor = color;
    }

    public void setFontSize(String size) {
        this.borderWidth = size;
    }

    /**
     * <p>
     * Returns the highlight color.
     * </p>
     *
     * @return the parsed highlight color, red if it cannot be parsed
     */
    public Color getHighlightColor() {
        Color result = ColorParser.parseColor(this.highlightColor);

        return (result != null) ? result : Color.red;
    }

    /**
     * <p>
     * Returns the parsed size value.
     * </p>
     *
     * @return the value, at most 20, or 1 if it cannot be parsed
     */
    public int getFontSize() {
        try {
            int val = (StyleImageUtil.parseBorderWidth(this.borderWidth));

            return (val > 20) ? 20 : val;
        } catch (Exception e) {
            return 1;
        }
    }

    /*
     * -------------------------------------------------------------------
     * Tracking handling
     * -------------------------------------------------------------------
     */

    /**
     * <p>
     * Enables or disables the document change tracking.
     * </p>
     *
     * @param state the on off value change tracking
     */
    public void setChangeTracking(boolean state) {
        document.setChangeTracking(state);
    }

    /**
     * Returns the table template map of the document.
     *
     * @return template map
     */
    public Map getAttributeMap() {
        return attributeHandler.buildTemplateListMap(document);
    }

    /**
     * Hands the configured table template URLs to the template manager and loads them against the
     * given base URL.
     */
    public void registerStyle(String baseUrl, List urls) {
        attributeHandler.setTemplateUrls(urls);
        attributeHandler.startLoading(baseUrl, this);
    }

    public TableTemplateManager getStyleStore() {
        return attributeHandler;
    }

    /** The name of the default spell checker; its language table holds the dictionary settings. */
    public String getDefaultLocaleName() {
        return document.getSpellEngineKey();
    }

    public void setDefaultLocaleName(String name) {
        document.setSpellEngineKey(name);
    }

    /**
     * Applies the given table template to the selected table, or to the table
     * at the caret if none is selected. An undo command is created.
     *
     * @param entry table template to apply
     */
    public void insertNewElement(TableTemplate entry) {
        TableGrid table;
        int offset;
        table = document.getModel().getDocumentNode(false);
        offset = getSelection().getOffset();

        if (table == null) {
            table = model.lookupRange(offset);
        }

        int nestings = DocumentUtils.countNestedTables(table);

        List params = new ArrayList();
        params.add(table);
        params.add(new Integer(nestings));

        document.getUndoHistory()
                .add(EditOps.createCommand(10
                        , EditOps.TableEditCommand.TABLE_PROPERTIES, document
                        , offset, 0, params));

        attributeHandler.applyTemplate(table, entry.getName(), null);
        DocumentUtils.removeAllChildren(table.getTableNode());
        DocumentUtils.applyStyleRecursive
                (
                        table.getTableNode(),
                        document.getContext().getDocumentTree().getIds(),
                        document.getContext().getDocumentTree().getNames(),
                        document
                );
        ItemGroup caret = new ItemGroup(table.getTopOffset(),
                table.getTableHeight(), table.getRowBounds(),
                ItemGroup.GROUP);
        applySelection(caret, offset, null);
    }

    /**
     * Reapplies the table template named by the class attribute to the
     * specified table.
     *
     * @param table working table object
     * @param beginAction true to update the selection afterwards
     */
    public void refreshElement(TableGrid table, boolean beginAction) {
        String key = table.getTableAttribute("class");
        // if style class is invalid, do not refresh
        if (attributeHandler.getTemplate(key) == null) {
            return;
        }
        if (beginAction) {
            updateElementClass(table, key, true);
        } else {
            updateElementClass(table, key, false);
        }
    }

    public void updateElementClass(TableGrid table, String styleName,
                                   boolean beginAction) {
        int offset = getSelection().getOffset();
        attributeHandler.applyTemplate(table, styleName, null);
        DocumentUtils.removeAllChildren(table.getTableNode());
        DocumentUtils.applyStyleRecursive
                (
                        table.getTableNode(),
                        document.getContext().getDocumentTree().getIds(),
                        document.getContext().getDocumentTree().getNames(),
                        document
                );
        ItemGroup selection = new ItemGroup(table.getTopOffset(),
                table.getTableHeight(), table.getRowBounds(),
                ItemGroup.GROUP);
        if (beginAction) {
            applySelection(selection, offset, null);
        }
    }

    /**
     * Sets the auto refresh attribute.
     *
     * @param state a boolean value for the attribute
     */
    public void setAutoRefresh(boolean state) {
        autoRefresh = state;
    }

    /**
     * Return the auto refresh attribute.
     *
     * @return boolean the auto refresh attribute
     */
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * <p>
     * Adds words to the spell check if it is enabled, and reloads the spell
     * check of a loaded document.
     * </p>
     *
     * @param styleSet an array of words that are not treated as spell errors
     * @param addAsNew to determine, if styleSet has to be added to existing or
     *        should replace existing.
     */
    public void applyStyles(String[] styleSet, boolean addAsNew) {
        if ((Boolean) document.getSpellOptions().get("ENABLED")) {
            document.addSpellWords(styleSet, addAsNew);
            if (isSpellCheckRunning()) {
                reloadSpellCheck(true
                        , getDocumentPath());
            }
        }
    }
    private String currentStylesheet = null;
//endregion

//region Utility inners
    public static class BlockContext {

        public TreeNode2 node;
        public TreeNode2 replacement;
        boolean wrapped;
        Selectable block;
        int depth;
        Point caretPoint;
        private static List CONTAINER_TAGS;

        String insertIntoBlock(String tagName, String newHtml, DocumentEditor editor) {
            String wrappedHtml;
            int offset;

            // Every test also assigns. node ends as the enclosing element named tagName and caretPoint
            // as the boundary items, so an early null return can leave these fields partly
            // updated. Returns null when the caret lies before the model's first offset, no node
            // or matching element is found, the element is not a StyledElement, or insertWithTags
            // gives null.
            if (editor.model.getFirstIndex() > (offset = editor.currentOffset()) ||
                    null == (node = editor.model.getChar(offset).getParent()) ||
                    null == (node = editor.resolveChildTag(tagName, (HtmlElement) node)) ||
                    !(node instanceof StyledElement) ||
                    null == (wrappedHtml = editor.wrapWithTags(newHtml, node, caretPoint = editor.computeSelectionBounds(offset, node, false, this), this))) {
                return null;
            }

            // y is clamped to the last item index; with 10 items, a y of 12 becomes 9.
            block = (EditOps.RowCommand) EditOps.createCommand(3, 1, editor.document, caretPoint.x, Math.min(caretPoint.y, editor.model.getSize() - 1), null);

            return wrappedHtml;
        }

        public TreeNode2 getTarget() {
            // The replacement goes with the deleted range, so the insert lands in the node that
            // holds it.
            return null != replacement ? replacement.getParent() : node;
        }

        static boolean isRowGroup(String tagName) {
            // Built on first use. Matching is case-sensitive, so "TR" is not a row group.
            if (null == ROW_TAGS) {
                ROW_TAGS = Arrays.asList(new String[]{"thead", "tbody", "tfoot", "tr"});
            }

            return ROW_TAGS.contains(tagName);
        }

        static boolean isNotTableOrList(String tagName) {
            if (null == CONTAINER_TAGS) {
                CONTAINER_TAGS = Arrays.asList(new String[]{"table", "ol", "ul"});
            }
            return !CONTAINER_TAGS.contains(tagName);
        }

        private static List ROW_TAGS;
    }

//region Markings

    public void clearMarkings() {
        HashMap map = document.getSpellOptions();
        // The options map must hold a Boolean under ENABLED, since a missing entry fails on
        // unboxing. When marking is disabled, nothing is cleared.
        boolean enabled = (Boolean) map.get("ENABLED");
        if (enabled) {
            // drop everything but the enabled flag
            map.clear();
            map.put("ENABLED", new Boolean(enabled));
            if (hasActiveMode()) {
                getEditorMode(true, isHtmlMode());
            }
        }
    }

    /** Whether a finder was set up for a view (getEditorMode records it). */
    private boolean hasActiveMode() {
        return null != finder;
    }

    /** Whether the view the finder was last set up for is the WYSIWYG view. */
    private boolean isHtmlMode() {
        return "wysiwyg".equals(text);
    }

    public void setMarkingEnabled(boolean enabled) {
        document.getSpellOptions().put("ENABLED", new Boolean(enabled));
    }

//endregion

//region Style Sheet
    public void setStylesheet(String styleSheet, boolean flag) {
        new CssHandler(document, document.getStylesheet()).parseByMode(styleSheet, (byte) 2);
        model.commitChanges();
        currentStylesheet = styleSheet;
        try {
            selectionController.setShowCaret(true);
            selection.clearSelection();
        } catch (Exception e1) {}
    }

    /**
     * The stylesheet text last applied by setStylesheet, or null.
     */
    public String getStylesheet() {
        return currentStylesheet;
    }
    private String searchText = "";
    private boolean pending;

    /**
     * Sets the text of the find as a search in the given direction had left it (forward: the next
     * findNext goes on from there, findPrevious starts over).
     */
    public void setSearchText(String text, boolean forward) {
        searchText = text;
        pending = forward;
    }

    public boolean findNext(String text, boolean caseMatter, boolean wholeWord, boolean wrap, boolean wysiwyg) {
        // pending is true after a forward search. New text or a switch from a backward search
        // drops the finder and starts over.
        if (!searchText.equals(text) || !pending) {
            finder = null;
            searchText = text;
            pending = true;
        }
        boolean endOfDocument = getEditorMode(false, wysiwyg).findNext(text, caseMatter, wholeWord, wrap);
        if (!endOfDocument) {
            finder.reset();
            // end of document from caret reached
        }
        return endOfDocument;
    }

    public boolean findPrevious(String text, boolean caseMatter, boolean wholeWord, boolean wrap, boolean wysiwyg) {
        // pending is false after a backward search. New text or a switch from a forward search
        // restarts.
        if (!searchText.equals(text) || pending) {
            finder = null;
            searchText = text;
            pending = false;
        }
        boolean endOfDocument = getEditorMode(false, wysiwyg).findPrevious(text, caseMatter, wholeWord, wrap);
        if (!endOfDocument) {
            finder.reset();
        }
        return endOfDocument;
    }

    public int replaceMatches(String searchText, String replacement, boolean wrap, boolean caseSensitive, boolean selection, boolean find) {
        return getEditorMode(false, find).replaceAll(searchText, replacement, wrap, caseSensitive, selection);
    }

    /**
     * In plain mode the current selection is replaced. In HTML mode text is replaced only when the
     * caret state is modified, covering offset to anchor; otherwise false is returned.
     */
    public boolean typeText(String text, boolean html) {
        CaretState state = getSelection();
        boolean replaced = false;
        if (!html) {
            SourceTextSearcher searcher = (SourceTextSearcher) getEditorMode(false, html);
            replaced = searcher.replaceSelection(text);

        } else if (state.isModified()) {
            replaced = true;
            String existingText = getTextRange(state.getOffset(), state.getLineIndex());
            ((TextSearcher) getEditorMode(false, html)).replaceAt(existingText, text, state.getOffset());

        }
        return replaced;
    }

    public void applyStyle(String style) throws Exception {
        applyStyleFragment(style);
    }

    public int[] getSpanRange(int caret, int anchor) {
        if (!document.isInitialized()) {
            return null;
        }
        return DocumentUtils.SelectionRange.findSelectionRange(caret, anchor, model);
    }

    public int[] trimWhitespaceRange(int caret, int anchor) throws Exception {
        int[] range;
        if ((range = getSpanRange(caret, anchor)) == null) {
            return null;
        }

        int index = range[0];
        // The end becomes inclusive here.
        int lastIndex = range[1] - 1;

        // skip edit surfaces at both ends of the range
        while (index < lastIndex && model.getChar(index) instanceof EditSurface) {
            index++;

        }
        // Example: range [3, 8) with surfaces at 3 and 7 gives {4, 6}. An all-surface range [3, 6)
        // gives {5, 4}, with start past end.
        while (lastIndex >= index && model.getChar(lastIndex) instanceof EditSurface) {
            lastIndex--;

        }
        return new int[]{index, lastIndex};
    }

    public void setTrackChanges2(boolean track) {
        document.setChangeTracking(track);
    }

    public boolean isListItemAt(int position, boolean parent) {
        HtmlElement element = (HtmlElement) model.getChar(position).getParent();
        HtmlElement container = element.findAncestor("li", null, true, element.findAncestor("tr", null, true, null));

        if (container != null) {
            if (!parent) {
                return true;

            }
            TreeNode2 containerParent = container.findAncestor(null, Span.LIST_TAGS, false, null);
            TreeNode2 containerSibling;
            containerSibling = container.findAncestor("li", null, true, null);
            return containerSibling != containerParent.getParent();
        }
        return false;
    }

    public boolean isListRange(int offset, int length) {
        Span range;
        // Steps span by span and also covers the offset at offset + length itself.
        for (int position = offset; position <= offset + length; position = range.getEnd()) {
            range = model.getCellAt(position);
            HtmlElement node = (HtmlElement) range.getParent();
            HtmlElement container;
            if ((container = node.findAncestor(null, Span.LIST_AND_CELL_TAGS, true, null)) != null &&
                    (container.getTagName().equalsIgnoreCase("ol") || container.getTagName().equalsIgnoreCase("ul"))) {
                // A list inside a container ancestor makes the whole range fail.
                if (container.findAncestor(null, Span.LIST_TAGS, false, null) != null) {
                    return false;

                }
                int startOfNode = DocumentUtils.findPreviousOffset(container, position, model);
                int firstOfNext = DocumentUtils.findNextOffset(container, position, model);

                // The whole list must lie within offset to offset + length.
                if (startOfNode < offset || firstOfNext > offset + length) {
                    return false;

                }
                int nextOffset = firstOfNext + 1;
            }
        }
        return true;
    }

    public boolean hasSpanAtCaret() {
        int offset = getSelection().getOffset();
        return (getSelection()).isModified() ||
                ((HtmlElement) model.getChar(offset).getParent()).findAncestor("span", null, true, null) != null;
    }

    public boolean splitParagraph(int anchor, int index) {
        if (!insertAt(anchor, index, false)) {
            return false;

        }
        if (overlay == null) {
            overlay = new BlockEnclosure(model);

        }
        // The end is read before enclose runs, so the recorded edit uses the offset as it was
        // before the enclosure.
        int enclosingEnd = overlay.getEnclosingEnd(anchor);
        UndoHistory undoHistory = document.getUndoHistory();
        Selectable textState = EditOps.createCommand(2, 2, document, enclosingEnd - 1, 1, "\n");

        ItemGroup enclosure = overlay.enclose(anchor);

        // When nothing is enclosed, no undo entry is added, yet true is still returned because the
        // insert succeeded.
        if (enclosure != null) {
            textState.setData((Object) null);
            undoHistory.add(textState);
            selectionController.setDocumentFull(enclosure, true, false, false);
            ScrollControl painter = selectionController.getCaretPainter();
            if (painter != null) {
                painter.setVisible(true);
            }

            selection.setAnchor(enclosure.getIndex());
            selectionController.setDocumentFull(enclosure, false, true, true);

            if (painter != null) {
                painter.update();
            }
        }
        return true;
    }

    public boolean containsParagraph(int offset, int length) {
        if (overlay == null) {
            overlay = new BlockEnclosure(model);
        }
        return overlay.isEnclosed(offset, length);
    }

    public com.dallator.eop.bean.tabs.HtmlEditorScrollPane getFontSettings() {
        return document.getScrollPane();
    }

    /** The colour scheme the bean's colour properties read and write. */
    public ColorScheme getDisplaySettings() {
        return document.getColorScheme();
    }

    public String getDefaultTemplate() {
        return document.getTemplate();
    }

    public boolean isRepaintEnabled() {
        return document.isRefreshEnabled();
    }

    public void setRepaintEnabled(boolean enabled) {
        document.setRefreshEnabled(enabled);
    }

    public void setReady(boolean ready) {
        document.setInitialized(ready);
    }

    public void setFontSettings(com.dallator.eop.bean.tabs.HtmlEditorScrollPane panel) {
        document.setScrollPane(panel);
    }

    public boolean areTemplatesLoaded() {
            return attributeHandler.isEnabled();
    }

//endregion

//region autoregisters

    public void register(String name, List list) {
        document.putAttribute(name, this);
    }

    public void registerAll(List list) {
        document.registerAll(list);
    }

//endregion

//region public Procedures

    public String getTitle3() {
        return document.getSpellDictionary();

    }

    public void setTitle2(String title) {
        document.setSpellDictionary(title);
    }

//endregion

//region Utilities
    public void putOptions(String appletKey, HashMap languageTable) {
        document.putLanguageTable(appletKey, languageTable);
    }

    public HashMap getOptions(String appletKey) {
        return document.getLanguageTable(appletKey);
    }

//endregion

//region Listeners
    public void addListener(com.dallator.eop.bean.BeanNotificationListener l) {
        if (null != l) {
            if (changes == null) {
                changes = new Vector();
            }
            // Null and duplicate listeners are ignored. The Vector is created on the first add.
            if (!changes.contains(l)) {
                changes.add(l);

            }
        }
    }

    public void removeListener(com.dallator.eop.bean.BeanNotificationListener l) {
        if (null != l && changes != null) {
            changes.remove(l);
        }
    }

//endregion

//region Settings
    public void setDocumentOption(String name, String value) {
        document.getStreamOpener().setOption(name, value);

    }

//endregion

//region Style Sheet

    public void setDefaultFont(String stylesheet) {

        String[] fontFamilies = document.getFontRegistry().getAvailableFamilies();

        // The argument is a comma-separated list of family names, tried in order.
        String[] requestedFonts = stylesheet.split(",");

        String selectedFont = "Serif";

        for (int i = 0; i < requestedFonts.length; i++) {

            // Only an untrimmed "Serif" entry ends the scan and keeps Serif. Other names are
            // compared trimmed, so " Serif" is looked up as an installed family.
            if (requestedFonts[i].equals("Serif")) {
                break;

            }
            for (int j = 0; j < fontFamilies.length; j++) {

                if (fontFamilies[j].equals(requestedFonts[i].trim())) {
                    selectedFont = fontFamilies[j];
                    break;

                }
                // Choose a safe default font
                if (fontFamilies[j].equals("Times New Roman"))
                    selectedFont = fontFamilies[j];

            }

            // Any pick other than Serif ends the outer loop, including the Times New Roman
            // fallback met while scanning. Later requested names are then not tried.
            if (!(selectedFont).equals("Serif")) {
                break;
            }
        }

        setStylesheet("body{font-family:" + selectedFont + "}", true);
    }

//endregion

//region Utilities

    public StreamOpener getSpellOptionsStream() {
        return document.getStreamOpener();
    }

    public boolean isReadOnly2() {
        return document.isReadOnly();
    }

    public UndoHistory getUndoHistory() {
        return document.getUndoHistory();
    }

//endregion
    private static class DtdHtmlWriter {
        private static final String INDENT = "    ";
        private static final String NEWLINE = "\n";
        private static final String DEFAULT_FOOTER = "</body>\n</html>";
        private static final String DEFAULT_HEADER =
              "<html>\n" +
              "    <head>\n" +
              "        <title></title>\n" +
              "    </head>\n" +
              "    <body>\n";
        private static final List EMPTY_CHILDREN = Collections.EMPTY_LIST;

        /**
         * Returns the default header if no writer is given, else the writer's header.
         * @param w The DtdHtmlWriter the header is returned from
         * @return The default header if the writer is null, else the writer's header
         */
        static String headerOf(DtdHtmlWriter w) {
            if (null == w) return DEFAULT_HEADER;
            
            return w.header;
        }
        
        
        /**
         * Returns the default footer if no writer is given, else the writer's footer.
         * @param w The DtdHtmlWriter the footer is returned from
         * @return The default footer if the writer is null, else the writer's footer
         */
        static String footerOf(DtdHtmlWriter w) {
            if (null == w) return DEFAULT_FOOTER;
            
            return w.footer;
        }
        
        private final String header;
        private final String footer;

        private HashMap childCache = new HashMap();
        private StringBuffer buffer = new StringBuffer();
        private DTD dtd;

        /**
         * Returns null when g is not a DTD or construction throws; headerOf and footerOf then
         * supply the defaults.
         */
        static DtdHtmlWriter create(Object g, DocumentEditor editor) {
            DtdHtmlWriter writer = null;

            try {
                if (null != g && g instanceof DTD) {
                    writer = new DtdHtmlWriter((DTD) g, editor);
                }
            } catch (Exception t1) {
                t1.printStackTrace();
            }
            return writer;
        }
        
        DtdHtmlWriter(DTD g, DocumentEditor editor) {
            dtd = g;
            CharSequence[] root = new CharSequence[] { buffer, null };
            com.wutka.dtd.DTDElement rootTag;
            rootTag = null != g.rootElement ? g.rootElement : (com.wutka.dtd.DTDElement)g.elements.get("html");
            int of1;
            int of2;
            String template = editor.getDefaultTemplate();
            // Both offsets must be positive, otherwise the default header and footer are used. The
            // header keeps the template text before the body start, trimmed, plus a newline. The
            // footer starts one character past bodyEnd.
            if (null != template && 0 < (of1 = com.dallator.eop.editor.util.LineEndings.findBodyStart(template)) && 0 < (of2 = 1 + com.dallator.eop.editor.util.LineEndings.findBodyEnd(template))) {
                header = template.substring(0, of1).trim() + NEWLINE;
                footer = template.substring(of2);
            } else {
                footer = DEFAULT_FOOTER;
                header = DEFAULT_HEADER;
            }
        }

        private StringBuffer closeTag(ArrayList tags, String indent) {
            int size = tags.size() - 1;
            if (0 <= size) {
                if (null != indent) {
                    // Appends one indent per tag still open after the pop. For example, three open
                    // tags give two indents before the third one's closing tag. An empty stack
                    // appends nothing and only returns the buffer.
                    for (int i = size; 0 < i--; ) buffer.append(indent);
                }
                com.wutka.dtd.DTDElement element = (com.wutka.dtd.DTDElement)tags.remove(size);
                buffer.append("</").append(element.name).append('>');
            }
            return buffer;
        }

        private boolean writeElement(String rootName, com.wutka.dtd.DTDElement element, CharSequence[] root, ArrayList tags, DocumentEditor editor) {
            java.util.List children;

            for (int i = tags.size(); 0 < i--; ) {
                buffer.append(INDENT);
            }
            
            buffer.append('<').append(element.name);
            writeAttributes(element, buffer,editor);

            // Splits the output at the root element. The text up to and including the root's
            // opening tag is frozen into root[0] as a String. A new buffer becomes root[1] and
            // receives the root's closing tag, and all later appends go there. This happens at
            // most once per writer, because root[0] is no longer the live buffer afterward.
            if (rootName.equals(element.name) && buffer == root[0]) {
                buffer.append('>').append(NEWLINE);
                tags.add(element);
                root[0] = root[0].toString();
                root[1] = buffer = new StringBuffer();
                closeTag(tags, null).append(NEWLINE);
            } else {
                if (element.getContent() instanceof com.wutka.dtd.DTDEmpty) {
                    buffer.append(" />").append(NEWLINE);

                } else {
                    String t2;
                    // The element is opened and closed on one line when its content fails these
                    // type checks or yields no child names. Only otherwise are the children
                    // written on lines of their own.
                    if (!com.wutka.dtd.DTDCardinal.ONEMANY.name.equals(t2 = ((com.wutka.dtd.DTDContainer)element.getContent()).getCardinal().name) &&
                            !com.wutka.dtd.DTDCardinal.NONE.name.equals(t2) ||
                            !(element.getContent() instanceof com.wutka.dtd.DTDChoice) && !(element.getContent() instanceof com.wutka.dtd.DTDSequence) ||
                            null == (children = childNames(element)) || 0 >= children.size()) {
                        buffer.append('>');
                        tags.add(element);
                        closeTag(tags, null).append(NEWLINE);
                    } else {
                        buffer.append('>').append(NEWLINE);
                        tags.add(element);

                        // Each child name is looked up in the DTD and written one level deeper,
                        // since tags now holds this element. The closing tag then gets indents for
                        // the remaining ancestors.
                        for (int i = 0; children.size() > i; ++i) {
                            writeElement(rootName, (com.wutka.dtd.DTDElement)dtd.elements.get(children.get(i)), root, tags, editor);
                        }
                        closeTag(tags, INDENT).append(NEWLINE);
                    }
                }
            }
            return true;
        }

        private static StringBuffer writeAttributes(com.wutka.dtd.DTDElement e, StringBuffer b, DocumentEditor editor) {
            if (e == null) {
                return b;
            }
            java.util.Hashtable declared = e.attributes;
            if (declared == null) {
                return b;
            }
            Enumeration names = declared.keys();
            com.wutka.dtd.DTDAttribute attribute = null;
            String value = null;
            String name = null;
            Map<String, String> attrs = null;
            while (names.hasMoreElements()) {
                name = (String)names.nextElement();
                attribute = e.getAttribute(name);
                if (attribute.getDecl().equals(com.wutka.dtd.DTDDecl.REQUIRED)) {
                    Object type = attribute.getType();
                    if (type instanceof com.wutka.dtd.DTDEnumeration) {
                        value = ((com.wutka.dtd.DTDEnumeration)type).getItem(0);
                    } else {
                        if (null == (value = attribute.defaultValue)) value = "default";
                    }
                    // A LinkedHashMap keeps the Hashtable's enumeration order, whatever that order
                    // is.
                    if (null == attrs) attrs = new LinkedHashMap<String, String>();
                    attrs.put(name, value);
                }
            }
            // attrs stays null when no attribute qualified, so the writer is only called for at
            // least one attribute.
            if (null != attrs) com.dallator.eop.editor.html.AttributeWriter.writeAttributes(attrs, b, true, editor.document);
            return b;
        }


        private List childNames(com.wutka.dtd.DTDElement tag) {
            List childNames = (ArrayList)childCache.get(tag);

            if (null == childNames) {
                ArrayList names;
                ContentParticle content;
                // A tag without names is cached as the shared EMPTY_CHILDREN, so the particle tree
                // is not rebuilt on the next lookup. That shared list must not be modified.
                if (null != (content = ContentParticle.forNode(tag.getContent(), null, false)) && 0 < content.collectNames(names = new ArrayList()).size()) {
                    childNames = names;
                    childCache.put(tag, childNames);
                } else {
                    childCache.put(tag, childNames = EMPTY_CHILDREN);
                }
            }
            return childNames;
        }

        private static class ContentParticle {
            private final com.wutka.dtd.DTDItem element;
            private final com.wutka.dtd.DTDCardinal particleType;
            private final ContentParticle parent;
            private final List children;
            private int count;

            ArrayList collectNames(ArrayList names) {
                if (null != children) {
                    boolean firstChild = true;

                    for (ContentParticle child : (List<ContentParticle>)children) {
                        if (com.wutka.dtd.DTDCardinal.NONE.name.equalsIgnoreCase(child.particleType.name) || com.wutka.dtd.DTDCardinal.ONEMANY.name.equalsIgnoreCase(child.particleType.name)) {
                            if (child.element instanceof com.wutka.dtd.DTDContainer) {
                                child.collectNames(names);
                            } else if (child.element instanceof com.wutka.dtd.DTDName) {
                                names.add(((com.wutka.dtd.DTDName)child.element).getValue());
                            }
                        }
                        if (firstChild) {
                            // When the element is of the repeat kind, collection stops after the
                            // first child, so only one kept alternative contributes names.
                            if (element instanceof com.wutka.dtd.DTDChoice) return names;
                            firstChild = false;
                        }
                    }
                }
                return names;
            }

            static ContentParticle forNode(com.wutka.dtd.DTDItem child, ContentParticle parent, boolean render) {
                com.wutka.dtd.DTDCardinal type;

                // Returns null for a missing node or type; callers skip such children.
                if (null != child && null != (type = child.getCardinal()) && (render || com.wutka.dtd.DTDCardinal.NONE.name.equalsIgnoreCase(type.name) || com.wutka.dtd.DTDCardinal.ONEMANY.name.equalsIgnoreCase(type.name))) {
                    return new ContentParticle(child, parent);
                }
                return null;
            }

            private ContentParticle(com.wutka.dtd.DTDItem child, ContentParticle parent) {
                this.parent = parent;
                element = child;
                particleType = child.getCardinal();

                ContentParticle alternative = null;
                ArrayList matches = null;
                boolean repeat = child instanceof com.wutka.dtd.DTDChoice;
                if (repeat || child instanceof com.wutka.dtd.DTDSequence) {
                    com.wutka.dtd.DTDItem[] children;
                    children = ((com.wutka.dtd.DTDContainer)child).getItems();
                    for (int i = 0; children.length > i; ++i) {
                        ContentParticle check;
                        // With repeat set, render is true, so every child that has a type is
                        // accepted. Otherwise forNode only accepts children of the two compared
                        // particle types.
                        if (null != (check = forNode(children[i], this, repeat))) {
                            if (null == matches) {
                                matches = new ArrayList();
                            }
                            if (!repeat) {
                                // Here the counts of all accepted children add up, so three single
                                // names give count 3.
                                count += check.count;

                            } else {
                                // for a choice keep only the alternatives with the fewest required names
                                if (check.isBetterThan(alternative)) {
                                    matches.clear();
                                    alternative = check;
                                    count = check.count;

                                } else if (alternative.isBetterThan(check)) {
                                    continue;
                                }
                            }
                            matches.add(check);
                        }
                    }
                } else if (com.wutka.dtd.DTDCardinal.NONE.name.equalsIgnoreCase(particleType.name) || com.wutka.dtd.DTDCardinal.ONEMANY.name.equalsIgnoreCase(particleType.name)) {
                    ++count;
                }

                // Stored as null rather than an empty list, which collectNames tests before
                // looping.
                this.children = null != matches && 0 < matches.size()? matches : null;
            }

            private boolean isBetterThan(ContentParticle other) {
                // A null rival always loses, so the first candidate is always taken. Equal counts
                // are better in neither direction, which keeps ties side by side.
                if (null == other) {
                    return true;
                }
                return count < other.count;
            }
        }
    }

    // ================================================================
    // Called by the command dispatcher (002 bean/EditorActionHandler)
    // ================================================================

    /** The element lies in read-only content: its own or an enclosing element's read-only flag. */
    public boolean isProtected(TreeNode2 element) {
        return element instanceof HtmlElement && ((HtmlElement) element).isReadOnlyContent();
    }

    /**
     * The paragraph at the position may be indented, or, when decreasing, still has indent to
     * remove (its own left inset or an enclosing blockquote, which the outdent takes out); the model
     * refuses both where the range may not be changed.
     */
    public boolean canChangeIndent(int position, boolean increase) {
        return canInsertAt(position, 0) && (increase || 0 < model.getCellAt(position).getIndent()
                || null != ((HtmlElement) model.getCellAt(position).getParent()).findAncestor("blockquote"));
    }

    /** The document holds read-only (locked) elements at all: an element carries the read-only flag. */
    /** Attribute editing is restricted while the document holds read-only blocks. */
    public boolean isAccessRestricted() {
        return hasLockedBlocks();
    }

    public Object getAccessContext() {
        return this;
    }

    public boolean hasLockedBlocks() {
        return hasReadOnlyElement(model.getDocumentTree().getRoot());
    }

    private static boolean hasReadOnlyElement(TreeNode2 node) {
        if (node instanceof HtmlElement && ((HtmlElement) node).isReadOnly()) {
            return true;
        }
        if (null != node && node.hasChildren()) {
            for (Enumeration children = node.children(); children.hasMoreElements();) {
                Object child = children.nextElement();
                if (child instanceof TreeNode2 && hasReadOnlyElement((TreeNode2) child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The element at the position, or one enclosing it, is read-only. */
    public boolean isBlockLocked(int position) {
        TreeNode2 element = model.getChar(position).getParent();
        return element instanceof HtmlElement && ((HtmlElement) element).isLocked();
    }

    /**
     * The element of the first text character in the range (the character at start when the range
     * is empty), or null when the range holds only objects such as images and rules.
     */
    public TreeNode2 getTextElement(int start, int end) {
        for (int pos = start; pos < Math.max(end, start + 1) && pos < model.getSize(); pos++) {
            CharacterNode node = model.getChar(pos);
            if (NodeKind.TEXT == node.getNodeKind()) {
                return node.getParent();
            }
        }
        return null;
    }

    /** Selects the whole document (the view's selection model does it). */
    public void selectAll() {
        ((EditorView2.InputHandler) selection).selectAll();
    }

    /**
     * Undoes one step (the dispatcher's UNDO command); afterwards the caret can stand behind the
     * last character.
     */
    public boolean needsUndoCaretFix() {
        undo(1);
        return selection.getFlags() >= model.getSize();
    }

    /** Redoes one step (the REDO command); afterwards the caret can stand before the first character. */
    public boolean needsRedoCaretFix() {
        redo(1);
        return selection.getFlags() < model.getFirstIndex();
    }

    public void moveCaretBack(int count) {
        setCaretPosition(selection.getFlags() - count);
    }

    public void moveCaretForward(int count) {
        setCaretPosition(selection.getFlags() + count);
    }

    /** Change notifications of the document are switched off (the view's notify flag). */
    public boolean isChangeEventsIgnored() {
        return !document.isNotifyEnabled();
    }

    public void setChangeEventsIgnored(boolean ignored) {
        document.setNotifyEnabled(!ignored);
    }

    /** Changes the case of the range: mode 1 lower, 2 upper, 3 title, 4 toggle case. */
    public void setList(int start, int end, int mode) {
        if (model.changeWordCase(start, end - start, mode)) {
            applySelection(new ItemGroup(start, end - start, model.getCellRange(start, end - start), ItemGroup.INTERMEDIATE), -1, null);
        }
    }

    /** The URL relative to the document's base URL; unchanged when either is no URL. */
    public String convertUrl(String href) {
        try {
            return UrlResolver.relativeUrl(new URL(getBaseUrl()), new URL(href));
        } catch (Exception ex) {
            return href;
        }
    }

    /** The width of the table at the position becomes a percentage of the available width. */
    public void convertTableWidthToRelative(int flags) {
        applySelection(model.lookupRange(flags).formatColumnWidths(true), -1, null);
    }

    /** In diff mode a table is not removed but marked deleted, so its deletion shows as a change. */
    public void markTableDeleted(int flags) {
        TableGrid table = model.lookupRange(flags);
        markDeleted(table.getTopOffset(), table.getTableHeight(), true);
    }

    /** The attributes of all cells of the current table, each with whether every cell has it. */
    public Hashtable getTableCellAttributes() {
        TableGrid documentRoot = document.getModel().getDocumentNode(false);
        if (null == documentRoot) {
            documentRoot = model.lookupRange(selection.getOffset());
        }
        return model.getAttributes(documentRoot);
    }

    /** The attributes of the horizontal rule at the position (setRuleAttributes sets them). */
    public Hashtable getRuleAttributes(int index) {
        return model.getAttributesAt(index);
    }

    /** Removes the style information of the characters from start to end (the CLEAN command). */
    public void cleanMarkup(int start, int end) {
        // An empty selection model means selected table cells: one undo command covers the table.
        if (!selection.isEmpty()) {
            ItemGroup[] groups = model.removeFormatting(start, end - start, true);
            if (null != groups) {
                applySelection(groups[0], -1, null);
            }
            return;
        }
        TableGrid table = selection.getDocumentNode(false);
        document.getUndoHistory().add(EditOps.createCommand(7, 0, document, table.getTopOffset(), table.getTableHeight(), null));
        ArrayList lines = selection.getLines();
        for (int i = 0; i < lines.size(); i++) {
            Point cell = getCellLocation(selection.getFlags(), (Point) lines.get(i));
            ItemGroup[] groups = null == cell ? null : model.removeFormatting(cell.x, cell.y - cell.x, false);
            if (null != groups) {
                selectionController.setDocumentFull(groups[0], true, false, false);
            }
        }
        selectionController.setDocumentFull(null, false, true, true);
        selection.clearSelection();
    }

    /** A plug-in is installed when a plug-in action of the actions configuration carries its name. */
    public boolean isInstalled(String name) {
        Object[] keys = document.getActionMap().allKeys();
        for (int i = 0; null != keys && i < keys.length; i++) {
            Action action = findAction(keys[i]);
            if (null != action && "PLUGINACTION".equals(action.getValue("ACTIONTYPE")) && name.equals(action.getValue(Action.NAME))) {
                return true;
            }
        }
        return false;
    }

    /** A "*.name" rule at a collapsed caret: the paragraph at the caret takes the class. */
    public void applyDefaultStyle(String rule) {
        applyStyle(selection.getOffset(), 0, rule);
    }

    /** After the tree view changed the attributes of the element at the caret, its styles are applied again. */
    public void updateSelectedNode() {
        TreeNode2 element = model.getChar(selection.getFlags()).getParent();
        if (element instanceof HtmlElement) {
            DocumentUtils.applyStyleRecursive((HtmlElement) element, model.getDocumentTree().getIds(),
                    model.getDocumentTree().getNames(), document);
        }
        refreshView();
    }
}
