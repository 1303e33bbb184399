/*
 * Displays and edits a document model inside a Swing component. EditorCanvas shows a view-sized
 * offscreen image that the layout engine paints. SelectionController holds the caret and anchor
 * offsets and turns mouse events and key strokes into caret moves, selections and edits, which the
 * key handlers and bound actions carry out through the document and the undo manager. Nothing is
 * laid out or painted until ResizeHandler, on the first canvas resize, sets ready, sizes viewRect
 * and allocates the images. Selections are inverted with XOR on the offscreen image, so painting
 * the same range twice removes the highlight, and much of the code relies on that to clear an old
 * selection before it moves anchor or caret. Resizable objects get drag handles held in
 * activeDrag, text drags go through the canvas drag-and-drop listeners and PasteAction, and in
 * evaluation mode a background thread paints a watermark once the editor has been idle.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.html.CharCodes;
import com.dallator.eop.editor.html.LicenseInfo;
import com.dallator.eop.editor.html.LicenseParser;
import com.dallator.eop.editor.document.Action2;
import com.dallator.eop.editor.document.BaseElement;
import com.dallator.eop.editor.document.CharType;
import com.dallator.eop.editor.document.DocumentCommands;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.Edit;
import com.dallator.eop.editor.document.EditCommand;
import com.dallator.eop.editor.document.EditCommands;
import com.dallator.eop.editor.document.FloatStyle;
import com.dallator.eop.editor.document.HtmlTable;
import com.dallator.eop.editor.document.ImageAttributes;
import com.dallator.eop.editor.document.ImageLoader;
import com.dallator.eop.editor.document.JwDocument;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.Paragraph;
import com.dallator.eop.editor.document.SpecialElement;
import com.dallator.eop.editor.document.dom.DomElement;
import com.dallator.eop.editor.document.dom.DomNode;
import com.dallator.eop.editor.layout.LayoutEvent;
import com.dallator.eop.editor.layout.LayoutListener;
import com.dallator.eop.editor.layout.Renderer;
import com.dallator.eop.editor.layout.SpellLine;
import com.dallator.eop.editor.layout.TableBlockView;
import com.dallator.eop.editor.util.ClipboardSupport;
import com.dallator.eop.editor.util.LineRanges;
import com.dallator.eop.editor.util.NodeList;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class DocumentEditor extends JComponent implements Accessible, EditorView2 {
  /**
   * Background thread for evaluation mode. It waits for two idle periods of WATERMARK_DELAY, then
   * paints the watermark text into evalImage and asks the editor to repaint. After that it waits
   * until resetCounter drops the count below 2, and then starts waiting again. With no user
   * activity the watermark appears after about 2 × 2500 ms = 5 seconds.
   */
  private static class EvalWatermarkThread extends Thread {
    /**
     * Counts the idle periods; the watermark is painted when it reaches 2
     */
    int counter;
    /**
     * Color for printing the evaluation related string
     */
    Color color;
    /**
     * Set by stopThread or by an interrupt during the final wait; every loop in run checks it so
     * the thread ends at its next wake-up.
     */
    private boolean stopped;
    /**
     * Editor whose images, document, controller and view rect this thread reads and writes
     * directly, without locking.
     */
    private final DocumentEditor outer;

    EvalWatermarkThread(DocumentEditor editor) {
      // The thread name matters: paintRangeWith and updateView compare
      // Thread.currentThread().getName() with "evalThread" to tell calls made from this thread
      // from calls made by the user interface.
      super("evalThread");
      outer = editor;
      this.counter = 0;
      stopped = false;
    }

    /**
     * This will re-set the 'counter' variable of the class
     */
    void resetCounter() {
      // Called from paint paths and user input (paintRangeWith, updateView, mouseDragged,
      // setBackground, ResizeHandler), so any activity restarts the two-period wait before the
      // watermark is painted again.
      counter = 0;
    }

    /**
     * Draws the whole watermark into evalImage. The image is cleared with the document background
     * (white when none is set), the largest font size that fits the widest word is chosen, the
     * words are wrapped greedily to the image width, and each line is centred. The method does
     * nothing until both the document and evalImage exist.
     */
    private void paintWatermark() {
      // if document model is loaded we can paint the evaluation related strings
      if (outer.document != null && outer.evalImage != null) {
        Color docColor = outer.document.getBackground();
        if (docColor == null) {
          docColor = Color.white;
        }
        // evalImage has the same size as offscreenImage, because run creates it from the offscreen
        // width and height; the graphics context is disposed at the end of the method.
        Graphics g = outer.evalImage.getGraphics();
        g.setColor(docColor);

        int w = outer.evalImage.getWidth(null);
        int h = outer.evalImage.getHeight(null);
        g.fillRect(0, 0, w, h);
        g.setColor(outer.watermarkColor);

        // split strings into words
        String[] words = splitWords(outer.watermarkText);

        // Shrinks the font one point at a time from MAX_FONT_SIZE until the widest word fits the
        // width w. The loop stops at MIN_FONT_SIZE even if the word is still too wide. At fontSize
        // 6, a word wider than w makes --fontSize yield 5, the loop ends, and the size-6 font
        // stays in use.
        int fontSize = outer.MAX_FONT_SIZE;
        Font font;
        FontMetrics fontMetrics;
        // Stays -1 until the first pass. The widest word is picked once at the largest size and
        // then reused, on the assumption that word widths keep the same order at smaller sizes.
        int longestIndex = -1;  // index of longest word
        do {
          font = new Font(outer.FONT_NAME, outer.DEFAULT_FONT_STYLE, fontSize);
          fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
          // do it once
          if (longestIndex == -1) {
            longestIndex = widestWordIndex(words, fontMetrics);
          }
          // measure the fontsize which fits for the longest word
        }
        while ((fontMetrics.stringWidth(words[longestIndex]) > w) && (--fontSize >= outer.MIN_FONT_SIZE));
        g.setFont(font);

        // First pass: counts the lines the wrap will produce, so the text block can be centred
        // vertically. It must use exactly the same wrapping rules as the drawing pass below, or
        // the centring will be off.
        int recommendedHeight = 0;
        int fontHeight = fontMetrics.getHeight();
        // Each iteration of this loop forms one output line, starting at words[i]; a
        // watermarkMarker word ("*") forces a line break and is itself skipped, not drawn.
        for (int i = 0; i < words.length; i++) {
          // the marker word starts a new line
          if (words[i].equals(outer.watermarkMarker)) {
            i++;
          }
          int lineWidth = fontMetrics.stringWidth(words[i]);
          // Greedy fill: next words are appended, each with a leading space, while they still fit
          // in w. With w = 200, a line already 120 wide and a next word measuring 90 with its
          // space gives 210 > 200, so i is stepped back and the outer loop's i++ makes that word
          // the start of the next line.
          while (lineWidth < w) {
            if (i < words.length - 1) {
              i++;
              if (words[i].equals(outer.watermarkMarker)) {
                break;
              }
              final int wordWidth = fontMetrics.stringWidth(' ' + words[i]);
              if (wordWidth + lineWidth > w) {
                i--;
                break;
              }
              lineWidth = lineWidth + wordWidth;
            }
            else break;
          }
          // Exactly one line of fontHeight is counted per outer iteration, whatever the number of
          // words it took.
          recommendedHeight += fontHeight;
        }

        // center the text block vertically
        int y = (h - recommendedHeight) / 2;
        // Clamps the start to the top when the text block is taller than the image. Otherwise y =
        // (h - total) / 2; for example h = 300 with three 40-pixel lines gives y = 90.
        if (y < 0) {
          y = 0;
        }

        // calculate the vertical position of the first message
        y += fontMetrics.getAscent();
        // Second pass: repeats the same wrap while building each line's text, then draws it
        // centred at the baseline y, which began at the top offset plus the font ascent because
        // drawString places text by its baseline.
        for (int i = 0; i < words.length; i++) {
          // the marker word starts a new line
          if (words[i].equals(outer.watermarkMarker)) {
            i++;
          }

          StringBuffer message = new StringBuffer();

          int lineWidth = fontMetrics.stringWidth(words[i]);
          message.append(words[i]);
          while (lineWidth < w) {
            if (i < words.length - 1) {
              i++;
              if (words[i].equals(outer.watermarkMarker)) {
                // finish the line and draw the prepared string
                break;
              }
              final int wordWidth = fontMetrics.stringWidth(' ' + words[i]);
              if (wordWidth + lineWidth > w) {
                // the line is filled
                i--;
                break;
              }
              // if there is some free space, we can add a new word to the line
              else {
                message.append(' ');
                message.append(words[i]);
                lineWidth = lineWidth + wordWidth;
              }
            }
            else break;
          }

          // center the line horizontally
          int x = (w - fontMetrics.stringWidth(message.toString())) / 2;

          g.drawString(message.toString(), x, y);

          // vertical position of the next line
          y += fontHeight;
        }
        g.dispose();
      }
    }

    /**
     * Split a string up to words.
     * @param line a string which contains 1..n words
     * @return the words without the white spaces
     */
    private String[] splitWords(String line) {
      // StringTokenizer with default delimiters splits on spaces, tabs, newlines, carriage returns
      // and form feeds; runs of delimiters produce no empty words.
      Vector v = new Vector();
      StringTokenizer st = new StringTokenizer(line);
      while (st.hasMoreTokens()) {
        v.addElement(st.nextToken());
      }
      String[] words = new String[v.size()];
      v.copyInto(words);
      return words;
    }

    /**
     * Returns the index of the first word with the greatest width; ties keep the earlier index,
     * and an empty array yields 0.
     */
    private int widestWordIndex(String[] words, FontMetrics fontMetrics) {
      int index = 0, widthOfWidestWord = 0;
      for (int i = 0; i < words.length; i++) {
        int currentWordWidth = fontMetrics.stringWidth(words[i]);
        if (widthOfWidestWord < currentWordWidth) {
          index = i;
          widthOfWidestWord = currentWordWidth;
        }
      }
      return index;
    }

    /**
     * Decides when to paint the evaluation strings. The whole process is
     * controlled by the attribute 'counter'.
     */
    public void run() {
      // Any exception escaping the loops is swallowed by the outer catch, which ends run and with
      // it the thread.
      try {
        // Outer cycle: wait for idleness, check that the editor is visible and active, lazily
        // create the images, paint the watermark, repaint the view, then wait for activity that
        // resets the counter.
        while (!stopped) {
          // The interrupt status set inside the sleep handler below is seen here on the next pass
          // and ends the thread.
          if (isInterrupted()) {
            stopped = true;
            return;
          }
          // when the counter reaches 2 we can start to paint the strings
          while (counter < 2) {
            // One idle period is one WATERMARK_DELAY sleep (2500 ms).
            try {
              sleep(outer.WATERMARK_DELAY);
            }
            catch (InterruptedException e) {
              // Sleep clears the interrupt status when it throws; re-interrupting restores it so
              // the isInterrupted check at the top of the outer loop sees it.
              interrupt();
            }

            // An idle period counts only when there is no controller, or the controller is neither
            // loading nor has evaluation suspended.
            if (outer.controller == null
                || !outer.controller.isLoading() && !outer.controller.isEvaluationSuspended()) {
              this.counter++;
            }
            // Lets stopThread end the thread between idle periods without waiting for the count to
            // reach 2.
            if (stopped) {
              return;
            }
          }
          // Painting needs a controller, document, canvas and offscreen image, an active editor
          // and a visible canvas; if any of these is missing, the counter is reset and the wait
          // starts over.
          int w, h;
          if (outer.controller != null && outer.document != null
              && outer.canvas != null && outer.offscreenImage != null
              && outer.isActive() && outer.canvas.isVisible()) {
            // A suspended evaluation also restarts the wait instead of painting.
            if (outer.controller.isEvaluationSuspended()) {
              counter = 0;
              continue;
            }
          }
          else {
            counter = 0;
            continue;
          }
          // The backup and evaluation images are created only when missing and match the current
          // offscreen size; ResizeHandler recreates both at the new size when the canvas changes.
          if (outer.backupImage == null) {
            w = outer.offscreenImage.getWidth(null);
            h = outer.offscreenImage.getHeight(null);
            outer.backupImage = outer.canvas.createImage(w, h);
          }

          if (outer.evalImage == null) {
            w = outer.offscreenImage.getWidth(null);
            h = outer.offscreenImage.getHeight(null);
            outer.evalImage = outer.canvas.createImage(w, h);
          }

          // paint the string
          paintWatermark();

          // No repaint while the document is loading or after a stop. dragBlocked is true while
          // mouseDragged is resizing an object, and a repaint then would disturb the drag handles.
          if (!(outer.controller.isLoading() || stopped)) {
            if (!outer.selection.dragBlocked) {
              // Repaints the offscreen image without layout and without the synchronous canvas
              // copy (caretAvailable false); repaint() then refreshes the screen. Because this
              // runs on evalThread, updateView redraws the selection with paintRangeWith(..., 1).
              outer.updateDocumentView(null, false, true, false);
              outer.repaint();
            }
          }

          // Waits in 200 ms steps until some activity calls resetCounter (count drops below 2) or
          // the thread is stopped; an interrupt here sets stopped.
          while (counter >= 2 && !stopped) {
            try {
              sleep(200);
            }
            catch (InterruptedException e) {
              stopped = true;
              interrupt();
            }
          }
        }
      }
      catch (Exception e) {
      }
    }

    /**
     * Only sets the flag; stopEvaluationThread also interrupts the thread so a pending sleep ends
     * at once.
     */
    void stopThread() {
      stopped = true;
    }
  }

  /**
   * Keeps the size from the most recent layout event; initListeners registers it with the layout
   * engine.
   */
  protected class SizeHolder implements LayoutListener {
    public Dimension size = null;

    public SizeHolder() {
    }

    public void layoutChanged(LayoutEvent event) {
      size = event.getSize();
    }
  }

  /**
   * Caret model of the editor. anchor is the fixed end and caret the moving end, both document
   * offsets, and the selection is the half-open range from the smaller to the larger. The class
   * also receives mouse events and key strokes, binds the editing keys at construction, and paints
   * selections by XOR on the offscreen image, so a range painted twice is back to unhighlighted.
   */
  protected static class SelectionController implements CaretModel, MouseListener,
      MouseMotionListener, KeyListener, Caret {

    /**
     * Digits typed on the numeric keypad while Alt is held; CharCodeAction turns them into one
     * character on Alt release and then clears them.
     */
    protected String typedBuffer;
    /**
     * Whether the last mouse press was a popup trigger; release and resize handling skip selection
     * work for popup clicks.
     */
    private boolean popupShown;
    // the fixed end of the selection
    protected int anchor;
    // this is where the caret is
    protected int caret;
    /**
     * Created on the first addPositionListener; firePositionChanged does nothing while it is null.
     */
    protected Vector positionListeners;
    /**
     * Horizontal position remembered from the last caret placement. Page up and page down use it
     * as the x coordinate to aim for, so the caret keeps its column across pages.
     */
    protected int leftColor;
    /**
     * Set on each key press and cleared by the following typed event; processKey uses it to keep a
     * key press that ran an action from also being handled as its typed character.
     */
    boolean altDown;
    /**
     * True when the last press landed inside the selection (or on an edge of a one-character
     * selection). The release then only collapses the caret at that point, and DragStarter needs
     * the flag before it starts a text drag.
     */
    boolean dragStartedFlag;
    /**
     * True when the last press hit no text position (-1); the next drag then sets anchor and caret
     * to the first position it finds.
     */
    boolean dragStarted;
    /**
     * Tooltip showing the object size during a resize drag; it is created from the canvas, so the
     * canvas must exist before this controller.
     */
    JToolTip tipLabel;
    /**
     * Tooltip popup shown during a resize drag; it is hidden and dropped on the next drag step or
     * on release.
     */
    Popup popup;
    /**
     * Bounds of the object when its drag handles appeared; the resize tooltip shows the size
     * change against it.
     */
    Rectangle dragSize;
    /**
     * Set while a resize drag is moving and cleared on press and release; it stops the watermark
     * thread's repaint and keeps canvas.paint from drawing the handles over the dragged outline.
     */
    boolean dragBlocked;
    private final DocumentEditor outer;

    public SelectionController(DocumentEditor editor) {
      this(editor, 0);
    }

    /**
     * Construction order: registerKeyBindings uses editor.controller and the tooltip uses
     * editor.canvas, so DocumentEditor creates both before this object.
     */
    public SelectionController(DocumentEditor editor, int caretPosition) {
      outer = editor;
      typedBuffer = "";
      popupShown = false;
      altDown = false;
      dragStartedFlag = false;
      dragStarted = false;
      tipLabel = null;
      popup = null;
      dragSize = null;
      dragBlocked = false;
      caret = caretPosition;
      anchor = caretPosition;
      registerKeyBindings();
      tipLabel = editor.canvas.createToolTip();
    }

    /**
     * Listeners are notified in the order they were added; adding the same listener twice makes it
     * receive each event twice.
     */
    public void addPositionListener(PositionListener listener) {
      if (positionListeners == null) {
        positionListeners = new Vector();
      }
      positionListeners.addElement(listener);
    }

    public void removePositionListener(PositionListener listener) {
      if (positionListeners == null) {
        return;
      }
      positionListeners.removeElement(listener);
    }

    /**
     * In the special case when anchor and caret are on the same position, we return false.
     */
    public boolean hasSelection() {
      return anchor != caret;
    }

    public int getSelectionStart() {
      // Returns min(anchor, caret); for anchor 10 and caret 4 the start is 4.
      return anchor > caret ? caret : anchor;
    }

    public int getSelectionEnd() {
      return anchor > caret ? anchor : caret;
    }

    public void setAnchor(int value) {
      anchor = value;
    }

    public void setCaret(int value) {
      caret = value;
    }

    /**
     * Collapses the selection to one offset without painting; callers that had a highlighted range
     * must XOR it away first.
     */
    public void setPosition(int pos) {
      caret = pos;
      anchor = pos;
    }

    public int getCaret() {
      return caret;
    }

    /**
     * Absolute distance between the two ends; anchor 10 and caret 4 give 6.
     */
    public int getSelectionLength() {
      if (anchor == caret) return 0;
      return caret - anchor < 0
          ? anchor - caret
          : caret - anchor;
    }

    public int getAnchor() {
      return anchor;
    }

    public void moveCaret(int pos) {
      // Highlights the caret only when the editor is active (focused and enabled).
      moveCaretTo(pos, outer.isActive());
    }

    public void moveCaretTo(int pos, boolean highlight) {
      // Always scrolls; highlight is combined with isActive so an inactive editor never paints its
      // caret.
      placeCaret(pos, true, highlight && outer.isActive());
    }

    /**
     * Moves the caret view and the model to pos. With a selection only the caret end moves and the
     * anchor stays; without one both ends move and position listeners are told. Nothing happens
     * when pos already equals the relevant end.
     */
    public void placeCaret(int pos, boolean scroll, boolean paint) {
      // Before the first resize, or without an offscreen image, only the model is updated, because
      // there is no layout to compute the caret rectangle from.
      if (!outer.ready || outer.offscreenImage == null) {
        caret = pos;
        anchor = pos;
        return;
      }

      // getEnd() - 1 is the highest position the caret may take; larger values are clamped to it.
      if (pos >= outer.document.getEnd()) {
        pos = outer.document.getEnd() - 1;
      }
      if (pos >= outer.document.getEnd()) {
        pos = outer.document.getEnd() - 1;
      }

      if (hasSelection()) {
        // In the selection case the listeners are not notified; only the moving end and the
        // remembered column change.
        if (pos != caret) {
          // move the selection border, the anchor stays
          Rectangle rect = outer.layoutEngine.getCaretRect(pos);
          if (scroll) {
            scrollToVisible(rect);
          }
          Rectangle rect2 = outer.toLocalRect(rect);
          // The caret's shown state is kept as it is; painting additionally requires an active
          // editor.
          outer.caretView.place(rect2, outer.caretView.isShown(), paint && outer.isActive());
          caret = pos;
          // Remembered column in layout coordinates, later used by page up and page down.
          leftColor = rect.x;
        }
      }
      else {
        if (pos != anchor) {
          Rectangle rect = outer.layoutEngine.getCaretRect(pos);
          if (scroll) {
            scrollToVisible(rect);
          }
          Rectangle rect2 = outer.toLocalRect(rect);
          outer.caretView.place(rect2, outer.caretView.isShown(), paint);
          caret = pos;
          anchor = pos;
          leftColor = rect.x;
          caret = pos;
          anchor = pos;
          // Listeners receive an event carrying the new anchor and the document state.
          firePositionChanged(createEvent(anchor));
        }
      }
    }

    /**
     * Redraws the caret view at the current model position: at the caret end when there is a
     * selection, otherwise at the anchor. It clamps both ends to getEnd() - 1 first, and it
     * notifies listeners every time, even when nothing moved.
     */
    public void updateCaret() {
      if (!outer.ready || outer.offscreenImage == null) {
        return;
      }

      if (anchor >= outer.document.getEnd()) {
        anchor = outer.document.getEnd() - 1;
      }
      if (caret >= outer.document.getEnd()) {
        caret = outer.document.getEnd() - 1;
      }

      int pos;
      if (hasSelection()) {
        pos = caret;
      }
      else {
        pos = anchor;
      }

      // The caret view is shown only if the editor is active, and it is not painted at once (last
      // argument false).
      outer.caretView.place(outer.toLocalRect(outer.layoutEngine.getCaretRect(pos)), outer.isActive(), false);
      firePositionChanged(createEvent(anchor));
    }

    /**
     * Scrolls so the anchor's caret rectangle is visible, repaints the view if scrolling happened,
     * then redraws the caret.
     */
    public void ensureCaretVisible(boolean scroll) {
      if (!outer.ready || outer.offscreenImage == null) {
        return;
      }

      if (anchor >= outer.document.getEnd()) {
        anchor = outer.document.getEnd() - 1;
      }

      // oldRect is the view before scrolling; updateView lays out against it while painting the
      // scrolled view.
      if (scrollToVisible(outer.layoutEngine.getCaretRect(anchor))) {
        Rectangle oldRect = new Rectangle(outer.viewRect);
        outer.updateView(oldRect, null, false, true, true);
      }

      updateCaret();
    }

    /**
     * Naive scroll algorithm
     *
     * @param rect focus indicator
     * @return true if there is any change.
     */
    protected boolean scrollToVisible(Rectangle rect) {
      // Vertical scrolling only. viewRect.x is never changed here, and scrollOffset mirrors the
      // new viewRect.y.
      boolean repaintNeeded = false;

      // Caret above the view: the top snaps down to a multiple of 10 at or above the caret, so
      // rect.y = 137 gives a view top of 130.
      if (rect.y < outer.viewRect.y) {
        int temp = rect.y / 10 * 10;
        if (temp < 0) {
          outer.viewRect.y = 0;
          outer.scrollOffset = 0;
        }
        else {
          outer.viewRect.y = temp;
          outer.scrollOffset = outer.viewRect.y;
        }
        repaintNeeded = true;
      }
      else if (rect.y + rect.height > outer.viewRect.y + outer.viewRect.height) {
        // Caret below the view: the view's bottom edge is aligned with the caret's bottom. For a
        // 400-high view and a caret at y 950, height 20, the top becomes 950 + 20 - 400 = 570.
        int temp = rect.y + rect.height - outer.viewRect.height;
        if (temp < 0) {
          outer.viewRect.y = outer.viewRect.height;
          outer.scrollOffset = outer.viewRect.height;
        }
        else {
          outer.viewRect.y = temp;
          outer.scrollOffset = outer.viewRect.y;
        }
        repaintNeeded = true;
      }
      return repaintNeeded;
    }

    /**
     * mouseReleased, mousePressed, mouseClicked define the rules for
     * selecting and focus-taking.
     */
    public void mouseClicked(MouseEvent e) {
      // Clicks do nothing while the editor is not focused and enabled.
      if (!outer.isActive()) {
        return;
      }

      int index;
      // A double click selects the word around the anchor set by the preceding press; objects,
      // non-stop actions and floating images at that position are stepped over first.
      if (e.getClickCount() == 2) {
        index = outer.selection.getAnchor();
        if (!outer.layoutEngine.isTextMode()) {
          BaseElement el = outer.document.getElement(index);
          CharType charType = el.getCharType();
          if (charType == CharType.OBJECT || charType == CharType.ACTION
              && !((Action2) el).isCaretStop()
              || el instanceof ImageAttributes && ((ImageAttributes) el).isFloating()) {
            index = skipObjects(index, true);
          }
        }
        // wordAt returns the word's [start, end) offsets.
        int[] lines = LineRanges.wordAt(outer.document, index);
        // The caret goes to the word end first; select then sets the anchor to the start and
        // inverts the word on the offscreen image.
        moveCaret(lines[1]);
        outer.selection.select(lines[0], lines[1], true);
        outer.updateDocumentView(null, false, true, true);
      }
      outer.fireMouseClicked(e);
    }

    public void mouseEntered(MouseEvent e) {
      outer.fireMouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
      outer.fireMouseExited(e);
    }

    /**
     * Press handling: Shift extends the selection; otherwise the press may grab a drag handle,
     * start a text drag inside the selection, or place the caret and possibly show resize handles
     * on a resizable object. Registered listeners are told in each branch once the editor is
     * active.
     */
    public void mousePressed(MouseEvent e) {
      // A new press ends any resize drag block left from the previous gesture.
      dragBlocked = false;
      popupShown = e.isPopupTrigger();

      // Shift+press is handled like a drag to the pointer, which moves only the caret end.
      if (e.isShiftDown()) {
        // extend selection
        mouseDragged(e);
        return;
      }

      // Selection bounds before the press, used to test whether it lands inside the selection.
      int min = getSelectionStart(), max = getSelectionEnd();
      // Focus is taken here as well, because the canvas's own mouse hook runs activateEditing only
      // after the listeners.
      if (!outer.focusedFlag)
        outer.focusedFlag = true;
      if (!outer.isActive()) {
        return;
      }
      // The evaluation thread starts on the first press or key press in evaluation mode, not at
      // construction.
      if (outer.evaluationMode && outer.evalThread == null && !outer.controller.isEvaluationSuspended()) {
        outer.startEvaluationThread();
      }

      if (outer.caretView != null) {
        Graphics g = outer.canvas.getGraphics();
        // is there an active drag? if so, check if drag origin is inside
        // the draggable
        if (outer.activeDrag != null) {
          // A press on the current object's handles picks the handle to drag; popup presses fall
          // through and drop the handles instead.
          if (outer.activeDrag.hitTest(e.getPoint())
              && !e.isPopupTrigger() && !popupShown) {

            // -1 means the press was on the object but not on a handle.
            outer.dragIndex = outer.activeDrag.getHandleAt(e.getPoint());
            outer.activeDrag.setActiveHandle(outer.dragIndex);
            outer.idle = false;
            // Without a handle there is no drag to run, so idle is set straight back to true.
            if (outer.dragIndex == -1) {
              // dragging has finished as soon as it started
              outer.idle = true;
            }
            g.dispose();
            return;
          }
          // delete the old drag first
          outer.repaint(outer.activeDrag.getBounds());

          // Handles elsewhere are removed by restoring the pixels they covered on the offscreen
          // image.
          Graphics dragGraphics = outer.offscreenImage.getGraphics();
          outer.activeDrag.restore(dragGraphics);
          outer.idle = true;
          outer.activeDrag = null;
          dragGraphics.dispose();
        }

        //remove caret
        outer.caretView.hide();

        // get the character position
        Point eventP = outer.toViewPoint(e.getPoint());
        // Maps the canvas point to a document offset; -1 means no position was hit.
        int caretPos = outer.layoutEngine.getPositionAt(eventP, outer.document);
        // Strict comparisons: a press exactly on either end of the selection does not count as
        // inside it.
        if (caretPos > min && caretPos < max) {
          // in the selection
          BaseElement el = outer.document.getElement(caretPos);
          // On a floating image, a press on the image's own rectangle is not treated as a
          // text-drag start.
          if (el instanceof ImageAttributes
              && ((ImageAttributes) el).isFloating()) {
            if (!outer.layoutEngine.getObjectRect(caretPos).contains(e.getPoint())) {
              dragStartedFlag = true;
            }
          }
          else {
            dragStartedFlag = true;
          }
          g.dispose();
          outer.firePressed(e);
          return;
        }
        // caretSource and selection are the same object. A press on either edge of a one-character
        // selection, such as a selected object, also arms a drag.
        if ((outer.caretSource.getSelectionLength() == 1)
            && (caretPos == min || caretPos == max)) {
          dragStartedFlag = true;
          g.dispose();
          outer.firePressed(e);
          return;
        }

        // Reached only for presses outside the selection, so no text drag can follow.
        dragStartedFlag = false;
        boolean hadSelection = hasSelection();
        if (hadSelection) {
          //remove old selection
          paintRange(getSelectionStart(), getSelectionEnd());
          // Painting the old range a second time with XOR removes its highlight; the canvas copy
          // shows the change.
          outer.canvas.paint(g);
        }

        // No position under the pointer: the selection collapses onto the caret, and the next drag
        // sets the real start point.
        if (caretPos == -1) {
          g.dispose();
          anchor = caret;
          dragStarted = true;
          outer.firePressed(e);
          return;
        }
        dragStarted = false;

        // Outside text mode the caret is not left before an object, a non-stop action or a
        // floating image (unless the press is on that image). It moves to the next allowed
        // position, and eventP is moved to that character's vertical middle so getCaretRectAt
        // resolves to the same offset.
        if (!outer.layoutEngine.isTextMode()
            && caretPos != 0) {
          // position pointer right behind object
          BaseElement el = outer.document.getElement(caretPos);
          CharType charType = el.getCharType();
          if (charType == CharType.OBJECT
              || charType == CharType.ACTION
              && !((Action2) el).isCaretStop()
              || el instanceof ImageAttributes
              && ((ImageAttributes) el).isFloating()
              && !outer.layoutEngine.getObjectRect(caretPos).contains(e.getPoint())) {
            caretPos = skipObjects(caretPos, true);
            eventP.setLocation(outer.layoutEngine.getCharBounds(caretPos, outer.document).x,
                outer.layoutEngine.getCharBounds(caretPos, outer.document).y
                + outer.layoutEngine.getCharBounds(caretPos, outer.document).height / 2);
          }
        }

        // mark clicked position in the caret model
        caret = caretPos;
        // Caret and anchor are set together, so the press always leaves a collapsed selection
        // before any drag.
        anchor = caretPos;

        // Copy of the view before scrolling, passed to updateView as the rect to lay out against.
        Rectangle oldRect = new Rectangle(outer.viewRect);

        // test if caret is inside the current view
        boolean scrolled = scrollToVisible(outer.layoutEngine.getCaretRect(anchor));

        // scrollToVisible already reports whether it scrolled; the rect comparison catches the
        // same change.
        if (!oldRect.equals(outer.viewRect)
            || scrolled) {
          outer.updateView(oldRect, null, false, true, true);
        }

        g.dispose();

        BaseElement el = outer.document.getElement(caretPos);
        // A press on a resizable object, when image resizing is enabled, shows drag handles
        // instead of the text caret.
        if (outer.controller.isImageResizeEnabled()
            && el instanceof Renderable
            && ((Renderable) el).isResizable()) {
          // new drag started
          Graphics dragGraphics = outer.offscreenImage.getGraphics();
          // The handles are drawn onto the offscreen image, and repaint shows their bounds; idle
          // false marks a drag in progress.
          startObjectDrag(dragGraphics,
              (Renderable) el, caretPos);
          dragGraphics.dispose();

          // draw drag image
          outer.repaint(outer.activeDrag.getBounds());

          outer.caretView.hide();

          outer.idle = false;
          outer.firePressed(e);
          return;
        }

        // last caret position
        Point lastCaretP = new Point(outer.caretView.getLocation());

        // move caret to pointer position
        Rectangle caretRect = outer.toLocalRect(outer.layoutEngine.getCaretRectAt(eventP, outer.document));
        // The caret view goes to the pointer position rather than to the model offset; after the
        // object adjustment above both name the same place.
        if (caretRect != null) {
          outer.caretView.moveTo(caretRect, false);
        }
        outer.caretView.show();
        Point caretP = outer.caretView.getLocation();
        // The remembered column is taken from the caret view's local x.
        leftColor = caretRect.x;

        // Listeners hear of the press only when a selection was cleared or the caret visibly
        // moved.
        if (hadSelection
            || caretP.x != lastCaretP.x
            || caretP.y != lastCaretP.y) {
          firePositionChanged(createEvent(anchor));
        }
      }
      outer.firePressed(e);
    }

    /**
     * Release handling: it ends a resize, collapses the caret after a press inside the selection,
     * or fixes the end of a mouse selection and places the caret view at the release point.
     */
    public void mouseReleased(MouseEvent e) {
      // The release ends any resize drag, so the watermark thread may repaint again.
      dragBlocked = false;

      // Removes the size tooltip shown while resizing.
      if (popup != null) {
        popup.hide();
        popup = null;
      }

      if (!outer.isActive()) {
        return;
      }

      // With resize handles active, a normal release applies the resize unless no handle was
      // grabbed; a popup release instead removes the handles and restores the pixels under them.
      if (outer.activeDrag != null) {
        // is there an active drag?
        if (!e.isPopupTrigger() && !popupShown) {
          // No handle was grabbed, so there is nothing to apply; the editor just returns to idle.
          if (outer.dragIndex == -1) {
            outer.idle = true;
            return;
          }

          // simulate dragging to move the size grip
          finishResize(e.getPoint());
          // finishResize pushes an undo command, resizes the object and reselects it with fresh
          // handles.
          return;
        }
        // delete the old drag first
        outer.repaint(outer.activeDrag.getBounds());

        Graphics g = outer.offscreenImage.getGraphics();
        outer.activeDrag.restore(g);
        outer.idle = true;
        outer.activeDrag = null;
        g.dispose();
      }

      // The press was inside the selection and no drag-and-drop took over: the release collapses
      // the selection at the release point.
      if (dragStartedFlag) {
        if (!e.isPopupTrigger()
            && !popupShown) {
          // get the character position
          Point eventP = outer.toViewPoint(e.getPoint());
          // Offset under the pointer at release time.
          int caretPos = outer.layoutEngine.getPositionAt(eventP, outer.document);

          // XOR-paints the current range again to remove its highlight before collapsing.
          if (hasSelection()) {
            //remove old selection
            paintRange(getSelectionStart(), getSelectionEnd());
            outer.canvas.paint(outer.canvas.getGraphics());
          }

          caret = caretPos;
          anchor = caretPos;

          // move caret to pointer position
          Rectangle caretRect = outer.toLocalRect(outer.layoutEngine.getCaretRectAt(eventP, outer.document));
          if (caretRect != null) {
            outer.caretView.moveTo(caretRect, false);
          }
          outer.caretView.show();
          outer.caretView.getLocation();
          // Remembered column for later page moves, taken from the caret rectangle's local x.
          leftColor = caretRect.x;
        }

        // Listeners are told even for popup releases in this case.
        outer.fireMouseReleased(e);
        return;
      }

      // Applies the final pointer position to the selection so the last drag step is not lost.
      mouseDragged(e);

      // keep drag image
      if (outer.activeDrag != null) {
        // If the drag created handles (resizable object), they stay and no caret is placed.
        return;
      }

      // get the character position
      Point eventP = outer.toViewPoint(e.getPoint());
      int caretPos;
      try {
        // findPosition gets the popup flag; any exception leaves the caret where it is.
        caretPos = outer.layoutEngine.findPosition(eventP, outer.document, e.isPopupTrigger());
      }
      catch (Exception exc) {
        return;
      }

      if (caretPos == -1) {
        // no action
        return;
      }

      // When the release lands right after an object, the caret view goes to the start of that run
      // of objects, or forward past it when the run begins at offset 0.
      if (!outer.layoutEngine.isTextMode()
          && caretPos != 0
          && outer.document.getCharType(caretPos - 1) == CharType.OBJECT) {
        int objectPos = skipObjects(caretPos - 1, false);
        if (objectPos == 0) objectPos = skipObjects(objectPos, true);
        eventP.setLocation(outer.layoutEngine.getCharBounds(objectPos, outer.document).x,
            outer.layoutEngine.getCharBounds(objectPos, outer.document).y
            + outer.layoutEngine.getCharBounds(objectPos, outer.document).height / 2);
      }

      // move caret to pointer position
      Rectangle caretRect = outer.toLocalRect(outer.layoutEngine.getCaretRectAt(eventP, outer.document));
      if (caretRect != null) {
        outer.caretView.moveTo(caretRect, false);
      }
      outer.caretView.show();

      // Listeners are notified after the caret view has moved.
      outer.fireMouseReleased(e);
    }

    /**
     * Drag handling: while resize handles are active it resizes the outline and shows the size;
     * otherwise it auto-scrolls at the canvas edges and extends the selection by XOR-painting only
     * the range between the old and new caret.
     */
    public void mouseDragged(MouseEvent e) {
      // In printing mode the active and resize checks are skipped, and listeners are not told at
      // the end.
      if (!outer.printing) {
        if (!outer.isActive()) {
          return;
        }

        // During a possible text drag, drag-and-drop handles the motion; only listeners are told.
        if (dragStartedFlag) {
          outer.fireMouseDragged(e);
          return;
        }

        if (outer.activeDrag != null) {
          // is there an active drag?
          if (outer.dragIndex == -1) {
            return;
          }
          // Resizing counts as activity and restarts the watermark wait.
          if (outer.evaluationMode && outer.evalThread != null) {
            outer.evalThread.resetCounter();
          }
          // Keeps the watermark thread and canvas.paint from drawing over the outline while it
          // moves.
          dragBlocked = true;

          Graphics g = outer.offscreenImage.getGraphics();
          // delete old drag
          outer.activeDrag.clearDrag(g);
          // get damaged area
          Rectangle oldR = outer.activeDrag.getDirtyRect();
          if (oldR != null) {
            // One extra pixel on width and height makes the repaint include the outline's right
            // and bottom edges.
            outer.repaint(oldR.x, oldR.y, oldR.width + 1,
                oldR.height + 1);
          }
          if (popup != null) {
            popup.hide();
            popup = null;
          }

          // draw again modified drag
          Point p = e.getPoint();
          // Redraws the outline for the new pointer position on the offscreen image; its new dirty
          // rectangle is then repainted.
          outer.activeDrag.dragTo(g, p);
          g.dispose();
          Rectangle newR = outer.activeDrag.getDirtyRect();
          if (newR != null) {
            outer.repaint(newR.x, newR.y, newR.width + 1,
                newR.height + 1);
          }

          // show the new size as tooltip
          outer.caretView.hide();
          Dimension dim = outer.activeDrag.getCurrentSize();
          // Shows the current size and the change from the start, e.g. a 100x80 object dragged to
          // 130x90 reads "130 x 90(30,10)".
          tipLabel.setTipText(dim.width + " x " + dim.height
              + "(" + (dim.width - dragSize.width)
              + "," + (dim.height - dragSize.height)
              + ")");
          // The popup factory needs screen coordinates, so the canvas point is converted first;
          // the popup sits 10 pixels right of and below the pointer.
          SwingUtilities.convertPointToScreen(p, outer.canvas);
          popup = PopupFactory.getSharedInstance()
              .getPopup(outer.canvas, tipLabel, p.x + 10, p.y + 10);
          popup.show();
          return;
        }
      }

      Rectangle oldRect = new Rectangle(outer.viewRect);

      // get the character position
      Point eventP = outer.toViewPoint(e.getPoint());

      // if pointer is outside the canvas, scroll
      if (e.getPoint().y < 0) {
        // Above the canvas the view top moves to the pointer's view y, never below 0.
        outer.viewRect.y = Math.max(0, eventP.y);
      }
      else if (e.getPoint().y > outer.canvas.getSize().height) {
        // Below the canvas the view bottom follows the pointer, and the top is capped at content
        // height minus view height.
        outer.viewRect.y = Math.min(outer.layoutEngine.getSize().height - outer.viewRect.height,
            eventP.y - outer.viewRect.height);
      }

      // A negative top, e.g. when the content is shorter than the view, restores the previous
      // position.
      if (outer.viewRect.y < 0) {
        outer.viewRect.y = oldRect.y;
      }
      // The position search may throw; the drag step is then ignored.
      int caretPos;
      try {
        caretPos = outer.layoutEngine.findPosition(eventP, outer.document, e.isPopupTrigger());
      }
      catch (Exception exc) {
        return;
      }

      // No position under the pointer: the scroll is undone and the step ignored.
      if (caretPos == -1) {
        outer.viewRect.y = oldRect.y;
        return;
      }
      // Outside text mode, a position right after an object, non-stop action or floating image is
      // moved forward to the next allowed caret stop.
      if (!outer.layoutEngine.isTextMode()
          && caretPos != 0) {
        BaseElement el = outer.document.getElement(caretPos - 1);
        CharType charType = el.getCharType();
        if (charType == CharType.OBJECT
            || charType == CharType.ACTION
            && !((Action2) el).isCaretStop()
            || el instanceof ImageAttributes
            && ((ImageAttributes) el).isFloating()) {

          caretPos = skipObjects(caretPos - 1, true);
        }
      }

      // Scrolling repaints the view, laying out against the old rect, with the caret hidden.
      if (!oldRect.equals(outer.viewRect)) {
        outer.caretView.hide();
        outer.updateView(oldRect, null, false, true, false);
      }

      // After a press that hit no position, the first usable drag point becomes both ends of the
      // selection.
      if (dragStarted) {
        caret = caretPos;
        anchor = caretPos;
        dragStarted = false;
      }

      // Only the change is inverted. With anchor 10 and caret 15, dragging to 12 inverts 12–15,
      // leaving 10–12 lit. Dragging from caret 12 to 5 inverts 5–12, which turns 10–12 off and
      // 5–10 on, since the anchor stays at 10.
      if (caret > caretPos) {
        paintRange(caretPos, caret);
        outer.canvas.paint(outer.canvas.getGraphics());
      }
      else if (caretPos > caret) {
        paintRange(caret, caretPos);
        outer.canvas.paint(outer.canvas.getGraphics());
      }

      // Only the moving end changes; the anchor stays where the press set it.
      caret = caretPos;

      // fireMouseDragged also sets the editor's dragging flag.
      if (!outer.printing) {
        outer.fireMouseDragged(e);
      }
    }

    /**
     * While resize handles are shown, the mouse cursor follows the handle under the pointer.
     */
    public void mouseMoved(MouseEvent e) {
      if (!outer.isActive()
          || outer.printing) {
        return;
      }

      if (outer.activeDrag != null) {
        int index = outer.activeDrag.getHandleAt(e.getPoint());
        int cursorType = outer.activeDrag.getCursorType(index);
        outer.canvas.setCursor(Cursor.getPredefinedCursor(cursorType));
      }
      outer.fireMouseMoved(e);
    }

    /**
     * Key events reaching this listener are forwarded to the editor's key listeners; the edit keys
     * themselves are handled through EditorCanvas.processKeyEvent and processKey.
     */
    public void keyPressed(KeyEvent e) {
      if (!outer.controller.getView().isActive()) {
        return;
      }

      // As on a mouse press, the first key press in evaluation mode starts the watermark thread.
      if (outer.evaluationMode && outer.evalThread == null && !outer.controller.isEvaluationSuspended()) {
        outer.startEvaluationThread();
      }

      outer.fireKeyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
      outer.fireKeyReleased(e);
    }

    /**
     * Typed keys are forwarded only while the controller's view is active.
     */
    public void keyTyped(KeyEvent e) {
      if (!outer.controller.getView().isActive()) {
        return;
      }

      outer.fireKeyTyped(e);
    }

    /**
     * Makes el the object under resize with no handle grabbed yet, creates the shared render
     * context on first use, initialises the handles with the margin, text colour, background,
     * object rectangle and view, and draws them on g.
     */
    private void startObjectDrag(Graphics g, Renderable el, int caretPos) {
      // activeDrag is what canvas.paint, invokeRepaint and the mouse handlers test for handles.
      outer.activeDrag = el;
      outer.dragIndex = -1;
      if (outer.renderContext == null) {
        outer.renderContext = new SpellLine();
      }
      outer.activeDrag.init(outer.margins.left,
          outer.document.getStyle(caretPos).getColor(),
          outer.document.getBackground(),
          outer.layoutEngine.getObjectRect(caretPos),
          outer.viewRect,
          outer.renderContext);
      outer.activeDrag.draw(g);
      // Baseline for the size change shown in the resize tooltip.
      dragSize = outer.activeDrag.getBounds();
    }

    /**
     * Applies a resize to the object under the handles at point p and records it for undo: the old
     * width and height attributes, or "" when absent, and the image's pixel size go into the
     * command data before the change. Afterwards the changed character is relaid out and the
     * object is reselected so the handles match its new size.
     */
    private void finishResize(Point p) {
      // simulate dragging to move the size grip
      Graphics g = outer.offscreenImage.getGraphics();

      // Command data layout: width attribute, height attribute, image width, image height.
      Vector v = new Vector();
      String w = ((ImageAttributes) outer.activeDrag).getAttribute("width");
      String h = ((ImageAttributes) outer.activeDrag).getAttribute("height");
      if (w == null) {
        v.addElement("");
      }
      else {
        v.addElement(w);
      }
      if (h == null) {
        v.addElement("");
      }
      else {
        v.addElement(h);
      }

      v.addElement(new Integer(outer.activeDrag.getImage().getWidth(null)));
      v.addElement(new Integer(outer.activeDrag.getImage().getHeight(null)));

      // The command covers one character at the anchor, which is the object itself.
      EditCommand editCmd = EditCommands.create(9, 3, outer.controller, outer.caretSource.anchor, 1, v);
      outer.controller.getUndoManager().push(editCmd);
      // Key depth is raised for the duration of the resize and lowered again afterwards; listeners
      // are told through notifySelectionChanged.
      outer.setKeyDepth(true);
      outer.activeDrag.applyResize(g, p, outer.canvas,
          outer.controller.getOwner());

      outer.setKeyDepth(false);
      // The resize grip no longer sets the cursor, so the text cursor is restored.
      outer.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      // edit listener needs the paragraphs of the node the op affected
      Paragraph[] modifiedParas = outer.document.getParagraphs(outer.caretSource.anchor,
          1);
      // A MODIFY edit over the one changed character, with the resized bounds, drives the relayout
      // below.
      Edit e = new Edit(outer.caretSource.anchor, 1,
          modifiedParas, Edit.MODIFY);
      e.setBounds(outer.activeDrag.getBounds());

      outer.caretView.hide();
      // The caret is hidden first so the repaint does not draw it over the object.
      outer.updateDocumentView(e, true, true, true);

      // reselect the object
      startObjectDrag(g, (Renderable) outer.document.getElement(outer.caretSource.anchor), outer.caretSource.anchor);
      // Moves the caret view to the reselected object's position and notifies position listeners.
      outer.caretSource.updateCaret();

      g.dispose();
      outer.repaint();
    }

    /**
     * Runs the action for one key event. It clears resize handles first, ignores keys already
     * handled, gathers Alt+keypad digits, falls back to inserting typed characters, and runs the
     * chosen action either through the controller's dispatcher or directly. The outer dragging
     * flag doubles as "this key has been handled".
     */
    private void processKey(KeyStroke keyStroke, KeyEvent e) {
      // invokeRepaint only acts while resize handles are shown; any key removes them.
      outer.invokeRepaint();
      // A new press resets the handled flag. For a typed event that follows a press, altDown is
      // still set, so a press that already ran an action also swallows its typed character. Tab is
      // an example: TabAction runs on the press, and the typed tab character is then ignored.
      if (e.getID() == KeyEvent.KEY_PRESSED) {
        altDown = true;
        outer.dragging = false;
      }
      if (e.getID() == KeyEvent.KEY_TYPED) {
        if (!altDown) {
          outer.dragging = false;
        }
        altDown = false;
      }
      // For typed events getKeyCode is VK_UNDEFINED, so the movement-key tests below only apply to
      // pressed and released events.
      int keyCode = e.getKeyCode();

      // a consumed key that is not a movement key counts as handled
      boolean editCmd = false;
      // A key consumed elsewhere counts as handled unless it is a movement key; those are still
      // processed here.
      if (e.isConsumed()
          && keyCode != KeyEvent.VK_LEFT
          && keyCode != KeyEvent.VK_RIGHT
          && keyCode != KeyEvent.VK_UP
          && keyCode != KeyEvent.VK_DOWN
          && keyCode != KeyEvent.VK_HOME
          && keyCode != KeyEvent.VK_END) {
        editCmd = true;
      }

      // Escape is always treated as handled and runs no action.
      if (keyCode == KeyEvent.VK_ESCAPE
          || editCmd) {
        outer.dragging = true;
      }
      if (outer.dragging) {
        return;
      }

      // check if there's an action for this key
      Action action = null;
      // Bindings map a key stroke to an id, and the id to an action.
      Object actionKey = outer.controller.getActionKey(keyStroke);
      if (actionKey != null) {
        action = outer.controller.getAction(actionKey);
      }

      // collect numpad digits for character codes entered with ALT
      if (e.getID() == KeyEvent.KEY_PRESSED
          && e.isAltDown()
          && e.getKeyCode() >= KeyEvent.VK_NUMPAD0
          && e.getKeyCode() <= KeyEvent.VK_NUMPAD9) {
        // Collects the digit of each keypad key pressed with Alt; Alt+0, 2, 3, 3 builds "0233".
        typedBuffer = typedBuffer.concat(new Integer(e.getKeyCode()
            - KeyEvent.VK_NUMPAD0).toString());
      }
      // Releasing Alt turns the collected digits into a character; CharCodeAction also clears the
      // buffer when there are no digits.
      if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ALT) {
        action = new CharCodeAction(this, "special char");
      }

      if (action == null) {
        // An unbound typed character without Ctrl or Alt is inserted by the current key handler.
        if (e.getID() == KeyEvent.KEY_TYPED
            && !((e.isControlDown()) || (e.isAltDown()))) {
          action = new KeyInsertAction(this, "insert", e);
        }
      }

      if (action != null) {
        // we found some action: execute
        try {
          // Actions carrying an ACTIONID and enabled (or with no enabled value) go through the
          // controller's dispatcher; others are called directly with the command name "internal
          // command".
          if (action.getValue("ACTIONID") != null
              && (((action.getValue("enabled") == null) || ((action.getValue("enabled") != null) && (((Boolean) action.getValue("enabled")).booleanValue()))))) {

            outer.controller.getActionDispatcher().doAction((String) action.getValue("ACTIONID"),
                new ActionEvent(e.getSource(), e.getID(), (String) action.getValue("ACTIONID"), e.getWhen(), e.getModifiers()));
          }
          else {
            action.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "internal command", e.getWhen(), e.getModifiers()));
          }
        }
        catch (Exception exc) {
          // A failing action is printed and the key still counts as handled.
          exc.printStackTrace();
        }
        // Marks the key as handled so the matching typed event is skipped.
        outer.dragging = true;
      }
    }

    /**
     * Most of the rest is keybindings and actions.
     */
    private void registerKeyBindings() {

      // Binds each key stroke to an Integer id (0 to 33) and each id to an action. Shift variants
      // pass select = true, which extends the selection; Ctrl variants pass word = true, moving by
      // word or to the document start or end.
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new Integer(0), true);
      outer.controller.bindAction(new Integer(0), new RefreshAction(this, "refresh"));

      // Plain arrows move the caret and collapse any selection.
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), new Integer(1), true);
      outer.controller.bindAction(new Integer(1), new CaretMoveAction(this, "left", KeyEvent.VK_LEFT, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), new Integer(2), true);
      outer.controller.bindAction(new Integer(2), new CaretMoveAction(this, "left word", KeyEvent.VK_LEFT, false, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), new Integer(3), true);
      outer.controller.bindAction(new Integer(3), new CaretMoveAction(this, "left select", KeyEvent.VK_LEFT, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new Integer(4), true);
      outer.controller.bindAction(new Integer(4), new CaretMoveAction(this, "left word select", KeyEvent.VK_LEFT, true, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), new Integer(5), true);
      outer.controller.bindAction(new Integer(5), new CaretMoveAction(this, "right", KeyEvent.VK_RIGHT, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), new Integer(6), true);
      outer.controller.bindAction(new Integer(6), new CaretMoveAction(this, "right word", KeyEvent.VK_RIGHT, false, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), new Integer(7), true);
      outer.controller.bindAction(new Integer(7), new CaretMoveAction(this, "right select", KeyEvent.VK_RIGHT, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new Integer(8), true);
      outer.controller.bindAction(new Integer(8), new CaretMoveAction(this, "right word select", KeyEvent.VK_RIGHT, true, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), new Integer(9), true);
      outer.controller.bindAction(new Integer(9), new CaretMoveAction(this, "up", KeyEvent.VK_UP, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK), new Integer(10), true);
      outer.controller.bindAction(new Integer(10), new CaretMoveAction(this, "up select", KeyEvent.VK_UP, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), new Integer(11), true);
      outer.controller.bindAction(new Integer(11), new CaretMoveAction(this, "down", KeyEvent.VK_DOWN, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK), new Integer(12), true);
      outer.controller.bindAction(new Integer(12), new CaretMoveAction(this, "down select", KeyEvent.VK_DOWN, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), new Integer(13), true);
      outer.controller.bindAction(new Integer(13), new CaretMoveAction(this, "page up", KeyEvent.VK_PAGE_UP, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_MASK), new Integer(14), true);
      outer.controller.bindAction(new Integer(14), new CaretMoveAction(this, "page up select", KeyEvent.VK_PAGE_UP, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), new Integer(15), true);
      outer.controller.bindAction(new Integer(15), new CaretMoveAction(this, "page down", KeyEvent.VK_PAGE_DOWN, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_MASK), new Integer(16), true);
      outer.controller.bindAction(new Integer(16), new CaretMoveAction(this, "page down select", KeyEvent.VK_PAGE_DOWN, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), new Integer(17), true);
      outer.controller.bindAction(new Integer(17), new CaretMoveAction(this, "home", KeyEvent.VK_HOME, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK), new Integer(18), true);
      outer.controller.bindAction(new Integer(18), new CaretMoveAction(this, "home top", KeyEvent.VK_HOME, false, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK), new Integer(19), true);
      outer.controller.bindAction(new Integer(19), new CaretMoveAction(this, "home select", KeyEvent.VK_HOME, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new Integer(20), true);
      outer.controller.bindAction(new Integer(20), new CaretMoveAction(this, "home top select", KeyEvent.VK_HOME, true, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), new Integer(21), true);
      outer.controller.bindAction(new Integer(21), new CaretMoveAction(this, "end", KeyEvent.VK_END, false, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_MASK), new Integer(22), true);
      outer.controller.bindAction(new Integer(22), new CaretMoveAction(this, "end bottom", KeyEvent.VK_END, false, true));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK), new Integer(23), true);
      outer.controller.bindAction(new Integer(23), new CaretMoveAction(this, "end select", KeyEvent.VK_END, true, false));

      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new Integer(24), true);
      outer.controller.bindAction(new Integer(24), new CaretMoveAction(this, "end bottom select", KeyEvent.VK_END, true, true));

      // Delete and Backspace both go through applyLineEdit, which records an undo command and
      // calls handleEditKey.
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new Integer(25), true);
      outer.controller.bindAction(new Integer(25), new DeleteAction(this, "delete", KeyEvent.VK_DELETE));

      // Backspace and Shift+Backspace share id 26 and so the same DeleteAction.
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), new Integer(26), true);
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK), new Integer(26), true);
      outer.controller.bindAction(new Integer(26), new DeleteAction(this, "back space", KeyEvent.VK_BACK_SPACE));

      // Insert switches between the insert and overwrite key handlers.
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), new Integer(27), true);
      outer.controller.bindAction(new Integer(27), new InsertModeAction(this, "insert mode"));

      // Tab and Shift+Tab share id 28: spaces outside tables, next cell inside one.
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), new Integer(28), true);
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), new Integer(28), true);
      outer.controller.bindAction(new Integer(28), new TabAction(this, "tab"));

      // debug actions
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK | InputEvent.ALT_MASK), new Integer(29), true);
      // Debug dumps to the console: Ctrl+Alt+P, Shift+Alt+P and Ctrl+Shift+Alt+P choose modes 1, 2
      // and 3 of PrintAction.
      outer.controller.bindAction(new Integer(29), new PrintAction(this, "print dom only", 1));
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK), new Integer(30), true);
      outer.controller.bindAction(new Integer(30), new PrintAction(this, "print dom and paragraph", 2));
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK | InputEvent.ALT_MASK), new Integer(31), true);
      outer.controller.bindAction(new Integer(31), new PrintAction(this, "print dom and character", 3));

      // Ctrl+Shift+Space inserts a non-breaking space (U+00A0); Ctrl+Minus inserts a soft hyphen
      // (U+00AD).
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK), new Integer(32), true);
      outer.controller.bindAction(new Integer(32), new NbspAction(this, "insert nbsp"));
      outer.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK), new Integer(33), true);
      outer.controller.bindAction(new Integer(33), new ShyAction(this, "insert shy"));
    }

    /**
     * Process backspace and del keys.
     *
     * @param keyEvent indicates which key was hit: backspace or del
     */
    protected void applyLineEdit(int keyEvent) {
      // The command is built before the edit so that it can hold the text being removed. Backspace
      // without a selection covers the character before the caret, Delete without a selection the
      // character at the caret, and a selection covers the whole range.
      EditCommands.LineCommand cmd
          = null;

      if (!outer.caretSource.hasSelection()) {
        if (keyEvent == KeyEvent.VK_BACK_SPACE) {
          // Backspace at offset 0 records nothing.
          if (outer.caretSource.getAnchor() > 0) {
            cmd = (EditCommands.LineCommand) EditCommands.create(4, 1,
                outer.controller, outer.caretSource.getSelectionStart() - 1, 1, null);
          }
        }
        else {
          // Delete records nothing at the last position, length - 1.
          if (outer.caretSource.getAnchor() < outer.controller.getDocument().getLength() - 1) {
            cmd = (EditCommands.LineCommand) EditCommands.create(4, 2,
                outer.controller, outer.caretSource.getSelectionStart(), 1, null);
          }
        }
      }
      else {
        cmd = (EditCommands.LineCommand) EditCommands.create(4, 2,
            outer.controller, outer.caretSource.getSelectionStart(), outer.caretSource.getSelectionLength(), null);
      }

      // cmd stays null when there was nothing to delete; then handleEditKey is not called either.
      if (null != cmd) {
        // The command is pushed before the deletion runs.
        outer.controller.getUndoManager().push(cmd);
        // after handleEditKey there may be new undo items, so the command
        // is moved to the top again
        if ((outer.handleEditKey(keyEvent))
            && (cmd != outer.controller.getUndoManager().peek())) {
          // When the deletion succeeded but pushed other undo entries above cmd, the top entry is
          // popped and cmd pushed again so cmd ends on top.
          outer.controller.getUndoManager().pop();
          outer.controller.getUndoManager().push(cmd);
        }
        // Clears the command's temporary data once the edit is done.
        cmd.setData((Object) null);
      }
    }

    /**
     * Caret movements. No backspace and del events pass over this.
     */
    protected void moveCaretSafe(int keyEvent, boolean fromAnchor, boolean hierarchical) {
      // new caret position will be put there
      int pos = caret;
      // View before any scrolling caused by this move, used to decide whether the whole view must
      // be repainted.
      Rectangle oldRect = new Rectangle(outer.viewRect);
      // Set for page, up and down moves; its x becomes the remembered column at the end.
      Point p = null;
      // Each case computes the target offset pos; End handles its own repaint and returns, and
      // unknown keys return at once.
      switch (keyEvent) {
        case KeyEvent.VK_PAGE_UP: {
          // Line range [start, end) of the current caret position, used to detect a page move that
          // stayed on the same line.
          int[] lines = outer.layoutEngine.getLineRange(pos);
          p = outer.toViewPoint(outer.caretView.getLocation());
          // Page moves aim at the remembered column and one view height above the caret.
          p.x = leftColor;
          p.y -= outer.viewRect.height;
          pos = outer.layoutEngine.getNearestPosition(p, outer.document);
          // If the nearest position is still on the caret's line (e.g. at the top of the
          // document), it steps one line up instead, or stays put when there is no line above.
          if (pos >= lines[0] && pos < lines[1]) {
            p.y = outer.layoutEngine.getCaretRect(pos).y;
            p.x = leftColor;
            pos = outer.layoutEngine.getPositionAbove(p);
            if (pos == -1) {
              pos = caret;
            }
          }
          // Outside text mode the target is moved back before objects, and forward when that
          // reaches the document start.
          if (!outer.layoutEngine.isTextMode()) {
            pos = skipObjects(pos, false);
            if (pos == outer.document.getStart()) {
              pos = skipObjects(pos, true);
            }
          }
          break;
        }
        // Same as page up, one view height below; if the nearest position equals the caret, it
        // steps one line down instead.
        case KeyEvent.VK_PAGE_DOWN:
          p = outer.toViewPoint(outer.caretView.getLocation());
          p.x = leftColor;
          p.y += outer.viewRect.height;
          pos = outer.layoutEngine.getNearestPosition(p, outer.document);
          if (pos == caret) {
            p.y = outer.layoutEngine.getCaretRect(pos).y;
            p.x = leftColor;
            pos = outer.layoutEngine.getPositionBelow(p);
            if (pos == -1) {
              pos = caret;
            }
          }
          if (!outer.layoutEngine.isTextMode()) {
            pos = skipObjects(pos, false);
            if (pos == outer.document.getStart()) {
              pos = skipObjects(pos, true);
            }
          }
          break;
        case KeyEvent.VK_END:
          // Plain End goes to the end of the visual line containing the caret.
          if (!hierarchical) {
            int[] lines = outer.layoutEngine.getLineRangeAt(outer.toViewPoint(outer.caretView.getLocation()));
            // Outside text mode the line end is moved back before trailing objects, or forward
            // past them at the document start.
            if (!outer.layoutEngine.isTextMode()) {
              lines[1] = skipObjects(lines[1], false);
              if (lines[1] == outer.document.getStart()) {
                // move out of object
                lines[1] = skipObjects(lines[1], true);
              }
            }
            Rectangle newRect;
            // A line that does not end in a line break puts the caret after its last character,
            // using that character's rectangle shifted by its width; the document-end marker uses
            // its own rectangle.
            if (outer.document.charAt(lines[1] - 1) != '\n'
                && outer.document.charAt(lines[1] - 1) != '\r') {
              if (outer.document.getCharType(lines[1])
                  == CharType.DOCUMENT_END) {
                newRect = new Rectangle(outer.layoutEngine.getCaretRect(lines[1]));
              }
              else {
                newRect = new Rectangle(outer.layoutEngine.getCaretRect(lines[1] - 1));
                newRect.translate(newRect.width, 0);
                newRect.width = 0;
              }
            }
            else {
              // A line ending in '\n' or '\r' puts the caret before the break, so End does not
              // jump onto the next line.
              newRect = new Rectangle(outer.layoutEngine.getCaretRect(lines[1] - 1));
              // step back before the line break
              lines[1]--;
            }
            int end = lines[1];
            // The remembered column is the new caret x.
            leftColor = newRect.x;

            if (end != caret) {
              outer.caretView.hide();
              outer.caretView.place(outer.toLocalRect(newRect),
                  false, false);

              // Shift+End extends the selection by inverting only the range between the old caret
              // and the line end.
              if (fromAnchor) {
                paintRange(caret, end);
                outer.canvas.paint(outer.canvas.getGraphics());
                caret = end;
              }
              else {
                // Plain End removes any highlight with a second XOR paint and collapses both ends
                // at the line end.
                if (outer.selection.hasSelection()) {
                  paintRange(getSelectionStart(), getSelectionEnd());
                  outer.canvas.paint(outer.canvas.getGraphics());
                }
                caret = end;
                anchor = end;
              }
              outer.caretView.show();
            }
            else if (outer.selection.hasSelection()
                && !fromAnchor) {
              paintRange(anchor, caret);
              outer.canvas.paint(outer.canvas.getGraphics());
              caret = end;
              anchor = end;
            }
            // End has done its own painting, so the shared code below is skipped.
            return;
          }
          // Ctrl+End goes to the last caret position of the document.
          if (hierarchical) {
            pos = outer.document.getEnd() - 1;
          }
          break;
        case KeyEvent.VK_HOME:
          // Home goes to the start of the visual line, Ctrl+Home to the document start; objects
          // are then skipped as for the other keys.
          if (!hierarchical) {
            pos = outer.layoutEngine.getLineRangeAt(outer.toViewPoint(outer.caretView.getLocation()))[0];
          }
          else if (hierarchical) {
            pos = outer.document.getStart();
          }
          if (!outer.layoutEngine.isTextMode()) {
            pos = skipObjects(pos, false);
            if (pos == outer.document.getStart()) {
              // move out of object
              pos = skipObjects(pos, true);
            }
          }
          break;
        case KeyEvent.VK_LEFT:
          // Left with a selection and no Shift just collapses to the selection start.
          if (hasSelection()
              && !fromAnchor) {
            pos = (caret < anchor) ? caret : anchor;
            break;
          }
          if (hierarchical) {
            // Ctrl+Left goes to the start of the word boundary range returned for the current
            // position.
            pos = LineRanges.wordBoundary(
                outer.controller, pos, false)[0];
          }
          else {
            pos--;
          }

          // Never moves before the document start.
          if (pos <= outer.document.getStart()) {
            pos = outer.document.getStart();
          }
          if (!outer.layoutEngine.isTextMode()) {
            pos = skipObjects(pos, false);
            if (pos == outer.document.getStart()) {
              // move out of object
              pos = skipObjects(pos, true);
            }
          }
          break;
        case KeyEvent.VK_UP:
          if (hasSelection()
              && !fromAnchor) {
            pos = (caret < anchor) ? caret : anchor;
            break;
          }
          // Up keeps the caret's x by asking for the position above the caret view's location; -1
          // means the first line, and nothing happens.
          p = outer.toViewPoint(outer.caretView.getLocation());
          pos = outer.layoutEngine.getPositionAbove(p);
          if (pos == -1) {
            return;
          }
          // The document end itself is not a caret position, so it steps back one.
          if (pos == outer.document.getEnd()) {
            pos--;
          }
          if (!outer.layoutEngine.isTextMode()) {
            int old = pos;
            pos = skipObjects(pos, false);
            if (pos == outer.document.getStart()) {
              // move out of object
              pos = skipObjects(pos, true);
            }
            // If the raw target was the last character of its paragraph and skipping moved it
            // back, one is added so the caret stays at that line's end.
            if (outer.document.getParagraph(old).getEnd() - 1
                == old
                && pos < old) {
              // go to end of line with a new line
              pos++;
            }
          }
          break;
        case KeyEvent.VK_RIGHT:
          // Right with a selection and no Shift collapses to the selection end.
          if (hasSelection()
              && !fromAnchor) {
            pos = (caret > anchor) ? caret : anchor;
            break;
          }
          // Outside text mode the caret first moves past an object, non-stop action or floating
          // image at its position.
          if (!outer.layoutEngine.isTextMode()) {
            BaseElement el = outer.document.getElement(pos);
            CharType charType = el.getCharType();
            if (charType == CharType.OBJECT
                || charType == CharType.ACTION
                && !((Action2) el).isCaretStop()
                || el instanceof ImageAttributes
                && ((ImageAttributes) el).isFloating()) {
              pos = skipObjects(pos, true);
            }
          }
          // Ctrl+Right goes to the end of the word boundary range, but not past getEnd() - 1, and
          // backs off over objects so the caret is not left after one.
          if (hierarchical) {
            int[] lines =
                LineRanges.wordBoundary(outer.controller, pos, true);
            int next;
            if (lines[1] < outer.document.getEnd()) {
              next = lines[1];
            }
            else {
              lines[1] = next = lines[1] - 1;
            }
            pos = next;
            // never set cursor behind an object
            BaseElement el = outer.document.getElement(pos);
            CharType charType = el.getCharType();
            if (charType == CharType.OBJECT
                || charType == CharType.ACTION
                && !((Action2) el).isCaretStop()
                || el instanceof ImageAttributes
                && ((ImageAttributes) el).isFloating()) {
              pos = skipObjects(pos, false);
            }
          }
          else {
            // Plain Right moves one character.
            pos++;
          }
          // Clamp to the last caret position; with more than one character in the document,
          // trailing objects are also stepped back over.
          if (pos >= outer.document.getEnd() - 1) {
            pos = outer.document.getEnd() - 1;
            if (outer.document.getLength() != 1
                && !outer.layoutEngine.isTextMode()) {
              pos = skipObjects(pos, false);
            }
          }
          break;
        // Down mirrors Up. If the position below the caret view equals the caret, it retries from
        // the top of the caret's own rectangle, since the view point may lie between lines.
        case KeyEvent.VK_DOWN: {
          // move down, aim to keep x constant
          if (hasSelection()
              && !fromAnchor) {
            pos = (caret > anchor) ? caret : anchor;
            break;
          }
          int start = pos;
          p = outer.toViewPoint(outer.caretView.getLocation());
          pos = outer.layoutEngine.getPositionBelow(p);
          if (pos == caret) {
            p.y = outer.layoutEngine.getCaretRect(pos).y;
            pos = outer.layoutEngine.getPositionBelow(p);
          }
          if (pos == -1) {
            return;
          }
          if (pos == outer.document.getEnd()) {
            pos--;
          }
          if (!outer.layoutEngine.isTextMode()) {
            int old = pos;
            pos = skipObjects(pos, false);
            // If skipping objects lands on the start or back on the starting offset, it moves
            // forward past the objects instead.
            if (pos == outer.document.getStart()
                || pos == start) {
              // move out of object
              pos = skipObjects(pos, true);
            }
            if (outer.document.getParagraph(old).getEnd() - 1
                == old
                && pos < old) {
              // go to end of line with a new line
              pos++;
            }
          }
          break;
        }
        default:
          return;
      }
      // if caret has moved, draw change
      if (pos != caret) {

        // delete caret in old position
        outer.caretView.hide();

        // Shift moves: the caret end moves to pos and only the range between the old and new caret
        // is inverted.
        if (fromAnchor) {
          // Old caret, restored for a moment if the view scrolled so that updateView redraws the
          // existing highlight rather than the new one.
          int oldA = caret;
          int start = caret < pos ? caret : pos;
          int end = caret < pos ? pos : caret;
          // With no selection, moveCaretTo would move both ends, so the anchor is put back to the
          // old position afterwards.
          if (anchor == caret) {
            // no selection, but now there is
            int oldCaret = anchor;
            moveCaretTo(pos, false);
            anchor = oldCaret;
          }
          else {
            // just extend
            moveCaretTo(pos, false);
          }

          // if the view is changed, draw it one time
          if (!oldRect.equals(outer.viewRect)) {
            caret = oldA;
            // A scrolled view is repainted once with the old selection before the change is
            // inverted.
            outer.updateView(oldRect, null, false, true, false);
          }
          // redraw selection range
          paintRange(start, end);
          // Copies the offscreen image with the inverted change to the canvas.
          outer.canvas.paint(outer.canvas.getGraphics());
          caret = pos;
        }
        else {
          // Plain moves with no selection simply move the caret, repainting the whole view if it
          // scrolled.
          if (!outer.selection.hasSelection()) {
            moveCaretTo(pos, false);
            // if the view is changed, draw it one time
            if (!oldRect.equals(outer.viewRect)) {
              outer.updateView(oldRect, null, false, true, true);
            }
          }
        }
        // Display listeners are told after each caret move.
        outer.notifyDisplayChanged();
      }

      // remove the selection when moving without select
      if (outer.selection.hasSelection() && !fromAnchor) {
        // A plain move with a selection: moveCaretTo moves the caret end only, then both ends are
        // restored so the old range can be XOR-painted off, and finally both collapse at pos.
        int ancor = anchor;
        int care = caret;
        moveCaretTo(pos, false);
        anchor = ancor;
        caret = care;

        if (!oldRect.equals(outer.viewRect)) {
          outer.updateView(oldRect, null, false, true, true);
        }
        paintRange(ancor < care ? ancor : care, ancor < care ? care : ancor);
        outer.canvas.paint(outer.canvas.getGraphics());

        caret = pos;
        anchor = pos;
        outer.notifyDisplayChanged();
      }

      // Page, up and down moves remember the x they aimed at as the column for the next page move.
      if (p != null) {
        leftColor = p.x;
      }

      // The caret was hidden in the move paths; it is always shown again here.
      outer.caretView.show();
    }

    // returns the nearest position that is not inside an object
    public int skipObjects(int pos, boolean forward) {
      // Moves pos to the nearest allowed caret position. Forward returns the first offset at or
      // after pos whose element is not an object, a non-stop action or a floating image, or
      // getEnd() if there is none. Backward moves back while the element before pos is such a stop
      // and returns the first pos whose preceding element is not, or the start. With objects at 5
      // and 6 and text at 4 and 7: forward from 5 gives 7, backward from 7 gives 5.
      BaseElement el = null;
      CharType charType = null;
      if (forward) {
        while (pos < outer.document.getEnd()) {
          el = outer.document.getElement(pos);
          charType = el.getCharType();
          if (charType != CharType.OBJECT
              && (charType != CharType.ACTION
              || charType == CharType.ACTION
              && ((Action2) el).isCaretStop())
              && (!(el instanceof ImageAttributes)
              || !((ImageAttributes) el).isFloating())) {
            return pos;
          }
          pos++;
        }
      }
      else {
        while (pos > outer.document.getStart()) {
          el = outer.document.getElement(pos - 1);
          charType = el.getCharType();
          if (charType != CharType.OBJECT
              && (charType != CharType.ACTION
              || charType == CharType.ACTION
              && ((Action2) el).isCaretStop())
              && (!(el instanceof ImageAttributes)
              || !((ImageAttributes) el).isFloating())) {
            break;
          }
          pos--;
        }
      }
      // The forward loop returns early; reaching this line from it means no allowed position was
      // found and pos equals getEnd().
      return pos;
    }

    /**
     * Listeners are called in order on the calling thread, over the current list.
     */
    protected void firePositionChanged(EditorEvent positionEvent) {
      if (positionListeners != null) {
        Vector targets;
        targets = positionListeners;

        int size = targets.size();
        for (int i = 0; i < size; i++) {
          PositionListener target = (PositionListener) targets.elementAt(i);
          target.positionChanged(positionEvent);
        }
      }
    }

    /**
     * The event carries the offset passed in and the document's current state.
     */
    protected EditorEvent createEvent(int caret) {
      return new EditorEvent(this, caret, outer.document.getState());
    }

    /**
     * With alsoAnchor the model becomes anchor = from, caret = to. The range is always
     * XOR-painted, so the caller must first remove any other highlight, or the two will overlap
     * and cancel.
     */
    public void select(int from, int to, boolean alsoAnchor) {
      if (alsoAnchor) {
        anchor = from;
        caret = to;
      }
      // repaint selection range
      paintRange(from, to);
    }

    /**
     * A normal call, which the evaluation thread is not allowed to make.
     */
    public void paintRange(int from, int to) {
      paintRangeWith(from, to, 0);
    }

    /**
     * Inverts the selection between two positions on the offscreen image.
     *
     * @param from  position 1
     * @param to    position 2
     * @param hijak 1 when called from the evaluation thread
     */
    public void paintRangeWith(int from, int to, int hijak) {
      // Inverts from..to on the offscreen image line by line. Needs from < to; otherwise nothing
      // is painted. Because XOR with white inverts the pixels, a second call on the same range
      // restores them.
      if (outer.offscreenImage == null) {
        return;
      }
      // don't paint if thread to draw evaluation info is active
      if (Thread.currentThread().getName().equalsIgnoreCase("evalThread") && hijak != 1) {
        // Calls from the evaluation thread paint only with hijak 1, which updateView passes for
        // its own redraws.
        return;
      }

      Graphics g = outer.offscreenImage.getGraphics();

      // reset the evaluation thread to avoid drawing problems
      if (outer.evaluationMode && hijak != 1) {
        // Any other selection paint counts as activity: the watermark wait restarts, and if the
        // watermark was on the offscreen image the backup is drawn back first.
        if (outer.evalThread != null) {
          outer.evalThread.resetCounter();
        }

        if (outer.watermarkDrawn) {
          g.drawImage(outer.backupImage, 0, 0, null);
          outer.watermarkDrawn = false;
        }
      }

      Rectangle selRect = null;
      Rectangle startRect = null;
      Rectangle endRect = null;
      int[] lines;
      // toLocalRect adds the left margin, but the offscreen image has no margin, so it is
      // subtracted again here.
      int margin = -outer.margins.left;
      // The line rectangle is in layout coordinates; subtracting the view top turns it into
      // offscreen coordinates.
      int yAdd = -outer.viewRect.y;

      // XOR mode with black draws as an inversion, which is what makes the paint reversible.
      g.setXORMode(Color.white);
      g.setColor(Color.black);
      int ind = from;
      if (to > ind) {
        // lines is the [start, end) range of the visual line containing ind.
        lines = outer.layoutEngine.getLineRange(ind);
        // Full-line part: while the range reaches the end of ind's line, the highlight runs from
        // ind's character to the end of that line's last character.
        while (to >= lines[1]) {
          selRect = outer.layoutEngine.getLineRect(ind);
          startRect = outer.toLocalRect(outer.layoutEngine.getCharBounds(ind, outer.document));
          endRect = outer.toLocalRect(outer.layoutEngine.getCharBounds(lines[1] - 1, outer.document));
          g.fillRect(margin + startRect.x, yAdd + selRect.y, endRect.x
              + endRect.width - startRect.x, selRect.height);
          // Moves ind to the next line and stops if the range ends exactly there or within that
          // line.
          ind = lines[1];
          lines = outer.layoutEngine.getLineRange(ind);
          if (ind == to) {
            break;
          }
          if (to < lines[1]) {
            break;
          }
        }
        if (ind < to) {
          selRect = outer.layoutEngine.getLineRect(ind);
          startRect = outer.toLocalRect(outer.layoutEngine.getCaretRect(ind));
          endRect = outer.toLocalRect(outer.layoutEngine.getCaretRect(to));
          g.fillRect(margin + startRect.x, yAdd + selRect.y,
              endRect.x - startRect.x, selRect.height);
        }
      }
      g.dispose();
    }

    public void selectAll() {
      // Keeps the caret so that, after the old highlight is cleared, both ends collapse at it and
      // placeCaret below moves both to the start.
      int old = caret;
      if (hasSelection()) {
        // remove the old selection
        paintRange(getSelectionStart(), getSelectionEnd());
        caret = old;
        anchor = old;
      }
      // Highlights the whole document except the final position getEnd() - 1.
      paintRange(outer.document.getStart(),
          outer.document.getEnd() - 1);
      outer.caretView.hide();
      // No selection at this point, so placeCaret moves both ends to the start without scrolling.
      placeCaret(outer.document.getStart(), false, false);
      outer.canvas.paint(outer.canvas.getGraphics());
      outer.caretView.show();
      // Ends with anchor at the start and caret at getEnd() - 1, matching the painted range.
      caret = outer.document.getEnd() - 1;
    }

    /**
     * Ctrl+Minus: calls replaceWithChar at the anchor with length 1 and a soft hyphen (U+00AD).
     */
    static class ShyAction extends AbstractAction {
      private final SelectionController controller;

      ShyAction(SelectionController selectionController2, String s) {
        super(s);
        controller = selectionController2;
      }

      public void actionPerformed(ActionEvent e) {
        controller.outer.controller.getDocumentEditor().replaceWithChar(
            controller.outer.caretSource.getAnchor(),
            1, '\u00ad');
      }
    }

    /**
     * Ctrl+Shift+Space: the same call with a non-breaking space (U+00A0).
     */
    static class NbspAction extends AbstractAction {
      private final SelectionController controller;

      NbspAction(SelectionController selectionController2, String s) {
        super(s);
        controller = selectionController2;
      }

      public void actionPerformed(ActionEvent e) {
        controller.outer.controller.getDocumentEditor().replaceWithChar(
            controller.outer.caretSource.getAnchor(),
            1, '\u00a0');
      }
    }

    /**
     * Debug actions that dump the document to the console; mode 1 prints the DOM, 2 the paragraphs
     * and 3 the characters, and other values do nothing.
     */
    static class PrintAction extends AbstractAction {
      int mode;
      private final SelectionController controller;

      PrintAction(SelectionController selectionController, String s, int mode) {
        super(s);
        controller = selectionController;
        this.mode = mode;
      }

      public void actionPerformed(ActionEvent e) {
        switch (mode) {
          case 1:
            ((JwDocument) controller.outer.controller.getDocument()).printDom();
            break;
          case 2:
            JwDocument.Debug.printParagraphs((JwDocument) controller.outer.controller.getDocument());
            break;
          case 3:
            JwDocument.Debug.printCharacters((JwDocument) controller.outer.controller.getDocument());
            break;
          default:
            break;
        }
      }
    }

    /**
     * Inserts the character whose code was typed on the numpad while ALT was held.
     */
    static class CharCodeAction extends AbstractAction {
      /**
       * Runs on Alt release: the collected keypad digits become one character that replaces the
       * selection.
       */
      private final SelectionController controller;

      CharCodeAction(SelectionController selectionController2, String actionName) {
        super(actionName);
        controller = selectionController2;
      }

      public void actionPerformed(ActionEvent e) {
        // Only codes typed with a leading zero are used, e.g. "0233"; other digit strings are
        // dropped.
        if (!controller.typedBuffer.equals("")
            && controller.typedBuffer.charAt(0) == '0') {
          try {
            // The code is taken modulo 256, so "0321" gives 321 % 256 = 65.
            int charCode = new Integer(
                controller.typedBuffer).intValue() % 256;
            // Control codes below 32 and code 127 insert nothing.
            if (charCode >= 32 && charCode != 127) {
              // CharCodes.fromCode maps the code to the character inserted; with no selection the
              // length is 0.
              controller.outer.controller.getDocumentEditor()
                  .replaceWithChar(controller.outer.selection.getSelectionStart(),
                      controller.outer.selection.getSelectionLength(),
                      CharCodes.fromCode(charCode).charValue());
            }
          }
          catch (Exception exc) {
            exc.printStackTrace();
          }
        }
        // Cleared in every case, so the next Alt sequence starts empty.
        controller.typedBuffer = "";
      }
    }

    /**
     * Passes a typed key to the current key handler.
     */
    static class KeyInsertAction extends AbstractAction {
      /**
       * The typed event captured when the action was created; actionPerformed ignores its own
       * ActionEvent and uses this one.
       */
      KeyEvent keyEvent;
      private final SelectionController controller;

      KeyInsertAction(SelectionController selectionController2, String insert, KeyEvent key) {
        super(insert);
        controller = selectionController2;
        keyEvent = key;
      }

      public void actionPerformed(ActionEvent e) {
        // keyHandlerIndex 0 selects EnterHandler (insert) and 1 selects TypingHandler (overwrite),
        // following the keyHandlers array order.
        controller.outer.keyHandlers[controller.outer.keyHandlerIndex].handleKey(keyEvent);
      }
    }

    /**
     * TAB: inserts spaces, or moves to the next table cell.
     */
    static class TabAction extends AbstractAction {
      /**
       * Outside a table Tab inserts four spaces as one undoable edit; inside a table it moves the
       * caret to the cell's next position.
       */
      private final SelectionController controller;

      TabAction(SelectionController selectionController2, String tab) {
        super(tab);
        controller = selectionController2;
      }

      public void actionPerformed(ActionEvent e) {
        // A selection whose range is not editable makes Tab do nothing.
        if ((controller.outer.caretSource.hasSelection())
            && (!controller.outer.controller.getDocument().isEditable(controller.outer.caretSource.getSelectionStart(),
            controller.outer.caretSource.getSelectionStart()
                + controller.outer.caretSource.getSelectionLength()))) {
          return;
        }

        HtmlTable table = controller.outer.controller.getDocument().getTable(controller.outer.caretSource.getSelectionStart());
        if (table == null) {
          // Four spaces stand for one tab.
          char[] tab = {' ', ' ', ' ', ' '};

          // post command object with original data
          EditCommand sCmd = EditCommands.create(2, 1, controller.outer.controller,
              controller.outer.caretSource.getSelectionStart(),
              tab.length, new String(tab));
          // A selection is collapsed to its start, and its highlight is XOR-painted away before
          // the insertion.
          if (controller.outer.caretSource.hasSelection()) {
            // remove selection
            controller.outer.caretSource.paintRange(controller.outer.caretSource.getSelectionStart(),
                controller.outer.caretSource.getSelectionEnd());
            controller.outer.caretSource.setPosition(controller.outer.caretSource.getSelectionStart());
          }

          int offset = controller.outer.caretSource.getAnchor();
          // The insert target node is normally the element at the caret.
          DomNode el = controller.outer.controller.getDocument().getElement(offset).getNode();
          // At the last position, the paragraph's own node is used if the caret is at the
          // paragraph start, otherwise the node of the character before; a text node is replaced
          // by its parent.
          if (controller.outer.caretSource.getAnchor() == controller.outer.controller.getDocument().getEnd() - 1) {
            int previous = offset - 1;
            if (controller.outer.caretSource.getAnchor()
                == controller.outer.controller.getDocument().getParagraph(controller.outer.caretSource.getAnchor()).getStart()) {
              // at a paragraph boundary
              el = controller.outer.controller.getDocument().getParagraph(controller.outer.caretSource.getAnchor()).getNode();
            }
            else {
              el = controller.outer.controller.getDocument().getElement(previous).getNode();
            }
          }
          if (((DomElement) el).isText()) {
            el = el.getParent();
          }
          // insertChars returns null when the document refuses the insertion.
          Edit edit = controller.outer.controller.getDocument().insertChars(controller.outer.caretSource.getAnchor(),
              tab, el);

          // clear the intermediate data, since the cmd can be reused later
          sCmd.setData((Object) null);

          if (edit != null) {
            // A successful insert replaces the top undo entry with sCmd, so one Tab is one undo
            // step.
            controller.outer.controller.getUndoManager().pop();
            controller.outer.controller.getUndoManager().push(sCmd);
          }
          // Lays out first, without painting, so the caret rectangle of the new position exists
          // when the caret is moved.
          controller.outer.controller.getView().updateDocumentView(edit, true, false, false);
          // The caret view is frozen while it moves and shown again after the repaint.
          Caret2 bc =
              controller.outer.getCaretView();
          if (bc != null) {
            bc.setFrozen(true);
          }

          // The caret moves past the four inserted spaces.
          controller.outer.caretSource.moveCaretTo(controller.outer.caretSource.getAnchor() + tab.length, true);
          // Second pass: paint the laid-out edit and copy it to the canvas.
          controller.outer.controller.getView().updateDocumentView(edit, false, true, true);
          if (bc != null) {
            bc.show();
          }
          // Marks the key as handled so the typed tab character that follows is ignored.
          controller.outer.dragging = true;
          return;
        }

        // inside a table
        if (controller.outer.caretSource.hasSelection()) {
          // Inside a table a selection is collapsed without inserting anything.
          controller.outer.caretSource.setPosition(controller.outer.caretSource.getSelectionStart());
        }

        // The cell under the selection start decides where the caret goes.
        HtmlTable.TableCell cell = table.getCell(controller.outer.caretSource.getSelectionStart());
        // goto "next" cursor pos
        int nextPos = cell.getNextPosition();
        Caret2 ec =
            controller.outer.getCaretView();
        if (ec != null) {
          ec.setFrozen(true);
        }
        controller.outer.caretSource.moveCaretTo(nextPos, false);
        controller.outer.controller.getView().updateDocumentView(null, false, true, true);
        if (ec != null) {
          ec.show();
        }
        // The key counts as handled, as above.
        controller.outer.dragging = true;
      }
    }

    static class InsertModeAction extends AbstractAction {
      private final SelectionController controller;

      InsertModeAction(SelectionController selectionController2, String name) {
        super(name);
        controller = selectionController2;
      }

      public void actionPerformed(ActionEvent e) {
        // Toggles between 0 (insert) and 1 (overwrite).
        controller.outer.keyHandlerIndex = controller.outer.keyHandlerIndex == 0 ? 1 : 0;
        // Listeners learn the new mode: 1 for insert, 2 for overwrite.
        if (controller.outer.keyHandlerIndex == 0) {
          controller.outer.notifySelectionChanged(1);
        }
        else {
          controller.outer.notifySelectionChanged(2);
        }
      }
    }

    /**
     * Edit operation on the current position.
     */
    static class DeleteAction extends AbstractAction {
      /**
       * Key code, VK_DELETE or VK_BACK_SPACE, passed on to applyLineEdit.
       */
      int mode;
      private final SelectionController controller;

      DeleteAction(SelectionController selectionController2, String actionName, int mode) {
        super(actionName);
        controller = selectionController2;
        this.mode = mode;
      }

      /**
       * The event itself is not used.
       */
      public void actionPerformed(ActionEvent e) {
        controller.applyLineEdit(mode);
      }
    }

    static class CaretMoveAction extends AbstractAction {
      int keyCode;
      boolean select;
      boolean word;
      private final SelectionController controller;

      CaretMoveAction(SelectionController selectionController2, String mode, int keyCode, boolean select, boolean word) {
        super(mode);
        controller = selectionController2;
        this.keyCode = keyCode;
        this.select = select;
        this.word = word;
      }

      /**
       * select is Shift (extend the selection) and word is Ctrl (by word or to the document ends).
       */
      public void actionPerformed(ActionEvent e) {
        controller.moveCaretSafe(keyCode, select, word);
      }
    }

    static class RefreshAction extends AbstractAction {
      private final SelectionController controller;

      RefreshAction(SelectionController selectionController2, String refresh) {
        super(refresh);
        controller = selectionController2;
      }

      /**
       * Ctrl+Shift+R: refreshLayout(false) repaints without relayout.
       */
      public void actionPerformed(ActionEvent e) {
        controller.outer.controller.getView().refreshView();
      }
    }

  }

  /**
   * Canvas resize handler that also completes startup. Each resize makes sure an image loader
   * exists and marks the editor ready, then recomputes viewRect from the canvas size. When the
   * size changed, it reallocates the offscreen, margin and evaluation images and relays out the
   * document. It then repaints, relocates and shows the caret, and finally marks the controller
   * ready.
   */
  protected static class ResizeHandler extends ComponentAdapter {

    /**
     * Only the first repaint uses a PARAGRAPHS edit over the whole document; later ones repaint
     * without an edit.
     */
    boolean first;
    private final DocumentEditor outer;

    protected ResizeHandler(DocumentEditor parent) {
      this.outer = parent;
      first = true;
    }

    public void componentResized(ComponentEvent evt) {
      try {
        // The image loader is created on the first resize, with the controller's code base;
        // failures are printed and ignored.
        if (outer.controller.getImageLoader() == null) {
          outer.controller.setImageLoader(new ImageLoader(outer,
              outer.controller.getCodeBase()));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }

      // From here on updateView, the caret code and canvas.paint do their work.
      outer.ready = true;
      // No graphics means the canvas is not displayable yet, so the rest waits for a later resize.
      Graphics g = outer.canvas.getGraphics();
      if (g == null) {
        return;
      }
      g.dispose();

      // Copy used both to detect a size change and to decide whether the caret must move.
      Rectangle oldRect = new Rectangle(outer.viewRect);
      // Width: canvas width plus the preferred extent's width, minus both margins. A 600-pixel
      // canvas with no extent and no margins gives 600.
      if (outer.viewRect.width + outer.margins.left + outer.margins.right
          != outer.canvas.getSize().width + outer.preferredSize.width) {
        outer.viewRect.width = outer.canvas.getSize().width + outer.preferredSize.width
            - (outer.margins.left + outer.margins.right);
      }
      // Height: canvas height minus the configured inset at the top and bottom; 400 with an inset
      // of 5 gives 390.
      outer.viewRect.height = outer.canvas.getSize().height - 2 * outer.controller.getConfig().getInset();

      // Images and layout are rebuilt only when the view size really changed.
      if (!outer.viewRect.equals(oldRect)) {

        // realloc caret bounds
        if (outer.caretView != null)
          outer.caretView.setArea(outer.margins.left,
              0, (outer.viewRect.width + 2),
              outer.viewRect.height);

        // Whether images already existed: if not, the first layout below is a full INIT, otherwise
        // a RELAYOUT of all paragraphs.
        boolean oldState = (outer.offscreenImage != null);

        // Requests a garbage collection before the new full-size images are allocated; the JVM may
        // ignore it.
        System.gc();

        // The layout engine wraps text to the new view size.
        outer.layoutEngine.setViewSize(new Dimension(outer.viewRect.width, outer.viewRect.height));

        // A zero or negative size leaves no offscreen image, and canvas.paint then draws nothing.
        if ((outer.viewRect.width <= 0) || (outer.viewRect.height <= 0)) {
          outer.offscreenImage = null;
          return;
        }

        try {
          // The offscreen image covers only the view; margins are painted separately from
          // marginImage.
          outer.offscreenImage = outer.canvas.createImage(
              outer.viewRect.width, outer.viewRect.height);
          // The margin image is one strip filled with the document background, drawn by
          // canvas.paint on both sides.
          if (outer.margins.left > 0) {
            outer.marginImage = outer.canvas.createImage(outer.margins.left,
                outer.offscreenImage.getHeight(null));
            g = outer.marginImage.getGraphics();
            g.setColor(outer.document.getBackground());
            g.fillRect(0, 0, outer.margins.left, outer.offscreenImage.getHeight(null));
            g.dispose();
            g = null;
          }
          else {
            outer.marginImage = null;
          }
          // New evaluation images at the new size. The evaluation image starts as plain
          // background, and the watermark wait restarts.
          if (outer.evaluationMode) {
            // reset the evaluation thread because we have a new offscreenImage
            if (outer.evalThread != null) {
              outer.evalThread.resetCounter();
            }

            // create reinitialized backup and evaluation image
            int w = outer.offscreenImage.getWidth(null);
            int h = outer.offscreenImage.getHeight(null);

            outer.backupImage = outer.canvas.createImage(w, h);
            outer.evalImage = outer.canvas.createImage(w, h);

            g = outer.evalImage.getGraphics();
            g.setColor(outer.document.getBackground());
            g.fillRect(0, 0, w, h);
            g.dispose();
            g = null;
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        System.gc();

        // In printing mode the expired-editing message is painted instead of a layout.
        if (outer.printing) {
          outer.paintOffscreen();
          return;
        }

        try {
          // The layout after the first allocation starts from scratch; later ones relayout every
          // paragraph with the new width.
          if (!oldState) {
            outer.layoutEngine.layout(new Edit(Edit.INIT),
                outer.document);
          }
          else {
            outer.layoutEngine.layout
                (new Edit(outer.document.getStart(),
                    outer.document.getLength(),
                    outer.document.getParagraphs(outer.document.getStart(),
                        outer.document.getLength()),
                    Edit.RELAYOUT),
                    outer.document);
          }
        }
        catch (Exception e) {
        }
      }

      if (outer.printing) {
        return;
      }

      try {
        // Makes sure this repaint notifies display and block listeners.
        outer.repaintNeeded = true;
        // First resize: a PARAGRAPHS edit over the whole document, so block listeners receive
        // every paragraph once.
        if (first) {
          // first time, uncached - paint immediately
          outer.updateDocumentView(new Edit(0,
                  outer.document.getLength(),
                  outer.document.getParagraphs(0, outer.document.getLength()), Edit.PARAGRAPHS),
              false, true,
              outer.isZoomDefault());
          first = false;
        }
        else {
          // The canvas is copied synchronously only at the default zoom.
          outer.updateDocumentView(null, false, true, outer.isZoomDefault());
        }
      }
      catch (Exception e) {
      }

      // relocate caret
      if (outer.caretView != null
          && (outer.viewRect.x != oldRect.x
          || outer.viewRect.y != oldRect.y)) {
        // If the view origin moved, the caret view follows the anchor's new local rectangle.
        try {
          outer.caretView.moveTo(outer.toLocalRect(outer.layoutEngine.getCaretRect(outer.selection.getAnchor())),
              true);
        }
        catch (Exception e) {
        }
      }

      // Scrolls the anchor into view and redraws the caret; exceptions are ignored.
      try {
        outer.selection.ensureCaretVisible(true);
      }
      catch (Exception e) {
      }

      // The controller is marked ready under its own lock.
      synchronized (outer.controller) {
        outer.controller.setReady(true);
      }
    }
  }

  /**
   * Component the document is painted on. It copies the offscreen image and margins to the screen,
   * creates the caret lazily on first paint, maps key events onto the key bindings, activates
   * editing on mouse press, and provides drag-and-drop and accessibility for the editor.
   */
  protected static class EditorCanvas extends JComponent implements Accessible,
      FocusListener {
    /**
     * Set by setEditing. When false, only caret-move keys pass, and only while the editor's
     * editable flag is true.
     */
    boolean forwardAllKeys;
    private DragSource dragSource;
    private DragGestureListener dragGestureListener;
    private DragSourceListener dragSourceListener;
    /**
     * Drag and drop both allow copy or move.
     */
    private int dragAction;
    private int dropAction;
    private DropTarget dropTarget;
    private DropTargetListener dropTargetListener;
    /**
     * Chooses a thin caret on macOS and a block caret elsewhere.
     */
    private boolean macOs;
    /**
     * True from the start of a drag from this canvas until its drop completes; PasteAction uses it
     * to tell moves inside the editor from outside data.
     */
    boolean dragging;
    private final DocumentEditor outer;

    public EditorCanvas(DocumentEditor parent) {
      this.outer = parent;
      forwardAllKeys = true;
      dragAction = DnDConstants.ACTION_COPY_OR_MOVE;
      dropAction = DnDConstants.ACTION_COPY_OR_MOVE;
      macOs = false;
      dragging = false;

      // The canvas background follows the document background.
      setBackground(parent.controller.getDocument().getBackground());
      setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

      this.addFocusListener(this);
      // Enabling key and mouse events lets processKeyEvent and processMouseEvent below receive
      // them.
      enableEvents(AWTEvent.KEY_EVENT_MASK);
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);

      String version = System.getProperty("java.version");
      // On Java 1.4 the canvas is made focusable and its focus traversal keys are turned off
      // through reflection, so Tab and Shift+Tab reach the editor; failures are printed and
      // ignored.
      if (version.startsWith("1.4")) {
        // must set focusable flag and disable focus traversal keys in 1.4 to handle
        // Tab/Shift-Tab for editor usage
        try {
          Class[] clazz = new Class[]{Boolean.TYPE};
          Method setFocusable =
              this.getClass().getMethod("setFocusable", clazz);
          setFocusable.invoke(this, new Boolean(true));
          Method setFocusTraversalKeyEnabled =
              this.getClass().getMethod("setFocusTraversalKeysEnabled", clazz);
          setFocusTraversalKeyEnabled.invoke(this, new Boolean(false));
        }
        catch (Exception e) {
          System.err.println("unable to reset focus handling for java version "
              + version);
          e.printStackTrace();
        }
      }
      requestFocus();

      // Drags start through DragStarter and end in DropHandler; DragSourceAdapter only updates the
      // drag cursor.
      dragSource = DragSource.getDefaultDragSource();
      dragGestureListener = new DragStarter();
      dragSourceListener = new DragSourceAdapter();
      dropTargetListener = new DropHandler();
      dragSource.createDefaultDragGestureRecognizer(this,
          dragAction, dragGestureListener);
      dropTarget = new DropTarget(this,
          dropAction, dropTargetListener, true);

      try {
        // A failing property lookup leaves macOs false.
        macOs = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
      }
      catch (Exception e) {
      }
    }

    protected void setUI(ComponentUI newUI) {
      super.setUI(newUI);

      // Keeps the resize tooltip in step with look-and-feel changes.
      outer.selection.tipLabel.updateUI();
    }

    /**
     * Paints directly without clearing first, since the offscreen image and margins cover the
     * whole canvas.
     */
    public void update(Graphics g) {
      paint(g);
    }

    /**
     * Called on each mouse press and by focusCanvas: marks the editor focused and enabled, then
     * requests focus.
     */
    void activateEditing() {
      outer.focusedFlag = true;
      outer.setEnabledFlag(true);
      requestFocus();
    }

    /**
     * Accessibility is served by AccessibleTextAdapter, created once and reused.
     */
    public AccessibleContext getAccessibleContext() {
      if (accessibleContext == null) {
        accessibleContext = new AccessibleTextAdapter(this);
      }
      return accessibleContext;
    }

    /**
     * Copies the prepared images to the screen; it does no layout. It returns until the first
     * resize has made the offscreen image.
     */
    public synchronized void paint(Graphics g) {
      if (!outer.ready
          || outer.offscreenImage == null) {
        return;
      }

      boolean oldState = false;

      // An active caret is hidden while the image is copied and marked inactive; it is redrawn at
      // the end only if it had been showing.
      if (outer.caretView != null && outer.isActive()) {
        // keep old state
        oldState = outer.caretView.isShown();

        if (oldState) {
          outer.caretView.hide();
        }
        outer.caretView.setActive(false);
      }
      else if (outer.caretView == null) {
        // create caret
        if (macOs) {
          // First paint: the caret is created, bounded to the view area, offset by the inset,
          // placed at the selection start and started hidden.
          outer.caretView = new ThinCaret(this);
        }
        else {
          outer.caretView = new BlockCaret(this);
        }
        outer.caretView.setArea(outer.margins.left, 0, (outer.viewRect.width + 2),
            outer.viewRect.height);
        outer.caretView.setOffset(outer.controller.getConfig().getInset());
        outer.selection.moveCaretTo(outer.selection.getSelectionStart(), false);
        outer.selection.updateCaret();
        outer.caretView.hide();
        outer.caretView.start();

        oldState = false;
        outer.caretView.setActive(false);
      }

      // paint margins and image
      if (outer.marginImage != null) {
        // The same margin strip is drawn on the left and right of the view; the right one starts
        // at margins.left + viewRect.width.
        g.drawImage(outer.marginImage, 0, 0, null);
        g.drawImage(outer.marginImage, (outer.margins.left + outer.viewRect.width), 0, null);
      }
      // In printing mode the expired message is painted once, guarded by printingPainted.
      if (outer.printing && !outer.printingPainted) {
        outer.paintOffscreen();
      }
      // The offscreen image sits right of the left margin, which is why toLocalRect and
      // toViewPoint add or subtract margins.left.
      g.drawImage(outer.offscreenImage, outer.margins.left, 0, null);

      // Resize handles are drawn over the image and the caret stays hidden, except while a resize
      // drag is moving.
      if (outer.activeDrag != null
          && !outer.selection.dragBlocked) {
        outer.activeDrag.draw(g);
        outer.caretView.hide();
        return;
      }
      // The caret is redrawn only if it was shown before this paint.
      if (oldState
          && outer.caretView != null && outer.isActive()) {
        outer.caretView.redraw();
      }
    }

    /**
     * Three drop actions over the same data: mode 0 filters the HTML as XHTML, mode 1 inserts
     * plain text, and mode 2 filters it as HTML.
     */
    public Action[] getDragActions() {
      // actions to use for drops
      Action[] actions = new Action[3];
      actions[0] = new PasteAction(this, "drag and drop", 0);
      actions[1] = new PasteAction(this, "drag and drop plain text", 1);
      actions[2] = new PasteAction(this, "drag and drop with filter", 2);
      return actions;
    }

    public void focusGained(FocusEvent evt) {
      if (outer.caretView != null
          && outer.isActive()
          && !outer.caretView.isShown()
          && !outer.editable) {
        outer.caretView.show();
      }

      // false means focus was gained; focusLost passes true.
      outer.fireFocusChanged(false);
    }

    public void focusLost(FocusEvent evt) {
      if (outer.caretView != null && outer.isActive()) {
        outer.caretView.hide();
      }

      outer.fireFocusChanged(true);
    }

    public boolean isReadOnly() {
      return outer.editable;
    }

    /**
     * Maps key events to the registered key bindings.
     */
    public void processKeyEvent(KeyEvent e) {
      // Runs the normal listener dispatch first, then this editor's own key binding lookup.
      super.processKeyEvent(e);

      KeyStroke keyStroke = null;
      // Typed events are looked up by character. Pressed and released events use key code and
      // modifiers, with the release flag set for releases, so a binding such as Shift+Left matches
      // only its press.
      if (e.getID() == KeyEvent.KEY_TYPED) {
        keyStroke = KeyStroke.getKeyStroke(e.getKeyChar());
      }
      else {
        // released and pressed
        keyStroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(),
            e.getID() != KeyEvent.KEY_PRESSED);
      }
      // check if there's an action for this key
      Action action = null;
      // Marks bound caret-move keys, which still work when forwardAllKeys is off.
      boolean editAction = false;
      Object actionKey = outer.controller.getActionKey(keyStroke);
      if (actionKey != null) {
        action = outer.controller.getAction(actionKey);
      }
      if (action != null
          && outer.editable
          && action instanceof SelectionController.CaretMoveAction) {
        editAction = true;
      }
      // With forwarding off, all other keys are dropped here.
      if (!forwardAllKeys && !editAction) {
        return;
      }

      if (outer.selection != null) {
        outer.selection.processKey(keyStroke, e);
      }
    }

    public void processMouseEvent(MouseEvent e) {
      // Listeners see the press first; activateEditing then focuses and enables the editor.
      super.processMouseEvent(e);

      switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          activateEditing();
          break;
      }
    }

    /**
     * Accessibility bridge: reads text, words, paragraphs, attributes and selections from the
     * document and passes edits to the controller's document editor. Most methods take
     * [startIndex, endIndex) and ignore a request unless startIndex ≥ 0 and endIndex < document
     * length.
     */
    public static class AccessibleTextAdapter extends JComponent.AccessibleJComponent implements AccessibleText, AccessibleAction,
        AccessibleEditableText {
      private final EditorCanvas canvas;

      public AccessibleTextAdapter(EditorCanvas parent) {
        // parent.super() ties this inner accessible context to the canvas.
        parent.super();
        canvas = parent;
      }

      public AccessibleEditableText getAccessibleEditableText() {
        return this;
      }

      /**
       * Converts the index pair into start and length for the editor call.
       */
      public void cut(int startIndex, int endIndex) {
        if (endIndex < canvas.outer.document.getLength()
            && startIndex >= 0) {
          canvas.outer.controller.getDocumentEditor().cut(
              startIndex, endIndex
              - startIndex);
        }
      }

      public void delete(int startIndex,
                         int endIndex) {
        if (endIndex < canvas.outer.document.getLength()
            && startIndex >= 0) {
          canvas.outer.controller.getDocumentEditor().delete(
              startIndex, endIndex
              - startIndex);
        }
      }

      /**
       * Returns null for an out-of-range request.
       */
      public String getTextRange(int startIndex,
                                 int endIndex) {
        if (endIndex < canvas.outer.document.getLength()
            && startIndex >= 0) {
          return canvas.outer.document.getText(
              startIndex, endIndex - startIndex);
        }
        return null;
      }

      /**
       * An index outside 0 to length - 1 inserts nothing.
       */
      public void insertTextAtIndex(int index, String s) {
        if (index < canvas.outer.document.getLength()
            && index >= 0) {
          canvas.outer.controller.getDocumentEditor().insertText(index, s);
        }
      }

      public void paste(int startIndex) {
        if (startIndex < canvas.outer.document.getLength()
            && startIndex >= 0) {
          try {
            // Pastes at startIndex with length 0; failures are ignored.
            canvas.outer.controller.getDocumentEditor().paste(
                startIndex, 0, false, false);
          }
          catch (Exception e) {
          }
        }
      }

      /**
       * Replaces endIndex - startIndex characters starting at startIndex with s.
       */
      public void replaceText(int startIndex, int endIndex,
                              String s) {
        if (endIndex < canvas.outer.document.getLength()
            && startIndex >= 0) {
          canvas.outer.controller.getDocumentEditor().replaceText(
              startIndex, endIndex
              - startIndex, s);
        }
      }

      public void selectText(int startIndex, int endIndex) {
        // The old selection is reset before the new one is set, because select paints with XOR and
        // would otherwise overlap the old highlight.
        if (endIndex < canvas.outer.document.getLength()
            && startIndex >= 0) {
          // remove selection, must be executed before the selection changes
          canvas.outer.controller.getDocumentEditor().resetSelection(startIndex, false);
          // The selection becomes anchor = startIndex, caret = endIndex.
          canvas.outer.controller.getSelection().select(startIndex, endIndex, true);

          // scrolls if needed
          canvas.outer.updateDocumentView(null, false, true, true);
        }
      }

      /**
       * Applies each supported attribute in the set to the range by running a named formatting
       * command. Indices outside the document throw IllegalArgumentException, and a reversed range
       * is swapped.
       */
      public void setAttributes(int startIndex, int endIndex,
                                AttributeSet as) {
        int charCount = canvas.outer.controller.getDocument().getLength();
        if (startIndex < 0 || startIndex >= charCount
            || endIndex < 0 || endIndex >= charCount) {
          throw new IllegalArgumentException();
        }
        if (startIndex > endIndex) {
          int s = startIndex;
          startIndex = endIndex;
          endIndex = s;
        }

        // Each attribute name is checked against the StyleConstants keys by identity.
        Enumeration en = as.getAttributeNames();
        Boolean b = null;
        String s = null;
        while (en.hasMoreElements()) {
          Object curr = en.nextElement();
          // bold
          if (curr == StyleConstants.Bold) {
            // A value of the wrong type is reported on the console and only that attribute is
            // skipped.
            try {
              b = (Boolean) as.getAttribute(StyleConstants.Bold);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Boolean Object as value");
              exc.printStackTrace();
              continue;
            }
            canvas.outer.getDocumentController().applyCommand("CmdFontBold",
                startIndex, endIndex, b.booleanValue(), null, null);
          }
          // italic
          else if (curr == StyleConstants.Italic) {
            try {
              b = (Boolean) as.getAttribute(StyleConstants.Italic);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Boolean Object as value");
              exc.printStackTrace();
              continue;
            }
            canvas.outer.getDocumentController().applyCommand("CmdFontItalic",
                startIndex, endIndex, b.booleanValue(), null, null);
          }
          // underline
          else if (curr == StyleConstants.Underline) {
            try {
              b = (Boolean) as.getAttribute(StyleConstants.Underline);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Boolean Object as value");
              exc.printStackTrace();
              continue;
            }
            canvas.outer.getDocumentController().applyCommand("CmdFontUnderline",
                startIndex, endIndex, b.booleanValue(), null, null);
          }
          // subscript
          else if (curr == StyleConstants.Subscript) {
            try {
              b = (Boolean) as.getAttribute(StyleConstants.Subscript);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Boolean Object as value");
              exc.printStackTrace();
              continue;
            }
            canvas.outer.getDocumentController().applyCommand("CmdFontSubScript",
                startIndex, endIndex, b.booleanValue(), null, null);
          }
          // superscript
          else if (curr == StyleConstants.Superscript) {
            try {
              b = (Boolean) as.getAttribute(StyleConstants.Superscript);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Boolean Object as value");
              exc.printStackTrace();
              continue;
            }
            canvas.outer.getDocumentController().applyCommand("CmdFontSuperScript",
                startIndex, endIndex, b.booleanValue(), null, null);
          }
          // font family
          else if (curr == StyleConstants.FontFamily) {
            try {
              s = (String) as.getAttribute(StyleConstants.FontFamily);
            }
            catch (ClassCastException exc) {
              System.out.println("Need String Object as value");
              exc.printStackTrace();
              continue;
            }
            // Font family and size go in the string argument, with the boolean argument false.
            canvas.outer.getDocumentController().applyCommand("CmdFontSelect",
                startIndex, endIndex, false, s, null);
          }
          // font size
          else if (curr == StyleConstants.FontSize) {
            Integer i;
            try {
              i = (Integer) as.getAttribute(StyleConstants.FontSize);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Integer Object as Value");
              exc.printStackTrace();
              continue;
            }
            // Font size is passed as its decimal text, e.g. 12 becomes "12".
            s = i.toString();
            canvas.outer.getDocumentController().applyCommand("CmdFontFontSize",
                startIndex, endIndex, false, s, null);
          }
          // foreground
          else if (curr == StyleConstants.Foreground) {
            Color color;
            try {
              color = (Color) as.getAttribute(StyleConstants.Foreground);
            }
            catch (ClassCastException exc) {
              System.out.println("Need Color Object as Value");
              exc.printStackTrace();
              continue;
            }
            // Colour is passed as Color.toString() text.
            s = color.toString();
            canvas.outer.getDocumentController().applyCommand("CmdFontColorSelect",
                startIndex, endIndex, false, s, null);
          }
        }
      }

      public void setTextContents(String s) {
        // Replaces the whole content through setContent with a fixed base string; failures are
        // ignored.
        try {
          canvas.outer.controller.getDocumentEditor().setContent(
              "http://", s);
        }
        catch (Exception e) {
        }
      }

      public AccessibleText getAccessibleText() {
        return this;
      }

      public String getAfterIndex(int part, int index) {
        return textAt(part, index, 1);
      }

      public String getAtIndex(int part, int index) {
        return textAt(part, index, 0);
      }

      public String getBeforeIndex(int part, int index) {
        return textAt(part, index, -1);
      }

      /**
       * Shared by the before, at and after queries: dir is -1, 0 or 1. Index must lie in 0 to
       * length - 1, and any part type other than character, word or sentence yields null.
       */
      private String textAt(int part, int index, int dir) {
        if (index < 0
            || index >= canvas.outer.document.getLength()) {
          return null;
        }

        switch (part) {
          // Characters: the single character at index + dir, or null at either end.
          case AccessibleText.CHARACTER:
            if (index + dir < canvas.outer.document.getLength()
                && index + dir >= 0) {
              return canvas.outer.document.getText
                  (index + dir, 1);
            }
            break;

          case AccessibleText.WORD:
            // Words: wordAt gives the [start, end) of the word around index. The previous word is
            // looked up at start - 1 and the next at end + 1. In "ab cd", index 0 gives [0, 2], so
            // the word after is found at 3 and is "cd".
            int[] nums = LineRanges.wordAt(
                canvas.outer.document, index);
            switch (dir) {
              case -1:
                if (nums[0] > 0) {
                  int[] nums2 =
                      LineRanges.wordAt(
                          canvas.outer.document, nums[0] - 1);
                  return canvas.outer.document.getText(
                      nums2[0],
                      nums2[1] - nums2[0]);

                }
                break;
              case 0:
                return canvas.outer.document.getText(
                    nums[0], nums[1] - nums[0]);
              case 1:
                // No next word when end + 1 would reach the last position.
                if (nums[1] < canvas.outer.document.getLength() - 1) {
                  int[] nums2 =
                      LineRanges.wordAt(
                          canvas.outer.document, nums[1] + 1);
                  return canvas.outer.document.getText(
                      nums2[0],
                      nums2[1] - nums2[0]);
                }
                break;
            }
            break;

          case AccessibleText.SENTENCE:
            // Sentences are answered with whole paragraphs: the one containing index, or its
            // previous or next paragraph.
            Paragraph para = canvas.outer.document.getParagraph(index);
            switch (dir) {
              case -1:
                if (canvas.outer.document.getPreviousParagraph(para) != null) {
                  para = canvas.outer.document.getPreviousParagraph(para);
                  return canvas.outer.document.getText
                      (para.getStart(), para.getEnd() - para.getStart());
                }
                break;
              case 0:
                return canvas.outer.document.getText
                    (para.getStart(), para.getEnd() - para.getStart());
              case 1:
                if (canvas.outer.document.getNextParagraph(para) != null) {
                  para = canvas.outer.document.getNextParagraph(para);
                  return canvas.outer.document.getText
                      (para.getStart(), para.getEnd() - para.getStart());
                }
                break;
            }
            break;
        }
        return null;
      }

      /**
       * The anchor is reported as the caret position.
       */
      public int getCaretPosition() {
        return canvas.outer.selection.getAnchor();
      }

      /**
       * Builds a standard attribute set from the style at i. Bold covers bold or strong, italic
       * covers italic or emphasis, vertical align 1 means subscript and 2 superscript, and a
       * missing colour is reported as black. A negative index gives null.
       */
      public AttributeSet getCharacterAttribute(int i) {
        if (i >= 0) {
          FloatStyle f =
              canvas.outer.document.getStyle(i);
          SimpleAttributeSet s = new SimpleAttributeSet();
          s.addAttribute(StyleConstants.Bold, new Boolean(f.isBold()
              || f.isStrong()));
          s.addAttribute(StyleConstants.Italic, new Boolean(f.isItalic()
              || f.isEmphasis()));
          s.addAttribute(StyleConstants.Underline, new Boolean(f.isUnderline()));
          s.addAttribute(StyleConstants.Subscript, new Boolean(f.getVerticalAlign() == 1));
          s.addAttribute(StyleConstants.Superscript, new Boolean(f.getVerticalAlign() == 2));
          s.addAttribute(StyleConstants.Foreground,
              f.getColor() == null
                  ? Color.BLACK
                  : f.getColor());
          s.addAttribute(StyleConstants.FontFamily, f.getFontFamily());
          s.addAttribute(StyleConstants.FontSize, new Integer(f.getFontSize()));
          return s;
        }
        return null;
      }

      /**
       * Returns an empty rectangle for -1 or an unknown position; otherwise the character bounds
       * in canvas coordinates.
       */
      public Rectangle getCharacterBounds(int i) {
        // invalid index: return empty rect
        if (i == -1) {
          return new Rectangle();
        }
        Rectangle r = canvas.outer.layoutEngine.getCharBounds(i, canvas.outer.document);
        if (r == null) {
          return new Rectangle();
        }
        Rectangle r2 = canvas.outer.toLocalRect(r);
        return r2;
      }

      /**
       * The count leaves out the final document position.
       */
      public int getCharCount() {
        return canvas.outer.controller.getDocument().getLength() - 1;
      }

      /**
       * Point p is in canvas coordinates and is turned into view coordinates before the lookup; -1
       * means no position.
       */
      public int getIndexAtPoint(Point p) {
        // here p is relative to this component
        Point p2 = canvas.outer.toViewPoint(p);
        return canvas.outer.layoutEngine.getPositionAt(p2, canvas.outer.document);
      }

      /**
       * Text of the current selection from its start, with its length.
       */
      public String getSelectedText() {
        return canvas.outer.controller.getDocumentEditor().getText(
            canvas.outer.selection.getSelectionStart(),
            canvas.outer.selection.getSelectionLength());
      }

      public int getSelectionEnd() {
        return canvas.outer.selection.getSelectionEnd();
      }

      public int getSelectionStart() {
        return canvas.outer.selection.getSelectionStart();
      }

      public AccessibleAction getAccessibleAction() {
        return this;
      }

      public boolean doAccessibleAction(int i) {
        return true;
      }

      /**
       * Count and descriptions come from the controller's action table; index i follows the
       * table's key order.
       */
      public int getAccessibleActionCount() {
        return canvas.outer.controller.getActionTable().size();
      }

      public String getAccessibleActionDescription(int i) {
        // Names are read from each action's "Name" value.
        Object[] keys = canvas.outer.controller.getActionTable().keys();
        if (i >= 0 && i < keys.length) {
          return (String) canvas.outer.controller.getActionTable().get(keys[i]).getValue("Name");
        }
        return null;
      }

      public AccessibleRole getAccessibleRole() {
        return AccessibleRole.TEXT;
      }

      public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet ret = super.getAccessibleStateSet();
        ret.add(AccessibleState.EDITABLE);
        ret.add(AccessibleState.MULTI_LINE);
        return ret;
      }
    }

    /**
     * Drop and drag-and-drop paste action. It reads the drop details that DropHandler.drop puts
     * under "EOPDATA" and inserts or moves the data at the target location, trying text, file
     * list, URL and plain string data in that order. mode picks how text is taken: 0 filtered as
     * XHTML, 1 plain, 2 filtered as HTML.
     */
    public static class PasteAction extends AbstractAction {
      int mode;
      private final EditorCanvas canvas;

      public PasteAction(EditorCanvas parent, String text, int mode) {
        super(text, null);
        canvas = parent;
        // The parameter overrides the 0 set on the line before.
        this.mode = 0;
        this.mode = mode;
      }

      public void actionPerformed(ActionEvent e) {
        DataFlavor flavor;
        // Plain mode asks for string data; the others ask for HTML text.
        if (mode == 1) {
          flavor = DataFlavor.stringFlavor;
        }
        else {
          flavor = new DataFlavor("text/html; class=java.lang.String; charset=Unicode",
              "text/html");
        }
        DataFlavor urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL"
            , "application/x-java-url");
        String data = null;
        // Without the drop details, or with any of the five keys missing, nothing is done.
        Hashtable hash = (Hashtable) getValue("EOPDATA");
        if (hash == null) {
          return;
        }
        if (hash.get("transferable") == null
            || hash.get("action") == null
            || hash.get("sourceStart") == null
            || hash.get("sourceEnd") == null
            || hash.get("targetLocation") == null) {
          return;
        }
        Transferable trans = (Transferable) hash.get("transferable");
        int action = ((Integer) hash.get("action")).intValue();
        int sourceStart = ((Integer) hash.get("sourceStart")).intValue();
        int sourceEnd = ((Integer) hash.get("sourceEnd")).intValue();
        int targetLocation = ((Integer) hash.get("targetLocation")).intValue();

        // Editing is turned off during the insertion and back on at the end, and the key depth is
        // raised.
        canvas.outer.controller.getView().setEditing(false);
        canvas.outer.controller.getView().setKeyDepth(true);
        try {
          if (trans.isDataFlavorSupported(flavor)) {
            data = (String) trans.getTransferData(flavor);
            // Filtering depends on mode: 0 uses filterXhtml, 2 uses filterHtml, and 1 leaves the
            // text as is.
            if (mode == 0) {
              data = canvas.outer.controller.getFilter().filterXhtml(data, "");
            }
            else if (mode == 2) {
              data = canvas.outer.controller.getFilter().filterHtml(data, "");
            }
            // Drag from this canvas: the source selection range is expanded by
            // EditCommands.expandRange, falling back to the raw range when it returns null.
            if (canvas.dragging) {
              // moving inside the editor
              Point range = EditCommands.expandRange(
                  new Point(sourceStart, sourceEnd), false, canvas.outer.document);
              if (range == null) {
                range = new Point(sourceStart, sourceEnd);
              }

              // Non-plain data from a drag inside the editor is passed through escapeChars first.
              if (mode != 1) {
                data = canvas.outer.controller.getDocumentEditor().escapeChars(data);
              }
              if (action == DnDConstants.ACTION_MOVE) {
                // A move is refused with a beep when the source is protected or cannot be deleted
                // or moved, or when the target cannot take an insert.
                if ((((JwDocument) canvas.outer.controller.getDocument()).isProtected(range.x,
                    range.y - range.x))
                    || (!canvas.outer.controller.getDocumentEditor().canDelete(range.x,
                    range.y - range.x, true))
                    || (!canvas.outer.controller.getDocumentEditor().canMove(range.x, range.y))
                    || (!canvas.outer.controller.getDocumentEditor().canInsert(targetLocation, 0))) {
                  Toolkit.getDefaultToolkit().beep();
                  canvas.outer.controller.getView().setEditing(true);
                  return;
                }
                // A move passes source start, length, target, data and whether it is plain text to
                // moveText.
                canvas.outer.controller.getDocumentEditor().moveText(range.x,
                    range.y - range.x, targetLocation,
                    data, mode == 1);
              }
              else if (action == DnDConstants.ACTION_COPY) {
                // only insert at target location
                if (mode != 1) {
                  // A copy only inserts at the target, as HTML or as text depending on mode.
                  canvas.outer.controller.getDocumentEditor().insertHtml(targetLocation, 0, data);
                }
                else {
                  canvas.outer.controller.getDocumentEditor().insertText(targetLocation, data);
                }
              }
            }
            else if (data != null && !data.equals("")) {
              // Data from outside: HTML is inserted when possible; plain mode throws on purpose to
              // reach the catch, which inserts the string version instead, and any HTML insert
              // failure ends up there too.
              try {
                if (mode == 1) {
                  throw new Exception();
                }
                if (mode == 0) {
                  data = canvas.outer.controller.getFilter().filterXhtml(data, "");
                }
                else if (mode == 2) {
                  data = canvas.outer.controller.getFilter().filterHtml(data, "");
                }
                canvas.outer.controller.getDocumentEditor().insertHtml(targetLocation, 0, data);
              }
              catch (Exception exc) {
                if (mode != 1) {
                  exc.printStackTrace();
                }
                data = (String) trans.getTransferData(DataFlavor.stringFlavor);
                canvas.outer.controller.getDocumentEditor().insertText(targetLocation, data);
              }
            }
          }
          // file flavour
          else if (trans.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // Each dropped file becomes link HTML for its URL, inserted at the same target.
            List files = (List) trans.getTransferData(DataFlavor.javaFileListFlavor);
            for (Iterator it = files.iterator(); it.hasNext();) {
              File f = (File) it.next();
              URL url = f.toURL();
              String name = url.toString();
              data = canvas.outer.controller.getDocumentEditor().createLinkHtml(name, null);

              if (mode == 0) {
                data = canvas.outer.controller.getFilter().filterXhtml(data, "");
              }
              else if (mode == 2) {
                data = canvas.outer.controller.getFilter().filterHtml(data, "");
              }
              try {
                if (mode == 1) {
                  throw new Exception();
                }
                canvas.outer.controller.getDocumentEditor().insertHtml(targetLocation, 0, data);
              }
              catch (Exception exc) {
                if (mode != 1) {
                  exc.printStackTrace();
                }
                canvas.outer.controller.getDocumentEditor().insertText(targetLocation, data);
              }
            }
          }
          // url flavour
          else if (trans.isDataFlavorSupported(urlFlavor)) {
            // A dropped URL becomes a link whose href is the URL text.
            URL url = (URL) trans.getTransferData(urlFlavor);
            String href = url.toString();
            Hashtable attr = new Hashtable();
            attr.put("href", href);
            canvas.outer.controller.getDocumentEditor().insertLink(targetLocation, 0, attr);
          }
          // string flavour
          else if (trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            // Last resort: plain string data inserted as text.
            data = (String) trans.getTransferData(DataFlavor.stringFlavor);
            canvas.outer.controller.getDocumentEditor().insertText(targetLocation, data);
          }
        }
        catch (Exception exc) {
          exc.printStackTrace();
        }
        // Afterwards editing is on again, the selection is collapsed at the anchor, and the view
        // is repainted.
        canvas.outer.controller.getView().setEditing(true);
        canvas.outer.caretSource.setPosition(canvas.outer.caretSource.getAnchor());
        canvas.outer.controller.getView().updateDocumentView(null, false, true, true);
      }
    }

    /**
     * Drop target of the canvas. While dragging over, it XOR-draws a caret line at the hover
     * position; drawing it again at the same place erases it, so the previous line is drawn again
     * before a new one. On drop it hands the data to the controller's drop action.
     */
    class DropHandler implements DropTargetListener {
      /**
       * Offset of the hover line currently on screen, or -1 when none is drawn.
       */
      int hoverPosition = -1;

      public void dragEnter(DropTargetDragEvent dtde) {
      }

      /**
       * Does nothing when dragging is disabled.
       */
      public void dragOver(DropTargetDragEvent dtde) {
        if (!outer.controller.isDragEnabled()) {
          return;
        }

        // Erases the previous hover line by drawing it again.
        if (hoverPosition != -1) {
          outer.drawCaretLine(hoverPosition);
        }
        Point dropPoint = dtde.getLocation();
        int pos = outer.layoutEngine.getPositionAt(outer.toViewPoint(dropPoint),
            outer.document);
        // not allowed to drop inside the selection
        int selStart = outer.caretSource.getSelectionStart();
        int selEnd = outer.caretSource.getSelectionEnd();
        // No line is drawn strictly inside the selection, since dropping there is refused.
        if (pos > selStart
            && pos < selEnd) {
          hoverPosition = -1;
          return;
        }
        if (pos != -1) {
          outer.drawCaretLine(pos);
        }
        // Remembers what is now drawn, or -1 when the pointer is over no position.
        hoverPosition = pos;
      }

      public void dropActionChanged(DropTargetDragEvent dtde) {
      }

      /**
       * Leaving the canvas erases any hover line.
       */
      public void dragExit(DropTargetEvent dte) {
        if (hoverPosition != -1) {
          outer.drawCaretLine(hoverPosition);
        }
        hoverPosition = -1;
      }

      public void drop(DropTargetDropEvent dtde) {
        if (!outer.controller.isDragEnabled()) {
          return;
        }

        int action = dtde.getDropAction();
        // The drop is accepted with the user's action, copy or move.
        dtde.acceptDrop(action);

        int selectionStart = outer.caretSource.getSelectionStart();
        int selectionEnd = outer.caretSource.getSelectionEnd();
        // When an object has resize handles, the drag source is that one object (one character
        // from the selection start), and the handles are cleared.
        if (outer.activeDrag != null) {
          selectionEnd = selectionStart + 1;
          outer.invokeRepaint();
        }

        // calculate new pos from destination
        Point dropPoint = dtde.getLocation();
        // Target offset under the drop point.
        int pos =
            outer.layoutEngine.getPositionAt(outer.toViewPoint(dropPoint),
                outer.document);
        // Strict comparisons: a drop inside the selection completes without doing anything, but a
        // drop on either edge is allowed.
        if (pos > selectionStart
            && pos < selectionEnd) {
          // refuse to drop inside selection
          dtde.dropComplete(true);
          return;
        }

        // dispatch the drop using the default drop action
        String defaultAction = outer.controller.getDropActionName();

        // The drop details are stored on the action named by getDropActionName, where PasteAction
        // reads them back as "EOPDATA"; the action is then run through the dispatcher.
        Action actionTemplate = outer.controller.getAction(defaultAction);
        if (actionTemplate != null) {
          Hashtable props = new Hashtable();
          props.put("transferable", dtde.getTransferable());
          props.put("action", new Integer(action));
          props.put("sourceStart", new Integer(selectionStart));
          props.put("sourceEnd", new Integer(selectionEnd));
          props.put("targetLocation", new Integer(pos));
          actionTemplate.putValue("EOPDATA", props);
          try {
            outer.controller.getActionDispatcher().doAction
                (outer.controller.getDropActionName(),
                    new ActionEvent(dtde.getSource(),
                        -1, defaultAction));
          }
          catch (Exception cationEx) {
            cationEx.printStackTrace();
          }
        }
        // The hover line state is reset, and dragging is cleared so later drops count as coming
        // from outside.
        hoverPosition = -1;
        // action completed
        dragging = false;

        dtde.dropComplete(true);
      }
    }

    /**
     * Starts a text or object drag from the canvas when the gesture begins inside the selection
     * after a press that armed it, or on an object with resize handles.
     */
    class DragStarter implements DragGestureListener {
      public void dragGestureRecognized(DragGestureEvent e) {
        // No drag when dragging is disabled or while the editor's editable flag is true.
        if (!outer.controller.isDragEnabled()
            || outer.editable) {
          return;
        }

        // do nothing while an object drag is still in progress
        if (outer.activeDrag != null
            && !outer.idle) {
          return;
        }

        // Selection bounds at the start of the gesture.
        int selectionStart = outer.caretSource.getSelectionStart();
        int selectionEnd = outer.caretSource.getSelectionEnd();

        int pos;
        Point clickPoint = outer.toViewPoint(e.getDragOrigin());
        try {
          pos = outer.layoutEngine.getPositionAt(clickPoint, outer.document);
        }
        catch (Exception ex) {
          return;
        }
        // only respond to dragging over the selected range
        if (outer.activeDrag == null
            && (pos < selectionStart
                || pos > selectionEnd
                || !outer.caretSource.dragStartedFlag)) {
          return;
        }

        // The transfer range is the selection expanded by EditCommands.expandRange; if that
        // returns null it is one character for an object drag, otherwise the raw selection.
        Point range =
            EditCommands.expandRange(
                new Point(outer.caretSource.getSelectionStart(),
                    outer.caretSource.getSelectionEnd()),
                false,
                outer.document);
        if (range == null) {
          if (outer.activeDrag != null) {
            range =
                new Point(outer.caretSource.getSelectionStart(),
                    outer.caretSource.getSelectionStart() + 1);
          }
          else {
            range = new Point(outer.caretSource.getSelectionStart(),
                outer.caretSource.getSelectionEnd());
          }
        }
        // The document builds the transferable for the range.
        JwDocumentSelection transferable =
            outer.document.getSelection(range.x, range.y - range.x);
        // Tells PasteAction that the drop comes from this editor.
        dragging = true;
        try {
          // Starting cursor by action: copy or move drop cursor, otherwise the move no-drop
          // cursor.
          Cursor c =
              DragSource.DefaultMoveNoDrop;
          int action = e.getDragAction();
          if (action == DnDConstants.ACTION_COPY) {
            c = DragSource.DefaultCopyDrop;
          }
          else if (action == DnDConstants.ACTION_MOVE) {
            c = DragSource.DefaultMoveDrop;
          }
          // An invalid drag operation is printed and the drag does not start.
          e.startDrag(c, transferable, dragSourceListener);
        }
        catch (InvalidDnDOperationException ade) {
          ade.printStackTrace();
        }
      }
    }


    class DragSourceAdapter implements DragSourceListener {
      public void dragDropEnd(DragSourceDropEvent dsde) {
      }

      public void dragEnter(DragSourceDragEvent dsde) {
      }

      public void dragOver(DragSourceDragEvent dsde) {
      }

      public void dragExit(DragSourceEvent dse) {
      }

      /**
       * Only the cursor changes when the user switches between copy, move and link during a drag.
       */
      public void dropActionChanged(DragSourceDragEvent dsde) {
        DragSourceContext context = dsde.getDragSourceContext();
        int dropAction = dsde.getUserAction();
        if (dropAction == DnDConstants.ACTION_COPY) {
          context.setCursor(DragSource.DefaultCopyDrop);
        }
        else if (dropAction == DnDConstants.ACTION_MOVE) {
          context.setCursor(DragSource.DefaultMoveDrop);
        }
        else if (dropAction == DnDConstants.ACTION_LINK) {
          context.setCursor(DragSource.DefaultLinkDrop);
        }
      }
    }

  }

  /**
   * Accessible context of the outer component; the text support is on EditorCanvas.
   */
  static class AccessibleEditor extends JComponent.AccessibleJComponent {
    private final DocumentEditor outer;

    AccessibleEditor(DocumentEditor parent) {
      parent.super();
      outer = parent;
    }
  }

  /**
   * Word in the watermark text that forces a line break and is not drawn.
   */
  private String watermarkMarker = "*";
  /**
   * string for demo evaluation
   */
  private String watermarkText = "Evaluation Version * NOT FOR PRODUCTIVE USE!";
  private final int BORDER_WIDTH = 2;
  /**
   * time delay while waiting to display the evaluation strings
   */
  private final int WATERMARK_DELAY = 2500;
  /**
   * Watermark font; its size is chosen between MIN_FONT_SIZE and MAX_FONT_SIZE so the widest word
   * fits.
   */
  private final String FONT_NAME = "SansSerif";
  /**
   * font style
   */
  private final int DEFAULT_FONT_STYLE = Font.BOLD;
  /**
   * Min and max font size value for the watermark string
   */
  private final int MAX_FONT_SIZE = 32;
  /**
   * Smallest size tried; a word still too wide at this size is drawn anyway.
   */
  private final int MIN_FONT_SIZE = 6;
  /**
   * Color for printing the evaluation strings
   */
  private final Color watermarkColor = new Color(255, 200, 200);

  /**
   * object currently selected for resizing
   */
  Renderable activeDrag = null;

  /**
   * current drag operation on the activeDrag
   */
  int dragIndex = -1;

  /**
   * Render context passed to objects when their handles are initialised; created on first use.
   */
  SpellLine renderContext = null;

  /**
   * Idle mode means no drag is in progress.
   */
  boolean idle = true;

  /**
   * Set by setMouseEnabled. setEditing(true) returns early while it is set, DragStarter does not
   * start drags, focusGained shows the caret only while it is clear, and isReadOnly returns it.
   */
  boolean editable = false;

  /**
   * ClickAdapter created lazily by setMouseEnabled.
   */
  MouseListener mouseHandler = null;

  /**
   * Extra width added to the canvas width in ResizeHandler when sizing the view.
   */
  protected Dimension preferredSize = new Dimension();

  protected Dimension maxSize = new Dimension();

  /**
   * Count of open key or edit operations, raised by setKeyDepth(true) and handleKeyFlags and
   * lowered by setKeyDepth(false); hasPendingKeys is true while it is above 0.
   */
  private int keyDepth = 0;

  /**
   * Decrements requested while the controller was locked; the next unlocked setKeyDepth(false)
   * applies them together.
   */
  int pendingDepth = 0;

  /**
   * When false, the next updateView skips notifying display and block listeners once and then sets
   * it back to true; refreshLayout uses this.
   */
  boolean repaintNeeded = true;

  /**
   * if this is true, we display the evaluation thread string
   */
  boolean evaluationMode = false;

  protected final int VIEW_TOP = 0, VIEW_LEFT = 1;

  /**
   * Set when a key action or mouse forwarding has handled an event, and cleared on each key press;
   * processKey returns early while it is set, which is how a press that ran an action swallows its
   * typed character.
   */
  protected boolean dragging = false;

  /**
   * Index 0 inserts typed characters, index 1 overwrites; TypingHandler falls back to index 0
   * where it cannot overwrite.
   */
  protected KeyHandler[] keyHandlers = {new EnterHandler(),
      new TypingHandler()};

  /**
   * the current handler
   */
  protected int keyHandlerIndex = 0;

  /**
   * Same object as selection, set in the constructor; the two names are used interchangeably.
   */
  SelectionController caretSource = null;

  /**
   * The listener vectors are copy-on-write: add and remove build a new vector, so a fire loop
   * iterating over the previous one is not affected.
   */
  private Vector keyListeners;

  private Vector mouseClickListeners;

  private Vector mouseMotionListeners;

  private Vector displayListeners;

  private Vector selectionListeners;

  /**
   * Holds ChangeListeners, which receive block and focus changes.
   */
  private Vector mouseListeners;

  /**
   * Central object that holds the document, renderer, actions, undo manager and configuration;
   * most parts reach each other through it.
   */
  protected Editor controller = null;

  /**
   * Flag indicating the focus so we can decide if we paint evaluation strings on offscreen
   * image or not
   */
  protected boolean focusedFlag = false;

  /**
   * Together with focusedFlag decides isActive; setEditing and setEnabledFlag change it.
   */
  protected boolean enabled = true;

  protected EditorCanvas canvas = null;

  /**
   * Horizontal AWT scrollbar added below the canvas but kept hidden.
   */
  protected Scrollbar scrollBar = null;

  /**
   * Mirrors viewRect.y whenever scrollToVisible scrolls.
   */
  int scrollOffset = 0;

  /**
   * Width used for both side margins when the editor is built; 0 means no margins.
   */
  protected int leftMargin = 0;

  /**
   * margins for an offscreenImage, also needed for locations in text
   */
  protected Insets margins = null;

  /**
   * Lays out the document and answers position and rectangle queries in layout coordinates.
   */
  protected Renderer layoutEngine = null;

  /**
   * Model shared with the controller, taken from it at construction.
   */
  protected DocumentModel document = null;

  protected SelectionController selection = null;

  /**
   * Created by the first canvas.paint; null before that, and the caret code checks for it.
   */
  protected Caret2 caretView = null;

  /**
   * buffer
   */
  protected Image offscreenImage = null;

  /**
   * Background-coloured strip as wide as the left margin; null when there is no margin.
   */
  protected Image marginImage = null;

  /**
   * offscreenImage backup
   */
  private Image backupImage = null;

  /**
   * Image the watermark or expired message is drawn on, the same size as the offscreen image.
   */
  private Image evalImage = null;

  /**
   * Running watermark thread, or null; startEvaluationThread creates at most one at a time.
   */
  EvalWatermarkThread evalThread;

  /**
   * This flag indicates whether text is already drawn on offscreenImage or not
   */
  private boolean watermarkDrawn = false;

  /**
   * Set by paintOffscreen. After that setEditing changes nothing, and resizes and paints show the
   * expired message.
   */
  private boolean printing = false;

  /**
   * Keeps canvas.paint from painting the expired message more than once.
   */
  private boolean printingPainted = false;

  /**
   * current view rect
   */
  protected Rectangle viewRect = new Rectangle(0, 0, 0, 0);

  /**
   * Registered with the layout engine in initListeners.
   */
  protected SizeHolder sizeHolder = new SizeHolder();

  protected JScrollBar scrollBarRef = null;

  /**
   * 102 is the value isZoomDefault compares with; at that value ResizeHandler copies the canvas
   * synchronously.
   */
  protected int zoom = 102;

  /**
   * Set by the first canvas resize; until then updateView and the caret code change only the
   * model.
   */
  boolean ready = false;

  /**
   * Building order matters: controller and document first, then the canvas, which reads the
   * document background, then the layout engine and SelectionController, which needs both the
   * canvas and the controller. Only then are caret model, renderer and document editor registered
   * and the listeners wired.
   */
  public DocumentEditor() throws Exception {
    controller = new Editor();
    // A clipboard that fails to initialise is skipped and the editor is built without it.
    try {
      controller.setClipboard(new ClipboardSupport(controller));
    }
    catch (Exception e) {
    }
    EditorActions actions = new EditorActions();
    controller.setActions(actions);

    controller.setCommands(new DocumentCommands(controller));
    // The document is created with the controller and registered on it before being read back into
    // document.
    controller.setDocument(new JwDocument(controller));

    document = controller.getDocument();
    setBackground(controller.getConfig().getBackgroundColor());

    // Left and right margins both use leftMargin.
    margins = new Insets(0, leftMargin, 0, leftMargin);

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    this.setLayout(layout);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    // The canvas fills the first grid row and takes all extra space.
    canvas = new EditorCanvas(this);
    layout.setConstraints(canvas, c);
    add(canvas);
    // The controller's view is this editor from now on; SelectionController's actions reach the
    // editor through it.
    controller.setView(this);

    // horizontal scrollbar, hidden
    c.gridy = 1;
    c.gridx = 0;
    c.weightx = 1;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Row two holds a horizontal scrollbar with all ranges 0 and scrolling by 10, kept invisible.
    scrollBar = new Scrollbar(Scrollbar.HORIZONTAL,
        0, 0, 0, 0);
    scrollBar.setUnitIncrement(10);
    scrollBar.setVisible(false);
    layout.setConstraints(scrollBar, c);
    add(scrollBar);

    layoutEngine = new TableBlockView(document, controller);
    // Binds all editing keys on creation, so it must come after the canvas and controller.
    selection = new SelectionController(this);
    caretSource = selection;

    controller.setCaretModel(selection);
    controller.setRenderer(layoutEngine);
    controller.setDocumentEditor(new DocumentEditor2(controller));

    // The document reports to this view.
    document.setView(this);

    // Registers the resize handler, enables editing and listens for layout size changes.
    initListeners();
  }

  public AccessibleContext getAccessibleContext() {
    if (accessibleContext == null) {
      accessibleContext = new AccessibleEditor(this);
    }
    return accessibleContext;
  }

  /**
   * Sets the controller's license information. A missing key throws with a message. Otherwise the
   * key is parsed and validated against the document and code base, and any failure is printed,
   * given a message if it has none, and rethrown. An unregistered license whose edition is
   * "Evaluation" turns on evaluationMode, so the watermark thread starts on the first press or
   * key.
   */
  protected void applyLicense(String licenseText, String licenseURL) throws Exception {
    LicenseInfo li = new LicenseInfo(licenseURL);
    controller.setLicenseInfo(li);

    if (licenseText == null) {
      li.setMessage("The license key is missing.\nTo purchase a license or request a trial license, please visit http://www.vendor.example.");
      throw new Exception(li.getMessage());
    }
    try {
      // The parsed information replaces the placeholder set above.
      LicenseParser lp = new LicenseParser(licenseText, licenseURL);
      li = lp.parse();
      controller.setLicenseInfo(li);
      controller.getLicense().validate(controller, controller.getDocumentBase(), controller.getCodeBase());
    }
    catch (Exception exc) {
      exc.printStackTrace();
      // A failure that already carries a message keeps it.
      if (li.getMessage() == null) {
        li.setMessage("The license key is invalid.\nTo purchase a license or request a trial license, please visit http://www.vendor.example.");
      }
      throw exc;
    }

    String edition = controller.getLicense().getEdition();
    // Evaluation mode needs both an unregistered license and the edition string "Evaluation".
    if (!controller.getLicense().isRegistered() && edition != null) {
      if (edition.equals("Evaluation")) {
        this.evaluationMode = true;
      }
    }
  }

  public DocumentEditor2 getDocumentController() {
    return controller.getDocumentEditor();
  }

  private void showPopupHint() {
    new NodeList().init(2);
  }

  /**
   * Scrolls to a new view top: lays out against the old rect, paints the new view, then moves the
   * caret view to match.
   */
  public void setVerticalOffset(int newY) {
    if (newY != viewRect.y) {
      Rectangle oldViewRect
          = new Rectangle(viewRect);
      // Only y changes; x stays.
      viewRect.setLocation(viewRect.x, newY);

      updateView(oldViewRect, null, false, true, true);

      // revive caret at position
      updateCaretView();
    }
  }

  private void updateCaretView() {
    if (caretView != null) {
      // The caret view goes to the moving end when there is a selection, otherwise to the
      // collapsed position.
      Rectangle r = layoutEngine.getCaretRect(selection.hasSelection() ? selection.getCaret() : selection.getSelectionStart());
      caretView.moveTo(toLocalRect(r), true);
    }
  }

  /**
   * The new size is stored only when it differs.
   */
  public void setMaxSize(Dimension max) {
    if (!max.equals(maxSize)) {
      maxSize = max;
    }
  }

  public void setPreferredExtent(Dimension pref) {
    if (!pref.equals(preferredSize)) {
      preferredSize = pref;
    }
  }

  public int getViewX() {
    return viewRect.x;
  }

  public int getViewY() {
    return viewRect.y;
  }

  /**
   * Content size is the layout engine's total size.
   */
  public int getContentWidth() {
    return layoutEngine.getSize().width;
  }

  public int getContentHeight() {
    return layoutEngine.getSize().height;
  }

  public int getViewWidth() {
    return viewRect.width;
  }

  public int getViewHeight() {
    return viewRect.height;
  }

  /**
   * Registers ClickAdapter as mouse listener only when editable is true, and the selection
   * controller as motion listener in both cases. Removing both first keeps either from being
   * registered twice.
   */
  public void setMouseEnabled(boolean editable) {
    if (mouseHandler == null) {
      mouseHandler = new ClickAdapter(this);
    }

    canvas.removeMouseListener(mouseHandler);
    canvas.removeMouseMotionListener(selection);
    if (editable) {
      canvas.addMouseListener(mouseHandler);
    }

    canvas.addMouseMotionListener(selection);

    // This flag also changes setEditing, drag start and focus behaviour, as noted at the field.
    this.editable = editable;
  }

  public boolean isMouseEnabled() {
    return editable;
  }

  public boolean isEditable() {
    return editable;
  }

  public synchronized boolean hasPendingKeys() {
    return (0 < keyDepth);
  }

  /**
   * Applies key flag bits: 0x40 resets the depth, 0x80 lowers it by one, and 0x100 or 0x200 raise
   * it. A reset while the controller is locked is turned into a setKeyDepth(false) call and
   * listeners are not told; otherwise listeners receive the flags before the depth changes.
   */
  private void handleKeyFlags(int flags) {
    boolean reset = 64 == (0x40 & flags);

    // setEnabledFlag(true) passes 64, the reset bit.
    if (reset
        && (controller.isLocked())) {
      setKeyDepth(false);
      return;
    }
    notifySelectionChanged(flags);

    // Reset sets both counts to 0.
    if (reset) {
      pendingDepth = 0;
      keyDepth = 0;
    }
    else if ((0 < keyDepth)
        && (128 == (0x80 & flags))) {
      // Only lowered while above 0.
      keyDepth--;
    }
    else if ((256 == (0x100 & flags))
        || (512 == (0x200 & flags))) {
      keyDepth++;
    }
  }

  /**
   * Raising notifies 512 and adds one. Lowering only acts while the depth is above 0: while the
   * controller is locked it just counts a pending decrement, otherwise it applies the pending ones
   * plus this one, one notification of 128 each. With keyDepth 3 and one pending, two
   * notifications leave keyDepth 1; a pending count of 5 with keyDepth 3 is capped to 2, so the
   * depth ends at 0.
   */
  public synchronized void setKeyDepth(boolean increment) {
    if (increment) {
      notifySelectionChanged(512);
      keyDepth++;
      return;
    }
    if (0 < keyDepth) {
      if (controller.isLocked()) {
        pendingDepth++;
        return;
      }
      // Caps the pending count so the depth cannot go below 0.
      if (keyDepth <= pendingDepth) {
        pendingDepth = keyDepth - 1;
      }
      while (0 <= pendingDepth) {
        notifySelectionChanged(128);
        pendingDepth--;
        keyDepth--;
      }
      // Pending count is cleared after applying.
      pendingDepth = 0;
    }
  }

  /**
   * Caret listeners are stored by the selection controller.
   */
  public synchronized void removeCaretListener(PositionListener listener) {
    selection.removePositionListener(listener);
  }

  public synchronized void addCaretListener(PositionListener listener) {
    selection.addPositionListener(listener);
  }

  /**
   * Copy-on-write removal; a listener not present leaves the vector untouched.
   */
  public synchronized void removeChangeListener(ChangeListener listener) {
    if ((mouseListeners != null)
        && mouseListeners.contains(listener)) {
      Vector v = (Vector) mouseListeners.clone();
      v.removeElement(listener);
      mouseListeners = v;
    }
  }

  /**
   * A listener already present is not added twice.
   */
  public synchronized void addChangeListener(ChangeListener listener) {
    Vector v = mouseListeners == null
        ? new Vector()
        : (Vector) mouseListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      mouseListeners = v;
    }
  }

  /**
   * A new BlockEvent is made for each listener with the same paragraph array.
   */
  protected void fireBlocksChanged(Paragraph[] list) {
    Vector targets;
    if (mouseListeners != null) {
      targets = mouseListeners;

      int size = targets.size();
      for (int i
          = 0; i < size; i++) {
        ChangeListener target
            = (ChangeListener) targets.elementAt(i);
        target.blocksChanged(new BlockEvent(this, list));
      }
    }
  }

  /**
   * lost is true on focus loss and false on gain.
   */
  protected void fireFocusChanged(boolean lost) {
    if (mouseListeners != null) {
      Vector targets = mouseListeners;
      int size = targets.size();
      for (int i = 0; i < size; i++) {
        ChangeListener target
            = (ChangeListener) targets.elementAt(i);
        target.focusChanged(lost);
      }
    }
  }

  public synchronized void removeEditListener(EditListener listener) {
    if ((selectionListeners != null)
        && selectionListeners.contains(listener)) {
      Vector v = (Vector) selectionListeners.clone();
      v.removeElement(listener);
      selectionListeners = v;
    }
  }

  public synchronized void addEditListener(EditListener listener) {
    Vector v = selectionListeners == null
        ? new Vector()
        : (Vector) selectionListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      selectionListeners = v;
    }
  }

  /**
   * Passes mode and key-depth codes to edit listeners: 1 or 2 from InsertModeAction, and flag bits
   * such as 128 and 512 from the key depth code.
   */
  protected void notifySelectionChanged(int keyEvent) {
    if (selectionListeners != null) {
      Vector targets = selectionListeners;
      int size = targets.size();
      for (int i
          = 0; i < size; i++) {
        EditListener target
            = (EditListener) targets.elementAt(i);
        target.modeChanged(keyEvent);
      }
    }
  }

  public synchronized void removeDisplayListener(CanvasEventHandler listener) {
    if ((displayListeners != null)
        && displayListeners.contains(listener)) {
      Vector v = (Vector) displayListeners.clone();
      v.removeElement(listener);
      displayListeners = v;
    }
  }

  public synchronized void addDisplayListener(CanvasEventHandler listener) {
    Vector v = displayListeners == null
        ? new Vector()
        : (Vector) displayListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      displayListeners = v;
    }
  }

  /**
   * Called after caret moves and after view updates that notify listeners.
   */
  protected void notifyDisplayChanged() {
    if (displayListeners != null) {
      Vector targets = displayListeners;
      int size = targets.size();
      for (int i
          = 0; i < size; i++) {
        CanvasEventHandler target
            = (CanvasEventHandler) targets.elementAt(i);
        target.displayChanged();
      }
    }
  }

  /**
   * These replace JComponent's listener methods with the editor's own copy-on-write list, which
   * SelectionController forwards canvas events to.
   */
  public synchronized void removeMouseListener(MouseListener listener) {
    if ((mouseClickListeners != null) && mouseClickListeners.contains(listener)) {
      Vector v = (Vector) mouseClickListeners.clone();
      v.removeElement(listener);
      mouseClickListeners = v;
    }
  }

  public synchronized void addMouseListener(MouseListener listener) {
    Vector v = mouseClickListeners == null
        ? new Vector()
        : (Vector) mouseClickListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      mouseClickListeners = v;
    }
  }

  public synchronized void removeMouseMotionListener(MouseMotionListener listener) {
    if ((mouseMotionListeners != null) && mouseMotionListeners.contains(listener)) {
      Vector v = (Vector) mouseMotionListeners.clone();
      v.removeElement(listener);
      mouseMotionListeners = v;
    }
  }

  public synchronized void addMouseMotionListener(MouseMotionListener listener) {
    Vector v = mouseMotionListeners == null
        ? new Vector()
        : (Vector) mouseMotionListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      mouseMotionListeners = v;
    }
  }

  /**
   * Every forwarded mouse event sets dragging, which processKey treats as "handled" until the next
   * key press.
   */
  protected void fireMouseDragged(MouseEvent e) {
    if (mouseMotionListeners != null) {
      Vector targets;
      targets = mouseMotionListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseMotionListener target
            = (MouseMotionListener) targets.elementAt(i);
        target.mouseDragged(e);
      }
    }
    dragging = true;
  }

  protected void fireMouseMoved(MouseEvent e) {
    if (mouseMotionListeners != null) {
      Vector targets;
      targets = mouseMotionListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseMotionListener target
            = (MouseMotionListener) targets.elementAt(i);
        target.mouseMoved(e);
      }
    }
    dragging = true;
  }

  protected void fireMouseClicked(MouseEvent e) {
    if (mouseClickListeners != null) {
      Vector targets = mouseClickListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseListener target =
            (MouseListener) targets.elementAt(i);
        target.mouseClicked(e);
      }
    }
    dragging = true;
  }

  protected void fireMouseReleased(MouseEvent e) {
    if (mouseClickListeners != null) {
      Vector targets = mouseClickListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseListener target =
            (MouseListener) targets.elementAt(i);
        target.mouseReleased(e);
      }
    }
    dragging = true;
  }

  protected void fireMouseEntered(MouseEvent e) {
    if (mouseClickListeners != null) {
      Vector targets = mouseClickListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseListener target =
            (MouseListener) targets.elementAt(i);
        target.mouseEntered(e);
      }
    }
    dragging = true;
  }

  protected void fireMouseExited(MouseEvent e) {
    if (mouseClickListeners != null) {
      Vector targets = mouseClickListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseListener target =
            (MouseListener) targets.elementAt(i);
        target.mouseExited(e);
      }
    }
    dragging = true;
  }

  protected void firePressed(MouseEvent e) {
    if (mouseClickListeners != null) {
      Vector targets = mouseClickListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        MouseListener target =
            (MouseListener) targets.elementAt(i);
        target.mousePressed(e);
      }
    }
    dragging = true;
  }

  public synchronized void removeKeyListener(KeyListener listener) {
    if ((keyListeners != null) && keyListeners.contains(listener)) {
      Vector v = (Vector) keyListeners.clone();
      v.removeElement(listener);
      keyListeners = v;
    }
  }

  public synchronized void addKeyListener(KeyListener listener) {
    Vector v = keyListeners == null
        ? new Vector()
        : (Vector) keyListeners.clone();
    if (!v.contains(listener)) {
      v.addElement(listener);
      keyListeners = v;
    }
  }

  protected void fireKeyPressed(KeyEvent e) {
    if (keyListeners != null) {
      Vector targets;
      targets = keyListeners;

      int size = targets.size();
      for (int i
          = 0; i < size; i++) {

        KeyListener target =
            (KeyListener) targets.elementAt(i);
        target.keyPressed(e);
      }
    }
  }

  protected void fireKeyReleased(KeyEvent e) {
    if (keyListeners != null) {
      Vector targets;
      targets = keyListeners;

      int size = targets.size();
      for (int i
          = 0; i < size; i++) {

        KeyListener target =
            (KeyListener) targets.elementAt(i);
        target.keyReleased(e);
      }
    }
  }

  protected void fireKeyTyped(KeyEvent e) {
    if (keyListeners != null) {
      Vector targets;
      targets = keyListeners;

      int size = targets.size();
      for (int i = 0; i < size; i++) {
        KeyListener target
            = (KeyListener) targets.elementAt(i);
        target.keyTyped(e);
      }
    }
  }

  /**
   * Process backspace and del keys.
   *
   * @param keyEvent indicates which key was hit: backspace or del
   */
  public boolean handleEditKey(int keyEvent) {
    // Deletes for Backspace or Delete at the selection or caret. Returns false when the range is
    // not editable, when Backspace is at the document start, or when the document refuses the
    // deletion; otherwise true, also when Delete is at the last position and nothing is removed.
    if (!controller.getDocument().isEditable
        (caretSource.getSelectionStart(),
            caretSource.getSelectionStart()
                + caretSource.getSelectionLength())) {
      return false;
    }

    // The deletion starts at the selection start; Backspace moves it back one first.
    int offset = caretSource.getSelectionStart();
    switch (keyEvent) {
      // Backspace without a selection turns into a Delete one position earlier by falling through
      // to the next case.
      case KeyEvent.VK_BACK_SPACE:
        if (!caretSource.hasSelection()) {
          // Nothing before the start; dragging marks the key as handled.
          if (offset == controller.getDocument().getStart()) {
            dragging = true;
            return false;
          }

          HtmlTable table
              =
              controller.getDocument().getTable(offset);
          // At the start of a table cell, Backspace steps over the cell boundary as well when the
          // previous cell, which may be in an earlier table, has a type other than 1.
          if (table != null
              && table.getCell(offset).getStart() == offset) {
            // at the start of a table cell
            dragging = true;
            HtmlTable.TableCell cell =
                table.getCell(offset - 1);
            HtmlTable previousTable;
            if (cell == null
                && (previousTable = controller.getDocument().getTable(offset - 1)) != null) {
              cell = previousTable.getCell(offset - 1);
            }
            if (cell != null
                && cell.getType()
                != 1) {
              offset--;
            }
          }
          offset--;
        }
      // Shared deletion for Delete and for Backspace after the offset was moved back.
      case KeyEvent.VK_DELETE: {
        // Number of characters to delete: 1, or the selection length.
        int multiplier = 1;
        // The last position, getEnd() - 1, is never deleted.
        if (offset != controller.getDocument().getEnd() - 1) {
          boolean selected = false;
          if (caretSource.hasSelection()) {
            selected = true;
            // A selection is deleted whole: its highlight is XOR-painted away and the caret
            // collapses at its start.
            multiplier =
                caretSource.getSelectionLength();

            // remove the selection
            caretSource.paintRange(offset, multiplier + offset);
            caretSource.setPosition(offset);
          }
          // First allowed caret stop at or after offset, used to extend the deletion over a run of
          // objects.
          int firstSpace =
              caretSource.skipObjects(offset, true);
          if (!controller.getRenderer().isTextMode()) {
            BaseElement element = controller.getDocument().getElement(offset);
            CharType charType = element.getCharType();
            // Outside text mode, an object or non-stop action at offset moves the start back to
            // the beginning of its run, and the length grows by the same amount.
            if (charType == CharType.OBJECT
                || (charType == CharType.ACTION
                && !((Action2) element).isCaretStop())) {
              int ind = caretSource.skipObjects(offset, false);
              multiplier +=
                  offset - ind;
              offset = ind;
            }
            if (firstSpace != offset) {
              // When the run of objects starting at offset reaches past the deletion length, the
              // run's length is added to it.
              if (firstSpace - offset > multiplier) {
                multiplier += (firstSpace - offset);
              }
            }
          }

          // deleteRange returns null when the document refuses.
          Edit e =
              controller.getDocument().deleteRange(offset, multiplier);
          // Refused: a deleted selection's caret is moved forward and back to redraw it, and false
          // is returned.
          if (e == null) {
            // re-add selection, blocked by the document
            if (selected) {
              updateDocumentView(null, false, false, true);
              caretSource.moveCaretTo(caretSource.getSelectionStart()
                  + 1, true);
              caretSource.moveCaretTo(caretSource.getSelectionStart()
                  - 1, true);
              updateDocumentView(e, false, true, true);
            }
            return false;
          }
          // Lays out first so caret rectangles are valid for the new text.
          updateDocumentView(e, true, false, false);
          // Cursor points reported by the edit may shift the caret: newPos goes down by one for
          // each point before the first whose x equals pos. With points 3, 8 and 12 and pos 12,
          // the caret ends at 10.
          Point[] cursTemp = e.getCursorPoints();
          int newPos = e.getPosition();
          int pos = e.getPosition();
          Caret2 bc =
              getCaretView();
          if (bc != null) {
            bc.setFrozen(true);
          }

          if (cursTemp != null
              && cursTemp.length > 1) {
            int i = 0;
            while (pos != cursTemp[i++].x) newPos--;
            pos = newPos;
          }

          // can exceed the bound if the last char is deleted
          if (pos >= document.getLength()) pos = document.getLength() - 1;

          // never set cursor behind an object
          if (!controller.getRenderer().isTextMode()
              && pos != 0) {
            // Outside text mode a caret right after a floating image moves back before it.
            BaseElement el = controller.getDocument().getElement(pos - 1);
            el.getCharType();
            if (el instanceof ImageAttributes && ((ImageAttributes) el).isFloating()) {
              pos = caretSource.skipObjects(pos - 1, false);
            }
          }

          // The document's caretMoved flag is cleared here; the caret is placed from the computed
          // position either way.
          if (((JwDocument) document).caretMoved) {
            ((JwDocument) document).caretMoved = false;
          }

          // Moves the caret, paints the laid-out edit and scrolls the caret into view, in that
          // order.
          caretSource.moveCaretTo(pos, true);
          updateDocumentView(e, false, true, true);
          caretSource.ensureCaretVisible(true);
        }
        break;
      }
      default:
        break;
    }
    return true;
  }

  /**
   * Besides the canvas, fills the whole offscreen image with c, which erases its content until the
   * next paint, and refills the margin strip with the document background.
   */
  public void setBackground(Color c) {
    if (canvas != null) {
      canvas.setBackground(c);
    }
    if (offscreenImage != null) {
      Graphics g = offscreenImage.getGraphics();
      g.setColor(c);
      g.fillRect(0, 0, offscreenImage.getWidth(null),
          offscreenImage.getHeight(null));
      g.dispose();
      g = null;

      // Changing the background counts as activity for the watermark thread.
      if (evaluationMode && evalThread != null) {
        evalThread.resetCounter();
      }
      if (marginImage != null) {
        g = marginImage.getGraphics();
        g.setColor(document.getBackground());
        g.fillRect(0, 0, margins.left, offscreenImage.getHeight(null));
        g.dispose();
        g = null;
      }
    }
  }

  /**
   * Both focused and enabled are needed for caret painting, clicks and resize handles.
   */
  public boolean isActive() {
    return focusedFlag && enabled;
  }

  public void setEnabledFlag(boolean newVal) {
    this.enabled = newVal;

    // Enabling sends the reset flag 64, which clears the key depth unless the controller is
    // locked.
    if (enabled) {
      handleKeyFlags(64);
    }

    // stop drag
    if (!enabled) {
      // Disabling drops the resize handles without restoring the pixels they covered.
      activeDrag = null;
    }
  }

  /**
   * Sets the editor into editing or non-editing mode.
   */
  public void setEditing(boolean editing) {
    // Turning editing on does nothing while the editable flag is set, while the controller is
    // locked, or in printing mode.
    if (editing && editable) {
      return;
    }
    if ((editing && controller.isLocked())
        || (printing)) {
      return;
    }

    // Editing mode controls the enabled flag, whether all keys are forwarded, and whether the
    // selection controller receives mouse events.
    setEnabledFlag(editing);
    canvas.forwardAllKeys = editing;
    // Removed first so turning editing on repeatedly does not register the listeners twice.
    canvas.removeMouseListener(selection);
    canvas.removeMouseMotionListener(selection);

    // Turning editing off also hides the caret.
    if (editing) {
      canvas.addMouseListener(selection);
      canvas.addMouseMotionListener(selection);
    }
    else if (caretView != null) {
      caretView.hide();
    }
  }

  public Component getCanvas() {
    return canvas;
  }

  public Caret2 getCaretView() {
    return caretView;
  }

  /**
   * Repaints without relayout.
   */
  public void refreshView() {
    refreshLayout(false);
  }

  public void refreshLayout(boolean layoutFirst) {
    // The next updateView skips listener notification once.
    repaintNeeded = false;
    // Resets the background, which also clears the offscreen image before the repaint.
    setBackground(document.getBackground());

    updateView(viewRect, null, layoutFirst, true, true);
  }

  /**
   * applyEdit and updateEdit both lay out, paint and copy to the canvas.
   */
  public void applyEdit(Edit e) {
    updateEdit(e, true);
  }

  public void updateEdit(Edit e, boolean layoutFirst) {
    updateDocumentView(e, layoutFirst, true, true);
  }

  public void updateDocumentView(Edit e,
                                 boolean layoutFirst,
                                 boolean layout,
                                 boolean caretAvailable) {
    // Lays out and paints using the current view rect.
    updateView(viewRect, e, layoutFirst, layout, caretAvailable);
  }

  /**
   * Lays out and paints the view. The given rect is used as view rect
   * while the layout is computed.
   */
  protected synchronized void updateView(Rectangle rect,
                                         Edit e,
                                         boolean layoutFirst,
                                         boolean layout,
                                         boolean caretAvailable) {
    // Lays out and paints the view. While the layout runs, viewRect is temporarily set to rect, so
    // a scroll is laid out against the previous view and painted at the new one. Nothing happens
    // before the first resize.
    if (!ready) {
      return;
    }

    // Any view update removes resize handles first.
    invokeRepaint();

    Rectangle oldRect = null;
    boolean newRect;
    // Saves the current view and lays out with rect; the saved view is put back right after the
    // layout.
    if (newRect = !rect.equals(this.viewRect)) {
      oldRect = new Rectangle(this.viewRect);
      this.viewRect.setBounds(rect);
    }

    // The selection is XOR-painted before or instead of layout. Without a fresh layout paint, this
    // call and the one after painting cancel out, so the highlight stays; after a repaint, the
    // second call puts it back on the new image.
    if (layoutFirst) {
      if (e
          != null
          && selection.hasSelection()) {
        selection.paintRange(selection.getSelectionStart(),
            selection.getSelectionEnd());
      }

      layoutEngine.layout(e,
          document);
    }
    else if (selection.hasSelection()) {
      selection.paintRange(selection.getSelectionStart(),
          selection.getSelectionEnd());
    }

    // Restores the real view before painting.
    if (oldRect != null) {
      this.viewRect.setBounds(oldRect);
    }

    if (offscreenImage != null) {
      // Calls from the watermark thread paint the selection with hijak 1 and do not restart its
      // idle count.
      boolean sideCall =
          Thread.currentThread().getName().equalsIgnoreCase("evalThread");
      // The layout engine paints the current view region, with the edit, into the offscreen image.
      if (layout) {
        Graphics offscreenGraphics = offscreenImage.getGraphics();
        layoutEngine.paint(this.viewRect,
            e,
            offscreenGraphics,
            document);
        offscreenGraphics.dispose();
      }

      if (selection.hasSelection()) {
        if (sideCall) {
          selection.paintRangeWith(
              selection.getSelectionStart(), selection.getSelectionEnd(), 1);
        }
        else {
          selection.paintRange(
              selection.getSelectionStart(), selection.getSelectionEnd());
        }
      }

      // caretAvailable makes the canvas copy happen synchronously and counts as activity for the
      // watermark thread.
      if (caretAvailable) {
        if (evaluationMode && evalThread != null && !sideCall) {
          evalThread.resetCounter();
        }
        Graphics canvasGraphics = canvas.getGraphics();
        canvas.paint(canvasGraphics);
        canvasGraphics.dispose();
      }
    }

    // Listeners are told only when repaintNeeded is set and the canvas was painted or the view
    // moved; otherwise repaintNeeded is set back to true for the next call.
    if (repaintNeeded
        && (caretAvailable || newRect)) {
      notifyDisplayChanged();
      // Block listeners are told only for PARAGRAPHS, FORMAT and STRUCTURE edits.
      if (e != null
          && (e.getType() == Edit.PARAGRAPHS
          || e.getType() == Edit.FORMAT
          || e.getType() == Edit.STRUCTURE)) {
        fireBlocksChanged(e.getParagraphs());
      }
    }
    else {
      repaintNeeded = true;
    }
  }

  public void focusCanvas() {
    canvas.activateEditing();
  }

  /**
   * Directly register the listeners.
   */
  protected void initListeners() {
    // The resize handler starts the editor on its first call.
    canvas.addComponentListener(new ResizeHandler(this));

    // Registers the selection controller for mouse and motion events.
    setEditing(true);

    // sizeHolder then keeps the content size from each layout.
    layoutEngine.addLayoutListener(sizeHolder);
  }

  public void attachPopupMenu(PopupMenu popup) {
    canvas.add(popup);
  }

  public void detachPopupMenu(PopupMenu popup) {
    canvas.remove(popup);
  }

  public void setScrollBar(JScrollBar b) {
    scrollBarRef = b;
  }


  // view modifications
  protected Rectangle toViewRect(Rectangle r) {
    // Canvas-local to layout coordinates: x = viewRect.x + x - margins.left, y = viewRect.y + y.
    // With the view scrolled to y 300, a local y of 20 is layout y 320.
    Rectangle r2 = new Rectangle(viewRect.x + (r.x - margins.left), viewRect.y + r.y,
        r.width, r.height);
    return r2;
  }

  /**
   * Same conversion as toViewRect, for a point.
   */
  protected Point toViewPoint(Point p) {
    return new Point(viewRect.x + (p.x - margins.left), viewRect.y + p.y);
  }

  /**
   * Inverse of toViewRect; returns null for a null rectangle.
   */
  protected Rectangle toLocalRect(Rectangle r) {
    Rectangle r2 = null;
    if (r != null && viewRect != null) {
      r2 = new Rectangle(r.x - viewRect.x + margins.left,
          r.y - viewRect.y, r.width, r.height);
    }
    return r2;
  }

  protected Point toLocalPoint(Point p) {
    return new Point(p.x - viewRect.x + margins.left, p.y - viewRect.y);
  }

  /**
   * Local top-left of the anchor character.
   */
  public Point getCaretPoint() {
    Rectangle caretRect = layoutEngine.getCharBounds(selection.getAnchor(), document);
    return toLocalPoint(new Point(caretRect.x, caretRect.y));
  }

  public void requestFocus() {
    super.requestFocus();
    // Makes the canvas visible before giving it focus.
    canvas.setVisible(true);
    canvas.requestFocus();
  }

  public void hideCanvas() {
    canvas.setVisible(false);
  }

  /**
   * Starts displaying the evaluation strings.
   */
  public void startEvaluationThread() {
    // Starts at most one watermark thread, and only in evaluation mode.
    if (evaluationMode && evalThread == null) {
      evalThread = new EvalWatermarkThread(this);
      // Starts with no watermark drawn, so no backup restore happens until the thread marks one.
      watermarkDrawn = false;
      evalThread.start();
    }
  }

  /**
   * Stops drawing the evaluation strings and restores the backup image.
   */
  public void stopEvaluationThread() {
    // Stops the thread, interrupts any sleep, drops it, and puts the backup image back over the
    // offscreen image if the watermark was drawn.
    if (evaluationMode && evalThread != null && evalThread.isAlive()) {
      evalThread.stopThread();
      evalThread.interrupt();
      evalThread = null;
      if (watermarkDrawn) {
        watermarkDrawn = false;
        // redraw everything
        Graphics g = offscreenImage.getGraphics();
        g.drawImage(backupImage, 0, 0, null);
        g.dispose();
      }
    }
  }

  public Image getEvalImage() {
    return evalImage;
  }

  public Image getBackupImage() {
    return backupImage;
  }

  public Image getOffscreenImage() {
    return offscreenImage;
  }

  /**
   * Flag indicates whether evaluation text has already been painted on offscreenImage.
   */
  public void setWatermarkDrawn(boolean drawn) {
    watermarkDrawn = drawn;
  }

  public boolean isWatermarkDrawn() {
    return watermarkDrawn;
  }

  /**
   * XOR-draws a grey vertical line at the caret rectangle of offset, clipped to the view and moved
   * down by the configured inset; drawing it again at the same offset erases it, which DropHandler
   * relies on.
   */
  public void drawCaretLine(int offset) {
    Graphics g = canvas.getGraphics();
    if (g != null) {
      Rectangle nRect = layoutEngine.getCaretRect(offset);
      g.setClip(0, 0, viewRect.width, viewRect.height);
      int addier = controller.getConfig().getInset();

      try {
        g.setXORMode(Color.white);
        g.setColor(Color.GRAY);
        g.drawLine(nRect.x + margins.left, nRect.y
            + addier - viewRect.y, nRect.x + margins.left,
            nRect.y + nRect.height + addier - viewRect.y);
      }
      catch (Exception exc) {
      }
      finally {
        g.dispose();
      }
    }
    // Flushes the drawing so the line appears during a drag.
    Toolkit.getDefaultToolkit().sync();
    if (g != null) {
      g.dispose();
    }
  }

  /**
   * Removes resize handles when present; off the event thread the work is queued with invokeLater.
   */
  public void invokeRepaint() {
    if (activeDrag != null) {
      if (SwingUtilities.isEventDispatchThread()) {
        doRepaint();
      }
      else {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            doRepaint();
          }
        });
      }
    }
  }

  /**
   * Restores the pixels under the handles, repaints, and returns the editor to idle with no object
   * selected.
   */
  private void doRepaint() {
    Graphics g = offscreenImage.getGraphics();
    activeDrag.restore(g);
    g.dispose();
    repaint();
    activeDrag = null;
    idle = true;
  }

  /**
   * Rectangle of the object at offset, as reported by the layout engine.
   */
  public Rectangle getRowRectangle(int offset) {
    return layoutEngine.getObjectRect(offset);
  }

  public boolean isZoomDefault() {
    return (zoom == 102);
  }

  public void setZoom(int newValue) {
    zoom = newValue;
  }

  /**
   * Paints the fixed expired-editing message into evalImage with the same font fitting, wrapping
   * and centring as paintWatermark. The message is split on runs of whitespace and contains no
   * marker word, so lines break only by width.
   */
  private void paintExpiredMessage() {
    if (document != null && evalImage != null) {
      Color docColor = document.getBackground();
      if (docColor == null) {
        docColor = Color.white;
      }
      Graphics g = evalImage.getGraphics();
      g.setColor(docColor);

      int w = evalImage.getWidth(null);
      int h = evalImage.getHeight(null);
      g.fillRect(0, 0, w, h);
      g.setColor(watermarkColor);

      // The regular expression splits on one or more whitespace characters, so no empty words
      // appear.
      String[] words = "Demonstration time of 2 min. is over, editing is now disabled. Visit www.vendor.example to purchase a license."
          .split("[\b\r\n\t\f ]+");

      int fontSize = MAX_FONT_SIZE;
      int longestIndex = -1;  // index of longest word
      Font font;
      FontMetrics fontMetrics;
      // Same shrink-to-fit search as in paintWatermark, with the widest word found inline on the
      // first pass.
      do {
        font = new Font(FONT_NAME, DEFAULT_FONT_STYLE, fontSize);
        fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        // do it once
        if (longestIndex == -1) {
          int widthOfWidestWord = 0;
          for (int i = 0; i < words.length; i++) {
            int currentWordWidth = fontMetrics.stringWidth(words[i]);
            if (widthOfWidestWord < currentWordWidth) {
              longestIndex = i;
              widthOfWidestWord = currentWordWidth;
            }
          }
        }
      }
      while ((fontMetrics.stringWidth(words[longestIndex]) > w) && (--fontSize >= MIN_FONT_SIZE));
      g.setFont(font);

      int recommendedHeight = 0;
      int fontHeight = fontMetrics.getHeight();
      // First pass counts lines for vertical centring; the second pass must wrap the same way.
      for (int i = 0; i < words.length; i++) {
        if (words[i].equals(watermarkMarker)) {
          i++;
        }
        int lineWidth = fontMetrics.stringWidth(words[i]);
        while (lineWidth < w) {
          if (i < words.length - 1) {
            i++;
            if (words[i].equals(watermarkMarker)) {
              break;
            }
            final int wordWidth = fontMetrics.stringWidth(' ' + words[i]);
            if (wordWidth + lineWidth > w) {
              i--;
              break;
            }
            lineWidth = lineWidth + wordWidth;
          }
          else break;
        }
        recommendedHeight += fontHeight;
      }

      // center the text block vertically
      int y = (h - recommendedHeight) / 2;
      // The block starts at the top when it is taller than the image.
      if (y < 0) {
        y = 0;
      }

      // Second pass draws each line centred, at baselines fontHeight apart.
      y += fontMetrics.getAscent();
      for (int i = 0; i < words.length; i++) {
        if (words[i].equals(watermarkMarker)) {
          i++;
        }

        StringBuffer message = new StringBuffer();

        int lineWidth = fontMetrics.stringWidth(words[i]);
        message.append(words[i]);
        while (lineWidth < w) {
          if (i < words.length - 1) {
            i++;
            if (words[i].equals(watermarkMarker)) {
              break;
            }
            final int wordWidth = fontMetrics.stringWidth(' ' + words[i]);
            if (wordWidth + lineWidth > w) {
              i--;
              break;
            }
            else {
              message.append(' ');
              message.append(words[i]);
              lineWidth = lineWidth + wordWidth;
            }
          }
          else break;
        }

        // center the line horizontally
        int x = (w - fontMetrics.stringWidth(message.toString())) / 2;

        g.drawString(message.toString(), x, y);

        y += fontHeight;
      }
      g.dispose();
    }
  }

  /**
   * Disables editing and paints the message that the demonstration time is over.
   */
  public void paintOffscreen() {
    // Entering printing mode disables further editing changes.
    printing = true;
    if (offscreenImage != null) {
      // A fresh evaluation image receives the message; updateView repaints without the synchronous
      // canvas copy, and repaint() refreshes the screen.
      printingPainted = true;
      int w = offscreenImage.getWidth(null);
      int h = offscreenImage.getHeight(null);
      evalImage = canvas.createImage(w, h);
      paintExpiredMessage();
      updateView(viewRect, null, false, true, false);
      repaint();
    }
  }

  /**
   * True once paintOffscreen has run.
   */
  public boolean isPrinting() {
    return printing;
  }

  /**
   * Releases the resources held by the editor.
   */
  public void destroy() {
    // Stops the watermark thread if running, disposes the document and caret, drops references and
    // listener lists, and removes child components; exceptions during teardown are ignored.
    try {
      if (evaluationMode && evalThread != null && evalThread.isAlive()) {
        stopEvaluationThread();
        evalThread = null;
      }
      controller = null;
      if (canvas != null) {
        canvas = null;
      }
      scrollBar = null;
      margins = null;
      layoutEngine = null;
      if (document != null) {
        document.dispose();
        document = null;
      }
      selection = null;
      if (caretView != null) {
        caretView.dispose();
        caretView = null;
      }
      offscreenImage = null;
      viewRect = null;
      sizeHolder = null;
      if (keyListeners != null) {
        keyListeners.removeAllElements();
        keyListeners = null;
      }
      if (mouseClickListeners != null) {
        mouseClickListeners.removeAllElements();
        mouseClickListeners = null;
      }
      if (mouseMotionListeners != null) {
        mouseMotionListeners.removeAllElements();
        mouseMotionListeners = null;
      }
      if (displayListeners != null) {
        displayListeners.removeAllElements();
        displayListeners = null;
      }
      if (selectionListeners != null) {
        selectionListeners.removeAllElements();
        selectionListeners = null;
      }
      caretSource = null;
      selection = null;
      keyHandlers = null;
      // Removes the canvas and scrollbar from this component.
      removeAll();
    }
    catch (Exception e) {
    }
  }

  /**
   * Simpler mouse handling registered by setMouseEnabled(true). It selects words on double click
   * and places the caret on press and release, but has no resize handles or drag detection.
   */
  static class ClickAdapter extends MouseAdapter {
    private final DocumentEditor outer;

    ClickAdapter(DocumentEditor parent) {
      outer = parent;
    }

    public void mouseClicked(MouseEvent e) {
      if (!outer.isActive()) {
        return;
      }

      int pos;
      // Double click: select the word around the anchor, stepping past objects, as
      // SelectionController.mouseClicked does.
      if (e.getClickCount() == 2) {
        // double click, select word
        pos = outer.selection.getAnchor();
        if (!outer.layoutEngine.isTextMode()) {
          BaseElement el = outer.document.getElement(pos);
          CharType charType = el.getCharType();
          if (charType == CharType.OBJECT
              || (charType == CharType.ACTION
              && !((Action2) el).isCaretStop())
              || (el instanceof ImageAttributes
              && ((ImageAttributes) el).isFloating())) {
            pos = outer.selection.skipObjects(pos, true);
          }
        }
        int[] range =
            LineRanges.wordAt(outer.document, pos);
        outer.selection.moveCaret(range[1]);
        outer.selection.select(range[0], range[1], true);
        outer.updateDocumentView(null, false, true, true);
      }
      outer.fireMouseClicked(e);
    }

    public void mousePressed(MouseEvent e) {
      // Shift+press extends the selection through the selection controller's drag handling.
      if (e.isShiftDown()) {
        // extend selection
        outer.selection.mouseDragged(e);
        return;
      }

      outer.selection.getSelectionStart();
      outer.selection.getSelectionEnd();

      // Everything depends on the caret view, which exists only after the first paint.
      if (outer.caretView != null) {
        Graphics g = outer.canvas.getGraphics();
        outer.caretView.hide();

        // get the character position
        Point p = outer.toViewPoint(e.getPoint());
        int caretPos = outer.layoutEngine.getPositionAt(p, outer.document);

        // Any old highlight is removed by painting it again with XOR.
        if (outer.selection.hasSelection()) {
          // remove old selection
          outer.selection.paintRange(outer.selection.getSelectionStart(),
              outer.selection.getSelectionEnd());
          outer.canvas.paint(g);
        }

        // No position hit: collapse onto the caret and let the next drag set the start.
        if (caretPos == -1) {
          g.dispose();
          outer.selection.anchor = outer.selection.caret;
          outer.selection.dragStarted = true;
          outer.firePressed(e);
          return;
        }
        outer.selection.dragStarted = false;

        // Here the element before the press position is checked, and the caret moves past a
        // preceding object run.
        if (!outer.layoutEngine.isTextMode()
            && caretPos != 0) {
          // position pointer right behind object
          BaseElement el = outer.document.getElement(caretPos - 1);
          CharType charType = el.getCharType();
          if (charType == CharType.OBJECT
              || (charType == CharType.ACTION
              && !((Action2) el).isCaretStop())
              || (el instanceof ImageAttributes
              && ((ImageAttributes) el).isFloating())) {
            caretPos = outer.selection.skipObjects(caretPos - 1, true);
            p.setLocation(outer.layoutEngine.getCharBounds(caretPos, outer.document).x,
                outer.layoutEngine.getCharBounds(caretPos, outer.document).y
                + (outer.layoutEngine.getCharBounds(caretPos, outer.document).height / 2));
          }
        }

        // mark clicked position in the caret model
        outer.selection.caret = caretPos;
        // Both ends are set, leaving a collapsed selection.
        outer.selection.anchor = caretPos;

        // View before scrolling, used to lay out against if the view moves.
        Rectangle oldRect = new Rectangle(outer.viewRect);
        // test if caret is inside the current view
        boolean scrolled =
            outer.selection.scrollToVisible(outer.layoutEngine.getCaretRect(outer.selection.anchor));

        if (!oldRect.equals(outer.viewRect)
            || scrolled) {
          outer.updateView(oldRect, null, false, true, true);
        }

        g.dispose();

        outer.caretView.getLocation();

        // The caret view follows the pointer position, and its x becomes the remembered column.
        Rectangle nRect = outer.toLocalRect(outer.layoutEngine.getCaretRectAt(p, outer.document));
        if (nRect != null) {
          outer.caretView.moveTo(nRect, false);
        }

        outer.caretView.getLocation();
        outer.selection.leftColor = nRect.x;
      }
      outer.firePressed(e);
    }

    public void mouseReleased(MouseEvent e) {
      // Applies the final pointer position to the selection first.
      outer.selection.mouseDragged(e);

      // get the character position
      Point p = outer.toViewPoint(e.getPoint());
      int caretPos;
      try {
        caretPos = outer.layoutEngine.findPosition(p, outer.document,
            e.isPopupTrigger());
      }
      catch (Exception exc) {
        return;
      }

      if (caretPos == -1) {
        return;
      }

      // A release right after an object puts the caret view at the start of that object run, or
      // past it when the run starts at 0.
      if (!outer.layoutEngine.isTextMode()
          && caretPos != 0
          && outer.document.getCharType(caretPos - 1) == CharType.OBJECT) {
        int objectPos = outer.selection.skipObjects(caretPos - 1, false);
        if (objectPos == 0) objectPos = outer.selection.skipObjects(objectPos, true);

        p.setLocation(outer.layoutEngine.getCharBounds(objectPos, outer.document).x,
            outer.layoutEngine.getCharBounds(objectPos, outer.document).y
            + (outer.layoutEngine.getCharBounds(objectPos, outer.document).height / 2));
      }

      Rectangle nRect = outer.toLocalRect(outer.layoutEngine.getCaretRectAt(p, outer.document));
      if (nRect != null) {
        outer.caretView.moveTo(nRect,
            false);
      }

      outer.fireMouseReleased(e);
    }
  }

  /**
   * Handles typed keys in overwrite mode.
   */
  class TypingHandler extends KeyHandler {
    /**
     * Overwrite mode: replaces the character at the caret with the typed one. Where overwriting is
     * not possible (selection, last position, line breaks, actions or special elements), the event
     * goes to the insert handler at index 0.
     */
    public void handleKey(KeyEvent event) {
      int start = caretSource.getSelectionStart();
      // Character and element at the caret decide whether overwriting is allowed.
      char current = controller.getDocument().charAt(start);
      BaseElement el = document.getElement(start);
      char keyChar = event.getKeyChar();
      // A typed carriage return is treated as a newline.
      if (keyChar == '\r') {
        keyChar = '\n';
      }
      if (keyChar != KeyEvent.CHAR_UNDEFINED) {
        // Movement and Shift keys record no undo command.
        if (event.getKeyCode() != KeyEvent.VK_SHIFT && event.getKeyCode() != KeyEvent.VK_LEFT
            && event.getKeyCode() != KeyEvent.VK_UP
            && event.getKeyCode() != KeyEvent.VK_RIGHT && event.getKeyCode() != KeyEvent.VK_DOWN) {
          char[] cs = {keyChar};
          if (!caretSource.hasSelection()) {
            int pos = caretSource.getSelectionStart();
            // An overwrite undo command is pushed only in overwrite mode, with no selection, and
            // at a position that can be overwritten.
            if (keyHandlerIndex != 0 && pos != document.getParagraph(pos).getEnd() - 1 && keyChar != '\n'
                && current != '\n'
                && !(el instanceof Action2)
                && !(el instanceof SpecialElement)) {
              controller.getUndoManager().push(EditCommands.create(3, 0, controller,
                  caretSource.getSelectionStart(), 1, new String(cs)));
            }
          }
        }
        // Typing over a selection is an insert that replaces it.
        if (caretSource.hasSelection()) {
          keyHandlers[0].handleKey(event);
          return;
        }
        if (start == controller.getDocument().getEnd() - 1 || keyChar == '\n' || current == '\n'
            || el instanceof Action2
            || el instanceof SpecialElement) {
          keyHandlers[0].handleKey(event);
          return;
        }
        // overwriteChar returns the edit; it is laid out first, then the caret moves one right,
        // then the result is painted.
        Edit edit = controller.getDocument().overwriteChar(start, keyChar, true);
        controller.getView().updateDocumentView(edit, true, false, false);
        // The caret view is frozen during the move and shown after the repaint.
        Caret2 caret = getCaretView();
        if (caret != null) {
          caret.setFrozen(true);
        }
        caretSource.moveCaretTo(caretSource.getAnchor() + 1, true);
        controller.getView().updateDocumentView(edit, false, true, true);
        if (caret != null) {
          caret.show();
        }
      }
    }
  }

  /**
   * Handles typed keys in insert mode.
   */
  class EnterHandler extends KeyHandler {
    /**
     * Insert mode: replaces any selection with the typed character or inserts it at the caret.
     * Line breaks are chosen by the paragraph-break setting, undo commands are recorded, and the
     * caret is moved after the layout.
     */
    public void handleKey(KeyEvent event) {
      // A selection that cannot be replaced or is not editable makes the key do nothing.
      if (caretSource.hasSelection() && (!controller.getDocument().canReplace(caretSource.getSelectionStart(),
          caretSource.getSelectionLength())
          || !controller.getDocument().isEditable(caretSource.getSelectionStart(),
          caretSource.getSelectionStart() + caretSource.getSelectionLength()))) {
        return;
      }
      char keyChar = event.getKeyChar();
      if (keyChar == '\r') {
        keyChar = '\n';
      }
      if (keyChar != KeyEvent.CHAR_UNDEFINED) {
        // Enter and Shift+Enter give '\n' and '\r'. Which one Enter produces depends on
        // isParagraphBreakDefault: when it is true, Enter gives '\r' and Shift+Enter '\n';
        // otherwise the reverse.
        if (keyChar == '\n') {
          if (!controller.getDocumentEditor().isParagraphBreakDefault()) {
            if (event.isShiftDown()) {
              keyChar = '\r';
            }
          }
          else {
            keyChar = '\r';
            if (event.isShiftDown()) {
              keyChar = '\n';
            }
          }
        }
        EditCommand cmd = null;
        Point range = null;
        // Movement and Shift keys record no undo command.
        if (event.getKeyCode() != KeyEvent.VK_SHIFT && event.getKeyCode() != KeyEvent.VK_LEFT
            && event.getKeyCode() != KeyEvent.VK_UP
            && event.getKeyCode() != KeyEvent.VK_RIGHT && event.getKeyCode() != KeyEvent.VK_DOWN) {
          char[] cs = {keyChar};
          if (caretSource.hasSelection()) {
            if (null == range) {
              // A selection is recorded as replaced by the typed character.
              cmd = EditCommands.create(3, 1, controller, caretSource.getSelectionStart(),
                  caretSource.getSelectionLength(), new String(cs));
            }
            else {
              cmd = EditCommands.create(3, 1, controller, range.x, range.y - range.x, new String(cs));
            }
            controller.getUndoManager().push(cmd);
          }
          else {
            int pos = caretSource.getSelectionStart();
            if (null != range) {
              cmd = EditCommands.create(3, 1, controller, range.x, range.y - range.x, new String(cs));
            }
            else if (keyHandlerIndex != 0 && pos != document.getParagraph(pos).getEnd() - 1) {
              // Coming from overwrite mode, a position that is not a paragraph end records a
              // one-character replacement.
              cmd = EditCommands.create(3, 1, controller, caretSource.getSelectionStart(), 1, new String(cs));
            }
            else {
              // A plain insert first moves the caret to the document's insert position, except for
              // line breaks.
              if (keyChar != '\n') {
                int insertPos = controller.getDocument().getInsertPosition(pos);
                caretSource.setPosition(insertPos);
              }
              // An insert command for one character at the (possibly moved) caret.
              cmd = EditCommands.create(2, 2, controller, caretSource.getSelectionStart(), 1, new String(cs));
            }
            controller.getUndoManager().push(cmd);
          }
        }
        // The paragraph is taken before any deletion, and the insertion uses it.
        Paragraph para = controller.getDocument().getParagraph(caretSource.getAnchor());
        if (caretSource.hasSelection()) {
          int start = caretSource.getSelectionStart();
          int length = caretSource.getSelectionLength();
          // The selection is deleted before inserting; the edit's Integer data, when present,
          // moves the caret back by that many positions.
          Edit edit = controller.getDocument().deleteRange(start, length);
          int shift = 0;
          Object data;
          if (null != edit && null != (data = edit.getData()) && data instanceof Integer) {
            shift = (Integer) data;
          }
          caretSource.setPosition(caretSource.getSelectionStart() - shift);
          controller.getView().updateDocumentView(edit, true, true, false);
          // Deletion refused: the caret is moved forward and back to redraw it, and nothing is
          // inserted.
          if (edit == null) {
            Caret2 caret = getCaretView();
            if (caret != null) {
              caret.setFrozen(true);
            }
            caretSource.moveCaretTo(caretSource.getSelectionStart() + 1, true);
            caretSource.moveCaretTo(caretSource.getSelectionStart() - 1, true);
            controller.getView().updateDocumentView(edit, false, true, true);
            if (caret != null) {
              caret.show();
            }
            return;
          }
          // A deletion across paragraphs also relays out the first paragraph on its own before the
          // insert.
          if (edit.getParagraphs().length > 1) {
            Paragraph[] paras = {edit.getParagraphs()[0]};
            Edit firstEdit = new Edit(paras[0].getStart(),
                paras[0].getEnd() - paras[0].getStart(), paras, Edit.PARAGRAPHS);
            controller.getView().updateDocumentView(firstEdit, true, false, false);
          }
        }
        int pos = caretSource.getSelectionStart();
        boolean newParagraph = false;
        int length = controller.getDocument().getLength();
        // A newline at the last position of a paragraph starts a new paragraph.
        if (keyChar == '\n' && pos == controller.getDocument().getParagraph(pos).getEnd() - 1) {
          newParagraph = true;
        }
        // Inserts the character in the paragraph found earlier, updates its attributes, clears the
        // command's temporary data, lays out, and refreshes the attributes.
        Edit edit = controller.getDocument().insertChar(pos, keyChar, para);
        controller.getDocument().updateAttributes(pos, null, false);
        if (null != cmd) {
          cmd.setData((Object) null);
        }
        controller.getView().updateDocumentView(edit, true, false, false);
        ((JwDocument) controller.getDocument()).refreshAttributes(pos, null, false);
        // If a new paragraph was created and the document grew, the paragraph after the insert is
        // laid out too.
        if (newParagraph && edit != null && length != controller.getDocument().getLength()) {
          Edit nextEdit = new Edit(pos + 1, 1,
              controller.getDocument().getParagraphs(pos + 1, 1), Edit.PARAGRAPHS);
          controller.getView().updateDocumentView(nextEdit, true, true, false);
        }
        Caret2 caret = getCaretView();
        if (caret != null) {
          caret.setFrozen(true);
        }
        // When the document moved the caret during the insert, only the caret view is updated and
        // the flag is cleared; otherwise the caret moves one past the inserted character.
        if (!((JwDocument) document).caretMoved) {
          caretSource.moveCaretTo(pos + 1, true);
        }
        else {
          caretSource.updateCaret();
          ((JwDocument) document).caretMoved = false;
        }
        // Final paint of the edit, with the canvas copied.
        controller.getView().updateDocumentView(edit, false, true, true);
        if (caret != null) {
          caret.show();
        }
      }
    }
  }

  /**
   * One strategy for typed characters; keyHandlers holds the insert and overwrite handlers, and
   * keyHandlerIndex picks one.
   */
  abstract class KeyHandler {
    public abstract void handleKey(KeyEvent event);
  }
}
