package com.dallator.eop.editor;

import com.dallator.eop.editor.errors.EditorException;
import com.dallator.eop.editor.license.LicenseInfo;
import com.dallator.eop.editor.license.LicenseParser;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.Span;
import com.dallator.eop.editor.view.DocumentRenderer;
import com.dallator.eop.editor.view.TableRenderer;
import com.dallator.eop.editor.util.ClipboardHandler;
import java.util.ArrayDeque;
import com.dallator.eop.editor.util.OrderedHashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import com.dallator.eop.editor.document.DiffTracker;
import com.dallator.eop.editor.document.CharacterStyle;
import com.dallator.eop.editor.document.DocumentUtils;
import com.dallator.eop.editor.document.HtmlTags;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.HorizontalRuleElement;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.CharNode;
import com.dallator.eop.editor.document.EditorIcons;
import com.dallator.eop.editor.document.diff.TrackedChangeEvent;
import com.dallator.eop.editor.document.diff.TrackedChangeListener;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.ElementItem;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.view.DashedLinePainter;
import com.dallator.eop.editor.view.ResizeEvent;
import com.dallator.eop.editor.view.ViewListener;
import com.dallator.eop.editor.document.PageSettings;
import com.dallator.eop.editor.view.LineSpan;
import com.dallator.eop.editor.layout.SelectionTool;
import com.dallator.eop.editor.html.HtmlTokenizer;
import java.util.TreeMap;
import com.dallator.eop.editor.util.FontNames;
import com.dallator.eop.editor.util.WordRangeUtil;
import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.MouseAdapter;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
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
import java.util.StringTokenizer;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The EditorView2 is the main editor component.
 */
public class EditorView2 extends JComponent implements Accessible, EditorView, MouseWheelListener {

  /**
   * The watermark character.
   */
  private String evalMarker = "*";

  /**
   * The evaluation watermark message.
   */
  private String evalMessage = "Evaluation Version * NOT FOR PRODUCTIVE USE!";

  /**
   * The border width.
   */
  private final int borderWidth = 2;

  private final int scrollDelay = 1500 + 1000;

  /**
   * The font name.
   */
  private final String fontName = "SansSerif";

  /**
   * The font style.
   */
  private final int fontStyle = Font.BOLD;

  private final int defaultSize = 32;

  private final int maxLineCount = 6;

  /**
   * The highlight color.
   */
  private final Color highlightColor = new Color(255, 200, 200);

  private boolean selectionChanged = false;

  protected Dimension minSize = new Dimension();
  protected Dimension maxSize = new Dimension();
  private int pressCount = 0;
  int caretOffset = 0;
  /**
   * Pages whose change notification is deferred.
   */
  private final ArrayDeque pageQueue = new ArrayDeque();

  private int lastX;

  private int anchorOffset = Integer.MAX_VALUE;

  boolean lineNumbersVisible = false;

  TooltipHandler mouseHandler = null;

  ElementPainter activeDrag = null;

  int selectedIndex = -1;

  DashedLinePainter dashedLinePainter = null;

  boolean autoScroll = true;

  boolean readOnly = false;
  /**
   * The mouse listener used for mouse navigation.
   */
  MouseListener scrollMouseListener = null;

  boolean editable = true;

  boolean animated = false;

  public final boolean allowsDrop = false;

  protected final int alignTop = 0;

  protected final int scrollStep = 1;

  protected boolean modified = false;

  protected KeyHandler[] keyActions = {new EnterKeyHandler(), new AccessibleEditorPanel()};

  protected int activeMode = alignTop;

  InputHandler selection = null;
  /**
   * A list of KeyListeners.
   */
  private Vector keyListeners;
  /**
   * A list of MouseListeners.
   */
  private Vector mouseListeners;
  /**
   * A list of MouseMotionListeners.
   */
  private Vector motionListeners;
  /**
   * A list of PropertyProvider listeners.
   */
  private Vector actionListeners;
  /**
   * A list of WheelListeners.
   */
  private Vector errorRanges;
  /**
   * A list of ChangeListeners.
   */
  private Vector selectionListeners;

  private Vector changeListeners;

  protected EditorSettings controller = null;

  protected boolean dirty = false;

  protected boolean active = true;

  protected DocumentCanvas canvas = null;

  protected final int scrollOrigin = 0;

  protected Insets margins = null;

  protected final int thumbMode = 1;

  protected DocumentRenderer renderer = null;

  protected DocumentContext document = null;

  protected InputHandler inputHandler = null;

  protected ScrollControl activeTool = null;

  protected Image textBuffer = null;

  protected Image backBuffer2 = null;

  protected Image rightGutterBuffer = null;

  private Image offscreenImage = null;

  private Image demoImage = null;

  BackgroundThread repaintThread;

  private boolean backupStale = false;

  private boolean closing = false;

  private boolean ready = false;
  /**
   * The visible rectangle.
   */
  protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

  protected KeyInputHandler accessHelper = new KeyInputHandler();

  protected JScrollBar scrollBar = null;
  /**
   * The default height.
   */
  protected int defaultHeight = 102;

  private ResizeHandler resizeListener = null;

  private long lastScrollTime = -1;

  private long lastEventTime = 0;

  private boolean inCustomTag = false;

  boolean relayoutStarted = false;

  /**
   * Creates a new editor view.
   *
   * @throws Exception unexpected exception.
   */
  public EditorView2() throws Exception {
    this(false);
  }

  /**
   * Creates a new editor view.
   *
   * @throws Exception unexpected exception.
   */
  public EditorView2(boolean useGlobalKeymap) throws Exception {
    super();
    controller = new EditorSettings();
    // Failure to create the clipboard helper is ignored, so the view is still constructed without
    // it.
    try {
      ClipboardHandler host = new ClipboardHandler(controller);
      controller.setClipboardHandler(host);
    } catch (Exception ex) {
      //ignored
    }
    ColorScheme settings = new ColorScheme();
    controller.setColorScheme(settings);
    UndoHistory mtracker = new UndoHistory(controller);
    controller.setUndoHistory(mtracker);
    com.dallator.eop.editor.document.DocumentEditor model = new com.dallator.eop.editor.document.DocumentEditor(controller);
    controller.setContext(model);
    // The document is read from the controller only after the model has been registered.
    document = controller.getContext();
    setBackground(controller.getColorScheme().getPanelColor());

    // With borderWidth 2, this gives a 1-pixel right margin and zero elsewhere.
    margins = new Insets(0, 0, 0, borderWidth - 1);

    canvas = new DocumentCanvas(this);
    setLayout(new BorderLayout());

    add(canvas, BorderLayout.CENTER);
    controller.setEditorView(this);

    renderer = new TableRenderer(document, controller);

    inputHandler = new InputHandler(this);
    inputHandler.bindKeymap(useGlobalKeymap);
    inputHandler.actionHandler = new DragActionItem();
    selection = inputHandler;
    controller.setModel(inputHandler);
    controller.setView(renderer);
    controller.setEditor(new DocumentEditor(controller));
    document.installListener(this);
    setupComponents();
    addMouseWheelListener(this);
    CaretListener cursorHandler = new CaretListener();
    addCaretListener(cursorHandler);

    mouseHandler = new TooltipHandler();
    canvas.addMouseListener(mouseHandler);
    canvas.addMouseMotionListener(mouseHandler);
  }

  public void setWheelEnabled(boolean enabled) {
    if (enabled) {
      removeMouseWheelListener(this);
      addMouseWheelListener(this);
    } else {
      removeMouseWheelListener(this);
    }
  }

  /**
   * Implementation of the MouseWheelListener interface.
   *
   * @param mouseWheelEvent the event.
   */
  public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
    int currentY = getScrollY();
    Dimension documentSize = accessHelper.size;

    // Only unit scrolling moves the view. Block scrolling is ignored.
    if (mouseWheelEvent.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
      // Negative rotation scrolls up. The step per notch comes from controller.getLineLimit().
      int newY = currentY + mouseWheelEvent.getWheelRotation() * controller.getLineLimit();
      if (mouseWheelEvent.getWheelRotation() < 0) {
        newY = (newY < 0) ? 0 : newY;
      } else {
        // Scrolling down stops when the view bottom reaches the document bottom. For example, with
        // document height 1000, view height 400, Y 580, rotation 2 and a step of 20, the new Y is
        // 620; 620 + 400 > 1000, so Y is set to 600. A document shorter than the view pins Y at 0.
        // With no size reported yet, there is no lower bound.
        if (documentSize != null && (newY + visibleRect.height) > documentSize.height) {
          newY = (documentSize.height - visibleRect.height) < 0 ? 0 : (documentSize.height - visibleRect.height);
        }
      }
      // Failures while repainting the new position are swallowed, so a wheel event never
      // propagates an exception.
      try {
        setTabSize(newY);
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  /**
   * Registers a page for thumbnail rendering.
   *
   * @param key         the data key that identifies this page.
   * @param pageSize    the dimension of the page.
   * @param tbnailSize  the dimension of the thumbnail.
   * @param component   the component used to create the images.
   * @param context     the current controller.
   */
  public void prepareThumbnail(String key, Dimension pageSize, Dimension tbnailSize, Component component, EditorSettings context) {
    TableRenderer layout = new TableRenderer(context.getContext(), context);
    context.addPageThumbnail(key, pageSize, tbnailSize, component, layout);
  }

  /**
   * Renders a thumbnail for a scroll target.
   *
   * @param target the target to render.
   */
  public Image renderThumbnail(EditorSettings context, ItemGroup target) {
    // All four entries must be present in context.getDialogParams() with these types; otherwise this throws.
    Dimension viewportDim = (Dimension) context.getDialogParams().get("viewportdim");
    Dimension thumbnailDim = (Dimension) context.getDialogParams().get("tbnaildim");
    DocumentRenderer thumbnailRenderer = (DocumentRenderer) context.getDialogParams().get("tbnailrenderer");
    Component observer = (Component) context.getDialogParams().get("comp");

    thumbnailRenderer.setPreferredSize(viewportDim);
    thumbnailRenderer.renderDocument(target, context.getContext());
    // Blocks the calling thread, polling every 300 ms while context.isBusy() is true. An interrupt
    // ends the wait and stays set on the thread.
    while (context.isBusy()) {
      try {
        Thread.sleep(300);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
        break;
      }
    }

    // Renders at full viewport size first. The result is then scaled down into a separate RGB
    // image of thumbnail size.
    BufferedImage fullSizeImage = (BufferedImage) observer.createImage(viewportDim.width, viewportDim.height);
    Graphics fullSizeGraphics = fullSizeImage.getGraphics();
    Rectangle layoutRect = new Rectangle(viewportDim);
    thumbnailRenderer.paintRegion(layoutRect, target, fullSizeGraphics, context.getContext());
    fullSizeGraphics.dispose();
    BufferedImage thumbnail = new BufferedImage(thumbnailDim.width, thumbnailDim.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D thumbnailGraphics = thumbnail.createGraphics();
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    thumbnailGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // A null observer is sufficient because a BufferedImage source is already fully loaded.
    thumbnailGraphics.drawImage(fullSizeImage, 0, 0, thumbnailDim.width, thumbnailDim.height, null);
    thumbnailGraphics.dispose();
    return thumbnail;

  }

  /**
   * Overrides JComponent.getAccessibleContext();
   *
   * @return the accessible context for assistive technology.
   */
  public synchronized AccessibleContext getAccessibleContext() {
    // Created lazily. The method is synchronized so concurrent callers share one instance.
    if (accessibleContext == null) {
      accessibleContext = new AccessibleEditorView(this);
    }
    return accessibleContext;
  }

  /**
   * Validates the license for the product.
   *
   * @param licenseText   the license text.
   * @param productName   the name of the product to check in the license.
   * @throws Exception license error.
   */
  protected void checkLicense(String licenseText, String productName) throws Exception {
    LicenseInfo info = new LicenseInfo(productName, controller.getLangBase());
    // Registered before parsing, so the controller holds a disabled LicenseInfo even when
    // validation fails.
    controller.setLicense(info);
    // A missing license text always disables the info and throws.
    if (licenseText == null) {
      info.setLastError(controller.getLangBase().getString("LICENSEMISSING") + "\n" + controller.getLangBase().getString("PURCHASE") + " http://www.vendor.example.\n" + controller.getLangBase().getString("DEMOMODE"));
      info.setEnabled(false);
      throw new Exception(info.getLastError());
    } else {
      try {
        final LicenseParser parser = new LicenseParser(licenseText, productName, controller.getLangBase());
        try {
          info = parser.parse();
        } catch (EditorException ex) {
          // Only parser messages containing "licenseinfo" get the incompatibility text. All other
          // failures fall through to the generic message below.
          if ((ex.getMessage() != null) && (ex.getMessage().indexOf("licenseinfo") != -1)) {
            info.setLastError(controller.getLangBase().getString("LICENSEINCOMPATIBLE") + " " + productName + ".\n" + controller.getLangBase().getString("LICENSECONTACT1") + " http://www.vendor.example " + controller.getLangBase().getString("LICENSECONTACT2"));
          }
          info.setEnabled(false);
          throw ex;
        }
        // Registered again because parse() returns a new LicenseInfo that replaces the one
        // registered above.
        controller.setLicense(info);
        controller.getLicense().validate(controller, controller.getPageUrl(), controller.getBaseUrl());
      } catch (Exception ex) {
        // A more specific message set earlier is kept. The generic one is used only if none
        // exists.
        if (info.getLastError() == null) {
          info.setLastError(controller.getLangBase().getString("LICENSEINVALID") + "\n" + controller.getLangBase().getString("PURCHASE") + " http://www.vendor.example.\n" + controller.getLangBase().getString("DEMOMODE"));
        }
        info.setEnabled(false);
        throw ex;
      }
      final String licenseType = controller.getLicense().getLicenseType();

      // The evaluation flag is set only when controller.getLicense().isEnabled() is false and the license type is
      // exactly "Evaluation".
      if (!controller.getLicense().isEnabled() && (licenseType != null) && licenseType.equals("Evaluation")) {
        animated = true;
      }
    }
  }

  /**
   * Returns the settings.
   *
   * @return the settings of this view.
   */
  public DocumentEditor getSelectionModel() {
    return controller.getEditor();
  }

  /**
   * Sets the horizontal scroll offset.
   */
  public void setZoomLevel(int x) {
    // Equal offsets return early, with no repaint and no viewport update.
    if (x != visibleRect.x) {
      // The copy is taken before moving because paintSegment needs the previously visible area.
      final Rectangle oldRect = new Rectangle(visibleRect);
      visibleRect.setLocation(x, visibleRect.y);
      paintSegment(oldRect, null, false, true, true);
      updateViewport();
    }

  }

  /**
   * Sets the vertical scroll offset.
   */
  public void setTabSize(int y) {
    if (y != visibleRect.y) {
      final Rectangle oldRect = new Rectangle(visibleRect);
      visibleRect.setLocation(visibleRect.x, y);
      paintSegment(oldRect, null, false, true, true);
      updateViewport();
    }
  }

  void refreshPage() {
    final Span page = document.getCellAt(inputHandler.getOffset());
    final ItemGroup target = new ItemGroup(page.getStart(), page.getDepth(), new Span[]{page}, ItemGroup.INTERMEDIATE);
    setDocumentFull(target, false, true, true);
  }

  private void updateViewport() {
    if (activeTool != null) {
      // Positions the tool at the anchor while there are changes, and otherwise at the first
      // selected row.
      final int pos = inputHandler.isModified() ? inputHandler.getAnchor() : inputHandler.getOffset();
      Rectangle viewport = renderer.getBoundsAt(pos);
      activeTool.scrollTo(toDocRect(viewport), true);
    }
  }

  /**
   * Sets the upper size limit.
   *
   * @param maxSize the upper bound for the bean size.
   */
  public void setPreferredPageSize(Dimension maxSize) {
    // The caller's object is stored, not a copy. A null argument throws.
    if (!maxSize.equals(this.maxSize)) {
      this.maxSize = maxSize;
    }
  }

  /**
   * Sets the lower size limit.
   *
   * @param minSize the lower bound for the bean size.
   */
  public void setPageSize(Dimension minSize) {
    if (!minSize.equals(this.minSize)) {
      this.minSize = minSize;
    }
  }

  /**
   * Returns the horizontal scroll offset.
   */
  public int getScrollX() {
    return visibleRect.x;
  }


  /**
   * Return the scroll offset of the bean in Y.
   *
   * @return the vertical scroll offset.
   */
  public int getScrollY() {
    return visibleRect.y;
  }

  /**
   * Returns the page width.
   */
  public int getTabSize() {
    return renderer.getPreferredSize().width;
  }

  /**
   * Returns the page height.
   */
  public int getRowHeight() {
    return renderer.getPreferredSize().height;
  }

  /**
   * Returns the document width.
   */
  public int getLineCount() {
    return renderer.getMaxSize().width;
  }

  public int getZoomLevel() {
    return renderer.getMaxSize().height;
  }

  /**
   * Gets the page height that results from laying out the document with the width specified.
   *
   * @param width the prospective component width.
   * @return the resulting height assuming the component width is set to width.
   */
  public int computeHeightForWidth(int width) {
    // Without textBuffer, a layout pass with ItemGroup.NONE runs first, so that renderer.getMaxSize()
    // below has a size to report.
    if (textBuffer == null) {
      renderer.renderDocument(new ItemGroup(ItemGroup.NONE), document);
    }

    final Dimension docSize = renderer.getMaxSize();
    final Rectangle rect = new Rectangle(visibleRect);

    // visibleRect is temporarily resized to the requested width and the full document height. This
    // lets the whole document be laid out at that width.
    visibleRect.x = 0;
    visibleRect.y = 0;
    visibleRect.width = width;
    visibleRect.height = docSize.height;

    renderer.setPreferredSize(new Dimension(visibleRect.width, visibleRect.height));
    renderer.renderDocument(new ItemGroup(0, document.getSize(), document.getCellRange(0, document.getSize()), ItemGroup.GROUP), document);
    final int hfw = getRowHeight();
    // Restores the saved rectangle and lays out again at the real size. Skipping this would leave
    // renderer laid out for the trial width.
    visibleRect.width = rect.width;
    visibleRect.height = rect.height;
    visibleRect.x = rect.x;
    visibleRect.y = rect.y;
    renderer.setPreferredSize(new Dimension(visibleRect.width, visibleRect.height));
    renderer.renderDocument(new ItemGroup(0, document.getSize(), document.getCellRange(0, document.getSize()), ItemGroup.GROUP), document);
    return hfw;
  }

  /**
   * Switches mouse navigation on or off.
   */
  public void setMouseNavigation(boolean readOnly) {
    if (scrollMouseListener == null) {
      scrollMouseListener = new MouseHandler(this);
    }
    // Removing before adding keeps repeated calls from registering the same listener twice.
    canvas.removeMouseListener(scrollMouseListener);
    canvas.removeMouseMotionListener(inputHandler);
    if (readOnly) {
      canvas.addMouseListener(scrollMouseListener);
    }
    canvas.addMouseMotionListener(inputHandler);
    this.readOnly = readOnly;
  }

  public boolean isMouseEnabled() {
    return readOnly;
  }

  public boolean isReadOnlyView() {
    return this.readOnly;
  }

  /**
   * True while at least one press recorded by updateModifiers or setBorderVisible is still unreleased.
   */
  public synchronized boolean isDragging() {
    return 0 < pressCount;
  }

  /**
   * Updates the press counters from the flag bits: 64 resets, 128 releases, 256 and 512 press.
   */
  private void updateModifiers(int mods) {
    final boolean otherWindow = ModifierListener.ACTIVITY_RESET == (ModifierListener.ACTIVITY_RESET & mods);
    // With 64 set while controller.isBusy() is true, the reset goes through setBorderVisible(false). No
    // event is fired here, and the counters are not zeroed.
    if (otherWindow && controller.isBusy()) {
      setBorderVisible(false);
    } else {
      // Wheel listeners see the raw flags before the counters change.
      fireWheelEvent(mods);
      if (otherWindow) {
        caretOffset = 0;
        pressCount = 0;
      } else if ((0 < pressCount)
              && (ModifierListener.ACTIVITY_END == (ModifierListener.ACTIVITY_END & mods))) {
        --pressCount;
      } else if ((ModifierListener.ACTIVITY_START == (ModifierListener.ACTIVITY_START & mods))
              || (ModifierListener.ACTIVITY_START_NOW == (ModifierListener.ACTIVITY_START_NOW & mods))) {
        ++pressCount;
      }
    }
  }

  public synchronized void setBorderVisible(boolean held) {
    if (held) {
      fireWheelEvent(ModifierListener.ACTIVITY_START_NOW);
      ++pressCount;
    } else if (0 < pressCount) {
      // While controller.isBusy() is true, releases are only counted in caretOffset and are replayed
      // on a later release once isBusy() is false.
      if (controller.isBusy()) {
        ++caretOffset;
      } else {
        // Clamp so the loop below never drives pressCount below zero. With pressCount 3 and
        // caretOffset 5, caretOffset becomes 2, three 128 events fire and pressCount ends at 0.
        if (pressCount <= caretOffset) {
          caretOffset = pressCount - 1;
        }
        // Fires caretOffset + 1 releases: the current one plus every deferred one. With pressCount
        // 3 and caretOffset 1, two events fire and pressCount ends at 1.
        while (0 <= caretOffset) {
          fireWheelEvent(ModifierListener.ACTIVITY_END);
          --caretOffset;
          --pressCount;
        }
        caretOffset = 0;
      }
    }
  }

  public synchronized void removeCaretListener(EditListener listener) {
    this.inputHandler.removeListener(listener);
  }

  public synchronized void addCaretListener(EditListener listener) {
    this.inputHandler.addListener(listener);
  }

  public synchronized void removeSelectionListener(StateListener listener) {
    if ((this.selectionListeners != null) && this.selectionListeners.contains(listener)) {
      // Copy-on-write: the field is replaced, never changed in place. An unsynchronized fire loop
      // that already read the old Vector keeps iterating it unchanged. Removing a listener that is
      // not present allocates nothing.
      final Vector v = (Vector) this.selectionListeners.clone();
      v.removeElement(listener);
      this.selectionListeners = v;
    }
  }

  public synchronized void addSelectionListener(StateListener listener) {
    // Adding a listener that is already present is ignored, so a listener never receives an event
    // twice.
    final Vector v = (this.selectionListeners == null) ? new Vector() : (Vector) this.selectionListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.selectionListeners = v;
    }
  }

  /**
   * Queues changed pages when deferred, otherwise notifies the change listeners of them and of all queued pages.
   */
  protected void updateSelection(Span[] invalidated, boolean isDeferred) {
    // A null array counts as zero pages.
    int tInvalid = (null == invalidated) ? 0 : invalidated.length;
    if (isDeferred) {
      for (int i = 0; i < tInvalid; ++i) {
        final Span p = invalidated[i];
        // Only pages whose f() exceeds 1 are queued; all others are dropped.
        if (p.getDepth() > 1) {
          pageQueue.add(p);
        }
      }
    } else {
      // With an empty queue the array goes to listeners as given, without the f() filter.
      if (!pageQueue.isEmpty()) {
        int tPages = tInvalid;
        int tEvents = pageQueue.size();
        // Sized at twice the combined count. For example, 3 invalidated pages plus 2 queued gives
        // 10. The map drops pages that appear in both sources.
        OrderedHashMap unique = new OrderedHashMap(2 * (tPages + tEvents));
        for (int i = tInvalid; 0 < i--;) {
          final Span p = invalidated[i];
          if (p.getDepth() > 1) {
            unique.put(p, null);
          }
        }
        // Draining the queue here means each deferred page is reported once, together with the
        // next non-deferred update.
        while (!pageQueue.isEmpty()) {
          Span p = (Span) pageQueue.poll();
          if (p.getDepth() > 1) {
            unique.put(p, null);
          }
        }
        tInvalid = unique.size();
        if (0 < tInvalid) {
          OrderedHashMap.Entry e = unique.firstEntry();
          invalidated = new Span[tInvalid];
          // Filled from the last index backwards, so the map's first entry ends up at the end of
          // the array.
          for (int i = invalidated.length; 0 < i--;) {
            invalidated[i] = (Span) e.getKey();
            e = e.nextNode();
          }
        } else {
          // If every page was filtered out, no listener is notified.
          invalidated = null;
        }
      }
      if ((selectionListeners != null) && 0 < tInvalid) {
        final Vector changeListeners;
        // The field is read once. A concurrent add or remove swaps in a new Vector and does not
        // affect this loop.
        changeListeners = this.selectionListeners;
        for (int i = 0, size = changeListeners.size(); i < size; ++i) {
          ((StateListener) changeListeners.elementAt(i)).editPerformed(new RangesChangedEvent(this, invalidated));
        }
      }
    }
  }

  /**
   * Updates listeners.
   */
  protected void fireStateChanged(boolean state) {
    if (this.selectionListeners != null) {
      Vector listeners = this.selectionListeners;
      for (int i = 0, size = listeners.size(); i < size; ++i) {
        ((StateListener) listeners.elementAt(i)).modeChanged(state);
      }
    }
  }

  public synchronized void removeKeyHandler(ModifierListener listener) {
    if ((this.errorRanges != null) && this.errorRanges.contains(listener)) {
      final Vector v = (Vector) this.errorRanges.clone();
      v.removeElement(listener);
      this.errorRanges = v;
    }
  }

  public synchronized void addKeyHandler(ModifierListener listener) {
    final Vector v = (this.errorRanges == null) ? new Vector() : (Vector) this.errorRanges.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.errorRanges = v;
    }
  }

  protected void fireWheelEvent(int modifiers) {
    if (this.errorRanges != null) {
      final Vector targets = this.errorRanges;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((ModifierListener) targets.elementAt(i)).onFlagsChanged(modifiers);
      }
    }
  }

  public synchronized void removePlugin(UpdateListener listener) {
    if ((this.actionListeners != null) && this.actionListeners.contains(listener)) {
      final Vector v = (Vector) this.actionListeners.clone();
      v.removeElement(listener);
      this.actionListeners = v;
    }
  }

  public synchronized void addPlugin(UpdateListener listener) {
    final Vector v = (this.actionListeners == null) ? new Vector() : (Vector) this.actionListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.actionListeners = v;
    }
  }

  protected void fireAction() {
    if (this.actionListeners != null) {
      final Vector targets = this.actionListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((UpdateListener) targets.elementAt(i)).refresh();
      }
    }
  }

  public synchronized void removeMouseListener(MouseListener listener) {
    if ((this.mouseListeners != null) && this.mouseListeners.contains(listener)) {
      final Vector v = (Vector) this.mouseListeners.clone();
      v.removeElement(listener);
      this.mouseListeners = v;
    }
  }

  public synchronized void addMouseListener(MouseListener listener) {
    final Vector v = (this.mouseListeners == null) ? new Vector() : (Vector) this.mouseListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.mouseListeners = v;
    }
  }

  public synchronized void removeMouseMotionListener(MouseMotionListener listener) {
    if ((this.motionListeners != null) && this.motionListeners.contains(listener)) {
      final Vector v = (Vector) this.motionListeners.clone();
      v.removeElement(listener);
      this.motionListeners = v;
    }
  }

  public synchronized void addMouseMotionListener(MouseMotionListener listener) {
    final Vector v = (this.motionListeners == null) ? new Vector() : (Vector) this.motionListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.motionListeners = v;
    }
  }

  protected void fireMouseDragged(MouseEvent e) {
    if (this.motionListeners != null) {
      final Vector targets = this.motionListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseMotionListener) targets.elementAt(i)).mouseDragged(e);
      }
    }
    // The flag is set even when no listener is registered.
    this.modified = true;
  }

  protected void fireMouseMoved(MouseEvent e) {
    if (this.motionListeners != null) {
      final Vector targets = this.motionListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseMotionListener) targets.elementAt(i)).mouseMoved(e);
      }
    }
    this.modified = true;
  }

  protected void fireMouseClicked(MouseEvent e) {
    if (this.mouseListeners != null) {
      final Vector targets = this.mouseListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseListener) targets.elementAt(i)).mouseClicked(e);
      }
    }
    this.modified = true;
  }

  protected void fireMouseReleased(MouseEvent e) {
    if (this.mouseListeners != null) {
      final Vector targets = this.mouseListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseListener) targets.elementAt(i)).mouseReleased(e);
      }
    }
    this.modified = true;
  }

  protected void fireMouseEntered(MouseEvent e) {
    if (this.mouseListeners != null) {
      final Vector targets = this.mouseListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseListener) targets.elementAt(i)).mouseEntered(e);
      }
    }
    this.modified = true;
  }

  protected void fireMouseExited(MouseEvent e) {
    if (this.mouseListeners != null) {
      final Vector targets = this.mouseListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseListener) targets.elementAt(i)).mouseExited(e);
      }
    }
    this.modified = true;
  }

  protected void fireMousePressed(MouseEvent e) {
    if (this.mouseListeners != null) {
      final Vector targets = this.mouseListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((MouseListener) targets.elementAt(i)).mousePressed(e);
      }
    }
    this.modified = true;
  }

  public synchronized void removeKeyListener(KeyListener listener) {
    if ((this.keyListeners != null) && this.keyListeners.contains(listener)) {
      final Vector v = (Vector) this.keyListeners.clone();
      v.removeElement(listener);
      this.keyListeners = v;
    }
  }

  public synchronized void addKeyListener(KeyListener listener) {
    final Vector v = (this.keyListeners == null) ? new Vector() : (Vector) this.keyListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.keyListeners = v;
    }
  }

  protected void fireKeyPressed(KeyEvent e) {
    if (this.keyListeners != null) {
      final Vector targets = this.keyListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((KeyListener) targets.elementAt(i)).keyPressed(e);
      }
    }
  }

  protected void fireKeyReleased(KeyEvent e) {
    if (this.keyListeners != null) {
      final Vector targets = this.keyListeners;
      final int tListeners = targets.size();
      for (int i = 0; i < tListeners; ++i) {
        ((KeyListener) targets.elementAt(i)).keyReleased(e);
      }
    }
  }

  abstract class KeyHandler {
    public abstract void handleKey(KeyEvent e);
  }

  /**
   * Keeps the layout size reported by layout events.
   */
  protected class KeyInputHandler implements ViewListener {
    /**
     * The last reported layout size.
     */
    public Dimension size = null;

		public KeyInputHandler(){
			super();
		}

		/**
		 * Keeps the latest size reported by the layout.
		 */
		public void resized(ResizeEvent event){
			size = event.getNewSize();
		}
  }

  static class AccessibleEditorView extends AccessibleJComponent {
    private final EditorView2 owner;

    AccessibleEditorView(EditorView2 panel) {
      // Qualified superclass constructor call: AccessibleJComponent is an inner class of
      // JComponent and needs the owning view as its enclosing instance.
      panel.super();
      this.owner = this.view = this.editorView = panel;
    }

    private final EditorView2 view;
        private final EditorView2 editorView;
  }

    public final boolean debug = false;

    /**
     * End of the range whose styles have to be refreshed.
     */
    private int edit;


    protected Image leftGutterBuffer = null;

	protected void fireKeyTyped(KeyEvent e) {
        if (this.keyListeners != null) {
			// the listener list is replaced, never modified, so a local reference is safe:
            Vector l = this.keyListeners;
            // The size is taken once. A list swapped in during the loop is not seen until the next
            // event.
            int count = l.size();
			
			for (int i = 0; i < count; i++) {
				((KeyListener)l.elementAt(i)).keyTyped(e);
			}
		}
	}
	

	/**
	 * 
	 * @see JComponent#processKeyBinding(KeyStroke, KeyEvent, int, boolean)
	 */
    protected boolean processKeyBinding(KeyStroke keyStroke, KeyEvent e, int condition,
			boolean pressed) {
        // Enter on the canvas under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT is reported as handled
        // without running any binding, so ancestor Enter bindings never see it.
        return isEnterKeyBinding(keyStroke, e, condition, pressed)
				|| super.processKeyBinding(keyStroke, e, condition, pressed);
	}
	
	/**
	 * Returns, whether the specified contexts are describing the "enter key" context binding.
	 * @param keyStroke The currently firing keystroke.
	 * @param e The corresponding AWT KeyEvent.
	 * @param condition The condition under which the keyStroke is firing.
	 * @param pressed true = key pressed, false = key released.
	 * @return whether the binding is the enter key on the canvas
	 */
    private boolean isEnterKeyBinding(KeyStroke keyStroke, KeyEvent e, int condition, boolean pressed) {
		if (e.getKeyCode() != KeyEvent.VK_ENTER) {
			return false;
		}

        if (condition != JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) {
			return false;
		}
        
        if (e.getSource() != getComponent()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Registers a new change listener.
	 */
    public synchronized void addChangeListener(final TrackedChangeListener listener) {
        // Copy-on-write: the list is replaced, never changed in place. A duplicate listener is
        // ignored.
        Vector v  = changeListeners == null ? new Vector<TrackedChangeListener>() : (Vector<?>)changeListeners.clone();
		
		if (!v.contains(listener)) {
			v.addElement(listener);
            changeListeners = v;
		}
	}
	
	/**
	 * disconnects a change listener
	 */
    public synchronized void removeChangeListener(final TrackedChangeListener listener) {
        if (changeListeners != null && changeListeners.contains(listener)) {
            Vector v = (Vector<?>)changeListeners.clone();
			v.removeElement(listener);
            changeListeners = v;
		}
	}

	/**
	 * Notifies all registered change listeners.
	 */
    protected void fireChange(TrackedChangeEvent change) {
		// if we have no listeners, do nothing...
        if (changeListeners != null) {
            // Reads the field once, so listeners added or removed during notification take effect
            // on the next event.
            Vector listeners = changeListeners;
            int count = listeners.size();
			
			for (int i = 0; i < count; i++) {
				((TrackedChangeListener)listeners.elementAt(i)).trackedChangeOccurred(change);
			}
		}
	}

	/**
	 * Handles the backspace (8) and delete (127) keys.
	 * @param key KeyEvent constants defined for delete, backspace.
	 * @param action the command to record and execute once the deletion is done, or null.
	 * @return false if the deletion was refused or handled without removing text here.
	 */
    public boolean performKeyDelete(int key, Selectable action) {
        int rowIndex = selection.getOffset();
		
		switch (key) {
        case KeyEvent.VK_BACK_SPACE:
            if (!selection.isModified()) {
                if (rowIndex == controller.getContext().getFirstIndex()) {
                    modified = true;
                    return false;  // no editing on docStart
                }
                rowIndex--;
			}
		// Backspace without a selection falls through to here with rowIndex already moved back
		// one, so both keys remove cnt elements starting at rowIndex.
		case KeyEvent.VK_DELETE: {
			int cnt = 1;
            if (selection.isModified()) {
                cnt = selection.getLineIndex();
			}
			// a single rule element skips the editability check
			if ((1 != cnt || !(controller.getContext().getChar(rowIndex) instanceof HorizontalRuleElement))
					&& !controller.getContext().isEditableRange(rowIndex, rowIndex + cnt)) {
				return false;
			}
			
            // Nothing is removed at the last position (length - 1), but the method still returns
            // true.
            if (rowIndex != controller.getContext().getSize() - 1) {
				boolean multiRow = false;
                if (selection.isModified()) {
					multiRow = true;
                    cnt = selection.getLineIndex();
                    selection.selectRange(rowIndex, cnt + rowIndex);
                    selection.setOffset(rowIndex);
				}
				if (!multiRow) {
	                if (!controller.getView().isWrapping()) {
	                    if (key == KeyEvent.VK_DELETE) {
	                        int boundary = selection.findBoundary(rowIndex, true, false);
	                        if (rowIndex < boundary) {
	                            int end;
	                            // For example, rowIndex 10, cnt 1 and boundary 14 give end 15 and
	                            // cnt 5. With a document length of 13, end is clamped to 12 and
	                            // cnt becomes 2. The last position is never included.
	                            if ((end = boundary + cnt) >= document.getSize()) {
	                                end = document.getSize() - 1;
	                            }
	                            if (cnt != end - rowIndex) {
	                                cnt = end - rowIndex;
	                                action = (EditOps.DivCommand) EditOps.createCommand(4, EditOps.DivCommand.DELETE_FORWARD, controller, rowIndex, cnt,
	                                        Collections.singletonMap("preserve_div", Boolean.FALSE));
	                            }
	                        }
	                    } else {
	                        int end = rowIndex + cnt;
	                        int boundary = selection.findBoundary(end, false, false);
	                        if (Integer.MIN_VALUE != boundary && end > boundary
	                                && end - cnt != (rowIndex = Math.max(0, boundary - cnt))) {
	                            cnt = end - rowIndex;
	                            action = (EditOps.DivCommand) EditOps.createCommand(4, EditOps.DivCommand.DELETE_BACKWARD, controller, rowIndex, cnt,
	                                    Collections.singletonMap("preserve_div", Boolean.FALSE));
	                        }
	                    }
	                } else if (!controller.getView().isWrapping()) {
						int blockEnd = selection.findLine(rowIndex, true);
						int rangeStart = rowIndex;
						int rangeLength = cnt;
	                    CharacterNode el = controller.getContext().getChar(rowIndex);
	                    NodeKind elementType = el.getNodeKind();
	                    if (elementType == NodeKind.UNSUPPORTED_TAG
	                            || elementType == NodeKind.CUSTOM_TAG && !((ElementItem)el).isOpeningTag()) {
	                        int blockStart = selection.findLine(rowIndex, false);
	                        int index;
	                        if (Integer.MIN_VALUE != (index = selection.findPosition(blockStart, true, true))
	                                && rowIndex >= index) {
								blockStart = index;
							}
	                        // Object and non-text block elements widen the range back to the block
	                        // start, keeping the old end. For example, rowIndex 20, cnt 4 and
	                        // blockStart 17 give rowIndex 17 and cnt 7.
	                        cnt += rowIndex - blockStart;
							rowIndex = blockStart;
						}
						if (blockEnd != rowIndex && (!(el instanceof ObjectElement) || !((ObjectElement)el).isReady())) {
	                        cnt = blockEnd - rowIndex > cnt ? blockEnd - rowIndex + cnt : cnt;
						}
						if (multiRow && (rangeStart != rowIndex || rangeLength != cnt)) {
	                        int[] selRange = controller.getEditor().getSpanRange(rangeStart, rangeLength);
							// If the extension reports exactly the original selection as its
							// range, the widening above is dropped and the selection is removed as
							// it was.
							if (null != selRange && rangeStart == selRange[0] && rangeLength == selRange[1] - rangeStart) {
								rowIndex = rangeStart;
								cnt = rangeLength;
							}
						}
					}
				}
				
				ItemGroup dt = controller.getContext().deleteRangeNotifying(rowIndex, cnt, false, false);
				
                // isBlankBreak is true for a change of non-zero length, or a zero-length BREAKS
                // change with some break whose y is not 0. Otherwise this returns false, and
                // action is neither recorded nor executed.
                if (dt == null || !isBlankBreak(dt)) {
                    int[] selRange;
					
                    if (null != (selRange = controller.getEditor().getSpanRange(rowIndex, cnt))) {
                        selection.setEnd(selRange[1]);
                        selection.insertText(selRange[0], selRange[1], true);
						setDocumentFull(null, false, true, true);
                    } else if (multiRow) {
						setDocumentFull(null, false, false, true);
                        selection.setSelected(selection.getOffset() + 1, true);
                        selection.setSelected(selection.getOffset() - 1, true);
						setDocumentFull(dt, false, true, true);
					}
                    return false;
				}
					
				if (null != action) {
                    // Recorded in the undo manager before it executes.
                    controller.getUndoHistory().add(action);
					action.setData((Object) null);
				}
				// The layout is updated without repainting before the caret moves. The repaint
				// follows once the caret is placed.
				setDocumentFull(dt, true, false, false);
				
                Point[] blankRepaintAreas = dt.getPoints();
				int ref = dt.getIndex(); // start of paragraph
				int prev = dt.getIndex();
				ScrollControl ct = this.getCaretPainter();
				if (ct != null) {
					ct.setVisible(true);
				}
				// With more than one break, ref counts down once for each entry before the first
				// whose x equals the change offset. For example, offset 40 with break x values 38
				// and 40 puts the caret at 39. Some entry must have x equal to the offset.
				if (blankRepaintAreas != null && blankRepaintAreas.length > 1) {
					int i = 0;
					while (prev != blankRepaintAreas[i++].x) {
						ref--;
					}
					prev = ref;
				}
				if (prev >= document.getSize()) {
					prev = document.getSize() - 1;
				}
				// The document must be an EditableTextModel here.
				if (((com.dallator.eop.editor.document.DocumentEditor)document).modified) {
					((com.dallator.eop.editor.document.DocumentEditor)document).modified = false;
				}
                selection.setSelected(prev, true);
				setDocumentFull(dt, false, true, true);
                selection.setDirty(true);
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	
	/**
	 * Scans the breaks from the end and stops at the first one with a non-zero y.
	 */
	private boolean isBlankBreak(ItemGroup dt) {
		boolean isBlank = false;
		if (null != dt && !(isBlank = 0 != dt.getCount())) {
			if (dt.getParentState().equals(ItemGroup.DEFAULT)) {
				Point[] blankBreaks = dt.getPoints();
				
				for (int i = blankBreaks.length; --i >= 0;) {
					if (blankBreaks[i].y != 0) {
						isBlank = true;
						break;
					}
				}
			}
		}
		return isBlank;
	}
	
	/**
	 * Creates a delete action from the supplied <code>action key</code>.
	 * @param key KeyEvent constant of delete or backspace.
	 * @return the resulting remove action
	 */
    EditOps.DivCommand createDeleteAction(int key) {
		switch (key) {
		// Both keys delete the same selected cells.
		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_DELETE:
			return deleteRanges(selection.getLines());
		default:
			throw new IllegalArgumentException("Action key is not for delete");
		}
	}
	
	EditOps.DivCommand deleteRanges(ArrayList ptrs) {
		TableGrid table = selection.getDocumentNode(false);
		int rowIndex = table.getTopOffset();
		int offset = table.getTableHeight();
        // Built from the span offsets before any cell is deleted. It is returned without being
        // executed.
        EditOps.DivCommand da = (EditOps.DivCommand)EditOps.createCommand(4, EditOps.DivCommand.DELETE_FORWARD, controller, rowIndex, offset, null);
        selection.selectRange(0, 0);
        selection.setOffset(0);
		ItemGroup dt = null;
		int pref = -1;
		int errCount = 0;
		
		for (int i = 0; i < ptrs.size(); i++) {
			if (dt != null) {
				// The layout is updated for the previous cell's change before the next cell is
				// deleted.
				setDocumentFull(dt, true, true, false);
				dt = null;
			}
			Point p = (Point)ptrs.get(i);
			TableGrid.Cell c = table.getRow(p.y).cellAt(p.x);
			
			if (c == null || c.getRowCount() == 1) {
				errCount++;
			} else {
				if (pref == -1) {
					// pref is the offset of the first cell that is present and whose status is not
					// 1, even if its content is then refused.
					pref = c.getStartPosition();
				}
				if (c.getSpanLength() == 1) {
					errCount++;
				} else {
					dt = ((com.dallator.eop.editor.document.DocumentEditor) document).deleteCell(table, c, false);
					if (dt == null) {
						errCount++;
					}
				}
			}
		}
		// Every point failing returns null, and so does an empty list, since 0 equals 0. The
		// selection has already been cleared to 0 in both cases.
		if (errCount == ptrs.size()) {
			return null;
		}
		setDocumentFull(dt, true, false, false);
		
        ScrollControl ct = this.getCaretPainter();
		if (ct != null) {
			ct.setVisible(true);
		}
		// When the caret target follows a collapsed marker, it moves to the start of that block. A
		// pref of 0 is skipped so that pref - 1 is not -1.
		if (!controller.getView().isWrapping() && (pref != 0)) {
            CharacterNode el = controller.getContext().getChar(pref - 1);
            if (el instanceof ObjectElement && ((ObjectElement)el).isReady()) {
                pref = selection.findLine(pref - 1, false);
			}
		}		
		if (((com.dallator.eop.editor.document.DocumentEditor)document).modified) {
			((com.dallator.eop.editor.document.DocumentEditor)document).modified = false;
		}
        selection.setSelected(pref, true);
		setDocumentFull(dt, false, true, true);
        selection.setDirty(true);
		
		return da;
	}
	
	/**
	 * Fills the back buffer with the given color and the gutter buffers with the document's background color.
	 * @param bg the Color to be used as background
	 */
	public void setBackground(Color bg) {
        // Nothing is filled until the back buffer image exists. The gutters take the document's
        // background, not bg.
        if (textBuffer != null) {
            Graphics g = textBuffer.getGraphics();
			g.setColor(bg);
            g.fillRect(0, 0, textBuffer.getWidth(null), textBuffer.getHeight(null));
			g.dispose();
            if (animated && null != repaintThread) {
                repaintThread.reset();
			}
            if (null != leftGutterBuffer) {
                g = leftGutterBuffer.getGraphics();
				g.setColor(document.getBackground());
                g.fillRect(0, 0, margins.left, textBuffer.getHeight(null));
				g.dispose();
			}
            if (null != rightGutterBuffer) {
                g = rightGutterBuffer.getGraphics();
				g.setColor(document.getBackground());
                g.fillRect(0, 0, margins.right, textBuffer.getHeight(null));
				g.dispose();
			}
		}
	}
	
    public boolean isActive() {
        // True only while both dirty and active are set.
        return (this.dirty && this.active);
	}

	/** Whether the document shown holds no characters. */
	public boolean isEmpty() {
		return document.isEmpty();
	}

	/**
	 * Whether the view is ready for caret moves and selections (the controller's guard): once the
	 * bean or the first layout has initialized it, as isReady reports.
	 */
	public boolean hasSelection() {
		return isReady();
	}

	public void setActive(boolean status) {
        this.active = status;
		if (status) {
			updateModifiers(ModifierListener.ACTIVITY_RESET);
		}
	}
	
	/**
	 * Turns on or off all UI interactions.
	 * @param state activates / deactivates interaction
	 */
	public void setReadOnly(boolean state) {
		if (state && readOnly) {
			return;
		}
		//do not allow input when the controller is locked or the view is closing
		if (state && controller.isLocked() || closing) {
			return;
		}
		setActive(state);
        canvas.dragAllowed = state;
        // Listeners are removed before being re-added, so repeated enabling never registers
        // inputHandler twice.
        canvas.removeMouseListener(inputHandler);
        canvas.removeMouseMotionListener(inputHandler);
        canvas.removeKeyListener(inputHandler);
		
		if (state) {
            canvas.addMouseListener(inputHandler);
            canvas.addMouseMotionListener(inputHandler);
            canvas.addKeyListener(inputHandler);
		} else {
            if (activeTool != null) {
                activeTool.stop();
			}
		}
	}

	/**
	 * Returns the canvas component.
	 */
	public Component getComponent() {
		return canvas;
	}

	/**
	 * With tracking on (while a popup menu holds the focus) the canvas stops reacting to its own
	 * focus events; with it off it listens again, registered exactly once.
	 */
	public void setTracking(boolean trackChanges) {
		if (canvas != null) {
			canvas.removeFocusListener(canvas);
			if (!trackChanges) {
				canvas.addFocusListener(canvas);
			}
		}
	}
	
	/**
	 * Returns the current active interaction tool.
	 */
	public ScrollControl getCaretPainter() {
        return activeTool;
	}
	
	public void repaintAll() {
		setShowCaret(false);
	}

	
	/**
	 * Resets the background and repaints the whole view.
	 * @param decide whether the layout is updated as well
	 */
	public void setShowCaret(boolean decide) {
		// Makes the next paintSegment skip fireAction and updateSelection once.
		editable = false;
		setBackground(controller.getContext().getBackground());
		setDocumentFull(null, decide, true, true);
	}
	
	public void setDocument(ItemGroup dt) {
        setDocumentAndReset(dt, true);
    }

	public void setDocumentAndReset(ItemGroup dt, boolean doRepaint) {
		setDocumentFull(dt, doRepaint, true, true);
    }
	

	/**
	 * Updates the view for the given change within the visible area.
	 * @param rev whether the layout is updated.
	 */
	public void setDocumentFull(ItemGroup dt, boolean rev, boolean doRepaint, boolean holdLock) {
		paintSegment(visibleRect, dt, rev, doRepaint, holdLock);
	}

	/**
	 * Synchronized because two threads may share the selection data model.
	 */
	protected synchronized void paintSegment(Rectangle r, ItemGroup dt, boolean rev, boolean doRepaint, boolean holdLock) {
		if (holdLock) {
			// holdLock stays true unless the current thread is the controller's worker thread,
			// which runs a batch of changes and repaints once when it ends. Style changes,
			// ONCHANGE, the immediate paint and fireAction depend on it.
			holdLock = controller.isOtherThread(Thread.currentThread());
		}
		
        // While relayoutStarted is false, changes are not added to the dirty range either.
        if (!relayoutStarted) {
			return;
		}
        TrackedChangeEvent change = null;
        DiffTracker buf = document.getDiffTracker();
		if (null != buf) {
            extendDirtyRange(dt);
			if (holdLock) {
                change = computeChange(buf);
			}
		}

		Rectangle c_r = null;
		boolean areaSet = false; // the given area differs from the visible one

		// The given area replaces visibleRect only during the selection and layout work. It is
		// restored before painting, so painting always uses visibleRect.
		if (areaSet = !r.equals(visibleRect)) {
			c_r = new Rectangle(visibleRect);
			visibleRect.setBounds(r);
		}
		
		// Selection painting differs on the thread named "evalThread", compared ignoring case. The
		// repaint thread is not woken from it.
		boolean dragField = (Thread.currentThread().getName().equalsIgnoreCase("evalThread"));
		if (rev) {
            if (dt != null && this.inputHandler.isModified()) {
                inputHandler.selectRange(inputHandler.getOffset(), inputHandler.getLimit());
			}
            renderer.renderDocument(dt, document);
		} else {
			if (this.inputHandler.isModified()) {
				if (dragField && this.inputHandler.isActive()) {
					paintOverlay();
					discardOverlay();
				} else if (this.inputHandler.isActive()) {
					paintOverlay();
				} else {
                    this.inputHandler.selectRange(this.inputHandler.getOffset(), this.inputHandler.getLimit());
				}
			}
		}
		
		if (areaSet) {
			visibleRect.setBounds(c_r);
		}

        if (textBuffer != null) {
			if (doRepaint) {
                Graphics g = textBuffer.getGraphics();
                controller.getEditor().applyAntialiasing((Graphics2D)g);
                controller.getEditor().applyTextAntialiasing((Graphics2D)g);
                renderer.paintRegion(visibleRect, dt, g, document);
				g.dispose();
			}
			// paint selections
            if (this.inputHandler.isModified()) {
				if (dragField) {
                    this.inputHandler.paintDragSelection(this.inputHandler.getOffset(), this.inputHandler.getLimit(), 1);
				} else if (this.inputHandler.isActive()) {
                    this.inputHandler.setActiveHandler(activeDrag, this.selection.anchorIndex);
				} else {
                    this.inputHandler.selectRange(this.inputHandler.getOffset(), this.inputHandler.getLimit());
				}
			}
			
			if (holdLock) {
                // ONCHANGE fires at most once per history modification count.
                if (lastEventTime != controller.getUndoHistory().getVersion()) {
                    lastEventTime = controller.getUndoHistory().getVersion();
                    controller.getEditor().queueEvent("ONCHANGE");
				}
				
                if (animated && null != repaintThread && !dragField) {
                    this.repaintThread.reset();
				}
                canvas.paintImmediately(canvas.getVisibleRect());
			}
		}

        // A false editable flag, set by refresh, suppresses fireAction and updateSelection for
        // exactly one call.
        if (!editable) {
			editable =  true;
		} else {
			if (holdLock || areaSet) {
                fireAction();
			}
			ItemGroup headTarget;
            if (dt != null && (((headTarget = dt.getParentState()) == ItemGroup.PRIMARY)
					|| headTarget == ItemGroup.FINAL
					|| headTarget == ItemGroup.INTERMEDIATE)) {
				updateSelection(dt.getNodes(), !holdLock && !areaSet);
			} else if (holdLock || areaSet) {
                updateSelection((Span[])null, false);
			}
		}
		// Listeners are notified only after painting and selection updates are done.
		if (null != change) {
			this.fireChange(change);
		}
	}
	
	/**
	 * Returns a change event if the tracked changes changed since the last call, otherwise null.
	 */
    private TrackedChangeEvent computeChange(final DiffTracker buf) {
        // An event is produced only when this sum differs from the one seen on the previous call.
        long changeID = buf.getChangeCount() + controller.getUndoHistory().getVersion();
        if (lastScrollTime != changeID) {
            this.lastScrollTime = changeID;
            markRedraw(buf.getTrackedDiffs(true), buf);
            return new TrackedChangeEvent(buf);
		}
		return null;
	}

	/**
	 * Invalidates the tracked changes of the elements in the dirty range and resets the range.
	 */
    private void markRedraw(TreeMap cmds, DiffTracker buf) {
        if ((null != cmds) && !cmds.isEmpty() && (this.anchorOffset < this.edit)) {
            int docSize = this.document.getSize();
            if (this.edit > docSize) {
                this.edit = docSize;
			}
            if (this.anchorOffset < 0) {
                this.anchorOffset = 0;
			}
            HtmlElement lastScope = null;
            IdentityHashMap attMap = new IdentityHashMap<>(cmds.size() * 2);
            // Walks the dirty range backwards, from edit - 1 down to anchorOffset. Consecutive
            // elements sharing one style scope are handled once.
            for (int i = this.edit; --i >= this.anchorOffset;) {
                CharacterNode el = this.document.getChar(i);
                HtmlElement elCon;
                if ((null != el) && (null != (elCon = (HtmlElement) el.getParent())) && (lastScope != elCon)) {
                    lastScope = elCon;
                    TrackedChange first = null;
                    TrackedChange st;
                    HtmlElement scope;
                    for (; (null != (st = buf.diffFor(elCon, true))) && (null != (scope = st.getCursor()))
                            && (null == attMap.put(st, Boolean.TRUE)); elCon = (HtmlElement) scope.getParent()) {
                        st.invalidate();
                        if (scope.isStyled()) {
                            // A scope with its own attributes or style (not an inherited one)
                            // moves the walk to the binding's start, so the elements it covers are
                            // skipped.
                            i = st.computeIndex(this.document);
						} else {
                            switch (st.getKind()) {
                            case 0:
                            case 1:
                                if (null == first) {
                                    i = st.computeIndex(this.document);
								}
                                first = st;
                                break;
                            default:
                                break;
							}
						}
					}
				}
			}
		}
		// The dirty range is always reset, even when nothing was invalidated.
		this.edit = 0;
		this.anchorOffset = Integer.MAX_VALUE;
	}
	
	/**
	 * Extends the dirty range to include the given change.
	 */
    private void extendDirtyRange(ItemGroup dt) {
        if (null != dt) {
            int from = dt.getIndex();
            // The range only grows. For example, starting from the empty range, a change at 12 of
            // length 3 gives 12..15. A later change at 5 of length 0 gives 5..15.
            if (anchorOffset > from) {
                anchorOffset = from;
			}
            int to = from + dt.getCount();
            if (edit < to) {
                edit = to;
			}
		}
	}	
	
	public void requestFocusOn() {
        canvas.focusEditor(true);
	}

	
	/**
	 * This method sets whether line numbers are visible.
	 * @param visible
	 */
    public void setLineNumbersVisible(boolean visible) {
        this.lineNumbersVisible = visible;
        if (visible) {		//add line number
            if (controller.getGutterMode() == 0) {
				return; //addition not necessary
			}
			// update margin to "enlarge"
            margins.right += controller.getGutterWidth();
			
            resizeListener.componentResized(null);
            controller.getGutter().showLineNumbers();
        } else {			//remove line numbers
            if (controller.getGutterMode() == 0) {
				return; //removal not necessary
			}
            margins.right = 1;
            resizeListener.componentResized(null);
		}
	}
	
	/**
	 * Adjusts the right margin when the gutter mode changes.
	 */
    public void updateGutter(int arguID, int argoID) {
		
        if (arguID != argoID) {
			boolean updateMargin = true;
            // Going from 0 to a non-zero mode widens the margin. Changing between non-zero modes
            // only refreshes the markers, without a resize or repaint.
            if (arguID != 0) {
				
                if (argoID == 0) {
                    margins.right += controller.getGutterWidth();
				} else {
					updateMargin = false;
				}
				
                controller.getGutter().refreshMarkers();
			} else {
				
                margins.right = 1;
			}
			
            if (updateMargin) {
                resizeListener.componentResized(null);
				repaint();
			}
		}
	}

	/**
	 * Creates the resize handler, enables input and registers the layout listener.
	 */
    protected void setupComponents() {
        resizeListener = new ResizeHandler(this);
		
        setReadOnly(true);
        renderer.addListener(accessHelper);
	}
	
    public void attachPopupMenu(PopupMenu pm) {
        canvas.add(pm);
	}
	
	public void detachPopupMenu(PopupMenu pm) {
        canvas.remove(pm);
	}
	
	public void attachScrollBar(JScrollBar sb) {
        scrollBar =sb;
	}
	
	/**
	 * Transfers the document layout to view space.
	 */
    protected Rectangle toViewRect(Rectangle r) {
        return new Rectangle(visibleRect.x + (r.x - margins.left), visibleRect.y + r.y, r.width, r.height);
	}
	
	protected Point toViewPoint(Point p) {
        return new Point(visibleRect.x + (p.x - margins.left), visibleRect.y + p.y);
	}
	
	/**
	 * Transfers view layout coordinates to document layout coordinates.
	 */
    protected Rectangle toDocRect(Rectangle r) {
        if (r != null && visibleRect != null) {
            // A null rectangle gives null.
            return new Rectangle(r.x - visibleRect.x + margins.left, r.y - visibleRect.y, r.width, r.height);
		}
		return null;
	}
	
	protected Point toDocPoint(Point p) {
        return new Point( p.x - visibleRect.x + margins.left, p.y - visibleRect.y);
	}
	
	/**
	 * Returns the location of the caret as a <code>Point</code> in document space.
	 */
    public Point getCaretPoint() {
        Rectangle marker = renderer.getLineBounds(inputHandler.getFlags(), document);
        return toDocPoint(new Point(marker.x, marker.y));
	}
	
	public boolean isReady() {
        return controller.isInitialized();
	}

	public void selectRange(int start, int end) {
        inputHandler.selectRange(start, end);
	}

	// Inserts a typed character at the caret, replacing a selection if there is one, and records the edit.
	static boolean insertTypedChar(char typedChar, boolean doAppend, boolean doType, EditorSettings controller) {
		EditorModel selection = controller.getModel( );
		boolean abort = true;

		Selectable command = null;
		Point position = null;
		if (doType) {
			char[] chars = new char[] { typedChar };
			if (selection.isModified( )) {
				if (null == position) {
					command = EditOps.createCommand(3, 1, controller, selection.getFlags( ), selection.getLineIndex( ), new String(chars));
				} else {
					command = EditOps.createCommand(3, 1, controller, position.x, position.y - position.x, new String(chars));
				}
			} else {
				int selEnd = selection.getFlags( );
				if (null != position) {
					command = EditOps.createCommand(3, 1, controller, position.x, position.y - position.x, new String(chars));
				} else {
					if (doAppend && selEnd != controller.getContext( ).getCellAt(selEnd).getEnd( ) - 1) {
						command = EditOps.createCommand(3, 1, controller, selection.getFlags( ), 1, new String(chars));
					} else {
						if (typedChar != '\n') {
							selection.setOffset(((com.dallator.eop.editor.document.DocumentEditor) controller.getContext( )).adjustPosition(selEnd));
						}
						command = EditOps.createCommand(2, 2, controller, selection.getFlags( ), 1, new String(chars));
					}
				}
			}
		}

		Span page = controller.getContext( ).getCellAt(selection.getAnchor( ));
		ItemGroup element = null;
        UndoHistory tracker = controller.getUndoHistory( );
        // Remembers whether a batch was already open, so that only a batch opened here is closed
        // again further down.
        boolean isTracking = tracker.isBatching( );

        if (!selection.isModified( )) {
			if (controller.isChangeTracking( ) && !isTracking) {
				tracker.setBatching(true);
			}
		} else {
            if (!controller.isChangeTracking( )) {
                int start = selection.getFlags();
                int end = selection.getLineIndex();
				element = controller.getContext( ).deleteChars(start, end);
                int pageStart = 0;
                Object tag = null;
                if (null != element && null != (tag = element.getTag( )) && tag instanceof Integer) {
                    pageStart = ((Integer) tag).intValue();
                }
                // The element returned by the delete may carry an Integer as user data. The caret
                // is moved back by that amount, or by 0 when there is none.
                selection.setOffset(selection.getFlags() - pageStart);
				controller.getEditorView( ).setDocumentFull(element, true, true, false);
				controller.getEditor().queueEvent("ONSELECTIONCHANGE");
                if (element == null) {
                    ScrollControl caret = controller.getEditorView( ).getCaretPainter( );
                    if (caret != null) {
                        caret.setEnabled(true);
                    }
                    // The two moves cancel out and leave the caret where it started. The caret
                    // stays paused while they run, and the method returns before any character is
                    // inserted.
                    selection.setSelected(selection.getFlags()+1, true);
                    selection.setSelected(selection.getFlags()-1, true);
                    controller.getEditorView( ).setDocumentFull(element, false, true, true);
                    if (caret != null) {
                        caret.update( );
                    }
                    return false;
                }
                abort = false;
                // When the deleted range spanned more than one page, the first page is refreshed
                // on its own as well.
                if (element.getNodes( ).length > 1) {
					Span[] affected = {element.getNodes( )[0]};
	                ItemGroup firstPageInRange = new ItemGroup(affected[0].getStart(), affected[0].getEnd() - affected[0].getStart(), affected, ItemGroup.INTERMEDIATE);
	                controller.getEditorView( ).setDocumentFull(firstPageInRange, true, false, false);
                }
            } else {
				command = null;
                if (!isTracking) {
                    tracker.setBatching(true);
                }
				controller.getEditor( ).markDeleted(selection.getFlags( ), selection.getLineIndex( ), true);
			}
		}
		int startPos = selection.getFlags( );
		boolean appended = false;
		int oldCount = controller.getContext( ).getCellCount( );
		if (typedChar == '\n' && startPos == controller.getContext( ).getCellAt(startPos).getEnd( ) - 1) {
			appended = true;
		}
		// Only non-newline characters have their position normalized; a newline keeps the raw
		// caret position.
		if (typedChar != '\n') {
			startPos = ((com.dallator.eop.editor.document.DocumentEditor) controller.getContext( )).adjustPosition(startPos);
		}
		boolean noInsertLoop = false;
		// With change tracking on, a newline is recorded as a marked line break rather than
		// inserted as a character. noInsertLoop then skips markInserted below.
		if (controller.isChangeTracking( ) && typedChar == '\n') {
			selection.setOffset(startPos);
			controller.getEditor( ).insertTrackedLineBreak(startPos);
			noInsertLoop = true;
		} else {
			if (controller.isChangeTracking( )) {
				abort = true;
				char[] chars = new char[] { typedChar };
				// The command was cleared during the tracked delete, so it is built again here.
				// abort stays true until insertChar returns an element, so a failed insert adds
				// nothing to the history.
				command = EditOps.createCommand(2, 2, controller, selection.getFlags( ), 1, new String(chars));
			}

			element = controller.getContext( ).insertChar(startPos, typedChar, page);
			if (abort && null != element) {
                abort = false;
            }
        }
		((com.dallator.eop.editor.document.DocumentEditor) controller.getContext( )).applyFormats(startPos, null, false);
		if (!abort && null != command) {
			command.setData((Object) null);
			controller.getUndoHistory( ).withMerge( ).add(command);
		}
		controller.getEditorView( ).setDocumentFull(element, true, false, false);

		if (controller.isChangeTracking( ) && !noInsertLoop) {
			controller.getEditor( ).markInserted(startPos, 1);
		}
		if (!isTracking) {
			tracker.setBatching(false);
		}

		appended = appended && oldCount != controller.getContext( ).getCellCount( );
		if (appended) {
			if (element != null) {
				ItemGroup insertedRange = new ItemGroup(startPos + 1, 1, controller.getContext( ).getCellRange(startPos + 1, 1), ItemGroup.INTERMEDIATE);
				controller.getEditorView( ).setDocumentFull(insertedRange, true, true, false);
			}
		}

		ScrollControl caret = controller.getEditorView( ).getCaretPainter( );
		if (null != caret) {
			caret.setEnabled(true);
		}
		// When nothing was inserted, or a tracked line break was placed, the selection is reset
		// and the model's updating flag is cleared. Otherwise the caret moves just past the new
		// character.
		if ((element == null) || (controller.isChangeTracking( ) && typedChar == '\n')) {
			selection.clearSelection( );
            ((com.dallator.eop.editor.document.DocumentEditor) controller.getContext()).modified = false;
		} else {
			selection.setSelected(startPos + 1, true);
		}
		controller.getEditorView( ).setDocumentFull(element, false, true, true);
		if (null != caret) {
			final ScrollControl f_caret = caret;
			// The caret is resumed through invokeLater, so it restarts only after events already
			// queued on the dispatch thread.
			Runnable task = new Runnable() {
				public void run() {
					f_caret.update( );
				}
			};
			try {
				SwingUtilities.invokeLater(task);
			} catch (Exception ex) {
				ex.printStackTrace( );
			}
		}
		// Every path that reaches this point marks the model as modified, even when abort stayed
		// true.
		controller.getUndoHistory().setModified(true);
		return true;
	}
	
	public void requestFocus() {
		super.requestFocus( );
		// The canvas is made visible before it is asked for focus, because an invisible component
		// cannot take focus.
		canvas.setVisible(true);
		canvas.requestFocus( );
	}
	
	public void hideCanvas() {
		canvas.setVisible(false);
	}
	
	public void startBlink() {
		if (animated && repaintThread == null) {
			repaintThread = new BackgroundThread(this);
			backupStale = false;
			repaintThread.start( );
		}
	}
	
	public void stopBlink() {
		if (animated && repaintThread != null && repaintThread.isAlive( )) {
			repaintThread.halt( );
			repaintThread.interrupt( );
			repaintThread = null;
			// While the caret is drawn into the back buffer, it is erased by copying the snapshot
			// image back over it.
			if (backupStale) {
				backupStale = false;
				Graphics g = textBuffer.getGraphics( );
				g.drawImage(offscreenImage, 0, 0, null);
				g.dispose( );
			}
		}
	}

	public Image getBackgroundImage() {
		return demoImage;
	}

	public Image getOverlayImage() {
		return offscreenImage;
	}

	public Image getBufferImage() {
		return textBuffer;
	}
	
	public void setAntialias(boolean isDrawn) {
		backupStale = isDrawn;
	}
	
	public boolean isCaretVisible() {
		return backupStale;
	}
	
	public void drawCaret(int pos) {
		Graphics g = canvas.getGraphics( );
		if (g != null) {
			Rectangle r = renderer.getCellBounds(pos);
			g.setClip(0, 0, visibleRect.width, visibleRect.height);
			g.translate(-visibleRect.x, -visibleRect.y);
			try {
				// XOR mode lets a second draw at the same position erase the caret. The clip
				// covers only the viewport size, and the translate maps document coordinates into
				// it.
				g.setXORMode(Color.white);
				g.setColor(Color.GRAY);
				// The caret is always drawn 2 pixels wide, whatever width the layout reports.
				r.width = 2;
				((Graphics2D)g).draw(r);
			} catch (Exception ignore) {
			} finally {
				g.translate(visibleRect.x, visibleRect.y);
				g.dispose( );
			}
		}
		Toolkit.getDefaultToolkit( ).sync( );
		if (g != null) {
			g.dispose( );
		}
	}
	
	public void removeOverlay() {
		if (activeDrag != null) {
			// clearOverlay paints and repaints Swing state, so it runs on the event dispatch
			// thread.
			if( SwingUtilities.isEventDispatchThread( ) ) {
				clearOverlay( );
			} else {
				SwingUtilities.invokeLater( new Runnable() {
					public void run() {
						clearOverlay( );
					}
				});
			}
		}
	}

	public boolean hasOverlay() {
		return activeDrag != null;
	}

	private void clearOverlay() {
		if (activeDrag != null) {
			Graphics g = textBuffer.getGraphics( );
			activeDrag.paintBackground(g);
			g.dispose( );
			g = null;
			repaint( );
			activeDrag = null;
			// autoScroll is switched back on whenever the drag overlay is dropped.
			autoScroll = true;
			refreshPage( );
		}
	}

	public void paintOverlay() {
		if (activeDrag != null) {
			Graphics g = textBuffer.getGraphics( );
			activeDrag.paintBackground(g);
			g.dispose( );
			g = null;
		}
	}

	/**
	 * Drops the overlay without drawing into the back buffer or repainting.
	 */
	public void discardOverlay() {
		if (activeDrag != null) {
			activeDrag = null;
			autoScroll = true;
		}
	}

	public Rectangle getLineBounds(int pos) {
		return renderer.getBoundsAt(pos);
	}

	public boolean isInteractive() {
		// True only while the mode equals the initial value 102; any other value passed to
		// setInteractionMode makes this false.
		return defaultHeight==102;
	}

	public void setMode(int mode) {
		defaultHeight = mode;
	}

	private void paintDemoMessage() {
		if (null==document || null==demoImage) return;
		Color bg = document.getBackground( );
		if (bg == null) {
			bg = Color.white;
		}
		Graphics g = demoImage.getGraphics( );
		g.setColor(bg);
		int w = demoImage.getWidth(null);
		int h = demoImage.getHeight(null);
		g.fillRect(0, 0, w, h);
		g.setColor(highlightColor);
		String text = "Demonstration time of 2 min. is over, editing is now disabled. Visit www.editor-vendor.example to purchase a license.";
		// The text is split on runs of whitespace. A token equal to evalMarker forces a line break
		// and is not drawn.
		String[] split = text.split("[\b\r\n\t\f ]+");
		int size = defaultSize;
		Font f;
		FontMetrics fm;
		int max = -1;
		do {
			f = new Font("SansSerif", Font.BOLD, size);
			fm = Toolkit.getDefaultToolkit( ).getFontMetrics(f);
			// The longest word is chosen once, measured at the starting size, and its index is
			// reused for every smaller size.
			if (max == -1) {
				int msfw = 0;
				for (int i = 0; i < split.length; i++) {
					int mfw = fm.stringWidth(split[i]);
					if (msfw < mfw) {
						msfw = mfw;
						max = i;
					}
				}
			}
			int mfw = fm.stringWidth(split[max]);
			// The size drops one point per pass until the longest word fits the width. It never
			// goes below 6: after a failed pass at 6 the loop ends with the 6-point font still
			// set.
			if (mfw > w) { size--; } else { break; }
		} while (size >= 6);
		g.setFont(f);
		int totalHeight = 0;
		int lineh = fm.getHeight( );
		// This first pass only counts lines for vertical centering. It must wrap exactly like the
		// drawing loop below, or the text drifts off centre.
		for (int i = 0; i < split.length; i++) {
			if (split[i].equals(evalMarker)) {
				i++;
			}
			int mlw = fm.stringWidth(split[i]);
			while (mlw < w && i < split.length - 1) {
				i++;
				if (split[i].equals(evalMarker)) { break; }
				int lw = fm.stringWidth(" " + split[i]);
				if (lw + mlw > w) { i--; break; }
				mlw += lw;
			}
			totalHeight += lineh;
		}
		// If the text is taller than the image, it starts at the top instead of above it.
		int offset = (h - totalHeight) / 2;
		if (offset < 0) {
			offset = 0;
		}
		// drawString takes a baseline, so the first line starts one ascent below the offset.
		int yPos = offset + fm.getAscent( );
		for (int i = 0; i < split.length; i++) {
			if (split[i].equals(evalMarker)) { i++; }
			StringBuffer sb = new StringBuffer( );
			int mlw = fm.stringWidth(split[i]);
			sb.append(split[i]);
			while (mlw < w && i < split.length - 1) {
				i++;
				if (split[i].equals(evalMarker)) { break; }
				int lw = fm.stringWidth(" " + split[i]);
				if (lw + mlw > w) { i--; break; }
				mlw += lw;
				sb.append(" ");
				sb.append(split[i]);
			}
			// Each line is centred on its own width.
			offset = (w - fm.stringWidth(sb.toString( ))) / 2;
			g.drawString(sb.toString( ), offset, yPos);
			yPos += lineh;
			sb = null;
		}
		g.dispose( );
		g = null;
	}

	public void enableDemo() {
		// The demo flag is set even when there is no back buffer yet. The demo image is only built
		// when there is one, at the same size.
		closing = true;
		if (textBuffer != null) {
			ready = true;
			int w = textBuffer.getWidth(null);
			int h = textBuffer.getHeight(null);
			demoImage = canvas.createImage(w, h);
			paintDemoMessage( );
			paintSegment(visibleRect, null, false, true, false);
			repaint( );
		}
	}

	public boolean isDirty() {
		return closing;
	}

	public void scrollToCaret() {
		try {
			if (animated && repaintThread != null && repaintThread.isAlive( )) {
				// The blink thread is stopped before the fields it draws into are cleared.
				stopBlink( );
				repaintThread = null;
			}
			controller = null;
			if (null != canvas) {
				canvas.detachListeners( );
				canvas.removeComponentListener(resizeListener);
				canvas.removeMouseListener(inputHandler);
				canvas.removeMouseMotionListener(inputHandler);
				canvas.removeKeyListener(inputHandler);
				if(mouseHandler != null) {
					canvas.removeMouseListener(mouseHandler);
					canvas.removeMouseMotionListener(mouseHandler);
				}
				canvas = null;
				resizeListener = null;
			}
			mouseHandler = null;
			removeMouseWheelListener(this);
			margins = null;
			renderer = null;
			if (null != document) {
				((com.dallator.eop.editor.document.DocumentEditor) document).release( );
				document = null;
			}
			if (inputHandler != null) {
				inputHandler.release( );
				inputHandler = null;
			}
			if (null != activeTool) {
				activeTool.shutdown( );
				activeTool = null;
			}
			textBuffer = null;
			visibleRect = null;
			accessHelper = null;
			if(keyListeners != null) {
				keyListeners.removeAllElements();
				keyListeners = null;
			}
			if (mouseListeners != null) {
				mouseListeners.removeAllElements();
				mouseListeners = null;
			}
			if (motionListeners != null) {
				motionListeners.removeAllElements();
				motionListeners = null;
			}
			if (actionListeners != null) {
				actionListeners.removeAllElements();
				actionListeners = null;
			}
			if (errorRanges != null) {
				errorRanges.removeAllElements();
				errorRanges = null;
			}
			selection = null;
			inputHandler = null;
			keyActions = null;
			removeAll();
		} catch(Exception e) {}
	}

	/** Scrolls the given rectangle into view, on the event dispatch thread. */
	protected void scrollRectIntoView(Rectangle rect) {
		if(SwingUtilities.isEventDispatchThread()) {
			scrollRectToVisible(rect);
		} else {
			SwingUtilities.invokeLater(new ScrollRunnable(rect));
		}
	}

	public synchronized void addFocusListener(FocusListener l) {
		super.addFocusListener(l);
		// Listeners are also added to the canvas, which is the component that receives focus.
		if (canvas != null) {
			canvas.addFocusListener(l);
		}
	}

	public synchronized void removeFocusListener(FocusListener l) {
		super.removeFocusListener(l);
		if (canvas != null) {
			canvas.removeFocusListener(l);
		}
	}

	/**
	 * Carries the rectangle to the event dispatch thread for scrollRectToVisible.
	 */
	class ScrollRunnable implements Runnable {
		Rectangle bounds;

      ScrollRunnable(Rectangle caretBounds) {
         this.bounds = caretBounds;
      }
		
		public void run() {
			scrollRectToVisible(bounds);
		}
	}

	class CaretListener implements EditListener {
		

		public void selectionChanged(ModeChangeEvent event) {
			int pos = event.getMode( );
			Rectangle rect = renderer.getLineBounds(pos, document);
			scrollRectIntoView(rect);
			
			// Enter and leave events fire only when the state changes. inCustomTag holds the state
			// seen at the previous caret move.
			boolean isInCustomTag = isInCustomTag(pos);
			if (isInCustomTag && !inCustomTag) {
				controller.getEditor().queueEvent("ONCARETENTERCUSTOMTAG");
				inCustomTag = true;
			} else if (!isInCustomTag && inCustomTag) {
				controller.getEditor().queueEvent("ONCARETLEAVECUSTOMTAG");
				inCustomTag = false;
			}
			selectionChanged = true;
		}
				
		// Whether one of the nodes enclosing the position is a custom tag.
		private boolean isInCustomTag(int pos) {
			TreeNode2 handler = null;
			HtmlElement node = (HtmlElement) document.getChar(pos) .getParent();
			for (;null != node; node = (HtmlElement) node.getParent()) {
				if (!"".equals(node.getTagName())) {
					String tagName = node.getTagName( );
					if (controller.getParamOverrides().containsKey(tagName)) {
						// The leaf before pos is looked up at most once and only when pos is past
						// the start offset, so pos - 1 never goes before it.
						if (node instanceof PageSettings || (document.getFirstIndex( ) < pos && (null != handler ? handler.isDescendant(node) : (handler = document.getChar(pos - 1) .getParent( ) ).isDescendant(node)))) {
							break;
						}
					}
				}
			}
			// The loop ends with a non-null node only by breaking on a match.
			return (null != node);
		}
	}

    private int minimumValue;

    private int maximumValue = Integer.MAX_VALUE;
    private Image bufferImage = null;

    /**
     * Mouse adapter that turns presses, double clicks and releases into caret and selection
     * changes, stepping the caret out of content that cannot be edited.
     */
    static class MouseHandler extends MouseAdapter {


        private final EditorView2 view;

        MouseHandler(EditorView2 view) {
            this.view = view;
        }

        public void mousePressed(final MouseEvent e) {

            view.inputHandler.enabled = false;
            boolean rebuild = false;
            // Blinking is started only when animation is on, no repaint thread is running yet and
            // the controller is not suspended.
            boolean animatedControl = (view.animated && view.repaintThread == null && !view.controller.isLocked());

            if (animatedControl) {
                view.startBlink();
            }

            // Shift-press extends the existing selection like a drag and returns early, so
            // listeners get no mousePressed for it.
            if (e.isShiftDown() && !view.lineNumbersVisible) {
                view.inputHandler.mouseDragged(e);
                return;
            }

            if (view.activeTool != null) {
                Graphics g = view.canvas.getGraphics();
                view.activeTool.reset();
                Point p = view.toViewPoint(e.getPoint());
                int index = view.renderer.getPositionIn(p, view.document);
                if (view.inputHandler.isModified()) {
                    view.inputHandler.selectRange(view.inputHandler.getOffset(), view.inputHandler.getLimit());
                    view.canvas.paint(g);
                }
                // A press that hits no character keeps the previous anchor, marks focus as lost
                // and still notifies listeners before returning.
                if (index == -1) {
                    g.dispose();
                    view.inputHandler.anchorIndex = view.inputHandler.anchor;
                    view.inputHandler.focusLost = true;
                    view.fireMousePressed(e);
                    return;
                } else {
                    view.inputHandler.focusLost = false;
                }
                // If the element just before the hit index is an unsupported tag, a non-editable
                // custom tag or a read-only object, the caret moves to that element's boundary.
                // The point is then rebuilt from the boundary character, so a box at y=100 with
                // height 20 gives p.y=110.
                if (view.renderer.isWrapping() == false && index != 0) {
                    CharacterNode pe = view.document.getChar(index - 1);
                    NodeKind type = pe.getNodeKind();
                    if (type == NodeKind.UNSUPPORTED_TAG
                            || type == NodeKind.CUSTOM_TAG && !((ElementItem) pe).isOpeningTag()
                            || pe instanceof ObjectElement && ((ObjectElement) pe).isReady()) {
                        index = view.inputHandler.findLine(index - 1, true);
                        p.setLocation(view.renderer.getLineBounds(index, view.document).x, view.renderer.getLineBounds(index, view.document).y + view.renderer.getLineBounds(index, view.document).height / 2);
                    }
                }
                view.inputHandler.anchor = view.inputHandler.anchorIndex = index;
                // The visible rectangle is copied before selectRow so a scroll caused by the
                // selection can be detected and repainted.
                Rectangle oldVisibleRect = new Rectangle(view.visibleRect);
                rebuild = view.inputHandler.scrollIntoView(view.renderer.getCellBounds(view.inputHandler.anchorIndex), false);
                if (!oldVisibleRect.equals(view.visibleRect) || rebuild) {
                    view.paintSegment(oldVisibleRect, null, false, true, true);
                }
                g.dispose();
                Rectangle r = view.toDocRect(view.renderer.getPointBounds(p, view.document));
                if (r != null) {
                    view.activeTool.scrollTo(r, false);
                    view.inputHandler.caretX = r.x;
                }

            }
            view.fireMousePressed(e);
        }

        public void mouseClicked(final MouseEvent e) {

            if (!view.isActive()) {
                return;
            }

            // Double click selects the word around the cursor after stepping out of a non-editable
            // element. wordBounds returns start and end; the cursor goes to the end and the
            // selection spans both.
            if (e.getClickCount() == 2) {
                int cursor = view.inputHandler.getFlags();

                if (view.renderer.isWrapping() == false) {
                    CharacterNode n = view.document.getChar(cursor);
                    NodeKind type = n.getNodeKind();
                    if (type == NodeKind.UNSUPPORTED_TAG
                            || type == NodeKind.CUSTOM_TAG
                            && !((ElementItem) n).isOpeningTag()
                            || n instanceof ObjectElement && ((ObjectElement) n).isReady()) {
                        cursor = view.inputHandler.findLine(cursor, true);
                    }
                }
                int[] selRange = WordRangeUtil.wordAt(view.document, cursor);
                view.inputHandler.setEnd(selRange[1]);
                view.inputHandler.insertText(selRange[0], selRange[1], true);
                view.setDocumentFull(null, false, true, true);
            }
            view.fireMouseClicked(e);
        }

        public void mouseReleased(final MouseEvent e) {
            view.inputHandler.mouseDragged(e);

            view.inputHandler.enabled = false;

            Point p = view.toViewPoint(e.getPoint());

            // A failing hit test or a miss ends the release quietly, and listeners get no
            // mouseReleased.
            int index = -1;
            try {
                index = view.renderer.hitTest(p, view.document, e.isPopupTrigger());
            } catch (Exception ce) {
                return;
            }

            if (index == -1) {
                return;
            }

            if (view.renderer.isWrapping() == false
                    && index != 0
                    && view.document.getKind(index - 1) == NodeKind.UNSUPPORTED_TAG) {
                // The search first runs backward from the unsupported tag. If that reaches offset
                // 0 it runs forward instead, so the caret is never left at the document start in
                // front of the tag.
                index = view.inputHandler.findLine(index - 1, false);
                if (index == 0) {
                    index = view.inputHandler.findLine(index, true);
                }
                p.setLocation(view.renderer.getLineBounds(index, view.document).x, view.renderer.getLineBounds(index, view.document).y + view.renderer.getLineBounds(index, view.document).height / 2);
            }

            Rectangle r = view.toDocRect(view.renderer.getPointBounds(p, view.document));
            if (r != null) {
                view.activeTool.scrollTo(r, false);
            }

            view.fireMouseReleased(e);
        }
    }

    /**
     * Five-region layout keyed by the strings "North", "South", "East", "West" and "Center". Each
     * region holds at most one component, and adding to a region replaces the previous one.
     */
    class DragGestureHandler implements LayoutManager {
        Component northComponent;
        Component westComponent;
        Component eastComponent;
        Component southComponent;
        Component centerComponent;

        /**
         * Only String or null constraints are accepted; anything else throws
         * IllegalArgumentException.
         */
        public void addConstrainedComponent(Component comp, Object constraints) {
            synchronized (comp.getTreeLock()) {
                if ((constraints == null) || (constraints instanceof String)) {
                    addLayoutComponent((String) constraints, comp);
                } else {
                    throw new IllegalArgumentException(
                            "cannot add to layout: constraint must be a string (or null)");
                }
            }
        }

        public void addLayoutComponent(String name, Component comp) {
            synchronized (comp.getTreeLock()) {
/* Special case:  treat null the same as "Center". */
                if (name == null) {
                    name = "Center";
                }

/* Assign the component to one of the known regions of the layout.
*/
                if ("Center".equals(name)) {
                    centerComponent = comp;
                } else if ("North".equals(name)) {
                    northComponent = comp;
                } else if ("South".equals(name)) {
                    southComponent = comp;
                } else if ("East".equals(name)) {
                    eastComponent = comp;
                } else if ("West".equals(name)) {
                    westComponent = comp;
                } else {
                    throw new IllegalArgumentException(
                            "cannot add to layout: unknown constraint: " + name);
                }
            }
        }

        /**
         * Removes the specified component from the layout.
         */
        public void removeLayoutComponent(Component comp) {
            synchronized (comp.getTreeLock()) {
                if (comp == centerComponent) {
                    centerComponent = null;
                } else if (comp == northComponent) {
                    northComponent = null;
                } else if (comp == southComponent) {
                    southComponent = null;
                } else if (comp == eastComponent) {
                    eastComponent = null;
                } else if (comp == westComponent) {
                    westComponent = null;
                }
            }
        }


        /**
         * Names are compared with ==, which works only because every caller passes a string
         * literal. An invisible component counts as absent in layout and sizing.
         */
        private Component componentAt(String name, boolean ltr) {
            Component comp = null;
            if (name == "North") {
                comp = northComponent;
            } else if (name == "South") {
                comp = southComponent;
            } else if (name == "West") {
                comp = westComponent;
            } else if (name == "East") {
                comp = eastComponent;
            } else if (name == "Center") {
                comp = centerComponent;
            }

            if (comp != null && !comp.isVisible()) {
                comp = null;
            }
            return comp;
        }


        /**
         * Lays out all of the components of the parent container.
         */
        public void layoutContainer(Container target) {
            synchronized (target.getTreeLock()) {
                Insets insets = target.getInsets();
                int top = insets.top;
                int bottom = target.getHeight() - insets.bottom;
                int left = insets.left;
                int right = target.getWidth() - insets.right;

/* Get the current ComponentOrientation
*/
                boolean ltr = target.getComponentOrientation().isLeftToRight();

/* The comp is used in various places to cache the current component being looked at.
 */
                Component comp = null;

/* The following code assumes that the preferredLaoutSize's (and minimum and maximum)
 * accurately reflect the ideal size of the component, not including any space for borders
 * between the regions.
 */
                if ((comp = componentAt("East", ltr)) != null) {
                    // The size is set before asking for the preferred size so the component can
                    // base its preferred width on the height it will actually get.
                    comp.setSize(comp.getWidth(), bottom - top);
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(right - d.width, top, d.width, bottom - top);
                    right -= d.width;
                }
                if ((comp = componentAt("West", ltr)) != null) {
                    comp.setSize(comp.getWidth(), bottom - top);
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(left, top, d.width, bottom - top);
                    left += d.width;
                }
                if ((comp = componentAt("North", ltr)) != null) {
                    comp.setSize(right - left, comp.getHeight());
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(left, top, right - left, d.height);
                    top += d.height;
                }
                if ((comp = componentAt("South", ltr)) != null) {
                    comp.setSize(right - left, comp.getHeight());
                    Dimension d = comp.getPreferredSize();
                    comp.setBounds(left, bottom - d.height, right - left, d.height);
                    bottom -= d.height;
                }
                if ((comp = componentAt("Center", ltr)) != null) {
                    comp.setBounds(left, top, right - left, bottom - top);
                }
            }
        }

        /**
         * Returns the minimum dimensions needed to layout the components
         * contained in the specified target container.
         *
         * @param target the specified component being laid out
         * @see java.awt.Container
         * @see #preferredLayoutSize
         */
        public Dimension minimumLayoutSize(Container target) {
            synchronized (target.getTreeLock()) {
                Dimension dim = new Dimension(0, 0);
                boolean ltr = target.getComponentOrientation().isLeftToRight();

                Component c;
                if ((c = componentAt("East", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("West", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("Center", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("North", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                if ((c = componentAt("South", ltr)) != null) {
                    Dimension d = c.getMinimumSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                Insets insets = target.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;

                return dim;
            }
        }

        /**
         * Returns the preferred dimensions for this layout given the components
         * in the specified target container.
         *
         * @param target the component which needs to be laid out
         * @see Container
         * @see #minimumLayoutSize
         */
        public Dimension preferredLayoutSize(Container target) {
            synchronized (target.getTreeLock()) {
                Dimension dim = new Dimension(0, 0);
                boolean ltr = target.getComponentOrientation().isLeftToRight();

                Component c;
                if ((c = componentAt("East", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("West", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("Center", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width += d.width;
                    dim.height = Math.max(d.height, dim.height);
                }

                if ((c = componentAt("North", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                if ((c = componentAt("South", ltr)) != null) {
                    Dimension d = c.getPreferredSize();
                    dim.width = Math.max(d.width, dim.width);
                    dim.height += d.height;
                }

                Insets insets = target.getInsets();
                dim.width += insets.left + insets.right;
                dim.height += insets.top + insets.bottom;

                return dim;
            }
        }

    }

    /**
     * Tooltip state machine for images, links and, when line numbers are visible, tracked changes.
     * It is driven by three one-shot timers: show after 750 ms, hide after 4000 ms, and disarm 500
     * ms after leaving a target.
     */
    protected class TooltipHandler implements MouseListener, MouseMotionListener {

        Timer showTimer,
                hideTimer,
                resetTimer;
        MouseEvent lastEvent = null;
        Popup popup;
        JToolTip toolTip;
        TreeNode2 hoverTarget;
        TreeNode2 lastHover;
        int hoverIndex;
        String tipText;
        boolean tipShowing = false;
        boolean pressed = false;
        boolean tipArmed = false;
        boolean hovering = false;

        TooltipHandler() {
            showTimer = new Timer(750, new ShowTipAction());
            showTimer.setRepeats(false);
            resetTimer = new Timer(500, new ResetHoverAction());
            resetTimer.setRepeats(false);
            hideTimer = new Timer(4000, new HideTipAction()); // hide msg after 4 sec
            hideTimer.setRepeats(false);
        }

        /**
         * Only acts when a popup exists. An armed tip is re-shown only if its text changed, which
         * avoids flicker; otherwise the show delay starts again.
         */
        private void restartHover(MouseEvent ev) {
            hovering = true;
            resetTimer.stop();
            showTimer.stop();
            if (popup != null) {
                lastEvent = ev;   // for later retrieval in listener
                if (tipArmed) {
                    String nueTipText = getToolTipText(ev);
                    if (!tipText.equals(nueTipText)) {  // avoid flickering
                        tipText = nueTipText;
                        showTip();
                    }
                } else {
                    showTimer.restart();
                }
            }
        }


        /**
         * Finds the element under the pointer and returns its tooltip text, or null. As a side
         * effect hoverTarget is set for images, links and tracked changes.
         */
        String tipTextAt(MouseEvent e) {
            Point p = toViewPoint(e.getPoint());
            LineSpan b = renderer.findNodeAt(p);
            if (b != null && b.getBounds().contains(p)) {
                int i = b.getStart();
                CharacterNode n = null;
                int end = b.getEnd();
                // Walks the line's glyphs until the first one whose right edge lies beyond the
                // pointer.
                for (; i < end; i++) {
                    Rectangle r = renderer.getBoundsAt(i);
                    if (p.x < r.x + r.width) {
                        break;
                    }
                }
                // Keeps the index inside the document. Past a line break it steps back to the last
                // visible character, unless the line starts there.
                if (i == document.getSize()) {
                    // stay inside the range of the elements
                    i = i - 1;
                } else if (i != document.getFirstIndex() && (document.charAt(i - 1) == '\n' || document.charAt(i - 1) == '\r')) {   // account for mouse past rightmost element
                    i = (i == b.getStart() ? i : i - 1);
                }
                n = document.getChar(i);

                TreeNode2 target = n.getParent();


                if (lineNumbersVisible) {
                    TrackedChange undoableEdit = document.getDiffTracker().diffFor(target, true);
                    if (undoableEdit != null) {
                        hoverTarget = target;
                        // The cut counts the leading colon, so a 40-character description becomes
                        // the colon, its first 29 characters and "...", all prefixed with the
                        // change label.
                        String res = ":" + document.getDiffTracker().serializeDiff(undoableEdit);
                        if (res.length() > 30) {
                            res = res.substring(0, 30) + "...";
                        }
                        return undoableEdit.getLabel() + res;
                    }
                }
                return tipTextFor(n);
            } else {
                // Outside any line box the layout's own hit test is used instead of the glyph
                // walk.
                int index = renderer.getPositionIn(p, document);
                if (index != -1) {
                    return tipTextFor(document.getChar(index));
                }
                return null;
            }
        }

        /**
         * Only inline images, floating images and link text have tooltips: the image description
         * or the title of the nearest "a" ancestor.
         */
        String tipTextFor(CharacterNode n) {
            TreeNode2 target = n.getParent();
            if (n.getNodeKind() == NodeKind.IMAGE || n.getNodeKind() == NodeKind.LINK_IMAGE) {
                hoverTarget = target;
                String rler = ((ImageElement) n).getAlt();
                getSelectionModel();
                return DocumentEditor.escapeText(rler);
            } else if (n.getNodeKind() == NodeKind.LINK_TEXT) {
                HtmlElement anchor = ((HtmlElement) target).findAncestor("a", null, true, null);
                hoverTarget = target;
                getSelectionModel();
                return DocumentEditor.escapeText(anchor.getAttributes().getProperty("title"));
            } else {
                return null;
            }
        }

        /**
         * Same text keeps the tip alive by restarting the hide timer, or restarts the show delay
         * if no popup is up. New text replaces an armed tip at once. No text hides the tip and
         * starts the reset timer, so re-entering a target within 500 ms still shows immediately.
         */
        private void updateTip(MouseEvent e) {
            String nueTipText = tipTextAt(e);
            if (nueTipText != null) {
                lastEvent = e;
                if (nueTipText != null && nueTipText.equals(tipText)) {
                    if (popup != null) {
                        hideTimer.restart();
                    } else {
                        showTimer.restart();
                    }
                } else {
                    tipText = nueTipText;
                    if (tipArmed) {
                        hideTip();
                        showTip();
                        resetTimer.stop();
                    } else {
                        showTimer.restart();
                    }
                }
            } else {
                tipText = null;
                lastEvent = null;
                hideTip();
                showTimer.stop();
                resetTimer.restart();
            }
        }

        /**
         * The popup sits 10 px below the pointer, or 10 px above if that would pass the canvas
         * bottom: with height 200 and y=195 it goes to 185. PopupFactory needs screen coordinates,
         * hence the conversion. The old popup is hidden first so only one is ever shown.
         */
        public void showTip() {
            Point location = lastEvent.getPoint();
            location.y = (((location.y + 10) > canvas.getHeight()) ? (location.y - 10) : (location.y + 10));
            SwingUtilities.convertPointToScreen(location, canvas);
            hideTip();
            toolTip = canvas.createToolTip();
            toolTip.setTipText(tipText);
            popup = PopupFactory.getSharedInstance().getPopup(canvas, toolTip, location.x, location.y);
            popup.show();
            hideTimer.start();
            tipShowing = true;
        }

        public void hideTip() {
            if (popup != null) {
                popup.hide();
                popup = null;
                tipShowing = false;
                // The tooltip's UI is uninstalled because a fresh JToolTip is created for each
                // showing.
                toolTip.getUI().uninstallUI(toolTip);
                toolTip = null;
                hideTimer.stop();
            }
        }

        // --- MouseListener implementation -----------------------------------

        public void mouseClicked(MouseEvent event) {
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }

        /**
         * A press closes any tip and disarms, so the next tip waits the full show delay. Moves are
         * ignored until release.
         */
        public void mousePressed(MouseEvent event) {
            pressed = true;
            if (tipShowing) {
                hideTip();
            }
            showTimer.stop();
            tipArmed = false;
            lastEvent = null;
        }

        public void mouseReleased(MouseEvent event) {
            pressed = false;
        }

        // --- MouseMotionListener implementation -----------------------------

        public void mouseDragged(MouseEvent event) {
        }

        public void mouseMoved(MouseEvent e) {
            if (pressed) {
                return;
            }
            String newtext = tipTextAt(e);
            if (newtext == null) {
                if (hovering) {
                    cancelHover();
                }
                lastHover = null;
            } else if (lastHover == hoverTarget) {
                return;
            } else {
                lastHover = null;
                if (!hovering) {
                    beginHover(e);
                } else if (tipShowing) {
                    updateTip(e);
                } else if (tipArmed) {
                    tipText = newtext;
                    if (tipText != null) {
                        lastEvent = e;
                        resetTimer.stop();
                        showTip();
                    }
                } else {
                    lastEvent = e;
                    tipText = null;
                    showTimer.restart();
                }
            }
        }

        private void beginHover(MouseEvent e) {
            restartHover(e);
        }

        private void cancelHover() {
            showTimer.stop();
            tipText = null;
            lastEvent = null;
            if (hovering) {
                resetTimer.restart();
            }
            hideTip();
            hovering = false;
        }

        /**
         * Fires after the show delay. Text is worked out from the last event only if none is
         * pending, and showing it arms later tips.
         */
        class ShowTipAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                if (tipText == null) {
                    tipText = tipTextAt(lastEvent);
                }
                if (tipText != null) {
                    tipArmed = true;
                    showTip();
                } else {
                    tipText = null;
                    hideTip();
                }
            }
        }

        /**
         * Fires after the tip has been visible for 4 seconds and records the current target so
         * mouseMoved will not reopen it there.
         */
        class HideTipAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                hideTip();
                showTimer.stop();
                tipArmed = false;
                tipText = null;
                lastEvent = null;
                hovering = false;
                lastHover = hoverTarget;
            }
        }

        /**
         * Fires 500 ms after the pointer left tip targets. It disarms, so the next tip again waits
         * the show delay.
         */
        class ResetHoverAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                hoverTarget = null;
                tipArmed = false;
            }
        }


    }
	private final int idleLimit = 2;
	private int viewOffset;
	private int maxLength = Integer.MAX_VALUE;
	int lastIndex = -1;
	protected boolean initialized = false;
	private boolean painting = false;
	private boolean validated = false;
	protected int layoutWidth = 102;
	private long lastPaintTime = 0L;
	private boolean suspended = false;

	private class DragActionItem implements EditListener {

		Point startPoint = null;
		Point endPoint   = null;
		TableGrid table;

		int startRow       = -1;
		int startColumn    = -1;
		boolean ignoreNextChange = false;		
		
		ArrayList selectedPoints = null;

		private Map rowMap = null;
		private Map columnMap = null;

		public DragActionItem(){
			super();
			addCaretListener(this);
		}

		/**
		 * The first call after reset fixes the table, and it is reused until the next reset. Only
		 * that first call records the anchor cell and the selection mode.
		 */
		private Point[] resolveEndpoints(int startIndex, int endIndex){
			if(table == null){
				table = document.lookupRange(startIndex);
			}

			int startRowIndex     = table.getRowIndexAt(startIndex);
			int startColumnIndex  = table.getCellIndexAt(startIndex);
			Point startPoint      = new Point(startColumnIndex, startRowIndex);

			if(this.startPoint == null) {
				this.startPoint     = new Point(startPoint.x, startPoint.y);
				selectedPoints      = new ArrayList();
				startColumn         = inputHandler.mode;
			}

			int endRowIndex     = table.getRowIndexAt(endIndex);
			int endColumnIndex  = table.getCellIndexAt(endIndex);

			// On the first call, an end index outside the table falls back to the table's last
			// cell. On later calls the previous end point is kept instead.
			if((endPoint == null) && (endRowIndex == -1) && (endColumnIndex == -1)){
				int lastIndex   = table.getBottomOffset() - 1;
				endRowIndex     = table.getRowIndexAt(lastIndex);
				endColumnIndex  = table.getCellIndexAt(lastIndex);
			}

			Point endPoint    =  ((endRowIndex != -1) && (endColumnIndex != -1)) ? 
									new Point(endColumnIndex, endRowIndex) 
									: 
									new Point(this.endPoint.x, this.endPoint.y);

			return new Point[] {startPoint, endPoint};

		}

		/**
		 * Returns the cells whose painting must change: cells newly inside the area plus
		 * previously selected cells now outside it. selectedPoints then holds exactly the current
		 * area. The area is anchored at this.startPoint, not at the startPoint argument. Example:
		 * with {(0,0),(1,0)} selected and a new area of (1,0)-(2,0), the cells to repaint are
		 * {(2,0),(0,0)} and the selection becomes {(1,0),(2,0)}.
		 */
		private ArrayList collectSelected(Point startPoint, Point endPoint){
			Rectangle area              = boundsBetween(this.startPoint, endPoint);	
			TableGrid.Row row      = null;
			ArrayList pointsToClear     = null;
			ArrayList pointsInThisArea  = new ArrayList();
			
			int lefCol              = area.x;
			int rightCol            = area.x + area.width;
			int firstRow            = area.y;
			int lastRow             = area.y + area.height;
			Point currentLocation   = null;

			for(int i = firstRow; i <= lastRow; i++) {
				row = table.getRow(i);
				for(int j = lefCol; j <= rightCol; j++) {
					// Columns past the row's cell count and cells in state 1 are skipped, so
					// neither ever enters the selection.
					if ((j < row.size()) && (row.cellAt(j).getRowCount() != 1)) {
						currentLocation = new Point(j, i);

						if(!selectedPoints.contains(currentLocation)){
							if(pointsToClear == null)
								pointsToClear = new ArrayList();
							pointsToClear.add(currentLocation);
						} else {
							selectedPoints.remove(currentLocation);
						}

						pointsInThisArea.add(currentLocation);
					}
				}
			}

			if(pointsToClear == null) 
				pointsToClear = new ArrayList();

			pointsToClear.addAll(selectedPoints);
			selectedPoints.clear();
			selectedPoints.addAll(pointsInThisArea);

			return pointsToClear;
		}

		private ArrayList collectSelectedClamped(Point startPoint, Point endPoint){
			int maxRow = table.getRowCount();
			int maxCol = table.getColumnCount();

			// Mode 2 stretches the end to the last column and mode 0 to the last row, so whole
			// rows or whole columns are selected. This changes the caller's Point, which then
			// becomes endPoint.
			if (inputHandler.mode == 2){
				endPoint.x = maxCol - 1;
			} else if(inputHandler.mode == 0){
				endPoint.y = maxRow - 1;
			}

			startColumn = inputHandler.mode;

			return collectSelected(startPoint, endPoint);
		}

		public synchronized void paintSelection(Graphics g, int x, int y){
			renderer.paintPages(g, table, selectedPoints);

			// The selection-change event fires once per flagged change, because the flag is
			// cleared right after dispatch.
			if (selectionChanged){
				controller.getEditor().queueEvent("ONSELECTIONCHANGE");
				selectionChanged = false;
			}
		}

		public synchronized void extendSelection(Graphics g, int startIndex, int endIndex){
			Point[] points = resolveEndpoints(startIndex, endIndex);
			ArrayList area = collectSelected(points[0], points[1]);

			if (table == null){
				throw new RuntimeException("Exception in table selection");
			}

			if (selectionChanged){
				controller.getEditor().queueEvent("ONSELECTIONCHANGE");
				selectionChanged = false;
			}

			// Only the cells returned by collectSelected are repainted, not the whole selection.
			renderer.paintPages(g, table, area);
			endPoint = points[1];
			clearMaps();
		}

		public synchronized void selectRange(Graphics g, int startIndex, int endIndex){
			Point[] points          = resolveEndpoints(startIndex, endIndex);
			ArrayList   pointsToClear   = collectSelectedClamped(points[0], points[1]);

			if(table == null){
				throw new RuntimeException("exception in table selection");
			}

			if(pointsToClear != null){
				renderer.paintPages(g, table, pointsToClear);
				endPoint = points[1];

				if (selectionChanged){
					controller.getEditor().queueEvent("ONSELECTIONCHANGE");
					selectionChanged = false;
				}
			}
			clearMaps();
		}

		public void reset(){
			startPoint = null;
			endPoint = null;
			selectedPoints          = null;
			table                   = null;
			startRow                = -1;
			startColumn             = -1;
			clearMaps();
		}

		void dumpList(ArrayList list){
			for(int ii = 0; ii < list.size(); ii++){
				System.out.println("isi dari array ke : " + ii + " = " + list.get(ii));
			}
		}

		public void selectionChanged(ModeChangeEvent event) {
			// Swallows exactly one change event after the flag is set, then handles events
			// normally again.
			if(ignoreNextChange) {
				ignoreNextChange = false;
				return;
			}
			// Only a clearing event drops the table selection, and only while one exists.
			if((table != null) && event.isForced()){
				reset();
			}
		}

		public int selectionSize(){
			return (selectedPoints == null ? 0 : selectedPoints.size());
		}

		/**
		 * Returns inclusive bounds: width and height are the last column and row minus the origin,
		 * which is why callers loop with <=. The spans of both corner cells widen the box.
		 * Example: first (1,2) with colSpan 2, second (3,0), all rowSpans 1. The right edges are 2
		 * and 3 and the origin is (1,0), giving (1,0,2,2), which covers columns 1-3 and rows 0-2.
		 */
		Rectangle boundsBetween(Point first, Point second){
			TableGrid.Cell firstCell  = cellAt(first);
			TableGrid.Cell secondCell = cellAt(second);

			int firstWidth  = ((firstCell != null) ? firstCell.getColSpan() - 1 : 0);
			int firstHeight = ((firstCell != null) ? firstCell.getRowSpan() - 1 : 0);

			int secondWidth  = ((secondCell != null) ? secondCell.getColSpan() - 1 : 0);
			int secondHeight = ((secondCell != null) ? secondCell.getRowSpan() - 1: 0);

			int rightSideA = first.x + firstWidth;
			int rightSideB = second.x + secondWidth;
			int bottomSideA = first.y + firstHeight;
			int bottomSideB = second.y + secondHeight;

			int originX = (first.x <= second.x) ? first.x : second.x;
			int originY = (first.y <= second.y) ? first.y : second.y;

			int h = (Math.max(rightSideA, rightSideB) - originX);
			int v = (Math.max(bottomSideA, bottomSideB) - originY);

			return new Rectangle(originX, originY, h, v);
		}

		TableGrid.Cell cellAt(Point location){
			int column =location.x;
			TableGrid.Row row = table.getRow(location.y);
			return (row.size() > column) ? row.cellAt(column) : null;
		}

		/**
		 * clearMaps drops the cached map after every selection update and on reset, so the map
		 * never outlives the selection it was built from. A cache hit returns a HashMap copy; a
		 * fresh build returns an unmodifiable view.
		 */
		Map getRowMap(){
			if(selectedPoints == null) return null;
			if((rowMap != null) && (selectedPoints != null)) {
				return new HashMap(rowMap);
			}else{
				ArrayList list = collectIndices(true);
				if(list != null){
					if(rowMap == null) {
						rowMap = new HashMap();
					}
					rowMap.put("tablereference", table);
					rowMap.put("row", Collections.unmodifiableList(list));
					return Collections.unmodifiableMap(rowMap);
				}else{
					return null;
				}
			}
		}

		Map getColumnMap(){
			if(selectedPoints == null) return null;
			if((columnMap != null) && (selectedPoints != null)) {
				return Collections.unmodifiableMap(columnMap);
			}else{
				ArrayList list = collectIndices(false);
				if(list != null){
					if(columnMap == null) {
						columnMap = new HashMap();
					}
					columnMap.put("tablereference", table);
					columnMap.put("col", Collections.unmodifiableList(list));
					return Collections.unmodifiableMap(columnMap);
				}else{
					return null;
				}
			}
		}

		private void clearMaps(){
			columnMap = null;
			rowMap = null;
		}

		// A row (or column) counts as selected only if its first and last cells are both selected.
		private ArrayList collectIndices(boolean forRows){
			int rows        = table.getRowCount();
			int columns     = table.getColumnCount();
			Point location  = new Point();
			ArrayList list  = new ArrayList();
			TableGrid.Cell cell = null;

			for(int i = 0, max = ((forRows) ? rows : columns); i < max; i++){

				if(forRows){
					location.x = 0;
					location.y = i;
				}else{
					location.x = i;
					location.y = 0;
				}

				if(selectedPoints.contains(location)){
					if(forRows){
						location.x = columns - 1; 
						location.y = i;
					}else{
						location.x = i;
						location.y = rows - 1;                            
					}

					cell = (forRows) ? table.getRow(i).cellAt(columns - 1) 
							: table.getRow(rows - 1).cellAt(i);

					if (cell.getRowCount() == 1){
						location.x = cell.getPosition().x;
						location.y = cell.getPosition().y;
					}

					// If the last cell is in state 1, its origin is checked instead. A single row
					// or column whose first cell is selected but whose last cell is not makes the
					// whole result null.
					if(!selectedPoints.contains(location)){
						return null;
					}
					list.add(new Integer(i));
				}
			}

			// An empty result is reported as null, never as an empty list.
			return (list.size() > 0) ? list : null;
		}
	}

	private static class BackgroundThread extends Thread {

		int idleCount;
		Color textColor;
		private boolean stopped;
		
		private final EditorView2 editor;

		BackgroundThread(EditorView2 editor) {
			super("evalThread");
			this.editor = editor;
			this.idleCount = 0;
			this.stopped = false;
		}

		void reset() {
			idleCount = 0;
		}

		private void paintWatermark() {
			if (editor.document == null || editor.demoImage == null) {
				return;
			}

			Color c = editor.document.getBackground();
			if (c == null) {
				c = Color.white;
			}
			// The background goes down first: the document color (white when null), then the
			// document's background image. The translate pair draws that image in view
			// coordinates.
			Graphics g = editor.demoImage.getGraphics();
			g.setColor(c);
			int width = editor.demoImage.getWidth(null);
			int height = editor.demoImage.getHeight(null);
			g.fillRect(0, 0, width, height);

			Image background = editor.document.getCellImage();
			if (background != null) {
				g.translate(-editor.visibleRect.x, -editor.visibleRect.y);
				String watermarkText = ((HtmlElement) editor.document.getDocumentTree().getHead()).getStyleProperty("background-repeat");
				String watermarkFormat = ((HtmlElement) editor.document.getDocumentTree().getHead()).getStyleProperty("background-attachment");
				editor.renderer.drawImage(g, background, editor.visibleRect,
				        editor.visibleRect, null, watermarkText, watermarkFormat);
				g.translate(editor.visibleRect.x, editor.visibleRect.y);
			}

			g.setColor(editor.highlightColor);

			Font f;
			int fontSize = editor.defaultSize;
			FontMetrics fm = null;
			String[] words = splitWords(editor.evalMessage);
			int widest = -1;
			// Shrink the font until the widest word fits, but not below 6 points.
			do {
				f = new Font(editor.fontName, Font.BOLD, fontSize);
				fm = Toolkit.getDefaultToolkit().getFontMetrics(f);

				// The widest word is chosen once, at the first size, and reused for every smaller
				// size. If no size fits, the loop ends holding the 6-point font, because f is set
				// before the decrement.
				if (widest == -1) {
					widest = widestIndex(words, fm);
				}
				int w = fm.stringWidth(words[widest]);
				if (w <= width) {
					break;
				}
				fontSize--;
			} while (fontSize >= 6);
			g.setFont(f);

			// This first pass only counts lines so the block can be centered vertically. It must
			// break lines exactly as the drawing pass below does.
			int top = 0;
			int lineHeight = fm.getHeight();
			for (int i = 0; i < words.length; i++) {
				int w = 0;
				// A marker token forces a line break and is never drawn. It is skipped when it
				// starts a line, and it ends the line when met while filling.
				if (words[i].equals(editor.evalMarker)) {
					i++;
				}
				w = fm.stringWidth(words[i]);
				while ((w < width) && (i < (words.length - 1))) {
					i++;
					if (words[i].equals(editor.evalMarker)) {
						break;
					}
					int ww = fm.stringWidth(" " + words[i]);
					// A word is added only if it fits together with its leading space. Otherwise
					// the index steps back so the word starts the next line.
					if (ww + w > width) {
						i--;
						break;
					}
					w += ww;
				}
				top += lineHeight;
			}
			// Example: a height of 300 and two 40-pixel lines give a top of 110, so the first
			// baseline is at 110 plus the ascent. Text taller than the image is pinned to the top.
			top = (height - top) / 2;
			if (top < 0) {
				top = 0;
			}

			int y = top + fm.getAscent();
			for (int i = 0; i < words.length; i++) {
				StringBuffer line = null;
				if (words[i].equals(editor.evalMarker)) {
					i++;
				}
				line = new StringBuffer();
				int w = 0;
				w = fm.stringWidth(words[i]);
				line.append(words[i]);
				while ((w < width) && (i < (words.length - 1))) {
					i++;
					if (words[i].equals(editor.evalMarker)) {
						break;
					}
					int ww = fm.stringWidth(" " + words[i]);
					if (ww + w > width) {
						i--;
						break;
					}
					w += ww;
					line.append(" ");
					line.append(words[i]);
				}
				// Each line is centered horizontally; a single word wider than the image gets a
				// negative x.
				int x = (width - fm.stringWidth(line.toString())) / 2;
				g.drawString(line.toString(), x, y);
				y += lineHeight;
			}
			g.dispose();
		}

		private String[] splitWords(String message) {
			Vector v = new Vector();
			StringTokenizer strT = new StringTokenizer(message);
			while (strT.hasMoreTokens()) {
				v.addElement(strT.nextToken());
			}
			String[] words = new String[v.size()];
			v.copyInto(words);
			return words;
		}

		private int widestIndex(String[] words, FontMetrics fm) {
			int ix = 0;
			int w = 0;
			int max = 0;
			for (int i = 0; i < words.length; i++) {
				w = fm.stringWidth(words[i]);
				if (max < w) {
					ix = i;
					max = w;
				}
			}
			return ix;
		}

	    public void run() {
	    	try {
		        outer:
		        while (!stopped) {
		            if (isInterrupted()) {
		                stopped = true;
		                return;
		            }
		            do {
		                // idleCount grows by one for each quiet 2.5 s period. The watermark
		                // therefore appears after about 5 s with no loading, locking, selection,
		                // drag or overlay.
		                if (idleCount >= 2) {
		                    // All of these must hold; otherwise the count restarts and the thread
		                    // waits for two more quiet periods.
		                    if ((editor.controller != null) && (editor.document != null) && (editor.canvas != null) && (editor.textBuffer != null) && editor.canvas.isVisible() && editor.isActive()) {
		                        if (editor.controller.isLocked()) {
		                            reset();
		                            continue outer;
		                        }
		                        if (editor.offscreenImage == null) {
		                        	editor.offscreenImage = editor.canvas.createImage(editor.textBuffer.getWidth(null), editor.textBuffer.getHeight(null));
		                        }
		                        if (editor.demoImage == null) {
		                        	editor.demoImage = editor.canvas.createImage(editor.textBuffer.getWidth(null), editor.textBuffer.getHeight(null));
		                        }
		                        paintWatermark();
		                        // The watermark image is always refreshed, but the view is
		                        // repainted only when no user activity is in progress.
		                        if (!editor.controller.isBusy() && !stopped && !editor.inputHandler.enabled && !editor.canvas.dragInProgress && !editor.hasOverlay()) {
		                        	editor.setDocumentFull(null, false, true, false);
		                        	editor.repaint();
		                        }
	
		                        // Stays here until reset() drops idleCount below 2 or the thread
		                        // is stopped. Polling every 200 ms keeps the reaction quick.
		                        while ((idleCount >= 2) && !stopped) { // sleep while active until inactive
		                            try {
		                                sleep(200);
		                            } catch (InterruptedException ie) {
		                                stopped = true;
		                                interrupt();
		                            }
		                        }
		                        continue outer;
		                    }
		                    reset();
		                    continue outer;
		                }
		                try {
		                    sleep(2500);
		                } catch (InterruptedException ie) {
		                    // Restoring the interrupt flag lets the isInterrupted check at the top
		                    // of the outer loop end the thread once control returns there.
		                    interrupt();
		                }
		                // Any activity restarts the idle count. Without a controller, the count
		                // keeps growing.
		                if ((editor.controller != null) && (editor.controller.isBusy() || editor.controller.isLocked() || editor.inputHandler.enabled || editor.canvas.dragInProgress || editor.hasOverlay())) {
		                    reset();
		                } else {
		                    idleCount++;
		                }
		            } while (!stopped);
		            return;
		        }
	    	} catch (Exception x) {
	    	}
	    }

	    void halt() {
	        stopped = true;
	    }
	}
		
	/**
	 * Tracks the caret and the selected range of the editor and handles
	 * mouse and key input.
	 */
	protected class InputHandler implements EditorModel,
	        MouseListener,
	        MouseMotionListener,
	        KeyListener,
	        CaretState {

		/**
		 * Ids 1 to 5 map to clear, cut, copy, and inserting a row at the caret row with false or
		 * true. Any other id does nothing.
		 */
		static class FormattingAction extends AbstractAction {

			int actionId;
			private final InputHandler handler;
						
			FormattingAction(InputHandler handler, String name, int actionId) {
			    super(name);
			    this.handler = handler;
			    this.actionId = actionId;
			}

         public void actionPerformed(ActionEvent e) {
            // Modes 1 to 5 match the print bindings in bindKeymap. Any other mode does nothing.
            switch (actionId) {
               case 1: {
                  ((com.dallator.eop.editor.document.DocumentEditor) handler.view.controller.getContext()).dumpDocumentTree();
                  break;
               }
               case 2: {
                  DocumentUtils.dumpParagraphs(handler.view.controller.getContext());
                  break;
               }
               case 3: {
                  DocumentUtils.dumpDocument(handler.view.controller.getContext());
                  break;
               }
               case 4: {
                  DocumentUtils.dumpTables(handler.view.controller.getContext(), handler.view.controller.getModel().getFlags(), false);
                  break;
               }
               case 5: {
                  DocumentUtils.dumpTables(handler.view.controller.getContext(), handler.view.controller.getModel().getFlags(), true);
                  break;
               }
            }
         }
		}

		Collection entries;
		private boolean pressed    = false;
	    /**
	     * anchorIndex holds the cursor (see getCursor and setCursor2), and anchor holds the other
	     * end. setRange takes the cursor first.
	     */
	    protected int anchorIndex;
	    protected int anchor;
	    protected Vector handlers;

		protected int caretX;

		boolean armed             = false;
		boolean pressedPopupTrigger = false;
		boolean focusLost         = false;
		boolean visible           = false;
		JToolTip toolTip          = null;
		Popup popup               = null;
		DragActionItem actionHandler;

		boolean enabled   = false;
		int mode            = -1;
		boolean isMac       = false;
		
		private final EditorView2 editor;

		public InputHandler(EditorView2 editor) {
			this(editor, 0);
		}

		public InputHandler(EditorView2 editor, int anchor) {
			this.view = this.editor = editor;
			this.anchor = anchor;
			anchorIndex = anchor;
			// editor.canvas must already exist, because the tooltip is created from it.
			toolTip = editor.canvas.createToolTip();
			isMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
		}

	    public void addListener(EditListener t1) {
	        if (handlers == null) {
	            handlers = new Vector();
	        }
	        handlers.addElement(t1);
	    }

	    public void removeListener(EditListener t1) {
	        if (handlers == null) {
	            return;
	        }
	        handlers.removeElement(t1);
	    }
	    
	    /**
	     * Also true for a separate selection or a selected component, even when anchor equals the
	     * cursor.
	     */
	    public boolean isModified() {
	        return this.anchorIndex != this.anchor || this.isEmpty() || this.isActive();
	    }
	    
	    public int getOffset() {
	    	return anchorIndex > anchor ? anchor : anchorIndex;
	    }
	    
	    /**
	     * A selected component counts as one position past the cursor, matching length2 returning
	     * 1.
	     */
	    public int getLimit() {
	    	if (isActive()) {
	    		return anchorIndex + 1;
	    	} else {
	    		return anchorIndex > anchor ? anchorIndex : anchor;
	    	}
	    }

	    public void setStart(int index) {
	        anchorIndex = index;
	    }

	    public void setAnchor(int index) {
	        anchor = index;
	    }

	    public void setSelection(int cursorIndex, int anchorIndex) {
	        this.anchorIndex = cursorIndex;
	        this.anchor = anchorIndex;
	    }

	    public void setOffset(int index) {
	        anchor = index;
	        anchorIndex = index;
			actionHandler.reset();
			editor.removeOverlay();
		}

	    public int getAnchor() {
	        return anchor;
	    }

	    /**
	     * Example: anchor 7 and cursor 3 give 4.
	     */
	    public int getLineIndex() {
	        if (anchorIndex == anchor) return isActive() ? 1 : 0;
	        return anchor < anchorIndex ? anchorIndex - anchor : anchor - anchorIndex; 
	    }

	    public int getFlags() {
	        return anchorIndex;
	    }

	    public void setEnd(int row) {
	        setSelected(row, editor.isActive());
	    }

	    public void setSelected(int row, boolean showCursor) {
	    	selectLineRange(row, showCursor, false);
	    }

	    public void selectLineRange(int row, boolean showCursor, boolean focus) {
	        moveTo(row, true, showCursor && editor.isActive(), focus);
	    }

	    public void replaceRange(int startRow, int endRow, boolean showCursor) {
	    	// Does nothing until the view is active and has its offscreen image.
	    	if (editor.relayoutStarted && editor.textBuffer != null) {
	    		if (endRow < startRow) {
	    			throw new IllegalArgumentException("End Must Be Bigger than Start");
	    		}

	    		if (!editor.renderer.isWrapping()) {
	    			int minChar = findPosition(startRow, true, false);
	    			int maxChar = findPosition(endRow, false, false);
	    			startRow = startRow < minChar ? minChar : startRow;
	    			endRow = endRow > maxChar ? maxChar : endRow;
	    		}

	    		// A range that starts inside a table is cut to the end of its start cell. The
	    		// exception is a range that starts at the table's first index and ends at
	    		// getCellCount() - 1.
	    		TableGrid table = editor.document.lookupRange(startRow);
	    		if (null != table) {
	    			TableGrid endTable = editor.document.lookupRange(endRow);
	    			TableGrid.Cell startCell = table.getCellAt(startRow);
	    			if (null == endTable) {
	    				endRow=startCell.getEndPosition()-1;
	    			} else {
	    				int firstIndex = table.getTopOffset();
	    				int lastIndex = table.getBottomOffset() -1;
	    				if ((firstIndex != startRow) || (lastIndex != endRow)) {
	    					endRow=startCell.getEndPosition()-1;
	    				}
	    			}
	    		}

	    		boolean focus = true;
	    		if (!editor.canvas.isFocusOwner()) {
	    			focus = false;
	    		}

	    		// Clamped to the range 0 through document length minus one.
	    		int min = Math.max(0, startRow);
	    		int max = Math.min(endRow, editor.document.getSize()-1);

	    		// Clear any existing selection before selecting the range.
	    		if (isModified()){
	    			setOffset(getAnchor());
	    			editor.setDocumentFull(null,false, true, true);
	    		}
	    		// Moving to max first and then setting the cursor to min leaves the cursor at the
	    		// start of the range.
	    		moveTo(max, true, focus, false);
	    		setStart(min);
	    		insertText(min, max, true);
	    		
				editor.setDocumentFull(null, false, true, true);		
	    		
	    		System.out.println("is selection : " +editor.inputHandler.isModified());
	    		
	    	}
	    }

	    public void moveTo(int index, boolean checkLimits, boolean showCursor, boolean focus) {
	        // Before the view is ready, only both ends are set; nothing is scrolled or painted.
	        if(!editor.relayoutStarted || editor.textBuffer == null) {
	            anchor = index;
	            anchorIndex = index;
	            return;
	        }
	        // Without keyboard focus, the caret is never shown.
	        if (!editor.canvas.isFocusOwner()) {
				showCursor = false;
			}
	        if (index >= editor.document.getSize()){
	        	index = editor.document.getSize() -1;
	        }
		        // With a selection, only the anchor end moves, which extends the selection.
		        // Otherwise both ends move, and reset clears the table selection and the overlay.
		        if (isModified()) {
		            if (index != anchor) {
		                int newRow = index;
	            		Rectangle r = editor.renderer.getBoundsAt(index);
		                if (checkLimits) {
		                    scrollIntoView(r, focus);
		                }
	    	                Rectangle rdoc = editor.toDocRect(r);
	    	                if (null != editor.activeTool){
	    	                	editor.activeTool.scrollToWithOptions(rdoc, editor.activeTool.isScrolling(), showCursor && editor.isActive());
	    	                }
		                    anchor = newRow;
		                    // caretX keeps the caret's pixel column, taken from the layout
		                    // rectangle.
		                    caretX = r.x;
		            }
		        } else {
		            if (index != anchorIndex) {
			            int newRow = index;
	            		Rectangle r = editor.renderer.getBoundsAt(index);
			            if (checkLimits) {
			            	scrollIntoView(r, focus);
			            }
	    	                Rectangle rdoc = editor.toDocRect(r);
	    	                if (null != editor.activeTool){
	    	                	editor.activeTool.scrollToWithOptions(rdoc, editor.activeTool.isScrolling(), showCursor);
	    	                }
	    	                anchor = newRow;
	    	                anchorIndex = newRow;
		                    caretX = r.x;
	    	                anchor = newRow;
	    	                anchorIndex = newRow;		                    	                
	    	                fireEvent(newSelection(anchorIndex));
		            }
		        }
		}

		Collection highlights;
		boolean dragging;
		boolean busy;
		
		private final EditorView2 view;

		/**
		 * Brings both selection ends back inside the document after an edit shortened it, without
		 * painting or firing; an empty document leaves them at -1.
		 */
		public void normalize() {
			if (anchorIndex >= view.document.getSize())
				anchorIndex = view.document.getSize() - 1;
			if (anchor >= view.document.getSize())
				anchor = view.document.getSize() - 1;
		}

		public void clearSelection() {
			if (!view.relayoutStarted || view.textBuffer == null)
				return;

			// Clamps both ends to the last index. An empty document leaves them at -1.
			if (anchorIndex >= view.document.getSize())
				anchorIndex = view.document.getSize() - 1;
			if (anchor >= view.document.getSize())
				anchor = view.document.getSize() - 1;

			// With changes the caret is shown at anchor, otherwise at anchorIndex.
			int pos = isModified() ? anchor : anchorIndex;

			if (null != view.activeTool)
				view.activeTool.scrollToWithOptions(view.toDocRect(view.renderer.getCellBounds(pos)), view.isActive(), false);
		 
			fireEvent(newSelectionWithFlag(anchorIndex, false));
		}
	
		public void setDirty(boolean modified) {
			if (!view.relayoutStarted || view.textBuffer == null)
				return;

			if (anchorIndex >= view.document.getSize())
				anchorIndex = view.document.getSize() - 1;

			// Copied before scrollIntoView mutates visibleRect, so paintSegment gets the old
			// viewport.
			Rectangle oldViewport = new Rectangle(view.visibleRect);
			if (scrollIntoView(view.renderer.getCellBounds(anchorIndex), false))
				view.paintSegment(oldViewport, null, false, true, true);
			clearSelection();
		}
		
		public boolean hasStartMap() {
			return actionHandler != null && actionHandler.getRowMap() != null;
		}

		public boolean hasEndMap() {
			return actionHandler != null && actionHandler.getColumnMap() != null;
		}
		
		public Map getMarks() {
			return actionHandler == null ? null : actionHandler.getRowMap();
		}
		
		public Map getBookmarks() {
			return actionHandler == null ? null : actionHandler.getColumnMap();
		}
		
		/**
		 * Mutates view.visibleRect in place and returns true only if it moved. Nothing happens
		 * while the canvas is hidden or the viewport is still 1x1. Vertically, the top is snapped
		 * down to a multiple of 10, e.g. rect.y 47 gives 40. Scrolling down aligns the bottom
		 * instead: rect.y 300, height 20 and viewport height 200 give y 120. trustRect forces only
		 * the vertical snap.
		 */
		protected boolean scrollIntoView(Rectangle rect, boolean trustRect) {
			if (view.canvas.isShowing()
					&& (view.visibleRect.width != 1 || view.visibleRect.height != 1)) {
				
				boolean scrolled = false;
				
				if (trustRect || rect.y < view.visibleRect.y) {
					int x = rect.y/10 * 10;
					
					if (x < 0)
						view.visibleRect.y = 0;
					else
						view.visibleRect.y = x;
					scrolled = true;
				} else if (rect.y + rect.height > view.visibleRect.y + view.visibleRect.height) {
					int y = rect.y + rect.height - view.visibleRect.height;
					if (y < 0)
						view.visibleRect.y = view.visibleRect.height;
					else
						view.visibleRect.y = y;
					scrolled = true;
				}

				if (rect.x < view.visibleRect.x) {
					int x = rect.x/10 * 10;
					
					if (x < 0)
						view.visibleRect.x = 0;
					else
						view.visibleRect.x = x;
					scrolled = true;
				} else if (rect.x + rect.width > view.visibleRect.x + view.visibleRect.width) {
					int x = rect.x + rect.width - view.visibleRect.width;
					if (x < 0)
						view.visibleRect.x = view.visibleRect.width;
					else
						view.visibleRect.x = x;
					scrolled = true;
				}
				return scrolled;
			}
			return false;
		}

		// MouseListener interface
		 
		/***********************************************************************************
		 * Selects the word at the caret on a double click.
		 **********************************************************************************/
		public void mouseClicked( MouseEvent e ) {
			if (!view.isActive()
				|| isMovingBack())
				return;
	
			if (e.getClickCount() == 2) {
				int cursor = view.inputHandler.getFlags();
				int[] range;
				// A range from the edit model wins. The word range is used only when it returns
				// null.
				if(null == (range = view.controller.getEditor().getSpanRange(cursor, 1)))
				{
					// Over an unsupported tag, an unfolded custom tag or an embedded object, the
					// caret first moves to that element's boundary before the word is looked up.
					if (!view.renderer.isWrapping()) {
						com.dallator.eop.editor.document.CharacterNode element = view.document.getChar(cursor);
					  	com.dallator.eop.editor.document.NodeKind type = element.getNodeKind();
						
						if (type == com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG
							|| type == com.dallator.eop.editor.document.NodeKind.CUSTOM_TAG && !((ElementItem)element).isOpeningTag()
							|| (element instanceof ObjectElement && ((ObjectElement)element).isReady()))
							cursor = findLine(cursor, true);	
					}
					range = WordRangeUtil.wordAt(view.document, cursor);
				}
				// The caret goes to the end of the range before the selection is set.
				setEnd(range[1]);
				view.inputHandler.insertText(range[0], range[1], true); 
				  		
				view.setDocumentFull(null, false, true, true);
			}
			view.fireMouseClicked(e);

		} // mouseClicked()

		public void mouseEntered(MouseEvent e) {
			view.fireMouseEntered(e);
		}

		public void mouseExited( MouseEvent e ) {
			view.fireMouseExited(e);
		}

		/***********************************************************************************
		 * The action to be carried out after a mouse button is pressed.  Subsequent drags
		 * will modify the selection or (if there is a selection) move the cursor.
		 **********************************************************************************/
		public void mousePressed( MouseEvent event ) {
			enabled = false;
			pressedPopupTrigger = event.isPopupTrigger();
			
			// Shift-press extends the selection through mouseDragged and skips the rest of press
			// handling.
			if (event.isShiftDown()){
				mouseDragged(event);
				return;
			}
	
			int min = getOffset();
			int max = getLimit();
			int cursor = -1;
	
			// Marked dirty on every unshifted press, even when the view is inactive.
			if (!view.dirty) {
				view.dirty = true;
			}
			
			if (!view.isActive()) {
				return;
			}
	
			// Starts blinking only if no blink thread exists and the controller is not read-only.
			if (view.animated && view.repaintThread == null && !view.controller.isLocked()) {
				view.startBlink();
			}
			
			if (view.activeTool != null) {
				view.selectionChanged = true;
	
				// manipulate active drag
				if (null != view.activeDrag) {
					// A hit on the active drag picks its handle. -1 means no handle, and
					// autoscroll is then enabled.
					if (view.activeDrag.containsPoint(event.getPoint())) {
						view.selectedIndex = view.activeDrag.indexAt(event.getPoint());
						view.activeDrag.setAlignment(view.selectedIndex);
						if (view.selectedIndex == -1)
							view.autoScroll = true;
						else
							view.autoScroll = false;
						view.fireMousePressed(event);
						return;
					} else {
						// Misses drop the drag. The dirty bounds are converted to component
						// coordinates by subtracting the viewport offset, and the drag is painted
						// once more into the offscreen image before normal press handling
						// continues.
						Rectangle bounds = view.activeDrag.getBounds();
						bounds.translate(-view.visibleRect.x, -view.visibleRect.y);
						view.repaint(bounds);
						Graphics g2 = view.textBuffer.getGraphics();
						view.activeDrag.paintForeground(g2);
						view.autoScroll = true;
						view.activeDrag = null;
						g2.dispose();
						g2 = null;
						view.refreshPage();
					}
				}
	
				view.activeTool.reset();
	
				Point point = view.toViewPoint(event.getPoint());
				cursor = view.renderer.getPositionIn(point, view.document);
	
				if (view.controller.isChangeTracking()) {
					com.dallator.eop.editor.document.CharacterNode element = view.document.getChar(cursor);
					TrackedChange record = view.controller.getContext().getDiffTracker().findDiff(
							(HtmlElement) element.getParent());
					if (record == null && element instanceof com.dallator.eop.editor.document.ElementNode) {
	
						int flags = ((com.dallator.eop.editor.document.ElementNode) element).getChangeKind();
						// Without a change record, only text nodes with flags 1 or 2 are selected.
						if (flags == 1 || flags == 2) {
	
							view.controller.setPendingEvent(element);
						}
					} else if (record != null) {
						view.controller.setPendingEvent(record);
					}
				}
	
				// With drag-selected cells, a press on one of them in the same table starts a drag
				// and keeps the cell selection.
				if (actionHandler.selectionSize() > 0) {
					int row = actionHandler.table.getRowIndexAt(cursor);
					int col = actionHandler.table.getCellIndexAt(cursor);
					// check if we are in a drag-selected area
					if (actionHandler.selectedPoints.contains(new Point(col, row))
						&& view.renderer.getModel().equals(actionHandler.table)) {
						dragging = true;
						view.fireMousePressed(event);
						return;
					}
				} else {
					// Strictly inside the selection. An embedded object is dragged only when the
					// click falls outside its own bounds.
					if (cursor > min && cursor < max && !isMovingBack()) {
						// inside the selection
						CharacterNode element = view.document.getChar(cursor);
						if (element instanceof ObjectElement
								&& ((ObjectElement) element).isReady()) {
							// click outside the object's bounds? drag it
							Rectangle bounds2 = view.renderer.getBoundsAt(cursor);
							if (!bounds2.contains(point))
								dragging = true;
						} else
							dragging = true;
	
						// select frame around character
						selectCharacter(cursor);
						view.fireMousePressed(event);
						return;
					} else if (view.selection.getLineIndex() == 1
						&& (cursor == min || cursor == max)) {
						// selection caret? drag it
						dragging = true;
						view.fireMousePressed(event);
						return;
					}
					dragging = false;
				}
			
				Graphics g = view.canvas.getGraphics();
				if (isMovingBack()) {
					TableGrid context = view.document.lookupRange(cursor);
					int row = context.getRowIndexAt(cursor);
					int col = context.getCellIndexAt(cursor);
					int rowCount = context.getRowCount();
					
					int range1 = anchorIndex;
					int range2 = anchor;
	
					if (actionHandler.selectedPoints != null && mode == actionHandler.startColumn)
						if (actionHandler.selectedPoints.contains(new Point(col, row))) {
							g.dispose();
							return;
						}
					selectRange(getOffset(), getLimit()); // clear selection
					view.canvas.paint(g);
					
					actionHandler.reset();
	
					TableGrid.Cell cell = null;
					int startIndex, endIndex;
					if (mode == 0
						|| mode == 1) {
						// Modes 0 and 1 select down a column. The end cell is taken from the
						// lowest row whose end column - 1 equals col, falling back to the last
						// row. Other modes select to the last cell of the clicked row.
						startIndex = context.getRow(row).cellAt(col).getStartPosition();
	
						row = rowCount - 1;
						for (int r = rowCount - 1; r >= 0; r--)
							if (context.getRow(r).getEndColumn() - 1 == col) {
								row = r;
								break;
							}
	
						cell = context.getRow(row).cellAt(col);
						// A cell with span count 1 is replaced by the cell at its span point (x =
						// column, y = row) before its end is read.
						if (cell.getRowCount() == 1) {
							Point p = cell.getPosition();
							cell = context.getRow(p.y).cellAt(p.x);
						}
					} else {
						startIndex = context.getRow(row).cellAt(col).getStartPosition();
						cell = context.getRow(row).lastCell();
						if (cell.getRowCount() == 1) {
							Point p = cell.getPosition();
							cell = context.getRow(p.y).cellAt(p.x);
						}
					}
	
					// End offsets are inclusive, hence the - 1.
					endIndex = cell.getEndPosition() - 1;
					paintCaret(startIndex, endIndex, false);
					view.canvas.paint(g);
	
					anchorIndex = startIndex;
					anchor = endIndex;
					
					// Set before the event is fired, so it is already in effect while listeners
					// react.
					actionHandler.ignoreNextChange = true;
					fireEvent(new ModeChangeEvent(view.inputHandler, startIndex, true, true));
					g.dispose();
	
					return;
				}
				// start a drag handler?
				else if (isMovingForward()) {
					view.activeDrag = new SelectionTool();
					setActiveHandler(view.activeDrag, cursor);
					view.selectedIndex = view.activeDrag.indexAt((Point) null);
					g.dispose();
		
					view.activeTool.reset();
					view.autoScroll = false;
					view.fireMousePressed(event);
	
					if (view.animated && view.repaintThread != null)
						view.repaintThread.reset();
	
					return;
				}
	
				// Captured before the selection is cleared, so a click that only collapses a
				// selection still fires a selection event at the end.
				boolean changed = isModified();
	
				if (changed || actionHandler.selectionSize() > 0) {
					selectRange(getOffset(), getLimit()); // clear selection
					view.canvas.paint(g);
				}
	
				// Click outside any text. The selection collapses to anchor, and focusLost makes
				// the next drag restart the selection from its own position.
				if (cursor == -1) {
					g.dispose();
					anchorIndex = anchor;
					focusLost = true;
					view.fireMousePressed(event);
					return;
				}
	
				focusLost = false;
	
				// push caret to boundary of moving element
				if (!view.renderer.isWrapping() && cursor != 0) {
					CharacterNode element = view.document.getChar(cursor);
					CharacterNode element2 = view.document.getChar(cursor - 1);
					com.dallator.eop.editor.document.NodeKind type = element.getNodeKind();
	
					if (type == com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG
						|| type == com.dallator.eop.editor.document.NodeKind.CUSTOM_TAG
						&& !((ElementItem)element).isOpeningTag()
						|| element instanceof ObjectElement
						&& ((ObjectElement)element).isReady()
						&& !view.renderer.getBoundsAt(cursor).contains(point)) {
						
						cursor = findLine(cursor, true);
						int offset = findPosition(cursor, false, true);
						// Integer.MIN_VALUE from findPosition means no position was found, and the
						// boundary result is kept.
						if (Integer.MIN_VALUE != offset && cursor > offset)
							cursor = offset;
						
						Rectangle r = view.renderer.getLineBounds(cursor, view.document);
						// The point is moved to the vertical middle of the caret's line, e.g. y
						// 100 and height 16 give 108, so later point lookups hit that line rather
						// than its edge.
						point.setLocation(r.x, r.y + r.height / 2);
					} else if (element2.getNodeKind() == com.dallator.eop.editor.document.NodeKind.CUSTOM_TAG
							&& ((ElementItem) element2).isEmptyTag()) {
						cursor = findLine(cursor, false);
						int offset = findPosition(cursor, true, true);
						if (cursor < offset) 
							cursor = offset;
						
						Rectangle r = view.renderer.getLineBounds(cursor, view.document);
						point.setLocation(r.x, r.y + r.height / 2);
					} else if (element2.getNodeKind() == com.dallator.eop.editor.document.NodeKind.CUSTOM_TAG
						&& !((ElementItem) element2).isEmptyTag()) {
						int offset = findPosition(cursor, false, true);
						if (cursor > offset
							&& Integer.MIN_VALUE != offset) {
							cursor = offset;
							Rectangle r = view.renderer.getLineBounds(cursor, view.document);
							point.setLocation(r.x, r.y + r.height / 2);
						}
					}
				}
	
				anchor = cursor;
				anchorIndex = cursor;
	
				Rectangle rect = new Rectangle(view.visibleRect);
				boolean scrolled = scrollIntoView(view.renderer.getCellBounds(anchorIndex), false);
	
				if (rect.equals(view.visibleRect) && !scrolled) {
					if (view.isCaretVisible()) {
						view.refreshPage();
					}
				} else {
					view.paintSegment(rect, null, false, true, true);
				}
	
				g.dispose();
	
				// check if element can be dragged
				CharacterNode element = view.document.getChar(cursor);
				// Starts an element drag only if the controller allows dragging, the element is a
				// draggable ElementPainter on a writable node, and the table model accepts a
				// one-character range at the cursor.
				if (view.controller.isDragAllowed()
						&& element instanceof ElementPainter && ((ElementPainter) element).isHovered()
						&& !((HtmlElement) element.getParent()).isReadOnly()
						&& ((com.dallator.eop.editor.document.DocumentEditor) view.controller.getContext()).canRemove(cursor, 1, false)) {
					setActiveHandler((ElementPainter) element, cursor);
					view.selectedIndex = view.activeDrag.indexAt(event.getPoint());
					view.activeDrag.setAlignment(view.selectedIndex);
	
					view.canvas.setCursor(Cursor.getPredefinedCursor(view.activeDrag.getOffset(view.selectedIndex)));
	
					Rectangle bounds = view.activeDrag.getBounds();
					bounds.translate(-view.visibleRect.x, -view.visibleRect.y);
					view.repaint(bounds);
					view.activeTool.reset();
					if (view.selectedIndex == -1)
						view.autoScroll = true;
					else
						view.autoScroll = false;
					view.fireMousePressed(event);
	
					Rectangle rect2 = view.toDocRect(view.renderer.getPointBounds(point, view.document));
					if (rect2 != null)
						view.activeTool.scrollTo(rect2, false);
	
					return;
				}
	
				// caret is moved to click position
				Point p0 = new Point(view.activeTool.getScrollPosition());
				Rectangle r = view.renderer.getLineBounds(cursor, view.document);
				point.setLocation(r.x, r.y + r.height / 2);
				Rectangle r2 = view.toDocRect(view.renderer.getPointBounds(point, view.document));
				if (r2 != null) {
					view.activeTool.scrollTo(r2, false);
					caretX = r2.x;
				}
				view.activeTool.update();
				Point p1 = view.activeTool.getScrollPosition();
	
				if (changed || p1.x != p0.x || p1.y != p0.y)
					fireEvent(newSelection(anchorIndex));
	
			} // if (view.activeTool != null)
			
			view.fireMousePressed(event);
		} // mousePressed()

		private Rectangle selectCharacter(int cursor) {
			Rectangle r = view.renderer.getLineBounds(cursor, view.document);
			Point p = new Point();
			p.setLocation(r.x, r.y + r.height / 2);
			Rectangle r2 = view.toDocRect(view.renderer.getPointBounds(p, view.document));
			if (r2 != null)
				view.activeTool.scrollTo(r2, false);
			return r2;
		}

		public void mouseReleased(MouseEvent e) {
			enabled = false;
			int cursorIndex = -1;
			Rectangle caretRect;
	
			// Any release closes an open popup, even while the view is inactive.
			if (popup != null) {
				popup.hide();
				popup = null;
			}
	
			if(!view.isActive()){
				return;
			}
			
			if(!view.canvas.isFocusOwner()) {}
			// move drag item
			if (view.activeDrag != null) {
	
				// A plain release finishes the drag only when a handle was hit. A popup release
				// with a handle also finishes it. Otherwise autoscroll is restored and, for
				// popups, handling continues.
				if (!e.isPopupTrigger() && !pressedPopupTrigger) {
					if (view.selectedIndex != -1)
						finishDrag(e.getPoint());
					else
						view.autoScroll = true;
	
					return;
				} else if (view.selectedIndex != -1) {
					finishDrag(e.getPoint());
					return;
				} else
					view.autoScroll = true;
			}
	
	    	// In cell-selection mode, releases are only forwarded for popup triggers.
	    	if(isMovingBack()) {
	    		if (e.isPopupTrigger() || pressedPopupTrigger){
	    			view.fireMouseReleased(e);
	    		}
	        	return;
	    	}
	        
			// move caret
			if (dragging) {
				if (!e.isPopupTrigger() && !pressedPopupTrigger){
					Point viewPoint = view.toViewPoint(e.getPoint());
	
					cursorIndex = view.renderer.getPositionIn(viewPoint, view.document);
					if (isModified()) {
						selectRange(getOffset(), getLimit()); // clear selection
						Graphics g = view.canvas.getGraphics();
						view.canvas.paint(g);
						g.dispose();
					}
	
					anchor = cursorIndex;
					anchorIndex = cursorIndex;
	
					Point p0 = new Point(view.activeTool.getScrollPosition());
					Rectangle r = selectCharacter(cursorIndex);
					view.activeTool.update();
					Point p1 = view.activeTool.getScrollPosition();
					if (r != null)
						caretX = r.x;
					actionHandler.reset();
					if (isModified() || p1.x != p0.x || p1.y != p0.y) {
						fireEvent(newSelection(anchorIndex));
					}
				}
				view.fireMouseReleased(e);
				return;
			}
	
			// Applies the final pointer position first, so the release works on the same offsets
			// as the last drag step.
			mouseDragged(e);
	
			// empty selection
			enabled = false;
			Point viewPoint = view.toViewPoint(e.getPoint());
			cursorIndex = -1;
			caretRect = view.toDocRect(view.renderer.getPointBounds(viewPoint,
					view.document));
	
			if (moveCaretTo(caretRect, e)) {
				return;
			}
	
			try {
				// try a more accurate match
				cursorIndex = view.renderer.hitTest(viewPoint, view.document, e.isPopupTrigger());
			} catch (Exception x) {
				return;
			}
			if (cursorIndex == -1) { // empty text selection
				return;
			}
	
			// After an unsupported tag the caret moves to that tag's start. If that is offset 0,
			// it moves to the tag's end instead.
			if (!view.renderer.isWrapping() && cursorIndex != 0 && view.document.getKind(cursorIndex - 1) == com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG) {
				cursorIndex = findLine(cursorIndex - 1, false);
				if(cursorIndex == 0)
					cursorIndex = findLine(cursorIndex, true);
				viewPoint.setLocation(view.renderer.getLineBounds(cursorIndex, view.document).x,
						view.renderer.getLineBounds(cursorIndex, view.document).y + view.renderer.getLineBounds(cursorIndex, view.document).height / 2);
				caretRect = view.toDocRect(view.renderer.getPointBounds(viewPoint, view.document));
			} else {
				Rectangle r = view.renderer.getLineBounds(cursorIndex, view.document);
				viewPoint.setLocation(r.x, r.y + r.height / 2);
				caretRect = view.toDocRect(view.renderer.getPointBounds(viewPoint, view.document));
			}
			if (caretRect != null) {
				view.activeTool.scrollToWithOptions(caretRect, false, view.canvas.isFocusOwner());
			}
			// The caret is committed only while the canvas owns focus.
			if(view.canvas.isFocusOwner())	
				view.activeTool.update();
			view.fireMouseReleased(e);
		} // mouseReleased()

		/***********************************************************************************
		 * Extends the selection to the pointer, scrolling when it leaves the view.
		 **********************************************************************************/
		public void mouseDragged(MouseEvent event) {
			Rectangle newRect;
	
			// While closing, the activity checks are skipped and no drag event is forwarded at the
			// end.
			if(!view.closing){
				if(!view.isActive()){
					return;
				}
				if (dragging) { 
					view.fireMouseDragged(event);
					return;
				}
				enabled = true;
				if (view.activeDrag != null) {
					if (view.selectedIndex == -1)
						return;
		
					if (view.animated && view.repaintThread != null)
						view.repaintThread.reset();
		
					view.activeTool.reset();
					updateHover(event.getPoint());
					return;
				}
			}
	
			// scroll document to enclose mouse position
			newRect = new Rectangle(view.visibleRect);
			Point viewPoint = view.toViewPoint(event.getPoint());
			int cursorIndex = -1;
	
			// scroll vertically if mouse is outside document bounds?
			if (event.getPoint().y < 0) {
				// Pointer above or below the view scrolls the viewport. The bottom case is capped
				// at doc height minus viewport height, e.g. doc 1000, viewport 200 and viewPoint.y
				// 950 give min(800, 750) = 750.
				view.visibleRect.y = Math.max(0, viewPoint.y);
			} else if (event.getPoint().y > view.renderer.getViewSize().height) {
				view.visibleRect.y = Math.min(view.renderer.getMaxSize().height
					- view.visibleRect.height, viewPoint.y - view.visibleRect.height);
			}
			// A negative result means the document is shorter than the viewport, so the previous
			// offset is restored.
			if (view.visibleRect.y < 0)
				view.visibleRect.y = newRect.y;
			// scroll horizontally if mouse is outside document bounds?
			if (event.getPoint().x < 0) {
				view.visibleRect.x = Math.max(0, viewPoint.x);
				if(view.visibleRect.x == 0){
					
				}
			} else if (event.getPoint().x > view.renderer.getViewSize().width) {
				view.visibleRect.x = Math.min(view.renderer.getMaxSize().width
					- view.visibleRect.width, viewPoint.x - view.visibleRect.width);
			}
			if (view.visibleRect.x < 0)
				view.visibleRect.x = newRect.x;
	
			try {
				// check for new caret position
				cursorIndex = view.renderer.hitTest(viewPoint, view.document,
						event.isPopupTrigger());
			} catch (Exception ex) {
				return;
			}
			// No caret offset under the pointer, so the viewport is put back and this drag step
			// does not scroll.
			if (cursorIndex == -1) { // empty text selection
				view.visibleRect.x = newRect.x;
				view.visibleRect.y = newRect.y;
				return;
			}
	
			// push caret to boundary of element
			if (!view.renderer.isWrapping() && cursorIndex != 0) {
				CharacterNode element2 = view.document.getChar(cursorIndex - 1);
				com.dallator.eop.editor.document.NodeKind type = element2.getNodeKind();
	
				if (type == com.dallator.eop.editor.document.NodeKind.UNSUPPORTED_TAG
						|| type == com.dallator.eop.editor.document.NodeKind.CUSTOM_TAG
						&& !((ElementItem)element2).isOpeningTag()
						|| element2 instanceof ObjectElement
						&& ((ObjectElement)element2).isReady()) {
					
					// An empty custom tag (neither start nor end tag) pushes the caret forward to its
					// end. Anything else pushes it back to its start.
					if (element2 instanceof ElementItem
							&& ((ElementItem) element2).isEmptyTag()) {
						cursorIndex = findLine(cursorIndex - 1, false);
						int offset = findPosition(cursorIndex, true, true);
						if (offset > cursorIndex) 
							cursorIndex = offset;
					} else {
						cursorIndex = findLine(cursorIndex - 1, true);
						int offset = findPosition(cursorIndex, false, true);
						if(Integer.MIN_VALUE != offset  
								&& offset < cursorIndex)
							cursorIndex = offset;
					}
				}
			}
	
			// repaint areas exposed by autoscroll
			if (!newRect.equals(view.visibleRect)) {
				view.activeTool.reset();
				view.paintSegment(newRect, null, false, true, false);
			}
	
			// Set when a press landed outside any text. The first drag after it starts the
			// selection at the current pointer offset.
			if (focusLost) {
				anchor = cursorIndex;
				anchorIndex = cursorIndex;
				focusLost = false;
			}
			
			// Sampled before painting, so fireAction runs only when the selection appears or
			// disappears, not on every drag step.
			boolean changed = isEmpty();

			if (!isMovingForward()) {
				if(!isMovingBack()){
					paintRange(cursorIndex, anchor);
				}else{
					paintCaret(cursorIndex, anchor, true);
				}
			}

			if (isEmpty() != changed)
				view.fireAction();
			
			Graphics g = view.canvas.getGraphics();
			view.canvas.paint(g);
			g.dispose();

			// During a drag anchorIndex stays where the press put it, while anchor follows the
			// pointer. anchor is updated only after painting, so paintRange above repaints from
			// the previous drag position to the new one.
			anchor = cursorIndex;
			if (!view.closing) {
				view.fireMouseDragged(event);
			}
		}

      Collection tipSources;
      protected int hoverIndex;
      boolean shiftDown;
      boolean focusedFlag;


      static class InsertParagraphBelowTableAction extends AbstractAction {

         private final InputHandler handler;

      InsertParagraphBelowTableAction(InputHandler handler, String name) {
        super(name);
        this.handler = handler;
      }

         public void actionPerformed(ActionEvent e) {
            handler.view.controller.getEditor().focusSection(handler.view.selection.getOffset());
         }
      }

      static class InsertSoftHyphenAction extends AbstractAction {

         private final InputHandler handler;

      InsertSoftHyphenAction(InputHandler handler, String name) {
        super(name);
        this.handler = handler;
      }

         public void actionPerformed(ActionEvent e) {
            // Inserts U+00AD, the soft hyphen. It is marked as inserted only while change tracking
            // is on.
            handler.view.controller.getEditor().insertChar(handler.view.selection.getFlags(), 1, (char) 173);
            if (handler.view.controller.isChangeTracking()) {
               // The mark starts one before the caret. It covers the character just inserted only
               // if insertCharacter has moved the caret past it.
               handler.view.controller.getEditor().markInserted(handler.view.selection.getFlags() - 1, 1);
            }
         }
      }

      static class InsertNbspAction extends AbstractAction {

         private final InputHandler handler;

      InsertNbspAction(InputHandler handler, String name) {
        super(name);
        this.handler = handler;
      }

         public void actionPerformed(ActionEvent e) {
            // Inserts U+00A0, the non-breaking space. It follows the same change-tracking rule as
            // the soft hyphen.
            handler.view.controller.getEditor().insertChar(handler.view.selection.getFlags(), 1, '\u00a0');
            if (handler.view.controller.isChangeTracking()) {
               handler.view.controller.getEditor().markInserted(handler.view.selection.getFlags() - 1, 1);
            }
         }
      }

      static class InsertModeAction extends AbstractAction {

         private final InputHandler handler;

            InsertModeAction(InputHandler handler, String actionName) {
				super(actionName);
                this.inputHandler = this.handler = handler;
            }

            public void actionPerformed(ActionEvent e) {
                // activeMode only toggles between 0 and 1, which are the indexes into keyActions.
                inputHandler.view.activeMode = inputHandler.view.activeMode == 0 ? 1
						: 0;

                if (inputHandler.view.activeMode == 0) {
                    inputHandler.view.fireWheelEvent(ModifierListener.INSERT_MODE);
                } else {
                    // Insert-only forbids mode 1, so the toggle reverts to 0.
                    if (inputHandler.view.controller.isInsertOnly()) {
                        // overwrite mode not allowed: stay in insert mode
                        inputHandler.view.activeMode = 0;
                    } else {
                        inputHandler.view.fireWheelEvent(ModifierListener.OVERWRITE_MODE);
                    }
                }
            }

			private final InputHandler inputHandler;
      }


      static class DeleteWordAction extends AbstractAction {

         int actionFlag;
         boolean forward;

         private final InputHandler handler;

            DeleteWordAction(InputHandler handler, String actionName, boolean forward) {
                this.inputHandler = this.handler = handler;
                this.forward = forward;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.deleteText(e.getID(), forward);
            }

            private final InputHandler inputHandler;
      }

      static class DeleteCharAction extends AbstractAction {

         int keyCode;

         private final InputHandler handler;

            DeleteCharAction(InputHandler handler, String actionName, int keyCode) {
				super(actionName);
                this.inputHandler = this.handler = handler;
                this.keyCode = keyCode;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.deleteCharacter(keyCode);
            }

            private final InputHandler inputHandler;
      }

      static class ActionKeyHandler extends AbstractAction {

         int keyCode;
         boolean extendSelection;
         boolean wordWise;

         private final InputHandler handler;

            ActionKeyHandler(InputHandler handler, String actionName, int keyCode,
							boolean extendSelection, boolean wordWise) {
				super(actionName);
                this.inputHandler = this.handler = handler;
                this.keyCode = keyCode;
                this.extendSelection = extendSelection;
                this.wordWise = wordWise;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.moveCaret(keyCode, extendSelection, wordWise);
                // Flags the caret move so the view treats the selection as changed.
                inputHandler.view.selectionChanged = true;
            }

            private final InputHandler inputHandler;
      }

      static class RefreshAction extends AbstractAction {

         private final InputHandler handler;

            RefreshAction(InputHandler handler, String actionName) {
                super(actionName);
                this.inputHandler = this.handler = handler;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.view.controller.getEditorView().repaintAll();
            }

            private final InputHandler inputHandler;
      }

      public void mouseMoved(MouseEvent e) {
         // An inactive or closing view always shows the text cursor and does not notify mouse
         // listeners.
         if (!view.isActive() || view.closing) {
            view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            return;
         }
         // While a tool is being dragged, the tool chooses the cursor for the part under the
         // pointer, and layout parts are ignored.
         if (view.activeDrag != null) {
            int part = view.activeDrag.indexAt(e.getPoint());
            int cursorType = view.activeDrag.getOffset(part);
            view.canvas.setCursor(Cursor.getPredefinedCursor(cursorType));
         } else {
            updateCursor(e.getPoint());
         }
         view.fireMouseMoved(e);
      }

      void updateCursor(Point where) {
         where.translate(view.visibleRect.x, view.visibleRect.y);
         mode = view.renderer.getCaretIndex(where);
         // -1 means no layout part is under the pointer. The cursor is only set when it differs,
         // to avoid redundant cursor updates on every move.
         if (mode == -1) {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            if (view.canvas.getCursor() != cursor)
               view.canvas.setCursor(cursor);
            return;
         }

         // Parts 0 and 2 use cursors from the controller's factory. Part 1 gets the vertical
         // resize cursor, and parts 3 and 4 the horizontal one.
         switch (mode) {
            case 0: {
               view.canvas.setCursor(view.controller.getIcons().getTopArrowCursor());
               break;
            }
            case 1: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
               break;
            }
            case 2: {
               view.canvas.setCursor(view.controller.getIcons().getLeftArrowCursor());
               break;
            }
            case 3: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               break;
            }
            case 4: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               break;
            }
            default: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
         }
      }

      /**
       * Moves the caret into the anchor cell of the current cell selection.
       *
       * @return true if the caret was moved
       */
      boolean moveCaretTo(Rectangle bounds, MouseEvent e) {
         // Does nothing unless cells are selected and bounds is non-null. bounds is only tested,
         // never used for placement.
         if (actionHandler.selectionSize() > 0 && bounds != null) {
            Point nb = actionHandler.startPoint;
            TableGrid.Cell cell = actionHandler.table.getRow(nb.y).cellAt(nb.x);
            // a spanned cell refers to the cell it originates from
            if (cell.getRowCount() == 1) {
               nb = cell.getPosition();
               // If the origin lookup fails, the error is logged and the spanned cell itself is
               // used for the caret.
               try {
                  cell = actionHandler.table.getRow(nb.y).cellAt(nb.x);
               } catch (Exception e1) {
                  System.out.println("point :" + nb);
                  e1.printStackTrace();
               }
            }
            // The caret goes to the cell's offset minus one. The same value is stored in
            // inputHandler.anchor so the caret and the selection agree.
            Rectangle rect = new Rectangle(view.renderer.getLineBounds(cell.getStartPosition() - 1, view.document));
            rect.translate(-view.visibleRect.x, -(view.visibleRect.y));
            view.inputHandler.anchor = cell.getStartPosition() - 1;
            view.activeTool.scrollTo(rect, false);
            view.activeTool.update();
            view.fireMouseReleased(e);
            return true;
         }
         return false;
      }

      public void keyPressed(KeyEvent e) {
         // A non-editable pane swallows every key, including navigation keys, and listeners are
         // not notified.
         if (!view.controller.getView().isEditable())
            return;
         // Blinking restarts on a key press only when animation is on, no repaint thread is
         // running and the controller is idle.
         if (view.animated &&
             view.repaintThread == null &&
             !view.controller.isBusy()) {
            view.startBlink();
         }
         int code = e.getKeyCode();
         // With an accessible context, the first navigation key requests focus. Any other key
         // clears focusedFlag, so the next navigation key requests focus again.
         if (view.accessibleContext != null) {
            if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP
                || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN || code == KeyEvent.VK_KP_UP
                || code == KeyEvent.VK_KP_LEFT || code == KeyEvent.VK_KP_RIGHT || code == KeyEvent.VK_HOME
                || code == KeyEvent.VK_END) {
               if (!focusedFlag) {
                  view.requestFocus();
                  focusedFlag = true;
               }
            } else {
               if (focusedFlag) {
                  focusedFlag = false;
               }
            }
         }
         view.fireKeyPressed(e);
      }

      public void keyReleased(KeyEvent e) {
         view.fireKeyReleased(e);
      }

      public void keyTyped(KeyEvent e) {
         if (!view.controller.getView().isEditable())
            return;
         if (view.lineNumbersVisible) {
            return;
         }
         view.fireKeyTyped(e);
      }

      public void setActiveHandler(ElementPainter type, int index) {
         // Graphics for the offscreen buffer: the tool paints into it first, and the buffer
         // graphics are disposed before the screen repaint is requested.
         Graphics a = view.textBuffer.getGraphics();
         view.activeDrag = type;
         // Starting a tool clears any selected index.
         view.selectedIndex = -1;
         // The dashed line painter is created lazily and shared with every tool that begins.
         if (view.dashedLinePainter == null) {
            view.dashedLinePainter = new DashedLinePainter();
         }
         view.activeDrag.paintRegion(view.margins.left, index, view.visibleRect, view.dashedLinePainter, view.controller);
         view.activeDrag.paintBackground(a);
         a.dispose();
         a = null;

         Rectangle rect = view.activeDrag.getBounds();
         if (rect != null) {
            // Bounds are shifted by the left margin and the scroll offset. The extra pixel in
            // width and height includes an outline drawn up to x+width and y+height.
            rect.translate(view.margins.left - view.visibleRect.x, -(view.visibleRect.y));
            view.repaint(rect.x,
                       rect.y,
                       rect.width + 1,
                       rect.height + 1);
            rect = null;
         }
      }

      /**
       * Drags the active tool to the given point and shows its tool tip.
       */
      private void updateHover(final Point c) {
         Graphics a = view.textBuffer.getGraphics();
         // The old drawing is erased and its area repainted before dragTo, so the tool leaves no
         // trail behind the pointer.
         view.activeDrag.paintOverlay(a);
         Rectangle rect = view.activeDrag.getVisibleArea();
         if (rect != null) {
            rect.translate(-(view.visibleRect.x), -(view.visibleRect.y));
            view.repaint(rect.x,
                       rect.y,
                       rect.width + 1,
                       rect.height + 1);
            rect = null;
         }
         // The previous tool tip popup is hidden on every move, and a new one is created below if
         // the tool still has text.
         if (popup != null) {
            popup.hide();
            popup = null;
         }
         view.activeDrag.paintAt(a, c);
         a.dispose();
         a = null;

         rect = view.activeDrag.getVisibleArea();
         if (rect != null) {
            rect.translate(-(view.visibleRect.x), -(view.visibleRect.y));
            view.repaint(rect.x,
                       rect.y,
                       rect.width + 1,
                       rect.height + 1);
            rect = null;
         }

         String itemName = view.activeDrag.getLabel();
         if (itemName != null) {
            toolTip.setTipText(itemName);
            // This converts c in place, so the caller's Point holds screen coordinates afterwards.
            // The tip appears 10 pixels right of and below the pointer.
            SwingUtilities.convertPointToScreen(c, view.canvas);
            popup = PopupFactory.getSharedInstance().getPopup(view.canvas,
                    toolTip,
                    c.x + 10,
                    c.y + 10);
            popup.show();
         }
      }

      /**
       * Drops the active tool at the given point and applies its result.
       */
      private void finishDrag(final Point c) {
         Graphics a = view.textBuffer.getGraphics();
         // Drop applies the tool's result to the document and returns where the view should
         // scroll.
         ItemGroup target = view.activeDrag.findNodeAt(a, c, view.canvas, view.controller);
         view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
         mode = -1;

         // Must be read before activeDrag is cleared below.
         boolean hadActiveDrag = view.activeDrag.isSelected();

         view.activeDrag = null;

         view.activeTool.reset();
         // The caret is reset before segment parts are updated for the drop target, so the update
         // starts from a reset caret.
         view.setDocumentFull(target, true, true, true);

         // A tool that stays active is re-armed on the handler at the selection anchor. This runs
         // after activeDrag was cleared, so setActiveHandler starts from a clean state.
         if (hadActiveDrag) {
            setActiveHandler((ElementPainter) view.document.getChar(view.selection.anchorIndex),
                             view.selection.anchorIndex);
         }

         view.selection.clearSelection();
         a.dispose();
         a = null;
         view.repaint();

      }

      /**
       * Looks up the action bound to the key stroke and runs it; printable
       * characters without a binding are inserted.
       */
      private void dispatchKeyAction(final KeyStroke ks, KeyEvent e) {
         // shiftDown records that a KEY_PRESSED came before the next KEY_TYPED. Despite its name,
         // the Shift key does not affect it.
         if (e.getID() == KeyEvent.KEY_PRESSED) {
            shiftDown = true;
            view.keyConsumed = false;
         }
         if (e.getID() == KeyEvent.KEY_TYPED) {
            if (!shiftDown) {
               view.keyConsumed = false;
            }
            shiftDown = false;
         }

         int keyCode = e.getKeyCode();
         // Navigation keys may reach their bound action even when an earlier listener consumed the
         // event.
         boolean skipAll = keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT
                 || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
                 || keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END
                 || keyCode == KeyEvent.VK_PAGE_DOWN || keyCode == KeyEvent.VK_PAGE_UP;

         // An Escape character ends dispatch here and counts as consumed, unless the key code is a
         // navigation key.
         view.keyConsumed = e.getKeyChar() == KeyEvent.VK_ESCAPE && !skipAll;
         if (view.keyConsumed) {
            return;
         }

         Action a = null;
         Object actionID = view.controller.getActionKey(ks);

         // A bound action is only looked up for events not yet consumed, with navigation keys
         // exempt.
         if (actionID != null && (!e.isConsumed() || skipAll)) {
            a = view.controller.getEditorAction(actionID);
         }

         // Typed characters with no binding are inserted. Ctrl and Meta always block this, and Alt
         // blocks it except on macOS, where Alt (Option) produces typed characters. Tab, Delete
         // and Backspace are excluded because they have their own bindings.
         if (a == null && e.getID() == KeyEvent.KEY_TYPED && !e.isControlDown() && !e.isMetaDown() && (!e.isAltDown() || (e.isAltDown() && System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)) && (e.getKeyChar() != '\t' && e.getKeyChar() != KeyEvent.VK_DELETE && e.getKeyChar() != KeyEvent.VK_BACK_SPACE)) {
            a = new AutoLinkAction(this, "insert", e);
         }

         if (a != null) {
            try {
               // Actions carrying an ACTIONID that are not disabled go through the dispatcher,
               // with the ACTIONID as command. A missing "enabled" value counts as enabled.
               // Actions without an ACTIONID are called directly with "internal command".
               if (null != a.getValue("ACTIONID") && (a.getValue("enabled") == null
                                                      || (a.getValue("enabled") != null
                                                          && ((Boolean) a.getValue("enabled")).booleanValue()))) {
                  view.controller.getCommandHandler().invoke((String) a.getValue("ACTIONID"),
                                                                        new ActionEvent(e.getSource(),
                              e.getID(),
                              (String) a.getValue("ACTIONID"),
                              e.getWhen(),
                              e.getModifiers()));
               } else {
                  a.actionPerformed(new ActionEvent(e.getSource(),
                                                    e.getID(),
                                                    "internal command",
                                                    e.getWhen(),
                                                    e.getModifiers()));
               }
            } catch (Exception e1) {
               // Any exception from the action is only printed, and the key below still counts as
               // handled.
               e1.printStackTrace();
            }

            // Once an action ran, the key is marked consumed on the view and on the event, so
            // listeners checking isConsumed skip it.
            view.keyConsumed = true;
            e.consume();
         }
      }


      /**
       * Registers the editor's default key bindings and their actions.
       */
      void bindKeymap(boolean isMacOS) {
         int iControl;

         // On macOS the word and document moves use Ctrl. Elsewhere they use the platform menu
         // shortcut key. Every Ctrl-style binding below uses iControl.
         if (isMacOS) {
            iControl = KeyEvent.CTRL_MASK;
         } else {
            iControl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
         }

         // Each bindKey maps a stroke to an id, and bindAction maps that id to its action. No
         // modifier moves the caret, iControl moves by word or to the document edge, and Shift
         // extends the selection.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                 KeyEvent.SHIFT_MASK | iControl),
                                                EditorSettings.ACTION_REFRESH, true);
         view.controller.putAction(EditorSettings.ACTION_REFRESH, new RefreshAction(this, "refresh"));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                                                EditorSettings.ACTION_LEFT, true);
         view.controller.putAction(EditorSettings.ACTION_LEFT, new ActionKeyHandler(this, "left", KeyEvent.VK_LEFT, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, iControl),
                                                EditorSettings.ACTION_LEFT_WORD, true);
         view.controller.putAction(EditorSettings.ACTION_LEFT_WORD, new ActionKeyHandler(this, "left word", KeyEvent.VK_LEFT, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_LEFT_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_LEFT_SELECT, new ActionKeyHandler(this, "left select", KeyEvent.VK_LEFT, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK | iControl),
                                                EditorSettings.ACTION_LEFT_WORD_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_LEFT_WORD_SELECT, new ActionKeyHandler(this, "left word select", KeyEvent.VK_LEFT, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                                                EditorSettings.ACTION_RIGHT, true);
         view.controller.putAction(EditorSettings.ACTION_RIGHT, new ActionKeyHandler(this, "right", KeyEvent.VK_RIGHT, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, iControl),
                                                EditorSettings.ACTION_RIGHT_WORD, true);
         view.controller.putAction(EditorSettings.ACTION_RIGHT_WORD, new ActionKeyHandler(this, "right word", KeyEvent.VK_RIGHT, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_RIGHT_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_RIGHT_SELECT, new ActionKeyHandler(this, "right select", KeyEvent.VK_RIGHT, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK | iControl),
                                                EditorSettings.ACTION_RIGHT_WORD_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_RIGHT_WORD_SELECT, new ActionKeyHandler(this, "right word select", KeyEvent.VK_RIGHT, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                                                EditorSettings.ACTION_UP, true);
         view.controller.putAction(EditorSettings.ACTION_UP, new ActionKeyHandler(this, "up", KeyEvent.VK_UP, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_UP_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_UP_SELECT, new ActionKeyHandler(this, "up select", KeyEvent.VK_UP, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                                                EditorSettings.ACTION_DOWN, true);
         view.controller.putAction(EditorSettings.ACTION_DOWN, new ActionKeyHandler(this, "down", KeyEvent.VK_DOWN, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_DOWN_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_DOWN_SELECT, new ActionKeyHandler(this, "down select", KeyEvent.VK_DOWN, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
                                                EditorSettings.ACTION_PAGE_UP, true);
         view.controller.putAction(EditorSettings.ACTION_PAGE_UP, new ActionKeyHandler(this, "page up", KeyEvent.VK_PAGE_UP, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_PAGE_UP_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_PAGE_UP_SELECT, new ActionKeyHandler(this, "page up select", KeyEvent.VK_PAGE_UP, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
                                                EditorSettings.ACTION_PAGE_DOWN, true);
         view.controller.putAction(EditorSettings.ACTION_PAGE_DOWN, new ActionKeyHandler(this, "page down", KeyEvent.VK_PAGE_DOWN, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_PAGE_DOWN_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_PAGE_DOWN_SELECT, new ActionKeyHandler(this, "page down select", KeyEvent.VK_PAGE_DOWN, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
                                                EditorSettings.ACTION_HOME, true);
         view.controller.putAction(EditorSettings.ACTION_HOME, new ActionKeyHandler(this, "home", KeyEvent.VK_HOME, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, iControl),
                                                EditorSettings.ACTION_HOME_TOP, true);
         view.controller.putAction(EditorSettings.ACTION_HOME_TOP, new ActionKeyHandler(this, "home top", KeyEvent.VK_HOME, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_HOME_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_HOME_SELECT, new ActionKeyHandler(this, "home select", KeyEvent.VK_HOME, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK | iControl),
                                                EditorSettings.ACTION_HOME_TOP_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_HOME_TOP_SELECT, new ActionKeyHandler(this, "home top select", KeyEvent.VK_HOME, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
                                                EditorSettings.ACTION_END, true);
         view.controller.putAction(EditorSettings.ACTION_END, new ActionKeyHandler(this, "end", KeyEvent.VK_END, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, iControl),
                                                EditorSettings.ACTION_END_BOTTOM, true);
         view.controller.putAction(EditorSettings.ACTION_END_BOTTOM, new ActionKeyHandler(this, "end bottom", KeyEvent.VK_END, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_END_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_END_SELECT, new ActionKeyHandler(this, "end select", KeyEvent.VK_END, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_MASK | iControl),
                                                EditorSettings.ACTION_END_BOTTOM_SELECT, true);
         view.controller.putAction(EditorSettings.ACTION_END_BOTTOM_SELECT, new ActionKeyHandler(this, "end bottom select", KeyEvent.VK_END, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                                                EditorSettings.ACTION_DELETE, true);
         view.controller.putAction(EditorSettings.ACTION_DELETE, new DeleteCharAction(this, "delete", KeyEvent.VK_DELETE));
         // Backspace with and without Shift share one id, so both run the single action bound
         // below.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                                                EditorSettings.ACTION_BACK_SPACE, true);
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_BACK_SPACE, true);
         view.controller.putAction(EditorSettings.ACTION_BACK_SPACE, new DeleteCharAction(this, "back space", KeyEvent.VK_BACK_SPACE));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0),
                                                EditorSettings.ACTION_INSERT_MODE, true);
         view.controller.putAction(EditorSettings.ACTION_INSERT_MODE, new InsertModeAction(this, "insert mode"));

         // Plain Tab and Shift+Tab get separate IndentAction instances. The boolean passed is true
         // only for Shift+Tab.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
                                                EditorSettings.ACTION_TAB, true);
         view.controller.putAction(EditorSettings.ACTION_TAB, new IndentAction(this, "tab", false));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_SHIFT_TAB, true);
         view.controller.putAction(EditorSettings.ACTION_SHIFT_TAB, new IndentAction(this, "shift tab", true));
         // The P and T chords with Alt print document structure through FormattingAction modes 1
         // to 5. The paragraph print uses Shift+Alt without iControl.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, iControl | KeyEvent.ALT_MASK),
                                                EditorSettings.ACTION_PRINT_DOM, true);
         view.controller.putAction(EditorSettings.ACTION_PRINT_DOM, new FormattingAction(this, "print dom only", 1));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK
                 | KeyEvent.ALT_MASK),
                                                EditorSettings.ACTION_PRINT_DOM_PARAGRAPH, true);
         view.controller.putAction(EditorSettings.ACTION_PRINT_DOM_PARAGRAPH, new FormattingAction(this, "print dom and paragraph", 2));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK | iControl | KeyEvent.ALT_MASK),
                                                EditorSettings.ACTION_PRINT_DOM_CHARACTER, true);
         view.controller.putAction(EditorSettings.ACTION_PRINT_DOM_CHARACTER, new FormattingAction(this, "print dom and character", 3));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, iControl | KeyEvent.ALT_MASK),
                                                EditorSettings.ACTION_PRINT_DOM_TABLE, true);
         view.controller.putAction(EditorSettings.ACTION_PRINT_DOM_TABLE, new FormattingAction(this, "print dom and current table structure", 4));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.SHIFT_MASK
                 | iControl
                 | KeyEvent.ALT_MASK),
                                                EditorSettings.ACTION_PRINT_DOM_ALL_TABLES, true);
         view.controller.putAction(EditorSettings.ACTION_PRINT_DOM_ALL_TABLES, new FormattingAction(this, "print dom and all table structures", 5));

         // Shift plus iControl plus Space inserts a non-breaking space. Plain Space has no binding
         // and reaches the typed-character fallback.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, iControl | KeyEvent.SHIFT_MASK),
                                                EditorSettings.ACTION_INSERT_NBSP, true);
         view.controller.putAction(EditorSettings.ACTION_INSERT_NBSP, new InsertNbspAction(this, "insert nbsp"));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, iControl),
                                                EditorSettings.ACTION_INSERT_SHY, true);
         view.controller.putAction(EditorSettings.ACTION_INSERT_SHY, new InsertSoftHyphenAction(this, "insert shy"));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, iControl),
                                                EditorSettings.ACTION_INSERT_PARAGRAPH_BELOW_TABLE, true);
         view.controller.putAction(EditorSettings.ACTION_INSERT_PARAGRAPH_BELOW_TABLE, new InsertParagraphBelowTableAction(this, "insert paragraph below inner table"));

         // The word-delete bindings pair iControl with Delete (forward) and Backspace (backward).
         // The boolean passed is true for forward.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, iControl),
                                                EditorSettings.ACTION_DELETE_WORD_FORWARD, true);
         view.controller.putAction(EditorSettings.ACTION_DELETE_WORD_FORWARD, new DeleteWordAction(this, "delete Forward word action", true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, iControl),
                                                EditorSettings.ACTION_DELETE_WORD_BACKWARD, true);
         view.controller.putAction(EditorSettings.ACTION_DELETE_WORD_BACKWARD, new DeleteWordAction(this, "delete backward word action", false));

      }

        /**
         * Deletes the word or unit at the caret, backwards or forwards.
         * @param keyCode the key that triggered the deletion
         * @param forward whether the deletion goes forward
         */
        protected void deleteText(int keyCode, boolean forward) {
            int pos = EditorView2.this.selection.getOffset();

            // An existing selection is collapsed to its lower end first, so word bounds are
            // measured from there.
            if (EditorView2.this.selection.isModified()) {
                int selLen = EditorView2.this.selection.getLineIndex();
                EditorView2.this.selection.selectRange(pos, (selLen + pos));
                EditorView2.this.selection.setOffset(pos);
            }

            Span page = EditorView2.this.document.getCellAt(pos);

            int[] bounds = new int[2];

            // On pages of kind 1 no word bounds are computed. The range is empty at the caret, so
            // only the unit at the caret is deleted.
            if (page.getKind() == 1) {
                bounds[0] = pos;
                bounds[1] = pos;
            } else {
                bounds = WordRangeUtil.wordRange(EditorView2.this.document, pos, forward);
            }

            int startIndex = bounds[0];
            int endIndex = bounds[1];

            if ((startIndex == -1) && (endIndex == -1)) {
                // nothing to delete at the caret
                return;
            }

            EditorView2.this.selection.setSelection(startIndex, endIndex);

            EditorView2.this.setDocumentFull(null, false, false, true);

            // Direction alone picks the key here: forward always maps to Delete and backward
            // always maps to Backspace.
            deleteCharacter(forward ? KeyEvent.VK_DELETE : KeyEvent.VK_BACK_SPACE);

            // After a forward delete the caret stays where it was. After a backward delete it
            // moves to the start of the removed range.
            EditorView2.this.selection.setSelected(forward ? pos : startIndex, true);

            EditorView2.this.setDocumentFull(null, false, false, true);

            EditorView2.this.selection.setDirty(true);
        }

        protected void deleteCharacter(int keyCode) {
            EditOps.DivCommand action = null;
            // In element mode the element range is deleted instead of characters.
            if (EditorView2.this.controller.isElementMode()) {
                deleteRange(keyCode);
                return;
            }
            if (EditorView2.this.selection.isEmpty()) {
                EditOps.DivCommand handled = EditorView2.this.createDeleteAction(keyCode);
                if (handled != null) {
                    // The edit is registered with the undo manager before it runs.
                    EditorView2.this.controller.getUndoHistory().add(handled);
                    handled.setData((Object) null);
                }
                return;
            }
            if (!EditorView2.this.selection.isModified()) {
                if (keyCode == KeyEvent.VK_BACK_SPACE) {
                    // Backspace at position 0 creates no action. Otherwise one unit before minRow
                    // is removed.
                    if (EditorView2.this.selection.getFlags() > 0) {
                        action = (EditOps.DivCommand) EditOps.createCommand(4,
                                EditOps.DivCommand.DELETE_BACKWARD, EditorView2.this.controller, EditorView2.this.selection.getOffset() - 1, 1,
                                Collections.singletonMap("preserve_div", Boolean.FALSE));
                    }
                } else {
                    // The last position cannot be removed with Delete. With a length of 10, a
                    // cursor at 9 creates no action.
                    if (EditorView2.this.selection.getFlags() < EditorView2.this.controller.getContext().getSize() - 1) {
                        action = (EditOps.DivCommand) EditOps.createCommand(4,
                                EditOps.DivCommand.DELETE_FORWARD, EditorView2.this.controller, EditorView2.this.selection.getOffset(), 1,
                                Collections.singletonMap("preserve_div", Boolean.FALSE));
                    }
                }
            } else {
                // With pending changes, the whole selection length is removed from its lower end.
                action = (EditOps.DivCommand) EditOps.createCommand(4,
                        EditOps.DivCommand.DELETE_FORWARD, EditorView2.this.controller, EditorView2.this.selection.getOffset(), EditorView2.this.selection.getLineIndex(),
                        Collections.singletonMap("preserve_div", Boolean.FALSE));
            }
            if (null != action) {
                EditorView2.this.performKeyDelete(keyCode, action);
            }
        }

        protected void deleteRange(int keyCode) {
            int start = EditorView2.this.inputHandler.getOffset();
            int end = EditorView2.this.inputHandler.getLimit();
            if (end == start) {
                // empty range: take the element before or after the caret
                if ((keyCode == KeyEvent.VK_BACK_SPACE) && (start > 0)) {
                    start--;
                }
                // The increment of end runs only for Delete, because the key test short-circuits
                // first. With start = end = 5 and an end offset of 6, Delete makes end 6, then
                // steps it back to 5, and the start >= end check returns without deleting
                // anything. Backspace at 5 gives the range 4 to 5.
                if ((keyCode == KeyEvent.VK_DELETE) && (EditorView2.this.document.getSize() <= ++end)) {
                    end--;
                }
                if (start >= end) {
                    return;
                }
            }
            // A range that crosses into a later page is cut to end one before the end of the page
            // holding end. Past the document end it is left unchanged.
            if ((end < EditorView2.this.document.getSize()) && (end >= EditorView2.this.document.getCellAt(start).getEnd())) {
                end = EditorView2.this.document.getCellAt(end).getEnd();
                end--;
            }
            // A text selection takes precedence over the element range computed above.
            if (EditorView2.this.selection.isEmpty()) {
                EditOps.DivCommand action = EditorView2.this.createDeleteAction(keyCode);
                if (action != null) {
                    EditorView2.this.controller.getUndoHistory().add(action);
                    action.setData((Object) null);
                }
                return;
            }
            Object unusedObject = null;

            EditOps.RowCommand rangeAction = (EditOps.RowCommand) EditOps.createCommand(3,
                    1, EditorView2.this.controller, start, end - start, null);
            if (null != rangeAction) {
                removeWithCommand(keyCode, rangeAction);
            }
        }

        /**
         * Removes the text at the caret and records the given command.
         * @param keyCode the key that triggered the removal
         * @param command the command to record, may be null
         * @return whether the key was handled
         */
        private boolean removeWithCommand(int keyCode, Selectable command) {
            int pos = EditorView2.this.selection.getOffset();
            int unused = 0;
            switch (keyCode) {
                case KeyEvent.VK_BACK_SPACE:
                    if (!EditorView2.this.selection.isModified()) {
                        // Backspace at the document start removes nothing, sets modified and
                        // reports the key as unhandled. Anywhere else, it steps back so the
                        // character before the caret is removed.
                        if (pos == EditorView2.this.controller.getContext().getFirstIndex()) {
                            EditorView2.this.modified = true;
                            return false;
                        }
                        --pos;
                    }
                    break;
                case KeyEvent.VK_DELETE:
                    break;
                default:
                    return false;
            }
            int len = 1;
            int end = !EditorView2.this.selection.isModified() ? (pos + 1) : (pos + EditorView2.this.selection.getLineIndex());

            // A single line break may be removed even where the range is not editable.
            if (EditorView2.this.controller.getContext().isEditableRange(pos, end)
                    || ((end - pos == 1) && (EditorView2.this.controller.getContext().getChar(pos) instanceof HorizontalRuleElement))) {
                // The last position (end offset - 1) is never removed, but the method still
                // reports the key as handled.
                if (pos != EditorView2.this.controller.getContext().getSize() - 1) {
                    int collapsed = 0;

                    // collapsed records that a selection was narrowed to pos, so a failed removal
                    // can repaint the caret.
                    if (EditorView2.this.selection.isModified()) {
                        collapsed = 1;
                        len = EditorView2.this.selection.getLineIndex();
                        EditorView2.this.selection.selectRange(pos, (len + pos));
                        EditorView2.this.selection.setOffset(pos);
                    }
                    int origin = pos;
                    // The boundary after the caret is taken before pos may be moved back over
                    // hidden tags, so it still measures from the original caret.
                    int afterPos = EditorView2.this.selection.findLine(pos, true);

                    if (!EditorView2.this.controller.getView().isWrapping()) {
                        // widen the range over tags that cannot be entered
                        CharacterNode elem = EditorView2.this.controller.getContext().getChar(pos);
                        NodeKind type = elem.getNodeKind();
                        if (type == NodeKind.UNSUPPORTED_TAG
                                || ((type == NodeKind.CUSTOM_TAG)
                                        && !((ElementItem) elem).isOpeningTag())) {
                            int prevPos = EditorView2.this.selection.findLine(pos, false);

                            // Moving pos back to prevPos adds the skipped distance to len, so the
                            // removed span still ends where it did before.
                            len += (pos - prevPos);
                            pos = prevPos;
                        }
                        if (afterPos != pos) {
                            // When the boundary after the caret is further away than len, len
                            // grows by that distance. With pos 10, len 1 and afterPos 13, len
                            // becomes 3 + 1 = 4, so the hidden run after the caret goes along with
                            // the unit.
                            len = (afterPos - pos > len ? afterPos - pos + len : len);
                        }
                    }

                    // The length is read before removal so the check further down can tell whether
                    // anything was actually taken out.
                    int oldLength = EditorView2.this.controller.getContext().getSize();

                    ItemGroup target = EditorView2.this.controller.getContext().deleteChars(pos, len);
                    // A null target means the document removed nothing. If a selection was
                    // collapsed above, the caret is nudged forward and back to repaint it, and the
                    // key counts as unhandled.
                    if (target == null) {
                        if (collapsed != 0) {
                            EditorView2.this.setDocumentFull(null, false, false, true);
                            EditorView2.this.selection.setSelected(EditorView2.this.selection.getOffset() + 1, true);
                            EditorView2.this.selection.setSelected(EditorView2.this.selection.getOffset() - 1, true);
                            EditorView2.this.setDocumentFull(target, false, true, true);
                        }
                        return false;
                    }
                    // The command is registered with the undo manager before it is performed.
                    if (null != command) {
                        EditorView2.this.controller.getUndoHistory().add(command);
                        command.setData((Object) null);
                    }

                    EditorView2.this.setDocumentFull(target, true, false, false);

                    ScrollControl animator = EditorView2.this.getCaretPainter();

                    if (animator != null) {
                        animator.setVisible(true);
                    }

                    // After removal pos may be past the shortened document. It is clamped to the
                    // last index.
                    if (pos >= EditorView2.this.document.getSize()) {
                        pos = EditorView2.this.document.getSize() - 1;
                    }
                    // An atomic object just before the caret must not be entered, so the caret
                    // moves to the boundary before the hidden run.
                    if (!EditorView2.this.controller.getView().isWrapping() && pos != 0) {
                        CharacterNode elem = EditorView2.this.controller.getContext().getChar(pos - 1);
                        if ((elem instanceof ObjectElement)
                                && ((ObjectElement) elem).isReady()) {
                            pos = EditorView2.this.selection.findLine(pos - 1, false);
                        }
                    }
                    // This cast requires the document to be an EditableTextModel; any other
                    // document type throws ClassCastException here.
                    if (((com.dallator.eop.editor.document.DocumentEditor) EditorView2.this.document).modified) {
                        ((com.dallator.eop.editor.document.DocumentEditor) EditorView2.this.document).modified = false;
                    }
                    // If a single forward delete left the document length unchanged, nothing was
                    // taken out at pos, so the caret moves one past it instead of staying put.
                    if ((len == 1) && (keyCode == KeyEvent.VK_DELETE) && (oldLength == EditorView2.this.controller.getContext().getSize())) {
                        EditorView2.this.selection.setSelected(pos + 1, true);
                        EditorView2.this.setDocumentFull(target, false, true, true);
                        EditorView2.this.selection.setDirty(true);
                    } else {
                        EditorView2.this.selection.setSelected(pos, true);
                        EditorView2.this.setDocumentFull(target, false, true, true);
                        EditorView2.this.selection.setDirty(true);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves the caret in response to a navigation key.
         * @param key the key code
         * @param extend whether the selection is extended
         * @param toDocEdge whether the caret moves by a larger unit
         */
        protected void moveCaret(int key, boolean extend, boolean toDocEdge) {
            int target = anchor;
            // This is a copy of the visible area, compared later to find out whether the move
            // scrolled the view.
            Rectangle oldBounds = new Rectangle(EditorView2.this.visibleRect);
            Point point = null;
            // origin keeps the starting offset. The snapping steps below only accept a candidate
            // on the correct side of it.
            int origin = anchor;
            switch (key) {
                case KeyEvent.VK_PAGE_UP: {
                    int[] span = EditorView2.this.renderer.getLineOffsets(target);
                    point = EditorView2.this.toViewPoint(EditorView2.this.getCaretPoint());
                    point.x = caretX;
                    point.y -= EditorView2.this.visibleRect.height;
                    target = EditorView2.this.renderer.getPositionIn(point, EditorView2.this.document);

                    // If a page-sized jump stays within the current page range [span[0], span[1]),
                    // the caret moves one line up instead. -1 means there is no line above, and
                    // the caret stays at the anchor.
                    if (target >= span[0] && target < span[1]) {
                        // still on the same page: go one line up instead
                        point.y = EditorView2.this.renderer.getCellBounds(target).y;
                        point.x = caretX;
                        target = EditorView2.this.renderer.getLineAt(point);
                        if (target == -1) {
                            target = anchor;
                        }
                    }
                    // While tags are hidden, the target is snapped off hidden positions, moving
                    // forward at the document start. MIN_VALUE from findPosition means no
                    // candidate was found.
                    if (!EditorView2.this.renderer.isWrapping()) {
                        int none = Integer.MIN_VALUE;
                        target = findLine(target, false);

                        if (target == EditorView2.this.document.getFirstIndex()) {
                            target = findLine(target, true);
                            none = findPosition(target, false, true);
                        } else {
                            none = findPosition(target, true, true);
                        }

                        if (Integer.MIN_VALUE != none && origin > none) {
                            target = none;
                        }
                    }
                    break;
                }

                case KeyEvent.VK_PAGE_DOWN:
                    point = EditorView2.this.toViewPoint(EditorView2.this.getCaretPoint());
                    point.x = caretX;
                    point.y += EditorView2.this.visibleRect.height;
                    target = EditorView2.this.renderer.getPositionIn(point, EditorView2.this.document);
                    // The one-line fallback applies only when the jump returned the anchor itself.
                    if (target == anchor) {
                        point.y = EditorView2.this.renderer.getCellBounds(target).y;
                        point.x = caretX;
                        target = EditorView2.this.renderer.getPositionAt(point);
                        if (target == -1) {
                            target = anchor;
                        }
                    }
                    if (!EditorView2.this.renderer.isWrapping()) {
                        int none = Integer.MIN_VALUE;
                        target = findLine(target, false);

                        if (target == EditorView2.this.document.getFirstIndex()) {
                            target = findLine(target, true);
                            none = findPosition(target, false, true);
                        } else {
                            none = findPosition(target, true, true);
                        }

                        // Paging down only adopts a candidate that lies after the start position.
                        if (Integer.MIN_VALUE != none && origin < none) {
                            target = none;
                        }
                    }
                    break;

                case KeyEvent.VK_END: {
                    Rectangle caretRect;

                    if (toDocEdge) {
                        target = EditorView2.this.document.getSize() - 1;
                    } else {
                        target = EditorView2.this.renderer.getRangeAt(EditorView2.this.toViewPoint(EditorView2.this.getCaretPoint()))[1];
                    }

                    CharacterNode element;
                    // A DUMMY element gets its own rectangle. Otherwise a preceding newline,
                    // carriage return or line break pulls the target back onto it, so the caret
                    // stays on this line.
                    if (NodeKind.DUMMY == EditorView2.this.document.getKind(target)) {
                        caretRect = new Rectangle(EditorView2.this.renderer.getCellBounds(target));
                    } else {
                        element = EditorView2.this.document.getChar(target - 1);
                        if ('\n' == element.getChar() || '\r' == element.getChar()
                                || element instanceof HorizontalRuleElement) {
                            caretRect = new Rectangle(EditorView2.this.renderer.getCellBounds(--target));
                        } else {
                            // place the caret after the last character of the line
                            caretRect = new Rectangle(EditorView2.this.renderer.getCellBounds(target - 1));
                            caretRect.translate(caretRect.width, 0);
                            caretRect.width = 0;
                        }
                    }
                    if (!EditorView2.this.renderer.isWrapping()) {
                        int none = findPosition(target, false, true);
                        if (Integer.MIN_VALUE != none && target > none) {
                            target = none;
                        }
                    }
                    caretX = caretRect.x;

                    // The view scrolls right so the caret's right edge is visible. A caret edge at
                    // 700 with a visible width of 500 sets x to 200.
                    if ((caretRect.x + caretRect.width) > (EditorView2.this.visibleRect.x + EditorView2.this.visibleRect.width)) {
                        int overflow = (caretRect.x + caretRect.width) - EditorView2.this.visibleRect.width;
                        if (overflow < 0) {
                            EditorView2.this.visibleRect.x = 0;
                        } else {
                            EditorView2.this.visibleRect.x = overflow;
                        }
                    }
                    break;
                }

                case KeyEvent.VK_HOME: {
                    if (!toDocEdge) {
                        target = EditorView2.this.renderer.getRangeAt(EditorView2.this.toViewPoint(EditorView2.this.getCaretPoint()))[0];
                    } else {
                        target = EditorView2.this.document.getFirstIndex();
                    }
                    if (!EditorView2.this.renderer.isWrapping()) {
                        int none = findPosition(target, true, true);
                        // Home never lands before the first visible position found by
                        // findPosition.
                        if (target < none) {
                            target = none;
                        }
                    }
                    Rectangle caretRect = new Rectangle(EditorView2.this.renderer.getCellBounds(target));
                    if (caretRect.x < EditorView2.this.visibleRect.x) {
                        EditorView2.this.visibleRect.x = caretRect.x;
                    }
                    break;
                }

                case KeyEvent.VK_LEFT:
                    // Without extend, an existing selection collapses to its lower end, unless
                    // elements are selected.
                    if (isModified() && !extend) {
                        if (!EditorView2.this.inputHandler.isEmpty()) {
                            target = getOffset();
                        }
                    } else {
                        if (!EditorView2.this.renderer.isWrapping()) {
                            int none = findPosition(target, false, false);
                            if (Integer.MIN_VALUE != none && target > none) {
                                target = none;
                            }
                        }
                        if (target <= EditorView2.this.document.getFirstIndex()) {
                            target = EditorView2.this.document.getFirstIndex();
                        } else if (toDocEdge) {
                            target = WordRangeUtil.editorWordRange(EditorView2.this.controller, target, false)[0];
                        } else {
                            --target;
                        }
                        // Don't allow to move cursor to the left of the start position
                        if (target <= EditorView2.this.document.getFirstIndex()) {
                            target = EditorView2.this.document.getFirstIndex();
                        }
                        if (!EditorView2.this.renderer.isWrapping()) {
                            int none = Integer.MIN_VALUE;
                            int original = target = findLine(target, false);

                            if (target == EditorView2.this.document.getFirstIndex()) {
                                target = findLine(target, true);
                                none = findPosition(target, false, true);
                            } else {
                                none = findPosition(target, true, true);
                            }
                            // Because MIN_VALUE is below every offset, this test is false when no
                            // candidate exists.
                            if (original <= none) {
                                target = none;
                            }
                        }
                    }
                    break;

                case KeyEvent.VK_UP:
                    if (isModified() && !extend) {
                        target = getOffset();
                    } else {
                        point = EditorView2.this.toViewPoint(EditorView2.this.getCaretPoint());
                        target = EditorView2.this.renderer.getLineAt(point);
                        // -1 means there is no line above. This return comes before beginUpdate,
                        // so no update has to be ended.
                        if (target == -1) {
                            return;
                        }
                        // The end offset is not a caret position, so the target steps back one.
                        if (target == EditorView2.this.document.getSize()) {
                            --target;
                        }
                        if (!EditorView2.this.renderer.isWrapping()) {
                            int none = Integer.MIN_VALUE;
                            int original = target;
                            target = findLine(target, false);

                            // Inside a custom tag that is neither a start tag nor an end tag, and
                            // at the document start, the search runs forward instead of backward.
                            if (target != EditorView2.this.document.getFirstIndex()
                                    && ((EditorView2.this.document.getChar(target).getNodeKind() != NodeKind.CUSTOM_TAG)
                                            || !((ElementItem) EditorView2.this.document.getChar(target)).isEmptyTag())) {
                                none = findPosition(target, true, true);
                            } else {
                                target = findLine(target, true);
                                none = findPosition(target, false, true);
                            }
                            if (Integer.MIN_VALUE != none && origin > none) {
                                target = none;
                            }
                            // If the original target was the last offset of its page and snapping
                            // moved it back, it steps forward again and is limited by the next
                            // visible candidate.
                            if (((EditorView2.this.document.getCellAt(original).getEnd() - 1) == original) && (target < original)) {
                                ++target;
                                int endCand;
                                if ((Integer.MIN_VALUE != (endCand = findPosition(target, false, true))) && (target > endCand)) {
                                    target = endCand;
                                }
                            }
                        }
                    }
                    break;

                case KeyEvent.VK_RIGHT:
                    if (isModified() && !extend) {
                        if (!EditorView2.this.inputHandler.isEmpty()) {
                            target = getLimit();
                        }
                    } else {
                        if (!EditorView2.this.renderer.isWrapping()) {
                            CharacterNode elem = EditorView2.this.document.getChar(target);
                            NodeKind type = elem.getNodeKind();
                            // Unsupported tags, non-editable custom tags and atomic objects are
                            // skipped as a whole.
                            if (type == NodeKind.UNSUPPORTED_TAG
                                    || (type == NodeKind.CUSTOM_TAG
                                            && !((ElementItem) elem).isOpeningTag())
                                    || elem instanceof ObjectElement
                                            && ((ObjectElement) elem).isReady()) {
                                target = findLine(target, true);
                            }
                        }
                        if (toDocEdge) {
                            int[] span = WordRangeUtil.editorWordRange(EditorView2.this.controller, target, true);
                            int end;
                            if (span[1] < EditorView2.this.document.getSize()) {
                                end = span[1];
                            } else {
                                // A word range reaching the end offset is cut to one before it.
                                span[1] = end = span[1] - 1;
                            }
                            target = end;
                            CharacterNode elem = EditorView2.this.document.getChar(target);
                            NodeKind type = elem.getNodeKind();
                            if (type == NodeKind.UNSUPPORTED_TAG
                                    || (type == NodeKind.CUSTOM_TAG
                                            && !((ElementItem) elem).isOpeningTag())
                                    || elem instanceof ObjectElement
                                            && ((ObjectElement) elem).isReady()) {
                                target = findLine(target, false);
                            }
                        } else {
                            ++target;
                        }
                        // The caret never goes past the end offset - 1. In a one-character
                        // document this clamp is kept without snapping.
                        if ((target >= EditorView2.this.document.getSize() - 1)) {
                            target = EditorView2.this.document.getSize() - 1;
                            if (EditorView2.this.document.getSize() != 1 && !EditorView2.this.renderer.isWrapping()) {
                                target = findLine(target, false);
                            }
                        }
                        if (!EditorView2.this.renderer.isWrapping()) {
                            int none = findPosition(target, true, true);
                            if (target < none) {
                                target = none;
                            }
                        }
                    }
                    break;

                case KeyEvent.VK_DOWN:
                    if (isModified() && !extend) {
                        target = getLimit();
                    } else {
                        point = EditorView2.this.toViewPoint(EditorView2.this.getCaretPoint());
                        target = EditorView2.this.renderer.getPositionAt(point);

                        // If the line below resolves to the anchor, the lookup is repeated from
                        // the caret line's own y position.
                        if (target == anchor) {
                            point.y = EditorView2.this.renderer.getCellBounds(target).y;
                            target = EditorView2.this.renderer.getPositionAt(point);
                        }
                        // -1 means there is no line below. Returning here needs no endUpdate,
                        // because beginUpdate has not run yet.
                        if (target == -1) {
                            return;
                        }
                        if (target == EditorView2.this.document.getSize()) {
                            --target;
                        }
                        if (!EditorView2.this.renderer.isWrapping()) {
                            int none = Integer.MIN_VALUE;
                            int original = target;
                            target = findLine(target, false);

                            if ((target != EditorView2.this.document.getFirstIndex()) && (target != origin)
                                    && ((EditorView2.this.document.getChar(target).getNodeKind() != NodeKind.CUSTOM_TAG)
                                            || !((ElementItem) EditorView2.this.document.getChar(target)).isEmptyTag())) {
                                none = findPosition(target, true, true);
                            } else {
                                target = findLine(target, true);
                                none = findPosition(target, false, true);
                            }
                            if (Integer.MIN_VALUE != none && origin < none) {
                                target = none;
                            }
                            if (((EditorView2.this.document.getCellAt(original).getEnd() - 1) == original) && (target < original)) {
                                ++target;
                                int endCand;
                                if ((Integer.MIN_VALUE != (endCand = findPosition(target, false, true))) && (target > endCand)) {
                                    target = endCand;
                                }
                            }
                        }
                    }
                    break;
                default:
                    return;
            }

            if (target != anchor) {
                EditorView2.this.activeTool.setVisible(true);
                if (extend) {
                    // An extended selection may only cross into a context that equals the starting
                    // context or whose scope contains it or the anchor's context. Every early
                    // return must end the caret update begun above.
                    if (crossesBoundary(EditorView2.this.inputHandler.anchorIndex, Math.max(target, EditorView2.this.inputHandler.anchor))) {
                        // the selection may only grow within compatible contexts
                        TableGrid contextFrom = EditorView2.this.document.getRangeAt(anchor);
                        TableGrid contextTo = EditorView2.this.document.getRangeAt(target);
                        if (contextFrom == null || contextTo == null) {
                            EditorView2.this.activeTool.update();
                            return;
                        }
                        if (contextFrom != contextTo
                                && !contextTo.getTableNode().contains(contextFrom.getTableNode())) {
                            TableGrid anchorContext = EditorView2.this.document.getRangeAt(this.anchorIndex);
                            if (!contextTo.getTableNode().contains(anchorContext.getTableNode())
                                    && contextTo != anchorContext) {
                                EditorView2.this.activeTool.update();
                                return;
                            }
                        }
                    }

                    int savedOffset = anchor;
                    int savedAnchor = this.anchorIndex;

                    int lowEnd = anchor < target ? anchor : target;
                    int highEnd = anchor < target ? target : anchor;

                    // anchorIndex is put back after selectRow, so the fixed end of the selection
                    // stays where extension began.
                    if (this.anchorIndex == anchor) {
                        setSelected(target, false);
                        this.anchorIndex = savedAnchor;
                    } else {
                        setSelected(target, false);
                    }
                    // If the move scrolled the view, the old area is repainted with the anchor
                    // temporarily at its previous offset.
                    if (!oldBounds.equals(EditorView2.this.visibleRect)) {
                        anchor = savedOffset;
                        EditorView2.this.paintSegment(oldBounds, null, false, true, false);
                        anchor = target;
                    }

                    TableGrid contextAnchor = EditorView2.this.document.getRangeAt(this.anchorIndex);

                    // Drawing in XOR mode with the same colours reverses itself, so painting the
                    // old highlight again erases it before the new range is painted. This only
                    // happens when both selection ends share a region and there is more than one
                    // segment.
                    if (contextAnchor != null && contextAnchor.getCellAt(this.anchorIndex) == contextAnchor.getCellAt(anchor)
                            && actionHandler.selectionSize() > 1) {
                        Graphics graphics = EditorView2.this.textBuffer.getGraphics();
                        graphics.setXORMode(Color.white);
                        graphics.setColor(Color.black);
                        actionHandler.paintSelection(graphics, savedAnchor, savedOffset);
                        actionHandler.reset();
                        graphics.dispose();
                        lowEnd = anchor < this.anchorIndex ? anchor : this.anchorIndex;
                        highEnd = anchor < this.anchorIndex ? this.anchorIndex : anchor;
                    }
                    paintSelection(lowEnd, highEnd, savedOffset);
                    EditorView2.this.canvas.paint(EditorView2.this.canvas.getGraphics());
                } else {
                    if (!EditorView2.this.inputHandler.isModified()) {
                        setSelected(target, false);
                        if (!oldBounds.equals(EditorView2.this.visibleRect)) {
                            EditorView2.this.paintSegment(oldBounds, null, false, true, true);
                        }
                    }
                }
                EditorView2.this.fireAction();
            }

            // With elements selected and no extend, the range between the saved ends is repainted
            // and erased. After that, both anchors collapse onto the target.
            if (EditorView2.this.inputHandler.isModified() && !extend) {

                int savedAnchor = this.anchorIndex;
                int savedOffset = anchor;

                setSelected(target, false);
                this.anchorIndex = savedAnchor;
                anchor = savedOffset;

                if (!oldBounds.equals(EditorView2.this.visibleRect)) {
                    EditorView2.this.paintSegment(oldBounds, null, false, true, true);
                }
                selectRange(savedAnchor < savedOffset ? savedAnchor : savedOffset,
                        savedAnchor < savedOffset ? savedOffset : savedAnchor);
                Graphics graphics = EditorView2.this.canvas.getGraphics();
                graphics.setXORMode(Color.white);
                graphics.setColor(Color.black);
                actionHandler.paintSelection(graphics, savedAnchor, savedOffset);
                actionHandler.reset();
                graphics.dispose();
                Graphics canvasGraphics = EditorView2.this.canvas.getGraphics();
                EditorView2.this.canvas.paint(canvasGraphics);
                canvasGraphics.dispose();
                anchor = target;
                this.anchorIndex = target;
                EditorView2.this.fireAction();
            }
            // remember the x location for the next vertical move
            if (point != null) {
                caretX = point.x;
            }
            // Every path that reaches here has called beginUpdate or returned before it, so update
            // calls stay balanced.
            EditorView2.this.activeTool.update();
        }

        /**
         * Skips hidden positions from the given index in the given direction.
         */
        public int findLine(int index, boolean forward) {
            Object unusedFirst = null;
            Object unusedSecond = null;

            if (forward) {
                while (index < EditorView2.this.document.getSize() && isHidden(index, true)) {
                    ++index;
                }
            } else {
                while (index > EditorView2.this.document.getFirstIndex() && isHidden(index - 1, true)) {
                    --index;
                }
            }
            return index;
        }
    protected int lastPosition;
    boolean extending;
    boolean clicked;
    boolean moved;

    private boolean isHidden(int pos, boolean actionLevel) {
      CharacterNode elem = view.document.getChar(pos);
      boolean retval;
      // An element hidden by the change display (its tracked change shown in a balloon) wins.
      // Otherwise text and block elements follow their element's CSS display, object elements
      // count only when actionLevel is set, and any other element is never hidden.
      if (!(retval = elem instanceof CharacterNode && ((HtmlElement) elem.getParent()).isHidden())) {
        if (elem instanceof CharacterNode || elem instanceof ElementItem) {
          retval = "none".equals(((HtmlElement) elem.getParent()).getStyleProperty("display"));
        } else {
          retval = actionLevel && elem instanceof ObjectElement && ((ObjectElement) elem).isReady();
        }
      }

      return retval;
    }

    private boolean canBreakAt(int index) {
      // Any exception, including a failed cast or an index outside the document, makes the
      // position count as not breakable.
      try {
        if (view.renderer.isWrapping()) {
          return ((com.dallator.eop.editor.document.DocumentEditor) view.document).canRemove(index, 1, false);
        }
        // In rich text a break is allowed at or before the document start, or where
        // findEnclosing(true, controller) on the common ancestor of the two neighbouring elements
        // returns null.
        return view.document.getFirstIndex() >= index
            || null == ((HtmlElement) view.document.getChar(index - 1).getParent()
                .commonAncestor(view.document.getChar(index).getParent())).getLockedAncestor(true, view.controller);
      } catch (Exception ex) {
        return false;
      }
    }

    /**
     * Moves from the given position over hidden elements in the given direction.
     * If checkbreak is set, returns the first position where a break is allowed,
     * or Integer.MIN_VALUE if there is none.
     */
    int findPosition(int offs, boolean forward, boolean checkbreak) {
      int ret;
      if (forward) {
        int max = view.document.getSize() - 1;
        // When the document has no positions (end - 1 below start), the clamp yields start and the
        // loop is skipped.
        offs = Math.max(Math.min(offs, max), view.document.getFirstIndex());
        // after checking the last character we have to stop at max
        if (max >= offs) {
          do {
            if (checkbreak && canBreakAt(offs)) {
              return offs;
            }
            // don't allow to go beyond the end of the view
          } while (max > offs++ && isHidden(offs - 1, true));
          ret = offs - 1;
        } else {
          ret = offs;
        }
      } else {
        int min = view.document.getFirstIndex();
        offs = Math.min(Math.max(offs, min), view.document.getSize() - 1);
        if (min <= offs) {
          do {
            if (checkbreak && canBreakAt(offs)) {
              return offs;
            }

            // don't allow to go below the start of the document
          } while (min < offs-- && isHidden(offs, true));
          ret = offs + 1;
        } else {
          ret = offs;
        }
      }

      // With checkbreak set, reaching here means no breakable position was met, so a real offset
      // is never returned in that case.
      return checkbreak ? Integer.MIN_VALUE : ret;
    }

    /**
     * Returns the last position in the given direction up to which breaks are allowed,
     * moving on only over hidden elements, or Integer.MIN_VALUE if there is none.
     */
    int findBoundary(int offs, boolean forward, boolean checkbreak) {
      int ret = Integer.MIN_VALUE;
      if (forward) {
        int max = view.document.getSize() - 1;
        offs = Math.max(Math.min(offs, max), view.document.getFirstIndex());
        if (max >= offs) {
          do {
            if (!canBreakAt(offs)) {
              return ret;
            }
            ret = offs;
            // don't allow to go beyond the end of the view
          } while (max > offs && isHidden(offs++, checkbreak));
          return ret;
        }
      } else {
        int min = view.document.getFirstIndex();
        offs = Math.min(Math.max(offs, min), view.document.getSize() - 1);
        if (min <= offs) {
          do {
            if (!canBreakAt(offs)) {
              return ret;
            }
            ret = offs;
            if (min >= offs) {
              return ret;
            }
            // The element at the new position is tested, so the walk stops on the first visible
            // element and returns the last breakable offset before it.
            offs--;
          } while (isHidden(offs, checkbreak));
        }
      }

      return ret;
    }

    protected void fireEvent(ModeChangeEvent evt) {
      if (handlers != null) {
        Vector v = handlers;
        // The size is read once, so handlers added during dispatch are not notified in this round.
        // Every element must be an ActionHandler.
        int nhandlers = v.size();
        for (int i = 0; i < nhandlers; i++) {
          EditListener target = (EditListener) v.elementAt(i);
          target.selectionChanged(evt);
        }
      }
    }

    protected ModeChangeEvent newSelection(int pos) {
      return new ModeChangeEvent(this, pos, ((com.dallator.eop.editor.document.DocumentEditor) view.document).hasLineChanged());
    }

    protected ModeChangeEvent newSelectionWithFlag(int pos, boolean selectionEnabled) {
      return new ModeChangeEvent(this, pos, ((com.dallator.eop.editor.document.DocumentEditor) view.document).hasLineChanged(), selectionEnabled);
    }

    /**
     * Selects the given range, optionally storing it as the anchor.
     */
    public void insertText(int start, int end, boolean keepAnchor) {
      if (keepAnchor) {
        anchorIndex = start;
        anchor = end;
      }
      selectRange(start, end);
    }

    public void selectRange(int start, int end) {
      paintDragSelection(start, end, 0);
    }

    void paintRange(int start, int end) {
      paintSelection(start, end, -1);
    }

    void paintSelection(int start, int end, int context) {
      int paintMode = 0;
      if (view.textBuffer != null) {
        // check if the call is coming from the animation thread (eval thread)
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || paintMode == 1) {
          Graphics offscreenGraphics = view.textBuffer.getGraphics();
          if (busy) {
            offscreenGraphics.setColor(view.document.getBackground());
            offscreenGraphics.drawRect(0, 0, 0, 0);
          }
          // in the animated mode switch back to the backup image first
          if (view.animated && paintMode != 1) {
            if (view.repaintThread != null) {
              view.repaintThread.reset();
            }
            if (view.backupStale) {
              offscreenGraphics.drawImage(view.offscreenImage, 0, 0, null);
              view.backupStale = false;
            }
          }
          // XOR with white means painting the same rectangle twice restores the pixels. Painting a
          // range again removes its highlight, so every highlight must be painted exactly once
          // more to clear it.
          offscreenGraphics.setXORMode(Color.white);
          offscreenGraphics.setColor(Color.black);
          boolean spanned;
          // A context of -1 (from paintRange) tests the span from the anchor to start. Any other
          // context tests up to the larger of start and the anchor.
          if (context == -1 ? (spanned = crossesBoundary(view.inputHandler.anchorIndex, start))
              : crossesBoundary(view.inputHandler.anchorIndex, Math.max(start, view.inputHandler.anchor))) {
            if (actionHandler == null) {
              actionHandler = view.new DragActionItem();
            }

            // The plain anchor-to-end highlight is drawn only while the drag item holds no cells.
            if (actionHandler.selectionSize() <= 0) {
              int spanStart = view.inputHandler.anchorIndex;
              // For any context other than -1, the context value serves as the span end. The two
              // ends are ordered because paintHighlight expects start below end.
              int spanEnd = context == -1 ? end : context;
              if (spanStart < spanEnd) {
                paintHighlight(offscreenGraphics, spanStart, spanEnd);
              } else {
                paintHighlight(offscreenGraphics, spanEnd, spanStart);
              }
            }

            // draw multiple selected inner elements
            actionHandler.extendSelection(offscreenGraphics, view.inputHandler.anchorIndex,
                view.inputHandler.anchor);
          } else {
            if (actionHandler != null && actionHandler.selectionSize() == 1) {
              actionHandler.paintSelection(offscreenGraphics, start, end);
              actionHandler.reset();
              if (view.inputHandler.anchorIndex < start) {
                paintHighlight(offscreenGraphics, view.inputHandler.anchorIndex, start);
              } else {
                paintHighlight(offscreenGraphics, start, view.inputHandler.anchorIndex);
              }
            } else {
              // draw a single selection
              if (start > end) {
                paintHighlight(offscreenGraphics, end, start);
              } else {
                paintHighlight(offscreenGraphics, start, end);
              }
            }
          }

          offscreenGraphics.dispose();
        }
      }
    }

    /**
     * Only this method is synchronized, so it does not exclude the other paint methods.
     */
    synchronized void paintCaret(int pos, int newX, boolean extend) {
      int paintMode = 0;
      if (view.textBuffer != null) {
        // check if the call is coming from the animation thread (eval thread)
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || paintMode == 1) {
          Graphics offscreenGraphics = view.textBuffer.getGraphics();
          if (busy) {
            offscreenGraphics.setColor(view.document.getBackground());
            offscreenGraphics.drawRect(0, 0, 0, 0);
          }
          // in the animated mode switch back to the backup image first
          if (view.animated && paintMode != 1) {
            if (view.repaintThread != null) {
              view.repaintThread.reset();
            }
            if (view.backupStale) {
              offscreenGraphics.drawImage(view.offscreenImage, 0, 0, null);
              view.backupStale = false;
            }
          }
          offscreenGraphics.setXORMode(Color.white);
          offscreenGraphics.setColor(Color.black);
          if (actionHandler == null) {
            actionHandler = view.new DragActionItem();
          }
          if (extend) {
            actionHandler.selectRange(offscreenGraphics, pos, newX);
          } else {
            actionHandler.extendSelection(offscreenGraphics, pos, newX);
          }
          offscreenGraphics.dispose();
        }
      }
    }

    /**
     * Returns true if the selection crosses range boundaries and
     * has to be divided into different ranges.
     */
    boolean crossesBoundary(int startIndx, int endIndx) {
      // More than one recorded cell always counts as crossing. A start outside any table never
      // does, even when the end is inside one. Cells are compared only when start lies in a cell
      // of its table.
      if (actionHandler != null && actionHandler.selectionSize() > 1) {
        return true;
      } else {
        TableGrid startTable = view.document.lookupRange(startIndx);
        TableGrid endTable = view.document.lookupRange(endIndx);
        if (startTable != null && endTable == null) {
          return true;
        } else if (startTable == null) {
          return false;
        } else if (startTable.isRowInTable(startIndx)) {
          return !startTable.getCellAt(startIndx).equals(startTable.getCellAt(endIndx));
        }
      }

      return false;
    }

    boolean isMovingBack() {
      // Modes 0 and 2 move back, 3 and 4 forward; mode 1 is neither.
      return mode == 2 || mode == 0;
    }

    boolean isMovingForward() {
      return mode == 4 || mode == 3;
    }

    public void paintDragSelection(int startIndx, int endIndx, int context) {
      if (view.textBuffer != null) {
        // check if the call is coming from the animation thread (eval thread)
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || context == 1) {
          Graphics offscreenGraphics = view.textBuffer.getGraphics();
          if (busy) {
            offscreenGraphics.setColor(view.document.getBackground());
            offscreenGraphics.drawRect(0, 0, 0, 0);
          }
          // in the animated mode switch back to the backup image first
          if (view.animated && context != 1) {
            if (view.repaintThread != null) {
              view.repaintThread.reset();
            }
            if (view.backupStale) {
              offscreenGraphics.drawImage(view.offscreenImage, 0, 0, null);
              view.backupStale = false;
            }
          }
          offscreenGraphics.setXORMode(Color.white);
          offscreenGraphics.setColor(Color.black);
          if (actionHandler == null) {
            actionHandler = view.new DragActionItem();
          }
          if (actionHandler.selectionSize() != 0) {
            // draw multiple selected inner elements
            actionHandler.paintSelection(offscreenGraphics, startIndx, endIndx);
          } else {
            // in case a component was selected remove the selection path
            if (isActive()) {
              view.removeOverlay();
            } else {
              paintHighlight(offscreenGraphics, startIndx, endIndx);
            }
          }
          offscreenGraphics.dispose();
        }
      }
    }

    public ArrayList getLines() {
      return actionHandler != null ? actionHandler.selectedPoints : null;
    }

    public boolean isEmpty() {
      return this.getLines() != null && this.getLines().size() > 0;
    }

    /**
     * @param completeTable if false the table of the current selection is returned, else
     *        only a table whose cells are all selected
     */
    public TableGrid getDocumentNode(boolean completeTable) {
      TableGrid result = null;
      if (this.isEmpty()) {
        if (!completeTable) {
          result = actionHandler.table;
        } else {
          ArrayList all = this.getLines();
          Point pStart, pEnd;
          if (null != all && null != (pStart = ((Point) all.get(0)))) {
            TableGrid.Cell firstCell;
            // A whole table is reported only when the first point is (0, 0), its cell starts at
            // the table start, and the cell of the last point ends at the table end. This relies
            // on the points being ordered.
            if (0 == pStart.x && 0 == pStart.y && null != (firstCell = actionHandler.cellAt(pStart))
                && null != (result = actionHandler.table)) {
              if (firstCell.getStartPosition() != result.getTopOffset()) {
                result = null;
              } else { // now check the last point
                if (null == (pEnd = (Point) all.get(all.size() - 1)) || null == (firstCell = actionHandler.cellAt(pEnd))
                    || (firstCell.getEndPosition() != result.getBottomOffset())) {
                  result = null;
                }
              }
            }
          }
        }
      }
      return result;
    }

    public TableGrid.Cell getNodeStyle() {
      TableGrid.Cell caretCell = null;
      ArrayList all = this.getLines();
      // A caret cell exists only when exactly one point is selected.
      if (null != all && 1 == all.size()) {
        caretCell = actionHandler.cellAt((Point) all.get(0));
      }
      return caretCell;
    }

    /** The selection is locked while the view is read-only. */
    public boolean isLocked() {
      return view.readOnly;
    }

    public boolean isActive() {
      return view.activeDrag != null && view.activeDrag instanceof CharacterNode;
    }

    public TreeNode2 getCurrentElement() {
      return view.document.getChar(getFlags()).getParent();
    }

    /** The view's activeMode, toggled by the insert key: 0 inserts, 1 overwrites. */
    public int getInsertMode() {
      return view.activeMode;
    }

    public boolean isRowSelection() {
      return coversTable(true);
    }

    public boolean isColumnSelection() {
      return coversTable(false);
    }

    /**
     * Whether the selected cells reach every column (across) or every row of their table; each
     * selected point holds the column in x and the row in y.
     */
    private boolean coversTable(boolean across) {
      ArrayList points = getLines();
      if (!isEmpty() || null == actionHandler.table) {
        return false;
      }
      HashSet seen = new HashSet();
      for (int i = 0; i < points.size(); i++) {
        Point point = (Point) points.get(i);
        seen.add(new Integer(across ? point.x : point.y));
      }
      return seen.size() == (across ? actionHandler.table.getColumnCount() : actionHandler.table.getRowCount());
    }

    /**
     * Drops the drag item and all registered handlers.
     */
    public void release() {
      actionHandler = null;
      // handlers must be non-null here, so a second call throws. Afterwards fireEvent does nothing
      // until handlers is set again.
      handlers.removeAllElements();
      handlers = null;
    }

    /**
     * Fills the selection rectangles between the two positions, line by line.
     */
    void paintHighlight(Graphics graphics, int start, int end) {
      // ONSELECTIONCHANGE fires only for a non-empty range, and once per set selectionChanged
      // flag.
      if (start != end && view.selectionChanged) {
        view.controller.getEditor().queueEvent("ONSELECTIONCHANGE");
        view.selectionChanged = false;
      }
      // Line bounds are in document coordinates; adding top moves them into the visible image.
      int top = -view.visibleRect.y;
      int bottom = view.visibleRect.y + view.visibleRect.height;
      int pos = start;
      int length = view.document.getSize();
      // An end equal to the document end offset is pulled back by one, like a line end equal to it
      // below.
      if (end >= length) {
        end--;
      }
      // A range that is empty after the clamp paints nothing.
      if (end > pos) {
        LineSpan line = view.renderer.getNodeAt(pos);
        int[] range = new int[2];
        range[0] = line.getStart();
        range[1] = line.getEnd();
        if (range[1] == length) {
          range[1]--;
        }
        // Whole lines are filled from pos to their last character; lines outside visibleRect are
        // skipped but still advance pos.
        while (end >= range[1]) {
          Rectangle lineBounds = line.getBounds();
          if (lineBounds.y <= bottom && lineBounds.y + lineBounds.height >= view.visibleRect.y) {
            Rectangle from = view.toViewRect(view.renderer.getLineBounds(pos, view.document));
            Rectangle to = view.toViewRect(view.renderer.getLineBounds(range[1] - 1, view.document));
            graphics.fillRect(from.x, top + lineBounds.y,
                to.x + to.width - from.x, lineBounds.height);
          }
          pos = range[1];
          line = view.renderer.getParentNode(line);
          if (line == null) {
            break;
          }
          range[0] = line.getStart();
          range[1] = line.getEnd();
          int lineEnd;
          if (range[1] == length) {
            range[1] = (lineEnd = range[1]) - 1;
          } else {
            lineEnd = range[1];
          }
          range[1] = lineEnd;
          if (pos == end || end < range[1]) {
            break;
          }
        }
        // The last, partial line is filled only up to the caret x of end.
        if (pos < end && line != null) {
          Rectangle lineBounds = line.getBounds();
          Rectangle from = view.toViewRect(view.renderer.getCellBounds(pos));
          Rectangle to = view.toViewRect(view.renderer.getCellBounds(end));
          graphics.fillRect(from.x, top + lineBounds.y, to.x - from.x, lineBounds.height);
        }
        return;
      }
    }

    /**
     * Selects the whole document and moves the caret to its start.
     */
    public void selectAll() {
      String part = "selectAll";
      // part names the step that was running, so the log says which object was null. The exception
      // is still rethrown.
      try {
        int oldAnchor = anchor;
        if (isModified()) {
          // Painting the previous range again erases it under XOR before the whole document is
          // highlighted.
          selectRange(getOffset(), getLimit());
          anchor = oldAnchor;
          anchorIndex = oldAnchor;
        }
        part = "document";
        selectRange(view.document.getFirstIndex(), view.document.getSize() - 1);
        part = "caret";
        view.activeTool.reset();
        moveTo(view.document.getFirstIndex(), false, false, false);
        part = "canvas";
        view.canvas.paint(view.canvas.getGraphics());
        view.activeTool.update();
        // The anchor is left on the last offset while the caret sits at the start, so the
        // selection spans the document.
        anchor = view.document.getSize() - 1;
        return;
      } catch (NullPointerException ex) {
        view.controller.getMessageLog().logSevere(new StringBuffer().append("Invalid ").append(part).toString());
        throw ex;
      }
    }

		protected int clickCount;

		protected Vector pendingEvents;

		boolean mousePressed;

		boolean keyPressed;

		Popup toolTipPopup;

		boolean toolTipVisible;

		int lastKeyCode;

		boolean selecting;

        static class AutoLinkAction extends AbstractAction {

			KeyEvent keyEvent;

			private long savedCount;

			private static final char DOT = '.';

			private static final String WHITESPACE_CHARS = "\n\t ";

			private static final String TRAILING_PUNCTUATION = ".,;:=+?!"
							+ "\"'>)}]";

			private static final String TLD_LIST = ".ac.ad.ae.aero.af.ag.ai.al.am.an.ao.aq.ar.arpa.as.asia."
					+ "at.au.aw.ax.az.ba.bb.bd.be.bf.bg.bh.bi.biz.bj.bm.bn.bo."
					+ "br.bs.bt.bv.bw.by.bz.ca.cat.cc.cd.cf.cg.ch.ci.ck.cl.cm."
					+ "cn.co.com.coop.cr.cu.cv.cx.cy.cz.de.dj.dk.dm.do.dz.ec.edu."
					+ "ee.eg.er.es.et.eu.fi.fj.fk.fm.fo.fr.ga.gb.gd.ge.gf.gg.gh."
					+ "gi.gl.gm.gn.gov.gp.gq.gr.gs.gt.gu.gw.gy.hk.hm.hn.hr.ht.hu."
					+ "id.ie.il.im.in.info.int.io.iq.ir.is.it.je.jm.jo.jobs.jp.ke."
					+ "kg.kh.ki.km.kn.kp.kr.kw.ky.kz.la.lb.lc.li.lk.lr.ls.lt.lu."
					+ "lv.ly.ma.mc.md.me.mg.mh.mil.mk.ml.mm.mn.mo.mobi.mp.mq.mr"
					+ ".ms.mt.mu.museum.mv.mw.mx.my.mz.na.name.nc.ne.net.nf.ng.ni."
					+ "nl.no.np.nr.nu.nz.om.org.pa.pe.pf.pg.ph.pk.pl.pm.pn.pr."
					+ "pro.ps.pt.pw.py.qa.re.ro.rs.ru.rw.sa.sb.sc.sd.se.sg.sh."
					+ "si.sj.sk.sl.sm.sn.so.sr.st.su.sv.sy.sz.tc.td.tel.tf.tg."
					+ "th.tj.tk.tl.tm.tn.to.tp.tr.travel.tt.tv.tw.tz.ua.ug.uk.us."
					+ "uy.uz.va.vc.ve.vg.vi.vn.vu.wf.ws.ye.yt.yu.za.zm.zw.";

			private final InputHandler inputHandler;

			AutoLinkAction(InputHandler handler, String actionName,
					KeyEvent keyEvent) {
				super(actionName);
				this.inputHandler = handler;
				this.keyEvent = keyEvent;
			}

			public void actionPerformed(ActionEvent e) {
				// In mode 1 with insert-only set, switch back to insert mode before the key is
				// handled.
				if (inputHandler.view.activeMode == 1
						&& inputHandler.view.controller.isInsertOnly()) {
					inputHandler.view.controller.getEditorAction(EditorSettings.ACTION_INSERT_MODE)
							.actionPerformed(null);
				}
				// Must run before handleKey: it records the edit count that the later call
				// compares against to see whether the key changed the document.
				autoLink(-1);
				long start = 0, end = 0;

                inputHandler.view.keyActions[inputHandler.view.activeMode]
						.handleKey(keyEvent);
				// The caret has moved past the typed character, so minRow() - 1 points at the
				// inserted whitespace.
				autoLink(inputHandler.getOffset() - 1);
			}

			/**
			 * Try to create an automatic link, if the keyEvents key character
			 * is a line break, a space, or a tab stop, and if the inserted text
			 * includes or immediately follows an URL or an e-mail address.
			 * 
			 * @param caret
			 *            The position in front of the caret after the key event
			 *            was handled, or a negative value before handling it.
			 */
			private void autoLink(int caret) {
				if (!inputHandler.view.controller.isAutoLinkEnabled()) {
					return;
				}
				if (0 > caret) {
					// before the key is handled: remember the edit count
					if (0 <= WHITESPACE_CHARS.indexOf(keyEvent.getKeyChar())) {
						savedCount = inputHandler.view.controller.getUndoHistory()
								.getPosition();
					}
					return;
				}
				// Links only after a whitespace key that really added an edit since autoLink(-1)
				// ran, while hasChanges() is false, and only when the element at caret is that
				// whitespace, so the candidate text ends right before it.
				if (0 < caret
						&& 0 <= WHITESPACE_CHARS.indexOf(keyEvent.getKeyChar())
						&& caret < inputHandler.view.document.getSize()
						&& !inputHandler.view.controller.isInsertOnly()
						&& savedCount < inputHandler.view.controller.getUndoHistory()
								.getPosition()
						&& !inputHandler.isModified()
						&& 0 <= WHITESPACE_CHARS
								.indexOf(inputHandler.view.document.getChar(caret)
										.getChar())) {
					int position = inputHandler.view.document
							.getCellAt(caret).getStart();
					// skip trailing punctuation
					while (position < caret) {
						CharacterNode element = null;
						if (null == (element = inputHandler.view.document
								.getChar(caret - 1))
								|| null == element.getParent()) {
							return;
						}
						if (0 <= TRAILING_PUNCTUATION.indexOf(element
								.getChar())) {
							caret--;
							continue;
						}
						break;
					}
					// collect legal URL characters
					StringBuffer collector = new StringBuffer();
					int start = caret;
					while (position < start) {
						CharacterNode element = null;
						HtmlElement attributes = null;
						if (null == (element = inputHandler.view.document
								.getChar(start - 1))
								|| null == (attributes = (HtmlElement) element
										.getParent())) {
							return;
						}
						char accept = 0;
						if (NodeKind.TEXT != element.getNodeKind()
								|| '(' == (accept = element.getChar())
								|| (start == caret ? !Character
										.isLetterOrDigit(accept) : Character
										.isSpaceChar(accept))
								|| "".equals(attributes.getTagName())
								|| isLinkAnchor(element)) {
							break;
						}
						collector.append(accept);
						--start;
					}
					// The collected text must begin with a letter or digit; collector's last
					// character is the first character in the document.
					if (start < caret ? Character.isLetterOrDigit(collector
							.charAt(collector.length() - 1)) : false) {
						// candidate for autolink; the collected text is reversed
						boolean isEmail = false;
						String candidate = collector.toString();
						// In the reversed text the first dot is the last dot of the link, so
						// lastDot is the length of the top-level domain. For "gro.elpmaxe.www" it
						// is 3.
						int hostSep = 0, lastDot = candidate.indexOf(DOT);
						if (0 >= lastDot) {
							// no dot or a dot at the first position
							hostSep = Integer.MIN_VALUE;
						} else if (candidate.endsWith(".ptf")) {
							// potential ftp:// link
							hostSep = candidate.length() - 4;
							collector.append("//:ptf");
						} else if (candidate.endsWith(".www")) {
							// potential WWW link
							hostSep = candidate.length() - 4;
							collector.append("//:ptth");
						} else if (candidate.endsWith("//:ptth")
								|| candidate.endsWith("//:sptth")
								|| candidate.endsWith("//:ptf")) {
							// begins with 'http', 'https' or 'ftp'
							hostSep = 1;
							// An explicit scheme needs no dot and no top-level domain check;
							// hostSep 1 > lastDot + 1 = 0 always passes.
							lastDot = -1;
						} else {
							// not beginning with http%
							if (0 <= (hostSep = candidate.indexOf('@'))) {
								// potential e-mail link
								if (0 < hostSep
										&& DOT != candidate
												.charAt(hostSep - 1)
										&& candidate.length() > hostSep + 1
										&& 0 > candidate.indexOf('@',
												hostSep + 1)) {
									isEmail = true;
									if (!candidate.endsWith(":otliam")) {
										// prefix mailto:
										collector.append(":otliam");
									} else {
										// An address that already starts with "mailto:" skips the
										// top-level domain check in toEmailLink.
										lastDot = -1;
									}
								} else {
									hostSep = 0;
								}
							}
						}
						String link = null;
						// hostSep must lie past lastDot + 1, so at least one character separates
						// the last dot from the host start or '@'. Example: "gro.elpmaxe.www"
						// gives hostSep 11 > 4. When hostSep is Integer.MIN_VALUE, 0 or -1 (no
						// '@'), no link is made, so a bare "example.org" stays plain text.
						if (hostSep > lastDot + 1 && 0 > candidate.indexOf("..")) {
							// host is at least two characters directly followed
							// with a dot
							link = collector.reverse().toString();
							if (isEmail) {
								link = toEmailLink(link, 0 <= lastDot);
							} else {
								try {
									URL url = new URL(link);
									// Only links found by a dot, not by an explicit scheme, must
									// end in a known top-level domain.
									if (0 <= lastDot && !hasKnownTld(url.getHost())) {
											link = null;
									}
								} catch (MalformedURLException exception) {
									link = null;
								}
							}
						}
						if (null != link) {
							Hashtable attributes = new Hashtable();
							attributes.put(com.dallator.eop.editor.document.HtmlTags.HREF, link);
							ItemGroup sel = inputHandler.view.document
									.insertLink(start, caret - start, attributes,
											false);
							inputHandler.view.controller.getEditorView().setDocumentFull(sel,
									true, true, true);
						}
					}
				}
			}

			/**
			 * Return true, if 'element' lies inside a link anchor.
			 * 
			 * @param element
			 *            The CharacterNode to check.
			 * @return See above.
			 */
			private boolean isLinkAnchor(CharacterNode element) {
				HtmlElement attributes = (HtmlElement) element
						.getParent();
				HtmlElement anchor = null;
				if (null == attributes
						|| null == (anchor = attributes.findAncestor(
								"a", null, true, null))) {
					return false;
				}
				return true;
			}

			private String toEmailLink(String address, boolean checkDnsRoot) {
				String link = null;
				// atLocal is the index after '@'. It is 0 when there is no '@', and equals the
				// length when '@' is last; both return null.
				int atLocal = 1 + address.indexOf('@');
				if (0 >= atLocal || atLocal >= address.length()) {
					return null;
				}
				String fqdn = address.substring(atLocal);
				try {
					URL helper = new URL("http://" + fqdn);
					if (fqdn.equals(helper.getHost())) {
						if (!checkDnsRoot || hasKnownTld(fqdn)) {
							link = address;
						}
					}
				} catch (MalformedURLException exception) {
				}
				return link;
			}

			private boolean hasKnownTld(String host) {
				int lastTld = 1 + host.lastIndexOf('.');
				return 0 < lastTld && host.length() > lastTld
						&& isKnownTld(host.substring(lastTld));
			}

			private boolean isKnownTld(String tld) {
				Collection tldSet = getTldSet();
				// A null or empty set accepts every top-level domain.
				return null == tldSet || tldSet.isEmpty() ? true
						: tldSet.contains(tld.toLowerCase());
			}

			private Collection getTldSet() {
				// The set lives in tipSources. It is filled on the first call, or again while
				// empty, and reused once filled.
				if (null == inputHandler.tipSources) {
					// first time it's used
					inputHandler.tipSources = new HashSet(250 + 83);
				} else if (!inputHandler.tipSources.isEmpty()) {
					// already initialized
					return inputHandler.tipSources;
				}
				int begin = -1, end = TLD_LIST.length();
				// Splits TLD_LIST from the end at each dot. The list starts and ends with a dot,
				// and empty segments are skipped by begin + 1 < end.
				while (0 <= (begin = TLD_LIST.lastIndexOf(DOT, end - 1))) {
					if (begin + 1 < end) {
						inputHandler.tipSources.add(TLD_LIST.substring(
								1 + begin, end).toLowerCase());
					}
					end = begin;
				}
				return inputHandler.tipSources;
			}

		}

        static class IndentAction extends AbstractAction {

			boolean backward;

            private final InputHandler inputHandler;

            IndentAction(InputHandler handler, String actionName, boolean backward) {
				super(actionName);
                this.inputHandler = handler;
                this.backward = backward;
            }

            public void actionPerformed(ActionEvent e) {

                // A null indent context means the caret is not in an indentable paragraph, so four
                // spaces are inserted as text instead.
                TableGrid context;
                if ((context = inputHandler.view.controller.getContext().lookupRange(inputHandler.view.selection
                        .getOffset())) == null) {

                    if (!inputHandler.view.controller.getEditor().insertAt(inputHandler.view.selection.getOffset(),
							inputHandler.view.selection.getLineIndex(), false)) {
						return;
					}

					// no indent context: insert indent spaces at the caret
					Selectable cmd = null;

					char[] indent = new char[] { ' ', ' ', ' ', ' ' };

                    cmd = EditOps.createCommand(2, 1, inputHandler.view.controller,
                            inputHandler.view.selection.getOffset(), indent.length, new String(indent));

                    if (inputHandler.view.selection.isModified()) {

                        inputHandler.view.selection.selectRange(inputHandler.view.selection.getOffset(),
                                inputHandler.view.selection.getLimit());
                        inputHandler.view.selection.setOffset(inputHandler.view.selection.getOffset());

					}

                    int cursor = inputHandler.view.selection.getFlags();
					// try to take attibutes from element at cursor position
                    TreeNode2 attributes = inputHandler.view.controller.getContext().getChar(cursor).getParent();

					// caret at last insertion point in text
                    if (inputHandler.view.selection.getFlags() == inputHandler.view.controller.getContext().getSize() - 1) {
						// begin of last paragraph ?
                        if (inputHandler.view.selection.getFlags() == inputHandler.view.controller.getContext().getCellAt(
                                inputHandler.view.selection.getFlags()).getStart()) {
                            attributes = inputHandler.view.controller.getContext().getCellAt(inputHandler.view.selection.getFlags())
									.getParent();
						} else { // not at the begin of the last paragraph
                            attributes = inputHandler.view.controller.getContext().getChar((inputHandler.view.selection
									.getFlags() - 1)).getParent();
						}
					}
					// skip padding att's
					if ("".equals(((HtmlElement) attributes)
							.getTagName())) {
						attributes = attributes.getParent();
					}

					ItemGroup dest = inputHandler.view.controller.getContext().insertChars(
                            inputHandler.view.selection.getFlags(), indent, attributes);
					cmd.setData((Object) null);
					// The command enters the edit history only when insertText returned a target.
					if (dest != null) {
                        inputHandler.view.controller.getUndoHistory().requestMerge();
                        inputHandler.view.controller.getUndoHistory().add(cmd);
						}
					inputHandler.view.controller.getEditorView().setDocumentFull(dest, true, false, false);

					// The caret animation is paused while the caret moves and views update, then
					// restarted.
					ScrollControl c = inputHandler.view.getCaretPainter();
					if (c != null) {
						c.setEnabled(true);
						}
                    // Moves the caret past the four inserted spaces.
                    inputHandler.view.selection.setSelected((inputHandler.view.selection.getFlags()+indent.length),
                            true);
                    inputHandler.view.controller.getEditorView().setDocumentFull(dest, false, true, true);
					if (c != null) {
						c.refresh();
					}
                    inputHandler.view.modified = true;
				} else {
					// indent paragraph
                    if (inputHandler.view.selection.isModified()) {
                        inputHandler.view.selection.setOffset(inputHandler.view.selection.getOffset());
					}

					int position = 0;
					if (backward) {
                        // Backward indent goes one below the current stop, clamped at 0.
                        position = context.getCellAt(inputHandler.view.selection.getOffset()).getStartPosition() - 1;
						if (position < 0) {
							position = 0;
						}
					} else {
                        position = context.getCellAt(inputHandler.view.selection.getOffset()).getEndPosition();
					}


					ScrollControl c = inputHandler.view.getCaretPainter();
					if (c != null) {
						c.setEnabled(true);
					}

                    inputHandler.view.selection.setSelected(position, false);
                    inputHandler.view.controller.getEditorView().setDocumentFull(null, false, true, true);
					if (c != null) {
						c.refresh();
					}
                    inputHandler.view.modified = true;
				}
			}
		}
	}
	private int anchor2 = Integer.MAX_VALUE;

   protected boolean keyConsumed = false;

    /**
     * Maps document positions to view rectangles.
     */

    protected Image overlayImage = null;

	/**
	 * Handler used to change the document canvas size.
	 */
	protected static class ResizeHandler extends ComponentAdapter {
		// true until the first layout has been done
		boolean firstLayout;

		// our view
		private final EditorView2 view;

		/**
		 * Default constructor.
		 * 
		 * @param view
		 *            view being resized
		 */
		protected ResizeHandler(EditorView2 view) {
			super();

			this.view = view;
			firstLayout = true;
		}

		/**
		 * Relayout the canvas later on the event thread.
		 * 
		 * @param e
		 *            event triggering the action
		 */
		public void componentResized(final ComponentEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The event may be null, since the canvas size setters pass null. Relayout
					// never reads it.
					relayout(e);
				}
			});
		}

		/**
		 * Recreate the buffers and relayout the document for the new canvas
		 * size.
		 * 
		 * @param e
		 *            event triggering the action
		 */
		final void relayout(ComponentEvent e) {
			// on resize we need to create our buffers
			try {
				// The loader is created and bound to this view once. A failure is printed and
				// layout goes on without it.
				if (view.controller.getIcons() == null) {
					view.controller.setIcons(new EditorIcons(view, view.controller
							.getBaseUrl()));
				}

				if (view.controller.getIcons().getEditor() == null) {
					view.controller.getIcons().setEditor(view);
				}

				// Icons made before the view could create images are made again from it.
				if (view.controller.getIcons().getDefaultIcon() == null) {
					view.controller.getIcons().createIcons(view);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			// This is set before the graphics check, so it is true even if no layout happens yet.
			view.relayoutStarted = true;

			// wait until we are on screen to do our layout
			Graphics probe = view.canvas.getGraphics();
			if (probe == null) {
				// Nothing is laid out until the canvas has graphics. The canvas setters have
				// already cached the new size, so only a later size change brings the layout back
				// here.
				return;
			}
			probe.dispose();

			// previous size
			Rectangle previousRect = new Rectangle(view.visibleRect);

			// Visible text width is the canvas width minus both margins minus one. Example: canvas
			// 500, margins 10 and 10 give 479.
			view.visibleRect.width = view.canvas.getSize().width
					- ( view.margins.left + view.margins.right) - 1;

			if (view.visibleRect.width < 0) {
				view.visibleRect.width = 1;
			}

			int width = view.visibleRect.width;

			// we use a seperate gutter component
			if (view.controller.hasGutter()) {
				// Only the text buffer gets the gutter width added. The layout view size below
				// uses the width without it.
				width += view.controller.getGutterWidth();
			}

			view.visibleRect.height = view.canvas.getSize().height;

			if( view.visibleRect.height <= 0) {
				view.visibleRect.height = 1;
			}

			// previous view size
			Dimension previousViewSize = (Dimension) view.renderer.getViewSize().clone();

			view.renderer.setViewSize(new Dimension(view.visibleRect.width,
					view.visibleRect.height));

			// If our size has really changed, then we must reformat all of the
			// lines to reflect the change inside the loaded document.
			if ( !view.visibleRect.equals(previousRect)) {
				if (view.activeTool != null) {
					view.activeTool.setViewport(view.margins.left, 0,
							view.visibleRect.width + 2, view.visibleRect.height);
				}

				// did we have a previous screen of graphics?
				boolean initPos = (view.textBuffer != null);

				// tell the text renderer to reformat th text
				view.renderer.setPreferredSize(new Dimension(view.visibleRect.width,
						view.visibleRect.height));

				// Width can still be 0 here, because the clamp above only catches negatives.
				// Example: canvas 21 with margins 10 and 10 gives 21 - 20 - 1 = 0. The text buffer
				// is then dropped, and paintComponent draws nothing until a wider relayout.
				if ((view.visibleRect.width <= 0) || (view.visibleRect.height <= 0)) {
					view.textBuffer = null;
					return;
				}

				try {
					view.textBuffer = view.canvas.createImage(width,
							view.visibleRect.height);

					// create our left margin image buffer
					if (view.margins.left > 0) {
						view.leftGutterBuffer = view.canvas.createImage(
								view.margins.left, view.textBuffer
										.getHeight(null));

						Graphics dc = view.leftGutterBuffer.getGraphics();
						dc.setColor(view.document.getBackground());
						dc.fillRect(0, 0, view.margins.left, view.textBuffer
								.getHeight(null));
						dc.dispose();
					}
					else {
						view.leftGutterBuffer = null;
					}

					// create our right margin image buffer
					if (view.margins.right > 0) {
						// With the usual width the right buffer is 2 pixels wide. Example: canvas
						// 500, margins 10 and 10, visible width 479 gives 500 + 1 - (10 + 10 +
						// 479) = 2.
						int w = view.canvas.getSize().width + 1
								- ( view.margins.left + view.margins.right + view.visibleRect.width);

						// Width was clamped up to 1, so w can come out at zero or below.
						if (w <= 0) {
							w = 1;
						}

						view.rightGutterBuffer = view.canvas.createImage(w,
								view.textBuffer.getHeight(null));

						Graphics dc = view.rightGutterBuffer.getGraphics();
						dc.setColor(view.document.getBackground());
						dc.fillRect(0, 0, view.margins.right + 1, view.textBuffer
								.getHeight(null));
						dc.dispose();
					}
					else {
						view.rightGutterBuffer = null;
					}

					// create the buffers used by the animation
					if (view.animated) {

						// Reset the animation thread before its buffers are replaced.
						if (view.repaintThread != null) {
							view.repaintThread.reset();
						}

						int backWidth = view.textBuffer.getWidth(null);
						int backHeight = view.textBuffer.getHeight(null);

						view.offscreenImage = view.canvas.createImage(backWidth,
								backHeight);
						view.demoImage = view.canvas.createImage(backWidth,
								backHeight);

						// fill with background color at start
						Graphics g = view.demoImage.getGraphics();

						g.setColor(view.document.getBackground());
						g.fillRect(0, 0, backWidth, backHeight);
						g.dispose();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				// While closing, the scroll, repaint, caret update and setReady below are all
				// skipped.
				if (view.closing) {
					view.enableDemo();
					return;
				}
				else {
					// scroll to the document start or to the caret position
					try {
						// Scroll to the document start the first time buffers are made. Later,
						// only a width change scrolls back to the caret, since only width reflows
						// the lines.
						if (initPos == false) {
							ItemGroup caret = new ItemGroup(
									ItemGroup.NONE);
							view.renderer.renderDocument(caret, view.document);
						}
						else if (view.visibleRect.width != previousRect.width) {
							ItemGroup caret = new ItemGroup(view.document
									.getFirstIndex(), view.document.getSize(),
									view.document.getCellRange(view.document.getFirstIndex(), view.document
													.getSize()), ItemGroup.GROUP);
							view.renderer.renderDocument(caret, view.document);
						}
					}
					catch (Exception ex) {
					}
				}
			}
			else if ( !view.renderer.getViewSize().equals(previousViewSize)) {
				ItemGroup caret = new ItemGroup(view.document
						.getFirstIndex(), view.document.getSize(),
						view.document.getCellRange(view.document.getFirstIndex(), view.document
										.getSize()), ItemGroup.GROUP);
				view.renderer.renderDocument(caret, view.document);
			}

			if (view.closing) {
				return;
			}

			// the whole document fits - reset the viewport to the top
			if (view.renderer.getMaxSize().height <= view.visibleRect.height) {
				view.visibleRect.y = 0;
				// The layout's painted area follows the viewport.
				view.renderer.setPaintedBounds(view.visibleRect);
			}

			try {
				view.editable = true;

				// force a repaint
				if (firstLayout) {
					// The first paint starts at row 0 but keeps the caret column.
					ItemGroup caret = new ItemGroup(0, view.document
							.getSize(), view.document.getCellRange(0,
							view.document.getSize()),
							ItemGroup.INTERMEDIATE);

					// firstLayout is cleared only if this paint does not throw. A failed first
					// paint is retried on the next relayout.
					view.paintSegment(previousRect, caret, false, true, false);
					firstLayout = false;
				}
				else {
					view.paintSegment(previousRect, null, false, true, view.isInteractive());
				}
			}
			catch (Exception exc) {
			}

			// let the active CARET tool know that we moved it
			if ((view.activeTool != null)
					&& (( view.visibleRect.x != previousRect.x) || ( view.visibleRect.y != previousRect.y))) {

				try {
					int offset = view.inputHandler.getFlags();
					view.activeTool.scrollTo(view.toDocRect(view.renderer
							.getCellBounds(offset)), true);
				}
				catch (Exception ex) {
				}
			}

			try {
				if (view.canvas.isFocusOwner()) {
					view.inputHandler.setDirty(true);
				}
			}
			catch (Exception ex) {
			}

			// This is the last step. It is reached only when the canvas had graphics and the view
			// is not closing.
			synchronized (view.controller) {
				view.controller.setInitialized(true);
			}
		}
	}

	/**
	 * Component the document is painted on; handles keys, focus, input
	 * methods and drag and drop.
	 */
	protected static class DocumentCanvas extends JComponent implements
			Accessible, FocusListener {

		/**
		 * Updates the drag cursor when the user action changes.
		 */
		class DragSourceHandler implements DragSourceListener {

			public void dragDropEnd(DragSourceDropEvent dsde) {
			}

			public void dragEnter(DragSourceDragEvent dsde) {}

			public void dragOver(DragSourceDragEvent dsde) {}

			public void dragExit(DragSourceEvent dsde) {}

			/**
			 * Update dcanvas cursor for actions.
			 * 
			 * @param dsde
			 *            drag source
			 */
			public void dropActionChanged(DragSourceDragEvent dsde) {
				DragSourceContext dsContext = dsde.getDragSourceContext();
				int dropAction = dsde.getUserAction();
				if (dropAction == DnDConstants.ACTION_LINK) {
					dsContext.setCursor(DragSource.DefaultLinkDrop);
				}
				else if (dropAction == DnDConstants.ACTION_MOVE) {
					dsContext.setCursor(DragSource.DefaultMoveDrop);
				}
				else if (dropAction == DnDConstants.ACTION_COPY) {
					dsContext.setCursor(DragSource.DefaultCopyDrop);
				}
			}
		}

		/**
		 * Turns committed input method text into key typed events.
		 */
		public class InputMethodHandler implements InputMethodListener {

			public void inputMethodTextChanged(InputMethodEvent evt) {
				// dragAllowed false or read-only drops all input method text.
				if ( !dragAllowed || view.readOnly) {
					return;
				}

				if ( !evt.isConsumed()) {
					AttributedCharacterIterator iter = evt.getText();
					int committedCharCount = evt.getCommittedCharacterCount();
					// Text beyond the committed characters is still being composed.
					composing = iter != null && iter.getEndIndex() - iter.getBeginIndex() > committedCharCount;

					if (iter != null) {
						iter.first();

						char c = iter.current();

						// One KEY_TYPED event per committed character. Uncommitted composed text
						// is ignored.
						while (committedCharCount > 0) {
							java.awt.event.KeyEvent keyEvent = new java.awt.event.KeyEvent(
									view.getComponent(), java.awt.event.KeyEvent.KEY_TYPED,
									EventQueue.getMostRecentEventTime(),
									0, 0, c);

							// This goes through this canvas's own key processing, so it reaches
							// processComponentKeyEvent like typed keys.
							processKeyEvent(keyEvent);
							c = iter.next();
							committedCharCount--;
						}
					}

					// The event is consumed even when it carried no text.
					evt.consume();
				}
			}

            public void caretPositionChanged(InputMethodEvent event) {
            }
		}

		/*
		 * Drag & Drop
		 */
		boolean dragAllowed = true;

		private DragSource dragSource;

		private java.awt.dnd.DragGestureListener dragGestureHandler;

		private DragSourceListener dragSourceHandler;

		private int dragActions = DnDConstants.ACTION_COPY_OR_MOVE;

		private int dragEndIndex = DnDConstants.ACTION_COPY_OR_MOVE;

		private DropTarget dropTarget;

		private DropTargetListener dropTargetHandler;

		// true when running on a Mac
		private boolean dragEnabled = false;

		boolean dragInProgress = false;

		/*
		 * Input method handling.
		 */
		private InputMethodRequests inputMethodRequests = null;

		private InputMethodHandler inputMethodHandler = null;

		/** Set while the input method holds uncommitted (composed) text; the caret flasher reads it. */
		private boolean composing = false;

		// cached previous canvas size
		private Dimension lastSize = new Dimension(-100, -100);

		DragGestureRecognizer dragRecognizer;

		private final EditorView2 view;
		
		/**
		 * Default constructor,
		 * 
		 * @param outer
		 *            containing class
		 */
		public DocumentCanvas(EditorView2 outer) {
			super();

			view = editorView = outer;

			setOpaque(true);
			setBackground(view.controller.getColorScheme().getPanelColor());

			setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR));

			// enable input method
			inputMethodHandler = new InputMethodHandler();
			addInputMethodListener(inputMethodHandler);
			addFocusListener(this);

			// register the keyboard processing mechanism
			enableEvents(AWTEvent.KEY_EVENT_MASK);

			// register mouse events
			enableEvents(AWTEvent.MOUSE_EVENT_MASK);

			String jv = System.getProperty("java.version");

			// from Java 1.4 on, make the canvas focusable and keep the focus
			// traversal keys for the editor, through reflection
			if ( !jv.startsWith("1.0") && !jv.startsWith("1.1")
					&& !jv.startsWith("1.2") && !jv.startsWith("1.3")) {
				try {
					{
						Class[] paramTypes = {Boolean.TYPE};
						java.lang.reflect.Method m = this.getClass().
								getMethod("setFocusable", paramTypes);
						m.invoke(this, new java.lang.Object[] {new Boolean(true)
												});

						m = this.getClass().
								getMethod("setFocusTraversalKeysEnabled", paramTypes);
						// With traversal keys disabled, Tab and Shift-Tab arrive as key events for
						// the editor instead of moving focus.
						m.invoke(this,
								new java.lang.Object[] {new Boolean(false)
												});
					}
				}
				catch (Exception e) {
					System.err
							.println("unable to reset focus handling for java version "
									+ jv);
					e.printStackTrace();
				}

			}

			requestFocus();

			dragSource = DragSource.getDefaultDragSource();
			dragGestureHandler = new DragStarter();
			dragSourceHandler = new DragSourceHandler();
			dropTargetHandler = new DropHandler();

			dragRecognizer = dragSource
					.createDefaultDragGestureRecognizer(this, dragActions,
							dragGestureHandler);

			// Drops accept the same copy-or-move actions that drags offer.
			dropTarget = new DropTarget(this, dragEndIndex, dropTargetHandler,
					true);

			try {
				// If os.name can't be read, this stays false and the non-Mac caret and key mapping
				// are used.
				dragEnabled = System.getProperty("os.name").toLowerCase()
						.indexOf("mac") != -1;
			}
			catch (Exception ex) {
			}
		}

		/**
		 * Detach notifications to centralize our clean-up.
		 */
		void detachListeners() {
			// After this the canvas no longer gets focus, input method or drag and drop callbacks.
			// The nulled fields are not recreated, except inputMethodRequests.
			removeFocusListener(this);

			// bring down our tool-tip
			view.inputHandler.toolTip.setComponent(null);

			// remove our input and drag and drop mechanisms
			removeInputMethodListener(inputMethodHandler);
			dragRecognizer.removeDragGestureListener(dragGestureHandler);
			dropTarget.removeDropTargetListener(dropTargetHandler);

			inputMethodHandler = null;
			dragGestureHandler = null;
			dragSource = null;
			dropTarget = null;
			dragSourceHandler = null;
			dropTargetHandler = null;
			dragRecognizer = null;
			inputMethodRequests = null;
		}

		/**
		 * Get registered input method handler.
		 * 
		 * @return input method handler for component
		 */
		public InputMethodRequests getInputMethodRequests() {
			// Created on first request and kept.
			if (inputMethodRequests == null) {
				inputMethodRequests = new InputRequestsAdapter();
			}

			return inputMethodRequests;
		}

		/**
		 * Make sure we update the tool-tip tool as appropriatly.
		 * 
		 * @param ui
		 *            new swing UI
		 */
		protected void setUI(ComponentUI ui) {
			super.setUI(ui);

			view.inputHandler.toolTip.updateUI();
		}

		/**
		 * update our graphics.
		 * 
		 * @param gc
		 *            graphics context to use for update
		 */
		public void update(Graphics gc) {
			paint(gc);
		}

		/**
		 * Activate the view and request the focus.
		 * 
		 * @param clicking
		 *            true to request the focus in the window without looking
		 *            for an enclosing applet
		 */
		void focusEditor(boolean clicking) {
			// Mark the view dirty before activating it.
			view.dirty = true;

			view.setActive(true);

			if (clicking == true) {
				this.requestFocusInWindow();
			}
			else {

				// Climb the parents looking for an applet. If none is found the loop ends at null,
				// and the window-level request below is used.
				Container c = this;
				// find the applet in which this component is running

				while (null != c) {

					if (c instanceof JApplet) {

						( (JApplet) c).requestFocus();
						break;
					}
					c = c.getParent();
				}

				if ( ! (c instanceof JApplet)) {
					this.requestFocusInWindow();
				}
			}
		}

		/**
		 * Get the accessible context of the canvas.
		 * 
		 * @return accessibility facts about the class
		 */
		public synchronized AccessibleContext getAccessibleContext() {
			// Created once. The method is synchronized so two callers can't make two contexts.
			if (accessibleContext == null) {
				accessibleContext = new AccessibleEditorText(this);
			}

			return accessibleContext;
		}

		/**
		 * Paint the doc area of the edit window into the provided graphics
		 * surface.
		 * 
		 * @param gc
		 *            graphics context to use for repainting
		 */
		public synchronized void paintComponent(Graphics gc) {
			// Skip painting until relayout has set relayoutStarted and made the text buffer, and while the
			// canvas is not showing.
			if ( !view.relayoutStarted || view.textBuffer == null
					|| !this.isShowing()) {
				return;
			}

			// apply the rendering settings to the graphics
			view.controller.getEditor().applyAntialiasing((Graphics2D)gc);
			view.controller.getEditor().applyTextAntialiasing((Graphics2D)gc);

			// was the caret visible before painting?
			boolean activateCaret = false;

			// Hide the caret while painting. It is restarted at the end only if it was visible and
			// the canvas still has focus.
			if (( (view.activeTool != null)) && view.isActive()) {
				activateCaret = view.activeTool.isScrolling();
				if (activateCaret) {
					view.activeTool.reset();
				}

				view.activeTool.setVisible(false);

				// create our CARET
			}
			else if ((view.activeTool == null)) {
				if (dragEnabled) {
					view.activeTool = new CaretFlasher(this);
				}
				else {
					view.activeTool = new CaretBlinker(this);
				}

				view.activeTool.setViewport(view.margins.left, 0,
						view.visibleRect.width + 2, view.visibleRect.height);

				view.activeTool.setStep(view.controller.getColorScheme()
						.getTabIndex());
				view.inputHandler.setSelected(view.inputHandler.getOffset(), false);
				view.inputHandler.clearSelection();

				view.activeTool.reset();
				view.activeTool.start();

				activateCaret = false;
				view.activeTool.setVisible(false);
			}

			// draw the left margin
			if ((view.margins.left > 0) && (view.leftGutterBuffer != null)) {
				gc.drawImage(view.leftGutterBuffer, 0, 0, null);
			}

			// fill the right side of the display with the user's background
			// color
			if ((view.margins.right > 0) && (view.rightGutterBuffer != null)) {
				// The right buffer starts one pixel left of the text area's end. Example: 10 + 10
				// + 479 - 1 = 498, so the 2-pixel buffer covers 498 and 499 of a 500-pixel canvas.
				gc.drawImage(view.rightGutterBuffer, view.margins.left
						+ view.margins.right + view.visibleRect.width - 1, 0,
						null);
			}

			if (view.closing && !view.ready) {
				view.enableDemo();
			}

			// show our text
			gc.drawImage(view.textBuffer, view.margins.left,
					0, null);

			// A drag image replaces the caret, and the caret stays paused.
			if (( (view.activeDrag != null)) && !view.inputHandler.enabled
					&& view.activeDrag.isSelected()) {

				try {
					view.activeDrag.paintOverlay(gc);
					view.activeTool.reset();

					return;
				}
				catch (Exception ex) {}
			}

			if (activateCaret && ( (view.activeTool != null))
					&& view.isActive()) {
				// Without focus the caret stays paused.
				if ( !view.canvas.isFocusOwner()) {
					view.activeTool.reset();
					return;
				}

				view.activeTool.refresh();
			}
		}

		/**
		 * Create the actions for the drag and drop variants.
		 * 
		 * @return actions for drag and drop
		 */
		public Action[] createDragActions() {
			Action[] injectionData = new Action[4];
			injectionData[0] = new PasteAction(this, "drag and drop", 2);
			injectionData[1] = new PasteAction(this, "drag and drop plain text", 0);
			injectionData[2] = new PasteAction(this, "drag and drop with filter", 1);
			injectionData[3] = new PasteAction(this,
					"drag and drop with style definition", 3);

			return injectionData;
		}

		/**
		 * Resume the caret and notify listeners.
		 * 
		 * @param fe
		 *            event triggering focus
		 */
		public void focusGained(FocusEvent fe) {
			if (( (view.activeTool != null)) && view.isActive()) {
				if ((view.activeTool.isScrolling() == false) && !view.readOnly) {
					view.activeTool.update();
				}
			}

			view.controller.getEditor().queueEvent("ONEDITORFOCUSED");
			// Focus gained reports false, focus lost reports true.
			view.fireStateChanged(false);
		}

		/**
		 * Pause the caret and notify listeners.
		 * 
		 * @param fe
		 *            focus event
		 */
		public void focusLost(FocusEvent fe) {
			if (( (view.activeTool != null))
					&& view.isActive()) {
				view.activeTool.reset();
			}

			view.fireStateChanged(true);
		}

		/**
		 * Get read only status.
		 * 
		 * @return read only status
		 */
		public boolean isReadOnly() {
			return view.readOnly;
		}

		/**
		 * @return whether the input method is composing text on this canvas
		 */
		public boolean isComposing() {
			return composing;
		}

		/*
		 * KeyHandling
		 */
		/**
		 * Map key events to key strokes and dispatch them.
		 * 
		 * @param evt
		 *            key event to interpret
		 */
		protected void processComponentKeyEvent(KeyEvent evt) {

			// handle keyboard events
			super.processComponentKeyEvent(evt);

			KeyStroke ks;

			if (evt.getID() == KeyEvent.KEY_TYPED) {
				ks = KeyStroke.getKeyStroke(evt.getKeyChar());
			}
			else {
				// The key stroke is marked as a release for every event that is not a press.
				ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt.getModifiers(),
						evt.getID() != KeyEvent.KEY_PRESSED);

				// on the Mac, control-arrow keys are bound to the opposite
				// key event
				if (dragEnabled) {

					if (((evt.getKeyCode() == KeyEvent.VK_LEFT) || (evt
							.getKeyCode() == KeyEvent.VK_RIGHT))
							&& ((evt.getModifiers() == KeyEvent.CTRL_MASK) || (evt
									.getModifiers() == (KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK)))) {

						if (evt.getID() == KeyEvent.KEY_RELEASED) {
							ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt
									.getModifiers(), false);
						}
						else if (evt.getID() == KeyEvent.KEY_PRESSED) {
							ks = KeyStroke.getKeyStroke(evt.getKeyCode(), evt
									.getModifiers(), true);
						}
					}
				}
			}

			Action action = null;
			boolean ignoreTest = false;

			Object temp = view.controller.getActionKey(ks);

			if (temp != null) {
				action = view.controller.getEditorAction(temp);
			}

			// these actions are still dispatched in read only mode
			if (action != null && view.readOnly
					&& action instanceof InputHandler.ActionKeyHandler) {
				ignoreTest = true;
			}

			// Dispatch needs dragAllowed, or the read-only exception above.
			if ( ! (dragAllowed || ignoreTest)) {
				return;
			}

			// dispatch the interpreter result for invocation
			if (view.inputHandler != null) {
				view.inputHandler.dispatchKeyAction(ks, evt);
			}
		}

		/**
		 * Take the focus when the mouse is pressed.
		 * 
		 * @param e
		 *            pass through event notification - we also respond
		 */
		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);

			// A mouse press goes through the applet search, not the direct window request.
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				focusEditor(false);
			}
		}

		/**
		 * Set the bounds for the canvas.
		 * 
		 * @param x
		 *            left origin in pixels
		 * @param y
		 *            top origin in pixels
		 * @param width
		 *            number of pixels wide
		 * @param height
		 *            number of pixels tall
		 */
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);

			// nothing to do if the size did not change
			if ((lastSize.width == width) && (lastSize.height == height)) {
				return;
			}

			lastSize.width = width;
			lastSize.height = height;
			view.resizeListener.componentResized(null);
		}

		/**
		 * Set the bounds for the canvas.
		 * 
		 * @param r
		 *            bounds in a java.awt.Rectangle
		 */
		public void setBounds(Rectangle r) {
			super.setBounds(r);

			// nothing to do if the size did not change
			if ((lastSize.width == r.width) && (lastSize.height == r.height)) {
				return;
			}

			lastSize.width = r.width;
			lastSize.height = r.height;
			view.resizeListener.componentResized(null);
		}

		/**
		 * Set the size of the canvas.
		 * 
		 * @param w
		 *            number of pixels wide
		 * @param h
		 *            number of pixels tall
		 */
		public void setSize(int w, int h) {
			super.setSize(w, h);

			// nothing to do if the size did not change
			if ((lastSize.width == w) && (lastSize.height == h)) {
				return;
			}

			lastSize.width = w;
			lastSize.height = h;
			view.resizeListener.componentResized(null);
		}

		/**
		 * Resize the canvas to the new Dimensions.
		 * 
		 * @param d
		 *            new size of canvas
		 */
		public void setSize(Dimension d) {
			super.setSize(d);

			// nothing to do if the size did not change
			if (lastSize.equals(d)) {
				return;
			}

			// Keep a copy, so later changes to the caller's Dimension don't alter the cached size.
			lastSize = new Dimension(d);
			view.resizeListener.componentResized(null);
		}

        class DropHandler implements DropTargetListener, ActionListener {

            int hoverIndex = -1;
            /**
             * Swing timers repeat by default, so while it runs, autoScroll is called again every
             * 500 ms with lastPoint.
             */
            Timer autoScrollTimer = new Timer(500, this);

            Point lastPoint = null;

            public void actionPerformed(ActionEvent e) {
                if (lastPoint != null) {
                    autoScroll(lastPoint);
                }
            }

            public void dragEnter(DropTargetDragEvent dtde) {
                autoScrollTimer.stop();
            }

            public void dragOver(DropTargetDragEvent evt) {
                autoScroll(evt.getLocation());
            }

            /**
             * lineAt takes a character index, so the character just before this line's start lies
             * on the previous line. A line starting at 0 has no previous line and gives null.
             */
            private LineSpan previousItem(LineSpan item) {
                if (item == null) {
                    return null;
                }
                int lineIndex = item.getStart();
                return lineIndex > 0 ? view.renderer.getNodeAt(lineIndex - 1) : null;
            }

            /**
             * Scrolls the view when the pointer nears an edge during a drag, and moves the drop
             * marker. Each step scrolls by at most one line or one character, and the timer
             * repeats the step while the pointer stays still.
             */
            private void autoScroll(Point point) {
                if (!view.controller.getEditor().isEditable()) {
                    return;
                }

                autoScrollTimer.stop();
                // The snapshot is used to undo negative offsets and to see whether the view moved
                // and needs a repaint.
                Rectangle previous = new Rectangle(view.visibleRect);

                // downward
                Point sourcePoint = view.toViewPoint(point);
                LineSpan item = view.renderer.findNodeAt(sourcePoint);
                // Any point in the lower half of the view scrolls down by the height of the next
                // line. On the last line the timer stops.
                if (point.y > view.renderer.getViewSize().height / 2) {
                    LineSpan next = view.renderer.getParentNode(item);
                    if (next != null) {
                        if (!view.visibleRect.contains(next.getBounds())) {
                            view.visibleRect.y += next.getBounds().height;
                            autoScrollTimer.start();
                        }
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                // upward
                else if (point.y < 50) {
                    LineSpan next = previousItem(item);
                    if (next != null && !view.visibleRect.contains(next.getBounds())) {
                        // If the line above is the first line, snap to the top. Otherwise leave a
                        // 20 px margin above it.
                        view.visibleRect.y = previousItem(next) == null ? 0 : next.getBounds().y - 20;
                        autoScrollTimer.start();
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                if (view.visibleRect.y < 0) {
                    view.visibleRect.y = previous.y;
                }

                // left to right
                int charIndex = view.renderer.getOffsetAt(sourcePoint, view.document);
                LineSpan lineBox = view.renderer.getNodeAt(charIndex);
                // Only scrolls right within 40 px of the right edge, and only while characters
                // remain after the hovered one on its line.
                if (point.x > view.renderer.getViewSize().width - 40 && lineBox.getEnd() > charIndex) {
                    int nextIndex = charIndex < view.document.getSize() - 1 ? charIndex + 1 : charIndex;
                    Rectangle charRect = view.renderer.getBoundsAt(nextIndex);
                    if (!view.visibleRect.contains(charRect)) {
                        view.visibleRect.x += charRect.width + 10;
                        autoScrollTimer.start();
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                // right to left
                else if (point.x < 20) {
                    int nextIndex = charIndex > 0 ? charIndex - 1 : charIndex;
                    Rectangle charRect = view.renderer.getBoundsAt(nextIndex);
                    if (!view.visibleRect.contains(charRect)) {
                        // If the character to the left starts the line, snap to x = 0. Otherwise
                        // leave a 10 px margin before it.
                        view.visibleRect.x = item.getStart() == nextIndex ? 0 : charRect.x - 10;
                        autoScrollTimer.start();
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                // The pointer is past the end of its line. Scroll so the point is at the right
                // edge, but never past the content width. For example, with content width 800,
                // visible width 300 and x = 900, x becomes min(500, 600) = 500.
                if (lineBox.getRight() < point.x) {
                    view.visibleRect.x = Math.min(view.renderer.getMaxSize().width - view.visibleRect.width,
                            sourcePoint.x - view.visibleRect.width);
                }

                if (view.visibleRect.x < 0) {
                    view.visibleRect.x = previous.x;
                }
                
                // Redraw the previous marker before repainting, the same call dragExit uses to
                // remove it.
                if (hoverIndex != -1) {
                    view.drawCaret(hoverIndex);
                }

                if (!previous.equals(view.visibleRect)) {
                    view.activeTool.refresh();
                    view.paintSegment(previous, null, false, true, true);
                }
                int hoverChar = view.renderer.getOffsetAt(view.toViewPoint(point), view.document);

                int minRow = view.selection.getOffset();
                int maxRow = view.selection.getLimit();

                // don't mark on selection
                if (hoverChar > minRow && hoverChar < maxRow) {
                    hoverIndex = -1;
                    return;
                }

                // mark the new drop position
                if (hoverChar != -1) {
                    view.drawCaret(hoverChar);
                }
                
                hoverIndex = hoverChar;

                lastPoint = new Point(point);

            }

            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            public void dragExit(DropTargetEvent dte) {
                if (hoverIndex != -1) {
                    view.drawCaret(hoverIndex);
                }
                hoverIndex = -1;
                autoScrollTimer.stop();
            }

            public void drop(DropTargetDropEvent evt) {
                // The drop is neither accepted nor completed here. The selection collapses to the
                // cursor and the editing view repaints.
                if (!view.controller.getEditor().isEditable()) {
                    view.selection.setOffset(view.selection.getFlags());
                    view.controller.getEditorView().setDocumentFull(null, false, true, true);
                    return;
                }

                autoScrollTimer.stop();

                int targetIndex = view.renderer.getOffsetAt(view.toViewPoint(evt.getLocation()), view.document);
                int dropAction = evt.getDropAction();
                evt.acceptDrop(dropAction);
                int sourceStart = view.selection.getOffset();
                int sourceEnd = view.selection.getLimit();
                // Dropping strictly inside the dragged range is accepted and reported as complete,
                // but nothing changes.
                if (targetIndex > sourceStart && targetIndex < sourceEnd) {
                    evt.dropComplete(true);
                    return;
                }

                String actionName = view.controller.getDragMode();
                Action action = view.controller.getEditorAction((Object) actionName);
                boolean done = true;
                if (action != null) {
                    // The transferable, the drop action, the source range and the target index are
                    // handed to the action under the "EOPDATA" key.
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("transferable", evt.getTransferable());
                    hashtable.put("action", new Integer(dropAction));
                    hashtable.put("sourceStart", new Integer(sourceStart));
                    hashtable.put("sourceEnd", new Integer(sourceEnd));
                    hashtable.put("targetLocation", new Integer(targetIndex));
                    
                    action.putValue("EOPDATA", hashtable);
                    try {
                        // the action is run while flagged as a drop
                        view.controller.dropping = true;
                        view.controller.getCommandHandler().invoke(view.controller.getDragMode(), new ActionEvent(evt.getSource(), -1, actionName));
                    } catch (Exception e) {
                        e.printStackTrace();
                        done = false;
                    }
                    // Reset outside the try, so a failing action cannot leave the drop flag set.
                    // The drop is then reported as failed.
                    view.controller.dropping = false;
                }

                hoverIndex = -1;
                dragInProgress = false;

                evt.dropComplete(done);

            }
        }


        class DragStarter implements DragGestureListener {

            /**
             * Starts a drag of the current selection, unless a component is selected, input is
             * blocked, the view is read-only, or table cells are selected without a text range.
             */
            public void dragGestureRecognized(DragGestureEvent trigger) {
                if (view.selection.isActive()) {
                    return;
                }

                if (!view.controller.getEditor().isEditable() || view.readOnly) {
                    return;
                }

                if (view.selection.getOffset() == view.selection.getLimit() &&
                        view.selection.isEmpty()) {
                    return;
                }

                /*
                 * If there is another drag operation in progress and it is not allowed
                 * to continue, don't start a new one
                 */
                if (view.activeDrag != null && !view.autoScroll) {
                    return;
                }
                int minRow = view.selection.getOffset();
                int maxRow = view.selection.getLimit();

                Point origin = view.toViewPoint(trigger.getDragOrigin());

                int index;
                try {
                    index = view.renderer.getOffsetAt(origin, view.document);
                } catch (Exception outside) {
                    return;
                }

                // If drag is not on track, check user input selection
                if (view.activeDrag == null) {
                    if (index < minRow || index > maxRow) {
                        return;
                    }
                    /*
                     * Reject drag if dragging is not in progress
                     */
                    if (!view.selection.dragging) {
                        return;
                    }
                }

                Point dropPoint = EditOps.expandSelection(new Point(view.selection.getOffset(), view.selection.getLimit()), false, view.document);
                if (dropPoint == null) {
                    // An active drag falls back to the single character at the selection start.
                    // Otherwise the whole selection is used.
                    if (view.activeDrag != null) {
                        dropPoint = new Point(view.selection.getOffset(), view.selection.getOffset() + 1);
                    } else {
                        dropPoint = new Point(view.selection.getOffset(), view.selection.getLimit());
                    }
                }

                // dropPoint holds (start, end), but createSelection takes a start and a length.
                // For example, (5, 12) gives start 5 and length 7.
                JwDocumentSelection dragSelection = view.document.createSelection(dropPoint.x, dropPoint.y - dropPoint.x);

                dragInProgress = true;

                try {

                    // select the cursor matching the drag action
                    Cursor cursor = DragSource.DefaultMoveNoDrop;

                    int dragAction = trigger.getDragAction();
                    if (dragAction == DnDConstants.ACTION_COPY) {
                        cursor = DragSource.DefaultCopyDrop;
                    } else if (dragAction == DnDConstants.ACTION_MOVE) {
                        cursor = DragSource.DefaultMoveDrop;
                    }

                    trigger.startDrag(cursor, dragSelection, dragSourceHandler);
                } catch (InvalidDnDOperationException idoe) {
                    idoe.printStackTrace();
                }
            }

        }

    boolean dropInProgress;

    /** the view this canvas belongs to. */
    private final EditorView2 editorView;

    /**
     * Exposes the view's document to assistive technology. Edits go through the controller's
     * editor and command processor rather than to the document directly.
     */
    public static class AccessibleEditorText extends JComponent.AccessibleJComponent implements AccessibleText, AccessibleAction,
            AccessibleEditableText {

      private final DocumentCanvas canvas;

      public AccessibleEditorText ( DocumentCanvas canvas ) {
        // AccessibleJComponent is an inner class of JComponent, so its constructor needs an
        // enclosing JComponent instance; the qualified super call supplies the canvas as that
        // instance.
        canvas.super();
        this.canvas = canvas;
      }

      public AccessibleEditableText getAccessibleEditableText () {
        return this;
      }

      public void cut ( int startIndex, int endIndex ) {
        // The edit applies only when startIndex is not negative and endIndex is below the document
        // length; otherwise the call is ignored. The length passed on is endIndex - startIndex.
        if ( endIndex < canvas.editorView.document.getSize() && startIndex >= 0 ) {
          canvas.editorView.controller.getEditor().cutToClipboard( startIndex, endIndex - startIndex );
        }
      }

      public void delete ( int startIndex, int endIndex ) {
        if ( endIndex < canvas.editorView.document.getSize() && startIndex >= 0 ) {
          canvas.editorView.controller.getEditor().removeChars( startIndex, endIndex - startIndex, false );
        }
      }

      public String getTextRange ( int startIndex, int endIndex ) {
        if ( endIndex < canvas.editorView.document.getSize() && startIndex >= 0 ) {
          return canvas.editorView.document.getText( startIndex, endIndex - startIndex );
        }
        return null;
      }

      public void insertTextAtIndex ( int index, String text ) {
        if ( index < canvas.editorView.document.getSize() && index >= 0 ) {
          canvas.editorView.controller.getEditor().insertText( index, text );
        }
      }

      public void paste ( int index ) {
        if ( index < canvas.editorView.document.getSize() && index >= 0 ) {
          // Exceptions from the paste are swallowed.
          try {
            canvas.editorView.controller.getEditor().copyRange( index, 0, false, false );
          } catch ( Exception ex ) {
          }
        }
      }

      public void replaceText ( int startIndex, int endIndex, String text ) {
        if ( endIndex < canvas.editorView.document.getSize() && startIndex >= 0 ) {
          canvas.editorView.controller.getEditor().overwriteText( startIndex, endIndex - startIndex, text );
        }
      }

      public void selectText ( int startIndex, int endIndex ) {
        if ( endIndex < canvas.editorView.document.getSize() && startIndex >= 0 ) {
          // The caret moves to the start before the range is selected and the view repainted.
          canvas.editorView.controller.getEditor().moveCaret( startIndex, false );
          canvas.editorView.controller.getModel().replaceRange( startIndex, endIndex, true );
          canvas.editorView.setDocumentFull( null, false, true, true );
        }
      }

      /**
       * Applies the StyleConstants attributes in the set one by one, as editor commands over the
       * range. Both ends must lie in [0, length) of the text model or IllegalArgumentException is
       * thrown; a reversed range is swapped first.
       */
      public void setAttributes ( int startIndex, int endIndex, AttributeSet attributes ) {
        int length = canvas.editorView.controller.getContext().getSize();
        if ( startIndex >= 0 && startIndex < length && endIndex >= 0 && endIndex < length ) {
          if ( startIndex > endIndex ) {
            int swap = startIndex;
            startIndex = endIndex;
            endIndex = swap;
          }
          Enumeration attributeNames = attributes.getAttributeNames();
          Object oldValue = null;
          Object newValue = null;
          while ( attributeNames.hasMoreElements() ) {
            Object name = attributeNames.nextElement();
            // Keys are compared by identity, so only the StyleConstants objects themselves are
            // recognised and other names are skipped. A value of the wrong type skips that
            // attribute only.
            if ( name == StyleConstants.Bold ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Bold );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontBold", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Italic ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Italic );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontItalic", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Underline ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Underline );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontUnderline", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Subscript ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Subscript );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontSubScript", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.Superscript ) {
              Boolean attribute;
              try {
                attribute = (Boolean) attributes.getAttribute( StyleConstants.Superscript );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Boolean Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontSuperScript", startIndex, endIndex, attribute.booleanValue(), null, null );
              continue;
            }
            if ( name == StyleConstants.FontFamily ) {
              String attribute;
              try {
                attribute = (String) attributes.getAttribute( StyleConstants.FontFamily );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need String Object as value" );
                ex.printStackTrace();
                continue;
              }
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontSelect", startIndex, endIndex, false, attribute, null );
              continue;
            }
            if ( name == StyleConstants.FontSize ) {
              Object value = null;
              Integer attribute;
              try {
                attribute = (Integer) attributes.getAttribute( StyleConstants.FontSize );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Integer Object as Value" );
                ex.printStackTrace();
                continue;
              }
              // The size reaches the command as a decimal string; for example, Integer 12 becomes
              // "12".
              String size = attribute.toString();
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontFontSize", startIndex, endIndex, false, size, null );
              continue;
            }
            if ( name == StyleConstants.Foreground ) {
              Object value = null;
              Color attribute;
              try {
                attribute = (Color) attributes.getAttribute( StyleConstants.Foreground );
              } catch ( ClassCastException ex ) {
                System.out.println( "Need Color Object as Value" );
                ex.printStackTrace();
                continue;
              }
              // The colour reaches the command as Color.toString(); for example, red gives
              // "java.awt.Color[r=255,g=0,b=0]".
              String color = attribute.toString();
              canvas.editorView.controller.getEditor().applyStyleCommand( "CmdFontColorSelect", startIndex, endIndex, false, color, null );
            }
          }
          return;
        }
        throw new IllegalArgumentException();
      }

      public void setTextContents ( String text ) {
        try {
          // Exceptions from replacing the contents are caught and their stack trace is printed.
          canvas.editorView.controller.getEditor().insertHtml( "http://", text );
        } catch ( Exception ex ) {
          ex.printStackTrace();
        }
      }

      public AccessibleText getAccessibleText () {
        return this;
      }

      public String getAfterIndex ( int part, int index ) {
        return getTextAt( part, index, 1 );
      }

      public String getAtIndex ( int part, int index ) {
        return getTextAt( part, index, 0 );
      }

      public String getBeforeIndex ( int part, int index ) {
        return getTextAt( part, index, -1 );
      }

      // part is a character (1), word (2) or sentence (3); direction selects the one before, at or after index
      private String getTextAt ( int part, int index, int direction ) {
        // Returns null for an index outside the document, an unknown part, or a missing neighbour.
        if ( index >= 0 && index < canvas.editorView.document.getSize() ) {
          switch ( part ) {
            case 1:
              if ( index + direction < canvas.editorView.document.getSize() && index + direction >= 0 ) {
                return canvas.editorView.document.getText( index + direction, 1 );
              }
              break;
            case 2: {
              // bounds holds the word's start and its exclusive end, since the length passed to
              // getText is end - start.
              int[] bounds = WordRangeUtil.wordAt( canvas.editorView.document, index );
              switch ( direction ) {
                case -1:
                  if ( bounds[0] > 0 ) {
                    // The previous word is found from the character just before the current word's
                    // start.
                    int[] otherBounds = WordRangeUtil.wordAt( canvas.editorView.document, bounds[0] - 1 );
                    return canvas.editorView.document.getText( otherBounds[0], otherBounds[1] - otherBounds[0] );
                  }
                  break;
                case 0:
                  return canvas.editorView.document.getText( bounds[0], bounds[1] - bounds[0] );
                case 1:
                  if ( bounds[1] < canvas.editorView.document.getSize() - 1 ) {
                    // The next word is looked up one character past the current word's end; for
                    // example, if the current word spans [0,2], the lookup starts at 3.
                    int[] otherBounds = WordRangeUtil.wordAt( canvas.editorView.document, bounds[1] + 1 );
                    return canvas.editorView.document.getText( otherBounds[0], otherBounds[1] - otherBounds[0] );
                  }
                  break;
                default:
                  break;
              }
              break;
            }
            case 3: {
              // Sentences are answered with the text of the whole page containing the index.
              Span page = canvas.editorView.document.getCellAt( index );
              switch ( direction ) {
                case -1:
                  if ( canvas.editorView.document.getPreviousCell( page ) != null ) {
                    Span neighbour = canvas.editorView.document.getPreviousCell( page );
                    return canvas.editorView.document.getText( neighbour.getStart(), neighbour.getEnd() - neighbour.getStart() );
                  }
                  break;
                case 0:
                  return canvas.editorView.document.getText( page.getStart(), page.getEnd() - page.getStart() );
                case 1:
                  if ( canvas.editorView.document.getNextCell( page ) != null ) {
                    Span neighbour = canvas.editorView.document.getNextCell( page );
                    return canvas.editorView.document.getText( neighbour.getStart(), neighbour.getEnd() - neighbour.getStart() );
                  }
                  break;
                default:
                  break;
              }
              break;
            }
            default:
              break;
          }
          return null;
        }
        return null;
      }

      public int getCaretPosition () {
        return canvas.editorView.inputHandler.getFlags();
      }

      /**
       * Strong counts as bold and emphasis counts as italic. A vertical align of 1 maps to
       * subscript and 2 maps to superscript, and a missing colour is reported as black. A negative
       * index returns null.
       */
      public AttributeSet getCharacterAttribute ( int index ) {
        if ( index >= 0 ) {
          CharacterStyle style = ((HtmlElement) canvas.editorView.document.getChar( index ).getParent()).getFont();
          SimpleAttributeSet set = new SimpleAttributeSet();
          set.addAttribute( StyleConstants.Bold, new Boolean( style.isBold() || style.isStrong() ) );
          set.addAttribute( StyleConstants.Italic, new Boolean( style.isItalic() || style.isEmphasis() ) );
          set.addAttribute( StyleConstants.Underline, new Boolean( style.isUnderline() ) );
          set.addAttribute( StyleConstants.Subscript, new Boolean( style.getVerticalAlign() == 1 ) );
          set.addAttribute( StyleConstants.Superscript, new Boolean( style.getVerticalAlign() == 2 ) );
          set.addAttribute( StyleConstants.Foreground, style.getColor() == null ? Color.BLACK : style.getColor() );
          set.addAttribute( StyleConstants.FontFamily, style.getFace() );
          set.addAttribute( StyleConstants.FontSize, new Integer( style.getSize() ) );
          return set;
        }
        return null;
      }

      public Rectangle getCharacterBounds ( int index ) {
        // Both -1 and characters the locator cannot place give an empty rectangle; other bounds
        // are converted from document to view coordinates.
        if ( index == -1 ) {
          return new Rectangle();
        }
        Rectangle rectangle = canvas.editorView.renderer.getLineBounds( index, canvas.editorView.document );
        if ( rectangle == null ) {
          return new Rectangle();
        }
        return canvas.editorView.toDocRect( rectangle );
      }

      public int getCharCount () {
        // Reports one less than the text model length.
        return canvas.editorView.controller.getContext().getSize() - 1;
      }

      public int getIndexAtPoint ( Point point ) {
        // The point is converted to document coordinates before the lookup.
        return canvas.editorView.renderer.getPositionIn( canvas.editorView.toViewPoint( point ), canvas.editorView.document );
      }

      public String getSelectedText () {
        return canvas.editorView.controller.getEditor().getTextRange( canvas.editorView.inputHandler.getOffset(), canvas.editorView.inputHandler.getLineIndex() );
      }

      public int getSelectionEnd () {
        return canvas.editorView.inputHandler.getLimit();
      }

      public int getSelectionStart () {
        return canvas.editorView.inputHandler.getOffset();
      }

      public AccessibleAction getAccessibleAction () {
        return this;
      }

      public boolean doAccessibleAction ( int index ) {
        return true;
      }

      public int getAccessibleActionCount () {
        return canvas.editorView.controller.getActionMap().size();
      }

      public String getAccessibleActionDescription ( int index ) {
        // "Name" is the key used by Action.NAME; positions follow the order of the keys() array.
        Object[] keys = canvas.editorView.controller.getActionMap().keys();
        if ( index >= 0 && index < keys.length ) {
          return (String) canvas.editorView.controller.getActionMap().get( keys[index] ).getValue( "Name" );
        }
        return null;
      }

      public AccessibleRole getAccessibleRole () {
        return AccessibleRole.TEXT;
      }

      public AccessibleStateSet getAccessibleStateSet () {
        AccessibleStateSet accessibleStateSet = super.getAccessibleStateSet();
        accessibleStateSet.add( AccessibleState.EDITABLE );
        accessibleStateSet.add( AccessibleState.MULTI_LINE );
        return accessibleStateSet;
      }
    }

    /**
     * Performs a paste or drop described by the "EOPDATA" value stored on the action. actionType
     * decides whether content is taken as text, HTML, a move or a link.
     */
    public static class PasteAction extends AbstractAction {
      /**
       * the action type; one of TYPE_TEXT, TYPE_HTML, TYPE_MOVE or TYPE_LINK.
       */
      int actionType;

      static final int TYPE_MOVE = 2;

      static final int TYPE_TEXT = 0;

      static final int TYPE_HTML = 1;

      static final int TYPE_LINK = 3;

      private final DocumentCanvas canvas;

      /**
       * @param name the syymbolic name that will be used a a key to retrieve the correct action
       * @param type kind of paste action to be performed e.g. link, text, html,move
       */
      public PasteAction ( DocumentCanvas canvas, String name, int type ) {
        super( name, null );
        this.canvas = canvas;

        actionType = TYPE_TEXT;
        actionType = type;
      }

      public void actionPerformed ( ActionEvent e ) {
        // In text mode the "HTML" flavour is the plain string flavour, so the first branch below
        // also handles plain text. Other modes ask for text/html delivered as a String.
        DataFlavor HTML_FLAVOR = (actionType == TYPE_TEXT)
                ? DataFlavor.stringFlavor
                : new DataFlavor( "text/html; class=java.lang.String; charset=Unicode", "text/html" );
        DataFlavor URL_FLAVOR = new DataFlavor( "application/x-java-url; class=java.net.URL", "application/x-java-url" );

        Hashtable values = (Hashtable) getValue( "EOPDATA" );
        if ( values == null ) {
          return;
        }

        // All five entries of the EOPDATA table must be present; otherwise the action does
        // nothing.
        if ( values.get( "transferable" ) == null ||
                values.get( "action" ) == null ||
                values.get( "sourceStart" ) == null ||
                values.get( "sourceEnd" ) == null ||
                values.get( "targetLocation" ) == null ) {
          return;
        }

        // Returns only when editing is disallowed and the document is read-only at the same time.
        if ( !canvas.editorView.controller.getEditor().isEditable() &&
                canvas.editorView.controller.getEditor().isReadOnly() ) {
          return;
        }

        Transferable transferable = (Transferable) values.get( "transferable" );

        int action = ((Integer) values.get( "action" )).intValue();
        int sourceLocation = ((Integer) values.get( "sourceStart" )).intValue();
        int sourceLocationEnd = ((Integer) values.get( "sourceEnd" )).intValue();
        int targetLocation = ((Integer) values.get( "targetLocation" )).intValue();

        // Refresh is off while the content changes and is switched back on after the transfer. The
        // view is marked modified before anything is inserted.
        canvas.editorView.controller.setRefreshEnabled( false );
        canvas.editorView.controller.getUndoHistory().setModified( true );

        try {
          if ( actionType == TYPE_LINK ) {
            // pastingLink stays set for the whole transfer and is cleared afterwards.
            canvas.editorView.controller.pastingLink = true;
          }
          if ( transferable.isDataFlavorSupported( HTML_FLAVOR ) ) {
            String text = (String) transferable.getTransferData( HTML_FLAVOR );

            // indexOf(0) looks for the NUL character; any found are stripped before further
            // handling.
            if ( text.indexOf( 0 ) != -1 ) {
              text = FontNames.removeNullChars( text );
            }
            // Non-text modes convert the HTML before it is inserted or moved.
            if ( actionType != TYPE_TEXT ) {
              text = canvas.editorView.controller.getOptions().convert( text, "" );
            }

            // ---- DND handling ----
            if ( canvas.dragInProgress ) {
              // Source offsets travel as a Point whose x is the start and y the end, so y - x is
              // the length. If normalizeRange returns null, the raw range from the drag data is
              // used unchanged.
              Point sourcePoint = EditOps.expandSelection( new Point( sourceLocation, sourceLocationEnd ), false, canvas.editorView.document );
              if ( sourcePoint == null ) {
                sourcePoint = new Point( sourceLocation, sourceLocationEnd );
              }

              if ( TYPE_TEXT == actionType ) {
                // Only text drops are prepared for the target location.
                text = canvas.editorView.controller.getEditor().filterNewlines( targetLocation, text );
              }

              // A move is refused with a beep unless the source is unlocked, deletable and movable
              // and the target accepts an insertion. Refresh is re-enabled here because this
              // return skips the cleanup at the end of the method.
              if ( action == DnDConstants.ACTION_MOVE ) {
                if ( !((com.dallator.eop.editor.document.DocumentEditor) canvas.editorView.controller.getContext()).isFreeRange(
                        sourcePoint.x, sourcePoint.y - sourcePoint.x )
                        || !canvas.editorView.controller.getEditor().insertAt( sourcePoint.x, sourcePoint.y - sourcePoint.x, true )
                        || !canvas.editorView.controller.getContext().canMerge( sourcePoint.x, sourcePoint.y )
                        || !canvas.editorView.controller.getEditor().canInsertAt( targetLocation, 0 )
                        || 0 >= ((com.dallator.eop.editor.document.DocumentEditor) canvas.editorView.document).getPosition( targetLocation, 1 ) ) {
                  Toolkit.getDefaultToolkit().beep();
                  canvas.editorView.controller.pastingLink = false;
                  canvas.editorView.controller.setRefreshEnabled( true );
                  return;
                }

                try {
                  // When the controller asks for plain-text pastes, the moved content is the
                  // string flavour rather than the converted HTML.
                  if ( canvas.editorView.renderer.isWrapping() ) {
                    String tt = canvas.editorView.controller.getEditor()
                            .filterNewlines( targetLocation, (String) transferable.getTransferData( DataFlavor.stringFlavor ) );
                    canvas.editorView.controller.getEditor().replaceText(
                            sourcePoint.x, sourcePoint.y - sourcePoint.x, targetLocation, tt, true );
                  } else {
                    canvas.editorView.controller.getEditor()
                            .replaceText( sourcePoint.x, sourcePoint.y - sourcePoint.x, targetLocation, text, actionType == TYPE_TEXT );
                  }
                } catch ( Exception ex ) {
                  // Any failure of the move falls back to moving the plain string flavour,
                  // prepared for the target, so the drop still completes without markup.
                  String tt = canvas.editorView.controller.getEditor()
                          .filterNewlines( targetLocation, (String) transferable.getTransferData( DataFlavor.stringFlavor ) );
                  canvas.editorView.controller.getEditor().replaceText(
                          sourcePoint.x, sourcePoint.y - sourcePoint.x, targetLocation, tt, true );
                }
              } else if ( action == DnDConstants.ACTION_COPY ) {
                if ( actionType != TYPE_TEXT ) {
                  canvas.editorView.controller.getEditor().insertHtmlAt( targetLocation, 0, text, true );
                } else {
                  canvas.editorView.controller.getEditor().insertText( targetLocation, text );
                }
              }
              // ---- DND hand ling end----
            } else if ( null != text && !"".equals( text ) ) {
              // ---- copy/paste  handling ----
              boolean done = false;
              try {
                if ( actionType != TYPE_TEXT ) {
                  // Clipboard HTML in the CF_HTML format marks the copied part with StartFragment
                  // and EndFragment comments; only the text between them is kept.
                  final String start = "<!--StartFragment-->";
                  int startOfText = 0;
                  int endOfText = 0;
                  if ( null != text && 0 <= (startOfText = text.indexOf( start ))
                          && 0 <= (endOfText = text.indexOf( "<!--EndFragment-->" )) ) {
                    try {
                      StringBuffer html = new StringBuffer( "<html>" );
                      // findElementContent receives a buffer that starts with "<html>". When it returns
                      // non-blank text, the fragment is appended to that buffer inside body tags.
                      // A parsing exception leaves the text as received.
                      String body = HtmlTokenizer.findElementContent(
                              HtmlTags.HEAD, text, false, html );
                      text = text.substring( startOfText + start.length(), endOfText );
                      if ( null != body && 0 < body.trim().length() ) {
                        html.append( "<body>" ).append( text ).append( "</body></html>" );
                        text = html.toString();
                      }
                    } catch ( Exception e3 ) {
                    }
                  }
                  // Move and link pastes go through the strict filter; HTML pastes go through the
                  // ordinary one.
                  if ( actionType == TYPE_MOVE || actionType == TYPE_LINK ) {
                    text = canvas.editorView.controller.getOptions().convert( text, "" );
                  } else if ( actionType == TYPE_HTML ) {
                    text = canvas.editorView.controller.getOptions().format( text, "" );
                  }

                  canvas.editorView.controller.getEditor().insertHtmlAt( targetLocation, 0, text, true );

                  done = true;
                }
              } catch ( Exception bla ) {
                bla.printStackTrace();
              }
              // Plain-text pastes, and HTML pastes whose filtering or insertion threw, insert the
              // string flavour instead.
              if ( !done ) {
                text = (String) transferable.getTransferData( DataFlavor.stringFlavor );
                canvas.editorView.controller.getEditor().insertText( targetLocation, text );
              }
            }
          } else if ( transferable.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
            // Each file becomes a file URL and then markup. Each file is inserted after the
            // previous one; the location moves forward by the inserted length.
            Iterator i = ((List) transferable.getTransferData( DataFlavor.javaFileListFlavor )).iterator();
            int location = targetLocation;
            while ( i.hasNext() ) {
              File file = (File) i.next();
              String content = file.toURL().toString();
              content = canvas.editorView.controller.getEditor().readSource( content, null );
              if ( actionType == TYPE_MOVE || actionType == TYPE_LINK ) {
                content = canvas.editorView.controller.getOptions().convert( content, "" );
              } else if ( actionType == TYPE_HTML ) {
                content = canvas.editorView.controller.getOptions().format( content, "" );
              }

              boolean done = false;
              int sizeBefore = canvas.editorView.document.getSize();
              try {
                if ( actionType != TYPE_TEXT ) {
                  canvas.editorView.controller.getEditor().insertHtmlAt( location, 0, content, true );
                  done = true;
                }
              } catch ( Exception bla ) {
                bla.printStackTrace();
              }
              if ( !done ) {
                canvas.editorView.controller.getEditor().insertText( location, content );
              }
              location += canvas.editorView.document.getSize() - sizeBefore;
            }
          } else if ( transferable.isDataFlavorSupported( URL_FLAVOR ) ) {
            String url = ((URL) transferable.getTransferData( URL_FLAVOR )).toString();

            Hashtable h = new Hashtable();
            // The inserted link carries only an href attribute.
            h.put( "href", url );

            canvas.editorView.controller.getEditor().insertElement( targetLocation, 0, h );
          } else {
            // Last resort: a string flavour is prepared for the target and inserted as text.
            if ( transferable.isDataFlavorSupported( DataFlavor.stringFlavor ) ) {
              String s = (String) transferable.getTransferData( DataFlavor.stringFlavor );
              String text = canvas.editorView.controller.getEditor().filterNewlines( targetLocation, s );
              canvas.editorView.controller.getEditor().insertText( targetLocation, text );
            }
          }
        } catch ( Exception exc ) {
          // Exceptions are printed and swallowed so the cleanup below still runs.
          exc.printStackTrace();
        }

        canvas.editorView.controller.pastingLink = false;
        canvas.editorView.controller.setRefreshEnabled( true );
        // Collapses the selection to its cursor, then repaints the selection.
        canvas.editorView.selection.setOffset( canvas.editorView.selection.getFlags() );
        canvas.editorView.controller.getEditorView().setDocumentFull( null, false, true, true );
      }
    }

        /**
         * An adapter class for InputMethodRequests that delegates to the
         * editor view
         */
        public class InputRequestsAdapter implements InputMethodRequests {

            public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] a) {
                // Returning null tells the input method that cancelling committed text is not
                // supported.
                return null;
            }

            public AttributedCharacterIterator getCommittedText(
                    int beginIndex,
                    int endIndex,
                    AttributedCharacterIterator.Attribute[] attributes) {
                return committedText(beginIndex, endIndex);
            }

            public int getCommittedTextLength() {
                // The whole document counts as committed text.
                return editorView.document.getSize();
            }

            public int getInsertPositionOffset() {
                return editorView.inputHandler.getFlags();
            }

            public TextHitInfo getLocationOffset(int x, int y) {
                Point absolutePosition = DocumentCanvas.this.getLocationOnScreen();
                // Input methods pass screen coordinates; subtracting the canvas's screen location
                // gives canvas coordinates. A point at (500, 300) over a canvas placed at (400,
                // 250) becomes (100, 50).
                int posx = x - absolutePosition.x;
                int posy = y - absolutePosition.y;
                Point viewPosition = editorView.toViewPoint(new Point(posx, posy));
                int row = editorView.renderer.getPositionIn(viewPosition,
                        editorView.document);
                return TextHitInfo.leading(row);
            }

            public AttributedCharacterIterator
            getSelectedText(AttributedCharacterIterator.Attribute[] a) {
                return committedText(
                        editorView.inputHandler.getOffset(), editorView.inputHandler.getLimit());
            }

            public Rectangle getTextLocation(TextHitInfo pos) {
                // A trailing-edge hit refers to the boundary after the character, so the bounds of
                // the next index are used; the trailing edge of index 4 maps to the bounds of
                // index 5.
                int row = pos.isLeadingEdge() ? pos.getCharIndex() : pos.getCharIndex() + 1;
                Rectangle location = editorView.renderer.getBoundsAt(row);
                Point absolutePosition = DocumentCanvas.this.getLocationOnScreen();
                location.translate(absolutePosition.x, absolutePosition.y);
                return location;
            }

            private AttributedCharacterIterator committedText(
                    int start, int end) {
                return new AttributedString(
                        editorView.document.getText(start, end - start)).getIterator(
                        null, 0, end - start);
            }

        }
	}

  protected final int padding = 1;




  private Image cachedImage = null;

  private boolean bufferValid = false;

  private boolean updatePending = false;

  protected Rectangle visibleBounds = new Rectangle(0, 0, 0, 0);

  protected int mode = 102;

    class AccessibleEditorPanel extends KeyHandler {
        AccessibleEditorPanel() {
        }

        public void handleKey(KeyEvent e) {

            // rm is the selection start, so charBefore is the character currently at that
            // position, which is the one that would be overtyped.
            int rm = selection.getOffset();
            char charBefore = controller.getContext().charAt(rm);

            CharacterNode element = document.getChar(rm);

            char ch = e.getKeyChar();
            // Return and Enter are normalized to '\n' so both take the same insert-or-overtype
            // path below.
            if (ch == '\r')
                ch = '\n';
            if (ch != KeyEvent.CHAR_UNDEFINED) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_SHIFT:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_DOWN:
                        break;
                    default: {
                        char[] characters = {ch};

                        // An edit action is queued only for a single-character overtype inside a
                        // paragraph. Nothing is queued at the paragraph's last position, for
                        // newlines on either side, or inside block or text nodes.
                        if (!selection.isModified()) {
                            int cursor = selection.getOffset();
                            if ((activeMode != 0) && (cursor != document.getCellAt(cursor).getEnd() - 1) && ch != '\n' && charBefore != '\n'
                                    && !(element instanceof ElementItem) && !(element instanceof ElementNode))
                                controller.getUndoHistory().add(
                                        EditOps.createCommand(
                                                3,
                                                0,
                                                controller,
                                                selection.getOffset(),
                                                1,
                                                new String(characters)));
                        }
                    }
                }

                ItemGroup target = null;

                // With a pending selection change, keyActions[0] handles the key, so the order of
                // keyActions must keep the insert handler first.
                if (selection.isModified()) {
                    // delegate to the default handler
                    keyActions[0].handleKey(e);
                    return;
                }

                // at the end of the text, at line breaks and in block or text
                // nodes the default handler inserts instead of overtyping
                if ((rm == (controller.getContext()
                        .getSize() - 1)) || (ch == '\n') || charBefore == '\n'
                        || element instanceof ElementItem || element instanceof ElementNode) {

                    keyActions[0].handleKey(e);
                    return;
                }

                // at this point there is at least one char to overtype
                // that is not \n
                target =
                        controller.getContext().overwriteChar(rm, ch, true);
                // The view is updated for the overwritten character before the cursor moves. The
                // cursor then advances past it and the view is updated again.
                controller.getEditorView().setDocumentFull(target, true, false, false);


                ScrollControl caretAnimator = getCaretPainter();
                // The caret animation is suspended while the cursor moves and restarted
                // afterwards. Both steps are skipped when no animator is active.
                if (caretAnimator != null) {
                    caretAnimator.setEnabled(true);
                }

                selection.setSelected(
                        selection.getFlags() + 1, true);
                controller.getEditorView().setDocumentFull(target, false, true, true);
                if (caretAnimator != null) {
                    caretAnimator.refresh();
                }

            }
        }
    }

    class EnterKeyHandler extends KeyHandler {
        EnterKeyHandler() {
            super();
        }

        public void handleKey(KeyEvent e) {
            if ((inputHandler.actionHandler.selectionSize()) > 1) {
                // erase the XOR highlight and reset to the anchor
                Graphics graphics = textBuffer.getGraphics();
                // Drawing the same highlight a second time in XOR mode restores the pixels it
                // covered, which erases it before the selection is reset to the anchor.
                graphics.setXORMode(Color.white);
                graphics.setColor(Color.black);

                inputHandler.actionHandler.paintSelection(graphics, inputHandler.anchorIndex, inputHandler.anchor);
                inputHandler.actionHandler.reset();
                graphics.dispose();
                inputHandler.setOffset(inputHandler.anchor);
                Graphics canvasGraphics = canvas.getGraphics();
                canvas.paint(canvasGraphics);
                canvasGraphics.dispose();
            }

            char c = e.getKeyChar();

            if (c == '\r')
                c = '\n';

            if (c != KeyEvent.CHAR_UNDEFINED) {
                // The policy is asked before the newline swap below, so it always sees a plain
                // '\n' for either Enter key.
                if (!controller.getEditPolicy().canInsert(selection.getOffset(), selection.getLineIndex(), c == '\n'))
                    return;

                // Enter normally inserts '\n' and Shift+Enter inserts '\r'. When the policy swaps
                // newlines the two are reversed.
                if (c == '\n') {
                    if (!controller.getEditPolicy().swapsNewlines()) {
                        if (e.isShiftDown()) { // shift key swaps newline modes
                            c = '\r';
                        }
                    } else {
                        c = '\r';
                        if (e.isShiftDown()) { // shift key swaps newline modes
                            c = '\n';
                        }
                    }
                }

                boolean extend = false;
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_SHIFT:
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_DOWN:
                        break;
                    default:
                        // Navigation and Shift keys never extend; any other key extends only while
                        // the controller is unlocked.
                        extend = !controller.isLocked();
                }
                if (!insertTypedChar(c, activeMode != 0, extend, controller)) return;
            }

        }
    }

}
