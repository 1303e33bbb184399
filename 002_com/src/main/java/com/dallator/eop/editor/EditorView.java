package com.dallator.eop.editor;

import com.dallator.eop.editor.license.LicenseException;
import com.dallator.eop.editor.license.LicenseInfo;
import com.dallator.eop.editor.license.LicenseParser;
import com.dallator.eop.editor.document.ChangeTracker;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.Page;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.layout.InputListener;
import com.dallator.eop.editor.layout.LayoutEvent;
import com.dallator.eop.editor.layout.LayoutEngine;
import com.dallator.eop.editor.layout.DocumentLocator;
import com.dallator.eop.editor.util.ClipboardHelper;
import com.dallator.eop.editor.util.PageQueue;
import com.dallator.eop.editor.util.PageMap;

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

/**
 * The EditorView is the main editor component.
 */
public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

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
  private final PageQueue pageQueue = new PageQueue();

  private int lastX;

  private int anchorOffset = Integer.MAX_VALUE;

  boolean lineNumbersVisible = false;

  TooltipHandler mouseHandler = null;

  CursorTool activeDrag = null;

  int selectedIndex = -1;

  LayoutEngine layout = null;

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
  private Vector changeListeners2;

  private Vector changeListeners;

  protected EditorContext controller = null;

  protected boolean dirty = false;

  protected boolean active = true;

  protected DocumentCanvas canvas = null;

  protected final int scrollOrigin = 0;

  protected Insets margins = null;

  protected final int thumbMode = 1;

  protected CharacterLocator layout2 = null;

  protected TextDocument document = null;

  protected InputHandler inputHandler = null;

  protected CaretAnimator activeTool = null;

  protected Image offscreenImage2 = null;

  protected Image backBuffer2 = null;

  protected Image backBuffer = null;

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

  boolean active2 = false;

  /**
   * Creates a new editor view.
   *
   * @throws Exception unexpected exception.
   */
  public EditorView() throws Exception {
    this(false);
  }

  /**
   * Creates a new editor view.
   *
   * @throws Exception unexpected exception.
   */
  public EditorView(boolean useGlobalKeymap) throws Exception {
    super();
    controller = new EditorContext();
    // Failure to create the clipboard helper is ignored, so the view is still constructed without
    // it.
    try {
      ClipboardHelper host = new ClipboardHelper(controller);
      controller.b(host);
    } catch (Exception ex) {
      //ignored
    }
    WindowSettings settings = new WindowSettings();
    controller.b(settings);
    ChangeTracker mtracker = new ChangeTracker(controller);
    controller.b(mtracker);
    EditableTextModel model = new EditableTextModel(controller);
    controller.b(model);
    // The document is read from the controller only after the model has been registered.
    document = controller.td();
    setBackground(controller.ee().e());

    // With borderWidth 2, this gives a 1-pixel right margin and zero elsewhere.
    margins = new Insets(0, 0, 0, borderWidth - 1);

    canvas = new DocumentCanvas(this);
    setLayout(new BorderLayout());

    add(canvas, BorderLayout.CENTER);
    controller.b(this);

    layout2 = new DocumentLocator(document, controller);

    inputHandler = new InputHandler(this);
    inputHandler.bindKeymap(useGlobalKeymap);
    inputHandler.actionHandler = new DragActionItem();
    selection = inputHandler;
    controller.b(inputHandler);
    controller.b(layout2);
    controller.b(new DocumentEditor(controller));
    document.b(this);
    setupComponents();
    addMouseWheelListener(this);
    CaretListener cursorHandler = new CaretListener();
    removeScrollListener(cursorHandler);

    mouseHandler = new TooltipHandler();
    canvas.addMouseListener(mouseHandler);
    canvas.addMouseMotionListener(mouseHandler);
  }

  public void setWheelEnabled(boolean enabled) {
    if (enabled) {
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
    int currentY = getViewY();
    Dimension documentSize = accessHelper.size;

    // Only unit scrolling moves the view. Block scrolling is ignored.
    if (mouseWheelEvent.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
      // Negative rotation scrolls up. The step per notch comes from controller.yb().
      int newY = currentY + mouseWheelEvent.getWheelRotation() * controller.yb();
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
        setViewY(newY);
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
  public void registerPage(String key, Dimension pageSize, Dimension tbnailSize, Component component, EditorContext context) {
    DocumentLocator layout = new DocumentLocator(context.td(), context);
    context.b(key, pageSize, tbnailSize, component, layout);
  }

  /**
   * Renders a thumbnail for a scroll target.
   *
   * @param target the target to render.
   */
  public Image renderThumbnail(EditorContext context, ScrollTarget target) {
    // All four entries must be present in context.n() with these types; otherwise this throws.
    Dimension viewportDim = (Dimension) context.n().get("viewportdim");
    Dimension thumbnailDim = (Dimension) context.n().get("tbnaildim");
    CharacterLocator stbLayout = (CharacterLocator) context.n().get("tbnailrenderer");
    Component observer = (Component) context.n().get("comp");

    stbLayout.c(viewportDim);
    stbLayout.b(target, context.td());
    // Blocks the calling thread, polling every 300 ms while controller.oe() is true. An interrupt
    // is only printed and does not end the wait.
    while (context.oe()) {
      try {
        Thread.sleep(300);
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
    }

    // Renders at full viewport size first. The result is then scaled down into a separate RGB
    // image of thumbnail size.
    BufferedImage backBuffer3 = (BufferedImage) observer.createImage(viewportDim.width, viewportDim.height);
    Graphics g3 = backBuffer3.getGraphics();
    Rectangle layoutRect = new Rectangle(viewportDim);
    stbLayout.b(layoutRect, target, g3, context.td());
    BufferedImage backBuffer4 = new BufferedImage(thumbnailDim.width, thumbnailDim.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g4 = backBuffer4.createGraphics();
    g4.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    g4.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g4.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    g4.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    g4.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g4.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g4.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g4.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    g4.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // A null observer is sufficient because a BufferedImage source is already fully loaded.
    g4.drawImage(backBuffer3, 0, 0, thumbnailDim.width, thumbnailDim.height, null);
    g4.dispose();
    return backBuffer4;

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
    LicenseInfo info = new LicenseInfo(productName, controller.md());
    // Registered before parsing, so the controller holds a disabled LicenseInfo even when
    // validation fails.
    controller.b(info);
    // A missing license text always disables the info and throws.
    if (licenseText == null) {
      info.setLastError(controller.md().getString("LICENSEMISSING") + "\n" + controller.md().getString("PURCHASE") + " http://www.vendor.example.\n" + controller.md().getString("DEMOMODE"));
      info.setEnabled(false);
      throw new Exception(info.getLastError());
    } else {
      try {
        final LicenseParser parser = new LicenseParser(licenseText, productName, controller.md());
        try {
          info = parser.parse();
        } catch (LicenseException ex) {
          // Only parser messages containing "licenseinfo" get the incompatibility text. All other
          // failures fall through to the generic message below.
          if ((ex.getMessage() != null) && (ex.getMessage().indexOf("licenseinfo") != -1)) {
            info.setLastError(controller.md().getString("LICENSEINCOMPATIBLE") + " " + productName + ".\n" + controller.md().getString("LICENSECONTACT1") + " http://www.vendor.example " + controller.md().getString("LICENSECONTACT2"));
          }
          info.setEnabled(false);
          throw ex;
        }
        // Registered again because parse() returns a new LicenseInfo that replaces the one
        // registered above.
        controller.b(info);
        controller.mb().b(controller, controller.cb(), controller.me());
      } catch (Exception ex) {
        // A more specific message set earlier is kept. The generic one is used only if none
        // exists.
        if (info.getLastError() == null) {
          info.setLastError(controller.md().getString("LICENSEINVALID") + "\n" + controller.md().getString("PURCHASE") + " http://www.vendor.example.\n" + controller.md().getString("DEMOMODE"));
        }
        info.setEnabled(false);
        throw ex;
      }
      final String licenseType = controller.mb().t();

      // The evaluation flag is set only when controller.mb().ib() is false and the license type is
      // exactly "Evaluation".
      if (!controller.mb().ib() && (licenseType != null) && licenseType.equals("Evaluation")) {
        animated = true;
      }
    }
  }

  /**
   * Returns the settings.
   *
   * @return the settings of this view.
   */
  public DocumentEditor getSettings() {
    return controller.ed();
  }

  /**
   * Sets the horizontal scroll offset.
   */
  public void setViewX(int x) {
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
  public void setViewY(int y) {
    if (y != visibleRect.y) {
      final Rectangle oldRect = new Rectangle(visibleRect);
      visibleRect.setLocation(visibleRect.x, y);
      paintSegment(oldRect, null, false, true, true);
      updateViewport();
    }
  }

  void refreshPage() {
    final Page page = document.d(inputHandler.minRow());
    final ScrollTarget target = new ScrollTarget(page.i(), page.f(), new Page[]{page}, ScrollTarget.i);
    updateSegmentParts(target, false, true, true);
  }

  private void updateViewport() {
    if (activeTool != null) {
      // Positions the tool at the anchor while there are changes, and otherwise at the first
      // selected row.
      final int pos = inputHandler.hasChanges() ? inputHandler.getAnchor() : inputHandler.minRow();
      Rectangle viewport = layout2.f(pos);
      activeTool.b(toDocRect(viewport), true);
    }
  }

  /**
   * Sets the upper size limit.
   *
   * @param maxSize the upper bound for the bean size.
   */
  public void setMaxSize(Dimension maxSize) {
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
  public void setMinSize(Dimension minSize) {
    if (!minSize.equals(this.minSize)) {
      this.minSize = minSize;
    }
  }

  /**
   * Returns the horizontal scroll offset.
   */
  public int getViewX() {
    return visibleRect.x;
  }


  /**
   * Return the scroll offset of the bean in Y.
   *
   * @return the vertical scroll offset.
   */
  public int getViewY() {
    return visibleRect.y;
  }

  /**
   * Returns the page width.
   */
  public int getPageWidth() {
    return layout2.e().width;
  }

  /**
   * Returns the page height.
   */
  public int getPageHeight() {
    return layout2.e().height;
  }

  /**
   * Returns the document width.
   */
  public int getDocWidth() {
    return layout2.k().width;
  }

  public int getDocHeight() {
    return layout2.k().height;
  }

  /**
   * Gets the page height that results from laying out the document with the width specified.
   *
   * @param width the prospective component width.
   * @return the resulting height assuming the component width is set to width.
   */
  public int getHeightForWidth(int width) {
    // Without offscreenImage2, a layout pass with ScrollTarget.h runs first, so that layout2.k()
    // below has a size to report.
    if (offscreenImage2 == null) {
      layout2.b(new ScrollTarget(ScrollTarget.h), document);
    }

    final Dimension docSize = layout2.k();
    final Rectangle rect = new Rectangle(visibleRect);

    // visibleRect is temporarily resized to the requested width and the full document height. This
    // lets the whole document be laid out at that width.
    visibleRect.x = 0;
    visibleRect.y = 0;
    visibleRect.width = width;
    visibleRect.height = docSize.height;

    layout2.c(new Dimension(visibleRect.width, visibleRect.height));
    layout2.b(new ScrollTarget(0, document.k(), document.d(0, document.k()), ScrollTarget.g), document);
    final int hfw = getPageHeight();
    // Restores the saved rectangle and lays out again at the real size. Skipping this would leave
    // layout2 laid out for the trial width.
    visibleRect.width = rect.width;
    visibleRect.height = rect.height;
    visibleRect.x = rect.x;
    visibleRect.y = rect.y;
    layout2.c(new Dimension(visibleRect.width, visibleRect.height));
    layout2.b(new ScrollTarget(0, document.k(), document.d(0, document.k()), ScrollTarget.g), document);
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

  public boolean isMouseNavEnabled() {
    return this.readOnly;
  }

  /**
   * True while at least one press recorded by updateModifiers or setKeyHeld is still unreleased.
   */
  public synchronized boolean isDragging() {
    return 0 < pressCount;
  }

  /**
   * Updates the press counters from the flag bits: 64 resets, 128 releases, 256 and 512 press.
   */
  private void updateModifiers(int mods) {
    final boolean otherWindow = 64 == (64 & mods);
    // With 64 set while controller.oe() is true, the reset goes through setKeyHeld(false). No
    // event is fired here, and the counters are not zeroed.
    if (otherWindow && controller.oe()) {
      setKeyHeld(false);
    } else {
      // Wheel listeners see the raw flags before the counters change.
      fireWheelEvent(mods);
      if (otherWindow) {
        caretOffset = 0;
        pressCount = 0;
      } else if ((0 < pressCount)
              && (128 == (128 & mods))) {
        --pressCount;
      } else if ((256 == (256 & mods))
              || (512 == (512 & mods))) {
        ++pressCount;
      }
    }
  }

  public synchronized void setKeyHeld(boolean held) {
    if (held) {
      fireWheelEvent(512);
      ++pressCount;
    } else if (0 < pressCount) {
      // While controller.oe() is true, releases are only counted in caretOffset and are replayed
      // on a later release once oe() is false.
      if (controller.oe()) {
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
          fireWheelEvent(128);
          --caretOffset;
          --pressCount;
        }
        caretOffset = 0;
      }
    }
  }

  public synchronized void addScrollListener(ActionHandler listener) {
    this.inputHandler.removeListener(listener);
  }

  public synchronized void removeScrollListener(ActionHandler listener) {
    this.inputHandler.addListener(listener);
  }

  public synchronized void removeChangeListener(ChangeListener listener) {
    if ((this.changeListeners2 != null) && this.changeListeners2.contains(listener)) {
      // Copy-on-write: the field is replaced, never changed in place. An unsynchronized fire loop
      // that already read the old Vector keeps iterating it unchanged. Removing a listener that is
      // not present allocates nothing.
      final Vector v = (Vector) this.changeListeners2.clone();
      v.removeElement(listener);
      this.changeListeners2 = v;
    }
  }

  public synchronized void addChangeListener(ChangeListener listener) {
    // Adding a listener that is already present is ignored, so a listener never receives an event
    // twice.
    final Vector v = (this.changeListeners2 == null) ? new Vector() : (Vector) this.changeListeners2.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      this.changeListeners2 = v;
    }
  }

  /**
   * Queues changed pages when deferred, otherwise notifies the change listeners of them and of all queued pages.
   */
  protected void updateSelection(Page[] invalidated, boolean isDeferred) {
    // A null array counts as zero pages.
    int tInvalid = (null == invalidated) ? 0 : invalidated.length;
    if (isDeferred) {
      for (int i = 0; i < tInvalid; ++i) {
        final Page p = invalidated[i];
        // Only pages whose f() exceeds 1 are queued; all others are dropped.
        if (p.f() > 1) {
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
        PageMap unique = new PageMap(2 * (tPages + tEvents));
        for (int i = tInvalid; 0 < i--;) {
          final Page p = invalidated[i];
          if (p.f() > 1) {
            unique.put(p, null);
          }
        }
        // Draining the queue here means each deferred page is reported once, together with the
        // next non-deferred update.
        while (!pageQueue.isEmpty()) {
          Page p = (Page) pageQueue.poll();
          if (p.f() > 1) {
            unique.put(p, null);
          }
        }
        tInvalid = unique.size();
        if (0 < tInvalid) {
          PageMap.Entry e = unique.firstEntry();
          invalidated = new Page[tInvalid];
          // Filled from the last index backwards, so the map's first entry ends up at the end of
          // the array.
          for (int i = invalidated.length; 0 < i--;) {
            invalidated[i] = (Page) e.getKey();
            e = e.next();
          }
        } else {
          // If every page was filtered out, no listener is notified.
          invalidated = null;
        }
      }
      if ((changeListeners2 != null) && 0 < tInvalid) {
        final Vector changeListeners;
        // The field is read once. A concurrent add or remove swaps in a new Vector and does not
        // affect this loop.
        changeListeners = this.changeListeners2;
        for (int i = 0, size = changeListeners.size(); i < size; ++i) {
          ((ChangeListener) changeListeners.elementAt(i)).b(new PageChangeEvent(this, invalidated));
        }
      }
    }
  }

  /**
   * Updates listeners.
   */
  protected void fireStateChanged(boolean state) {
    if (this.changeListeners2 != null) {
      Vector listeners = this.changeListeners2;
      for (int i = 0, size = listeners.size(); i < size; ++i) {
        ((ChangeListener) listeners.elementAt(i)).b(state);
      }
    }
  }

  public synchronized void removeWheelListener(WheelListener listener) {
    if ((this.errorRanges != null) && this.errorRanges.contains(listener)) {
      final Vector v = (Vector) this.errorRanges.clone();
      v.removeElement(listener);
      this.errorRanges = v;
    }
  }

  public synchronized void addWheelListener(WheelListener listener) {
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
        ((WheelListener) targets.elementAt(i)).b(modifiers);
      }
    }
  }

  public synchronized void removeActionListener(PropertyProvider listener) {
    if ((this.actionListeners != null) && this.actionListeners.contains(listener)) {
      final Vector v = (Vector) this.actionListeners.clone();
      v.removeElement(listener);
      this.actionListeners = v;
    }
  }

  public synchronized void addActionListener(PropertyProvider listener) {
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
        ((PropertyProvider) targets.elementAt(i)).b();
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
  protected class KeyInputHandler implements InputListener {
    /**
     * The last reported layout size.
     */
    public Dimension size = null;

    public KeyInputHandler() {
    }

    /**
     * Stores the size carried by the layout event.
     *
     * @param ewt the layout event.
     */
    public void onSizeChanged(LayoutEvent ewt) {
      this.size = ewt.b();
    }

  }

  static class AccessibleEditorView extends AccessibleJComponent {
    private final EditorView owner;

    AccessibleEditorView(EditorView panel) {
      // Qualified superclass constructor call: AccessibleJComponent is an inner class of
      // JComponent and needs the owning view as its enclosing instance.
      panel.super();
      this.owner = panel;
    }
  }

}
