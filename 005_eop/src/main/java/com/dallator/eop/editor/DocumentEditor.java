/*
 * Swing component that shows a document model through a screen renderer and lets the user scroll
 * and select in it. The constructor fills an EditorContext with a loader, an HTML document, the
 * renderer and a selection controller. It then registers the editor as a view of the document and
 * attaches caret tracking to the selection controller. Scrolling, by wheel or through setViewX and
 * setViewY, moves the origin of visibleRect, passes the old area to paintRegion and realigns the
 * caret. Page, state, display, mouse and key listeners live in copy-on-write Vectors dispatched by
 * protected fire methods, wheel press and release states are counted with releases deferred while
 * the context is busy, and thumbnails are painted off-screen at page size and then scaled down.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.DocumentLoader;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.view.PageSizeListener;
import com.dallator.eop.editor.view.Renderer;
import com.dallator.eop.editor.view.ScreenRenderer;
import com.dallator.eop.editor.view.SizeEvent;
import com.dallator.eop.editor.view.TableListener;
import com.dallator.eop.editor.util.NativeSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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
 * A display component for documents through which the user
 * may interact with the current view.
 */
public class DocumentEditor extends JComponent
  implements Accessible, EditorView, MouseWheelListener {

  /**
   * Always false; the constructor's editable parameter shadows it and only reaches the key binding
   * registration, so this field does not follow that argument.
   */
  public final boolean editable = false;
  private String evaluationMarker = "*";
  /**
   * Built once at initialization from the marker's value at that moment, so assigning
   * evaluationMarker later leaves this text unchanged.
   */
  private String evaluationMessage =
    "Evaluation Version " + evaluationMarker + " NOT FOR PRODUCTIVE USE!";
  private final int borderWidth = 2;
  private final int maxLength = 2500;
  private final String fontName = "SansSerif";
  private final int defaultLineWidth = 1;
  private final int defaultFontSize = 32;
  private final int scrollStep = 6;

  private final Color highlightColor = new Color(0xFF, 0xC8, 0xC8);

  /**
   * AccessibleJComponent is an inner class of JComponent, so the qualified owner.super() call
   * makes the given editor its enclosing instance and ties the inherited accessibility behaviour
   * to that editor.
   */
  static class AccessibleDocumentEditor extends JComponent.AccessibleJComponent {

    private final DocumentEditor owner;

    AccessibleDocumentEditor(DocumentEditor owner) {
      owner.super();
      this.owner = owner;
    }
  }

  /**
   * Registered as an observer of the selection controller in the constructor; each position change
   * looks up the on-screen bounds of the character at the new logical position in the current
   * document and scrolls until that rectangle is visible.
   */
  class CaretMoveListener implements InputListener {

    public void positionChanged(PositionChangeEvent positionChangeEvent) {
      int logicalPosition = positionChangeEvent.getPosition();
      Rectangle occuranceRect =
        layout.getCharacterBounds(logicalPosition, document);
      scrollToVisible(occuranceRect);
    }
  }

  OverlayPainter overlay = null;
  int dropIndex = -1;

  TableListener pageListener = null;

  boolean dragEnabled = true;

  boolean updatesEnabled = true;
  boolean animationEnabled = false;
  protected final int defaultKeyMode = 0;
  protected final int alternateKeyMode = 1;
  protected boolean active = false;
  /**
   * One handler per key mode; the two slots line up with defaultKeyMode (0) and alternateKeyMode
   * (1), and keyMode starts at the default.
   */
  protected KeyAction[] keyActions = {new DefaultKeyAction(), new AlternateKeyAction()};
  protected int keyMode = 0;
  SelectionController selection = null;
  protected EditorContext context = null;
  protected boolean repaintPending = false;
  protected boolean editingEnabled = true;
  protected DragDropInput canvas = null;
  protected final int horizontalAxis = 0;
  protected Insets margins = null;
  protected final int verticalAxis = 1;
  protected Renderer layout = null;
  protected DocumentModel document = null;
  protected SelectionController selection2 = null;
  protected Caret caret = null;
  protected Image offscreenImage = null;
  protected Image pageImage = null;
  protected Image backgroundImage = null;
  private Image overlayImage = null;
  private Image scaledImage = null;
  WorkerThread worker;
  private boolean suspended = false;
  private boolean dirty = false;
  private boolean painted = false;
  /**
   * x and y are the document offsets shown at the component's top-left corner; setViewX, setViewY
   * and wheel scrolling change them.
   */
  protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);
  protected JScrollBar scrollBar = null;
  protected int displayMode = 102;
  private ResizeAdapter resizeAdapter = null;
  boolean locked = false;

  public DocumentEditor() throws Exception {
    this(false);
  }

  /**
   * Constructor defines content model and input method.
   */
  public DocumentEditor(boolean editable) throws Exception {
    // Order matters: native support, window settings, loader and HTML document go into the context
    // before the document is read from it, and the editor is registered with the context before
    // the renderer and selection controller that receive it are created. A failure to create
    // native support is swallowed, so the editor is still built without it.
    context = new EditorContext();
    try {
      context.setNativeSupport(new NativeSupport(context));
    } catch (Exception e) {
      // ignored
    }
    WindowSettings windowSettings = new WindowSettings();
    context.setWindowSettings(windowSettings);
    context.setDocumentLoader(new DocumentLoader(context));
    context.setHtmlDocument(new HtmlDocument(context));
    document = context.getDocument();

    // initialization
    setBackground(context.getTheme().getBackgroundColor());
    margins = new Insets(0, 0, 0, 1);
    canvas = new DragDropInput(this);
    setLayout(new BorderLayout());
    add(canvas, BorderLayout.CENTER);

    context.setEditor(this);

    layout = new ScreenRenderer(document, context);
    selection2 = new SelectionController(this);
    selection2.registerKeyBindings(editable);
    selection2.caretRun = new TableSelection();
    // Both selection fields refer to the same controller; the mouse, scroll and caret code in this
    // class goes through selection2.
    selection = selection2;
    context.setSelectionController(selection2);
    context.setRenderer(layout);

    // The object returned by getLicenseInfo is created here and kept in the context.
    context.setLicenseInfo(new DocumentEditor2(context));

    document.addView(this);
    initListeners();
    addMouseWheelListener(this);
    // addScrollListener hands the listener to selection2, so this call must stay after the
    // controller is created.
    addScrollListener(new CaretMoveListener());
  }

  /**
   * Removing before adding keeps this editor registered at most once, because AWT accepts the same
   * wheel listener twice and would then scroll twice per notch; disabling only removes it.
   */
  public void setWheelScrollingEnabled(boolean enabled) {
    if (enabled) {
      removeMouseWheelListener(this);
      addMouseWheelListener(this);
    } else {
      removeMouseWheelListener(this);
    }
  }

  /**
   * Created on first request; the method is synchronized so concurrent callers share one instance.
   */
  public synchronized AccessibleContext getAccessibleContext() {
    if (accessibleContext == null) {
      accessibleContext = new AccessibleDocumentEditor(this);
    }
    return accessibleContext;
  }

  /**
   * Set by setMouseEnabled; isMouseEnabled and isWheelEnabled both report this same flag.
   */
  boolean composing = false;

  public boolean isMouseEnabled() {
    return composing;
  }

  public boolean isWheelEnabled() {
    return composing;
  }

  /**
   * True while more wheel presses have been counted than releases.
   */
  public synchronized boolean isWheelActive() {
    return 0 < pressedWheelCount;
  }

  private int pressedWheelCount = 0;

  /**
   * Bit 64 marks an enabling state; while the context is busy such a state is not forwarded but
   * handled as a release through updateWheelState(false). Otherwise listeners get the state first,
   * then the counters change in this priority: bit 64 resets both counters, bit 128 decrements a
   * positive press count, bits 256 or 512 increment it. For example 192 (64 plus 128) only resets,
   * and 384 (128 plus 256) with a count of 0 raises the count to 1.
   */
  private void handleWheelState(int stateId) {
    boolean enable = 64 == (64 & stateId);
    if (enable && context.isBusy()) {
      updateWheelState(false);
    } else {
      fireStateChanged(stateId);
      // keep track of internal state identifiers
      if (enable) {
        pendingUpdates = 0;
        pressedWheelCount = 0;
      } else if (0 < pressedWheelCount && 128 == (128 & stateId)) {
        pressedWheelCount--;
      } else if (256 == (256 & stateId) || 512 == (512 & stateId)) {
        pressedWheelCount++;
      }
    }
  }

  /**
   * Releases deferred while the context was busy; updateWheelState emits them later together with
   * the current release.
   */
  int pendingUpdates = 0;

  /**
   * A press fires state 512 and increments the count, and a release with no press counted does
   * nothing. While the context is busy a release is only added to pendingUpdates; once idle,
   * pendingUpdates is clamped to count minus one and 128 is fired pendingUpdates plus one times,
   * decrementing the count each time. Example: count 3 with one deferred release fires twice and
   * leaves 1; with 5 deferred it clamps to 2, fires three times and leaves 0.
   */
  public synchronized void updateWheelState(boolean pressed) {
    if (pressed) {
      fireStateChanged(512);
      pressedWheelCount++;
    } else if (0 < pressedWheelCount) {
      if (context.isBusy()) {
        pendingUpdates++;
      } else {
        if (pressedWheelCount <= pendingUpdates) {
          pendingUpdates = pressedWheelCount - 1;
        }
        for (; 0 <= pendingUpdates; pendingUpdates--, pressedWheelCount--) {
          fireStateChanged(128);
        }
        // The loop ends with pendingUpdates at -1, so it is reset for the next busy period.
        pendingUpdates = 0;
      }
    }
  }

  /**
   * Queues a thumbnail for the given context, rendered by a new renderer.
   */
  public void queueThumbnail(String id, Dimension pageSize, Dimension thumbDim, Component comp, 
                             EditorContext fact) {
    // Each queued thumbnail gets its own renderer bound to the given context's document rather
    // than this editor's layout.
    ScreenRenderer screenLayout = new ScreenRenderer(fact.getDocument(), fact);
    fact.queueThumbnail(id, pageSize, thumbDim, comp, screenLayout);
  }

  /**
   * Expects the context's properties to hold the page size under viewportdim, the thumbnail size
   * under tbnaildim, a renderer under tbnailrenderer and a component under comp; a missing or
   * mistyped entry ends in an exception. The calling thread blocks until the context is no longer
   * busy.
   */
  public Image createThumbnail(EditorContext context, Selection selection) {
    // Gather required information
    Dimension pageSize = (Dimension) context.getProperties().get("viewportdim");
    Dimension thumbDim = (Dimension) context.getProperties().get("tbnaildim");
    Renderer screenLayout =
      (Renderer) context.getProperties().get("tbnailrenderer");
    Component comp = (Component) context.getProperties().get("comp");

    // setup renderer of queued thumbnail
    screenLayout.setViewportSize(pageSize);
    screenLayout.prepare(selection, context.getDocument());

    // wait while the context is busy
    while (context.isBusy()) {
      try {
        // Polls every 300 ms with no timeout. An interrupt ends the wait and no thumbnail is created.
        Thread.sleep(300);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }

    // createImage returns null for a component that is not displayable, and the cast requires the
    // component to produce a BufferedImage.
    BufferedImage thumbnail = (BufferedImage) comp.createImage(pageSize.width, pageSize.height);
    // render thumbnail
    Graphics2D pageGraphics = thumbnail.createGraphics();
    screenLayout.paint(new Rectangle(pageSize),
                        selection,
                        pageGraphics,
                        context.getDocument());
    pageGraphics.dispose();

    // anti alias thumbnail
    BufferedImage aathumbnail = new BufferedImage(thumbDim.width, thumbDim.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D gr = aathumbnail.createGraphics();
    gr.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    gr.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    gr.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    gr.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    gr.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Scaling happens by passing the target size to drawImage: an 800 by 1000 page drawn into 80
    // by 100 shrinks tenfold on each axis, and the aspect ratio follows the two sizes rather than
    // being preserved.
    gr.drawImage(thumbnail, 0, 0, thumbDim.width, thumbDim.height, null);
    gr.dispose();

    return aathumbnail;
  }

  /**
   * Throws when the key is null, when the factory cannot build a description from the key, or when
   * the license manager's check fails; the failure paths set a message on the description held in
   * the context before rethrowing. Afterwards an unregistered license of type Evaluation turns on
   * animationEnabled.
   */
  protected void checkLicense (String evaluationKey, String applicationID) throws Exception {
    com.dallator.eop.editor.css.LicenseDescription licDescription = new com.dallator.eop.editor.css.LicenseDescription(applicationID);
    // Stored at once so that a failure below, which writes its message into this same object, is
    // visible through the context.
    context.setLicenseDescription(licDescription);

    if (evaluationKey == null) {
      licDescription.setMessage ("The license key is missing.\n" +
        "To purchase a license or request a trial license, please visit http://www.editor-vendor.example.");
      throw new Exception (licDescription.getMessage());
    }

    try {
      com.dallator.eop.editor.css.LicenseFactory licFactory = new com.dallator.eop.editor.css.LicenseFactory (evaluationKey, applicationID);
      try {
        licDescription = licFactory.createDescription();
      } catch (com.dallator.eop.editor.css.LicenseException licEx) {
        // Only a LicenseException whose message mentions licenseinfo gets the
        // version-incompatibility text; it is rethrown either way and reaches the outer handler.
        if (licEx.getMessage() != null && licEx.getMessage().indexOf("licenseinfo") != -1) {
          licDescription.setMessage ("The license key is not compatible with this version of "+
            applicationID+".\n"+ "Please contact http://www.editor-vendor.example in order to request / " +
            "purchase a new license key valid for this editor version.");}
        throw licEx;
      }
      context.setLicenseDescription(licDescription);
      context.getLicenseManager().check(context, context.getProductId(), context.getProductVersion());

    } catch (Exception e) {
      // Keeps a more specific message set above and otherwise falls back to the generic one;
      // licDescription is the object last stored in the context, either the initial one or the one
      // from the factory.
      if (licDescription.getMessage() == null) {
        licDescription.setMessage ("The license key is invalid.\n" +
          "To purchase a license or request a trial license, please visit http://www.editor-vendor.example.");
      }
      throw e;
    }

    String licenseType = context.getLicenseManager().getLicenseType();

    // Reached only when no check above threw; the type is compared null-safely.
    if(!context.getLicenseManager().isRegistered() && licenseType != null && licenseType.equals("Evaluation")) {
      animationEnabled = true;
    }
  }

  public DocumentEditor2 getLicenseInfo() {
    return context.getLicenseInfo();
  }

  /**
   * Does nothing when x is unchanged. The rectangle is copied before it moves so that paintRegion
   * receives the previous view area, and the caret is realigned afterwards.
   */
  public void setViewX(int tmp)
  {
    if (tmp != visibleRect.x) { // there is something to scroll
      // remember old location (and therefore repaint dirty area)
      Rectangle  old = new Rectangle(visibleRect);

      // update view location
      visibleRect.setLocation (tmp, visibleRect.y);

      // scroll/paint
      paintRegion(old, null, false, true, true);
      notifyViewChanged();
    }
  }

  /**
   * Vertical counterpart of setViewX with the same copy-then-move order; wheel scrolling ends
   * here.
   */
  public void setViewY(int tmp) 
  {
    if (tmp != visibleRect.y) { // there is something to scroll
      // remember old location (and therefore repaint dirty area)
      Rectangle  old = new Rectangle(visibleRect);

      // update view location
      visibleRect.setLocation (visibleRect.x, tmp);

      // scroll/paint
      paintRegion(old, null, false, true, true);
      notifyViewChanged();
    }
  }

  /**
   * Builds an item selection spanning the page segment that holds the start of the current
   * selection, using that segment's offset and depth, and paints it.
   */
  void selectCurrentPage() {
    Segment pageSegment = document.getPageSegment( selection2.getMinIndex() );
    int offset = pageSegment.getStart();
    paintRegion(new Selection(offset, pageSegment.getDepth(), 
                              new Segment[]{pageSegment}, Selection.ITEM), 
                false, true, true);
  }

  /**
   * If the selection has changed the caret follows its end index, otherwise its minimum index, and
   * the caret bounds are converted to model coordinates. Without a caret nothing happens.
   */
  private void notifyViewChanged() {
    // update display of cursor
    if (caret != null) {
      int logicalPosition = selection2.hasChanged() ?
                            selection2.getEndIndex(): selection2.getMinIndex();
      Rectangle occuranceRect = layout.getCaretBounds(logicalPosition);
      caret.update(toModelRect(occuranceRect), true);
    }
  }

  /**
   * Equal sizes return early and a null argument throws from equals; the reference itself is kept,
   * so later changes to the caller's Dimension change the stored size.
   */
  public void setContentSize(Dimension dimension) {
    if (dimension.equals(contentSize)) {
      return;
    }
    contentSize = dimension;
  }

  public void setMinimumContentSize(Dimension dimension) {
    if (dimension.equals(minimumSize)) {
      return;
    }
    minimumSize = dimension;
  }

  protected Dimension minimumSize = new Dimension();
  protected Dimension contentSize = new Dimension();

  // utilities

  public int getViewX() {
    return visibleRect.x;
  }

  public int getViewY() {
    return visibleRect.y;
  }

  /**
   * Page and document sizes come from the layout renderer, not from this component's own bounds.
   */
  public int getPageWidth() {
    return layout.getPageSize().width;
  }

  public int getPageHeight() {
    return layout.getPageSize().height;
  }

  public int getDocumentWidth() {
    return layout.getDocumentSize().width;
  }

  public int getDocumentHeight() {
    return layout.getDocumentSize().height;
  }

  MouseListener wheelHandler = null;

  /**
   * Enables or disables mouse click handling on the canvas.
   */
  public void setMouseEnabled(boolean flag) {
    // The handler is created once and reused, so removing it before adding avoids a double
    // registration on repeated calls. The motion listener selection2 is re-added whatever the
    // flag, so only click handling is switched.
    if (wheelHandler == null) {
      wheelHandler = new EditorAccessibleContext(this);
    }
    canvas.removeMouseListener(wheelHandler);
    canvas.removeMouseMotionListener(selection2);
    if (flag) {
      canvas.addMouseListener(wheelHandler);
    }
    canvas.addMouseMotionListener(selection2);
    composing = flag;
  }

  // events to registered listeners

  /** support for scroll listener methods. */
  public synchronized void removeScrollListener(InputListener listener) {
    // Scroll listeners are stored as observers of the selection controller rather than in a list
    // of this class.
    selection2.removeObserver(listener);
  }

  public synchronized void addScrollListener(InputListener listener) {
    selection2.addObserver(listener);
  }

  /** support for pageListener methods. */
  private Vector pageListeners = null;

  /**
   * The listener lists below share one scheme: add and remove are synchronized and replace the
   * Vector with a changed clone, while the fire methods read the current reference once without
   * locking. A dispatch thus runs over a snapshot, and listeners added or removed meanwhile take
   * effect at the next fire. Removing an absent listener changes nothing.
   */
  public synchronized void removePageListener(BackgroundTask listener) {
    if (pageListeners != null && pageListeners.contains(listener)) {
      Vector pages = (Vector) pageListeners.clone();
      pages.removeElement(listener);
      pageListeners = pages;
    }
  }

  /**
   * A listener already present is not added again, so each is notified once per event.
   */
  public synchronized void addPageListener(BackgroundTask listener) {
    Vector pages =
      (pageListeners == null) ? new Vector() : (Vector) pageListeners.clone();
    if (!pages.contains(listener)) {
      pages.addElement(listener);
      pageListeners = pages;
    }
  }

  /**
   * A null segment array gives every listener a null event instead of an event with no pages.
   */
  protected void firePageSelected(Segment[] pageSegments, boolean isEndSelect) {
    if (pageListeners != null) {
      Vector listeners = pageListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((BackgroundTask) listeners.elementAt(i)).pageSelected
          (pageSegments == null ? null
           : new PageSelectionEvent(this, pageSegments, isEndSelect));
      }
    }
  }

  protected void firePageChanged(boolean completeModelChange) {
    if (pageListeners!= null) {
      Vector listeners = pageListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((BackgroundTask) listeners.elementAt(i)).pageChanged(completeModelChange);
      }
    }
  }

  /**
   * Registered state listeners.
   */
  private Vector pendingEvents = null;

  public synchronized void removeStateListener(ViewModel listener) {
    if (pendingEvents != null && pendingEvents.contains(listener)) {
      Vector states = (Vector) pendingEvents.clone();
      states.removeElement(listener);
      pendingEvents = states;
    }
  }

  public synchronized void addStateListener(ViewModel listener) {
    Vector states =
      (pendingEvents == null) ? new Vector() :
            (Vector) pendingEvents.clone();
    if (!states.contains(listener)) {
      states.addElement(listener);
      pendingEvents = states;
    }
  }

  /**
   * Passes the raw state bit mask, such as 128 or 512 from updateWheelState, to each state
   * listener.
   */
  protected void fireStateChanged(int stateMask) {
    if (pendingEvents != null) {
      Vector listeners = pendingEvents;
      int size = listeners.size();
      for (int i = 0; i < size; i++) {
        ((ViewModel) listeners.elementAt(i)).stateChanged(stateMask);
      }
    }
  }

  /**
   * Registered display listeners.
   */
  private Vector displayListeners = null;

  public synchronized void removeDisplayListener(DisplayListener listener) {
    if (displayListeners != null && displayListeners.contains(listener)) {
      Vector events = (Vector) displayListeners.clone();
      events.removeElement(listener);
      displayListeners = events;
    }
  }

  public synchronized void addDisplayListener(DisplayListener listener) {
    Vector events =
      (displayListeners == null) ? new Vector() :
            (Vector) displayListeners.clone();
    if (!events.contains(listener)) {
      events.addElement(listener);
      displayListeners = events;
    }
  }

  protected void fireDisplayChanged() {
    if (displayListeners != null) {
      Vector listeners = displayListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((DisplayListener) listeners.elementAt(i)).displayChanged();
      }
    }
  }

  /**
   * Registered mouse listeners.
   */
  private Vector dirtyRegions = null;

  /**
   * Overrides the AWT method, so mouse listeners go into this class's own list instead of the
   * component's event dispatch and are reached only through the fireMouse methods.
   */
  public synchronized void removeMouseListener(MouseListener listener) {
    if (dirtyRegions != null && dirtyRegions.contains(listener)) {
      Vector events = (Vector) dirtyRegions.clone();
      events.removeElement(listener);
      dirtyRegions = events;
    }
  }

  public synchronized void addMouseListener(MouseListener listener) {
    Vector events = (dirtyRegions == null) ? new Vector()
                    : (Vector) dirtyRegions.clone();
    if (!events.contains(listener)) {
      events.addElement(listener);
      dirtyRegions = events;
    }
  }

  /**
   * Registered mouse motion listeners.
   */
  private Vector pendingEvents2 = null;

  public synchronized void removeMouseMotionListener(MouseMotionListener listener) {
    if (pendingEvents2 != null && pendingEvents2.contains(listener)) {
      Vector events = (Vector) pendingEvents2.clone();
      events.removeElement(listener);
      pendingEvents2 = events;
    }
  }

  public synchronized void addMouseMotionListener(MouseMotionListener listener) {
    Vector events = (pendingEvents2 == null) ? new Vector() :
                    (Vector) pendingEvents2.clone();
    if (!events.contains(listener)) {
      events.addElement(listener);
      pendingEvents2 = events;
    }
  }

  /**
   * Every mouse fire method sets active after dispatch, even with no listener registered; the key
   * fire methods leave it unchanged.
   */
  protected void fireMouseDragged(MouseEvent event) {
    if (pendingEvents2 != null) {
      Vector listeners = pendingEvents2;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseMotionListener) listeners.elementAt(i)).mouseDragged(event);
      }
    }
    active = true;
  }

  protected void fireMouseMoved(MouseEvent event) {
    if (pendingEvents2 != null) {
      Vector listeners = pendingEvents2;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseMotionListener) listeners.elementAt(i)).mouseMoved(event);
      }
    }
    active = true;
  }

  protected void fireMouseClicked(MouseEvent event) {
    if (dirtyRegions != null) {
      Vector listeners = dirtyRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseListener) listeners.elementAt(i)).mouseClicked(event);
      }
    }
    active = true;
  }

  protected void fireMouseReleased(MouseEvent event) {
    if (dirtyRegions != null) {
      Vector listeners = dirtyRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseListener) listeners.elementAt(i)).mouseReleased(event);
      }
    }
    active = true;
  }


  protected void fireMouseEntered(MouseEvent event) {
    if (dirtyRegions != null) {
      Vector listeners = dirtyRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseListener) listeners.elementAt(i)).mouseEntered(event);
      }
    }
    active = true;
  }

  protected void fireMouseExited(MouseEvent event) {
    if (dirtyRegions != null) {
      Vector listeners = dirtyRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseListener) listeners.elementAt(i)).mouseExited(event);
      }
    }
    active = true;
  }

  protected void fireMousePressed(MouseEvent event) {
    if (dirtyRegions != null) {
      Vector listeners = dirtyRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((MouseListener) listeners.elementAt(i)).mousePressed(event);
      }
    }
    active = true;
  }

  /**
   * Registered key listeners.
   */
  private Vector cachedRegions = null;

  public synchronized void removeKeyListener(KeyListener listener) {
    if (cachedRegions != null && cachedRegions.contains(listener)) {
      Vector events = (Vector) cachedRegions.clone();
      events.removeElement(listener);
      cachedRegions = events;
    }
  }

  /**
   * Like the mouse list, this override keeps key listeners out of AWT dispatch; they are reached
   * only through fireKeyPressed, fireKeyReleased and fireKeyTyped.
   */
  public synchronized void addKeyListener(KeyListener listener) {
    Vector events = (cachedRegions == null) ? new Vector()
                    : (Vector) cachedRegions.clone();
    if (!events.contains(listener)) {
      events.addElement(listener);
      cachedRegions = events;
    }
  }

  protected void fireKeyPressed(KeyEvent event) {
    if (cachedRegions != null) {
      Vector listeners = cachedRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((KeyListener) listeners.elementAt(i)).keyPressed(event);
      }
    }
  }

  protected void fireKeyReleased(KeyEvent event) {
    if (cachedRegions != null) {
      Vector listeners = cachedRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((KeyListener) listeners.elementAt(i)).keyReleased(event);
      }
    }
  }

  protected void fireKeyTyped(KeyEvent event) {
    if (cachedRegions != null) {
      Vector listeners = cachedRegions;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((KeyListener) listeners.elementAt(i)).keyTyped(event);
      }
    }
  }

  /**
   * Only unit scrolling is handled; block scroll events are ignored. The new y is the current y
   * plus rotation times the context's scroll increment, clamped to 0 when scrolling up and to the
   * last full view when scrolling down. Example: y 550, rotation 2 and increment 50 give 650; with
   * content height 1000 and view height 400 that becomes 600. Exceptions from setViewY are
   * swallowed.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {
    int scrollY = getViewY();
    // Null until the size listener has received an event, and then scrolling down is not limited.
    Dimension size = repaintListener.size;

    int type = e.getScrollType();
    if (type == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
      int wheelDirection = e.getWheelRotation();
      int newY = scrollY + (wheelDirection * context.getScrollIncrement());
      if (wheelDirection < 0) {
        // out to small ?
        if (newY < 0) {
          newY = 0;
        }
      } else {
        // out to large ?
        if (size != null && newY + visibleRect.height > size.height) {
          newY = size.height - visibleRect.height;
          // Content shorter than the view would give a negative offset, so it is pinned to 0.
          if (newY < 0) {
            newY = 0;
          }
        }
      }
      try {
        setViewY(newY);
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Keeps the last reported size for the clamp in mouseWheelMoved.
   */
  protected SizeListener repaintListener = new SizeListener();

  protected class SizeListener implements PageSizeListener {

    public Dimension size = null;

    public SizeListener() {
    }

    public void onSizeChanged(SizeEvent e) {
      size = e.getSize();
    }
  }

  // base type of the key handlers

  abstract class KeyAction {

    /**
     * Each entry of keyActions implements this.
     */
    public abstract void handleKey(KeyEvent event);
  }
}
