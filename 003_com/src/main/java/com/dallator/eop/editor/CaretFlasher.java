package com.dallator.eop.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * Thread that blinks a caret by XOR drawing. Unlike CaretBlinker, it always draws on the calling
 * thread, and it holds this object's monitor while drawing.
 */
public class CaretFlasher extends Thread implements ScrollControl {

    /**
     * The toolkit to use for synchronicity
     */
    protected Toolkit toolkit = Toolkit.getDefaultToolkit();

    //
    // Members
    //

    /**
     * True if the line is currently rendered.
     */
    protected boolean drawn = false;

    /**
     * True if the caret is paused.
     */
    protected boolean paused = false;

    /**
     * The location of the caret.
     */
    protected Point location = new Point();

    /**
     * The height of the caret.
     */
    protected int height;

    /**
     * The caretCanvas to send caret timing events to.
     */
    protected EditorView2.DocumentCanvas target;


    /**
     * The clipping rectangle used when drawing the caret.
     */
    protected int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;

    /**
     * true if animation of the caret is desired.
     */
    protected boolean active = false;

    /**
     * Set before each blink pause, cleared when blinking stops.
     */
    protected boolean blinkPending;

    /**
     * Synchronization object.
     */
    protected Object lock = new Object();

    //
    // Constructors
    //

    public CaretFlasher() {
        super();
    }


    public CaretFlasher(EditorView2.DocumentCanvas caretCanvas) {
        super();
        this.setHandler(caretCanvas);
    }

    public void setHandler(EditorView2.DocumentCanvas target) {
        this.target = target;
    }

    public void setViewport(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }


    /**
     * @return the location of the caret.
     */
    public Point getScrollPosition() {
        return location;
    }


    /**
     * @return the bounds of the caret, zero pixels wide.
     */
    public Rectangle getViewRect() {
        return new Rectangle(location.x, location.y, 0, height);
    }

    public boolean isScrolling() {
        return active;
    }

    /**
     * Hide the caret, move it to the given bounds and draw it.
     *
     * @param offset Bounds
     */
    public synchronized void scrollTo(Rectangle offset) {
        // reset erases the caret at the old spot only while blinking, because an XOR line is
        // removed only by redrawing it at the same coordinates.
        reset();
        if (drawn) {
            drawCaret();
        }
        location.setLocation(offset.x, offset.y);
        height = offset.height;
        // drawCaret toggles, so this draw shows the caret only if it was hidden.
        drawCaret();
    }
    /**
     * Hide the caret, move it to the given bounds, draw it and
     * start blinking if requested.
     *
     * @param offset Bounds
     */
    public synchronized void scrollTo(Rectangle offset, boolean active) {
        reset();
        if (drawn) {
            drawCaret();
        }
        location.setLocation(offset.x, offset.y);
        height = offset.height;
        drawCaret();
        // The thread is woken only when blinking was off, and update does nothing without focus.
        if (active && !this.active) {
            update();
        }
    }




    /**
     * Move the caret, leaving it shown or hidden, and start blinking
     * if requested.
     *
     * @param active boolean
     * @param offset Rectangle
     */
    public synchronized void scrollToWithOptions(Rectangle offset, boolean active,
                         boolean isTransient) {
        // setVisible acts only while blinking. The checks below bring the caret to the requested
        // state either way.
        setVisible(isTransient);
        // The caret is erased at the old position before it moves; the toggles below apply to the new one.
        if (drawn) {
            drawCaret();
        }
        location.setLocation(offset.x, offset.y);
        height = offset.height;
        if (!isTransient) {
            if (drawn) {
                drawCaret();
            }
        }
        else { // visible
            if (!drawn) {
                drawCaret();
            }
        }
        if (active && !this.active) {
            update();
        }
    }


    /**
     * true if the caret has been drawn.
     */
    public boolean isAnimating() {
        return drawn;
    }


    /**
     * Sets the flag without drawing. The next toggle trusts it, so it must match the screen.
     */
    public void setAnimating(boolean animating) {
        this.drawn = animating;
    }


    /**
     * Set the paused flag.
     *
     * @param paused boolean
     */
    public synchronized void setEnabled(boolean paused) {
        this.paused = paused;
    }


    /**
     * Redraw the caret every 500 ms while blinking is active; otherwise
     * wait until woken by update or refresh.
     */
    public void run() {
        try {
            while (!isInterrupted()) {
                // setVisible clears this flag, so a blink stopped during the sleep skips the next
                // toggle.
                blinkPending = true;
                try {
                    Thread.sleep(500L);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag so the loop condition ends the thread.
                    interrupt();
                }
                if (active) {
                    if (blinkPending) {
                        // Called from this thread directly, not through the event dispatch thread.
                        drawCaret();
                    }
                }
                else {
                    // Causes this Thread to wait until notified by a call to the refresh method.
                    synchronized(lock) {
                        // Waits with no timeout; only update and refresh notify this lock.
                        if (!active) {
                            lock.wait();
                        }
                    }
                }
            }
        }
        catch (InterruptedException e) { ; }
    }

    // Proxy methods

    /**
     * Stop blinking and hide the caret.
     */
    public void reset() {
        setVisible(false);
    }

    /**
     * Stop blinking and leave the caret shown or hidden.
     *
     * @param isCaretVisible boolean
     */
    public void setVisible(boolean isCaretVisible) {
        // Does nothing unless blinking. Callers that need a fixed state check drawn themselves.
        if (!active) {
            return;
        }

        active = false;
        blinkPending = false;

        if (isCaretVisible) {
            if (!drawn) {
                drawCaret();
            }
        }
        else {
            if (drawn) {
                drawCaret();
            }
        }
    }


    /**
     * Start blinking if the canvas owns the focus, drawing the caret
     * first if it is not shown.
     */
    public synchronized void update() {
        // Without focus, blinking never starts.
        if (target.isFocusOwner() == false) {
            return;
        }
        active = true;
        if (!drawn) {
            drawCaret();
        }
        // Causes this Thread to wake up.
        synchronized(lock) {
            lock.notify();
        }
    }

    public synchronized void refresh() {
        if (target.isFocusOwner() == false) {
            return;
        }
        active = true;
        // Causes this Thread to wake up.
        synchronized(lock) {
            lock.notify();
        }
    }

    // Drawing methods

    Graphics graphics = null;
    // Toggles the caret by drawing it in XOR mode; while the canvas is
    // composing, a hidden caret is not drawn.
    protected synchronized void drawCaret() {
        if (target == null || !target.isShowing()) {
            // treat the caret as not drawn while the canvas is not shown
            drawn = false;
            return;
        }
        if (target.isComposing()) {
            // A caret that is shown can still be toggled off, so during composition the caret ends
            // up hidden and stays hidden.
            if (!drawn) {
              return;
            }
        }
        graphics = target.getGraphics();
        if (graphics != null) {
            try {
                // Clipping to the viewport keeps the caret inside it.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // XOR with white means a second draw at the same spot restores the pixels, which
                // is why drawn flips on each call.
                graphics.setXORMode(Color.white);
                graphics.setColor(Color.black);
                // Two one-pixel lines make a two-pixel caret offset by yOffset. With location
                // (10,20), height 15 and yOffset 2, the lines run at x=10 and x=11 from y=22 to
                // y=37.
                graphics.drawLine(location.x, location.y + yOffset, location.x, location.y + height + yOffset);
                graphics.drawLine(location.x + 1, location.y + yOffset, location.x + 1, location.y + height + yOffset);
            }
            catch (Exception caretException) {
                ;
            }
            finally {
                graphics.dispose();
            }
        }
        // Flushes pending graphics so each toggle appears without delay.
        toolkit.sync();
        drawn = !drawn;
    }

    protected int yOffset;

    public void setStep(int step) {
        this.yOffset = step;
    }


    /**
     * The interrupt ends run. With target cleared, later drawCaret calls only reset drawn.
     */
    public synchronized void shutdown() {
        try { interrupt(); } catch (Exception e){}
        target = null;
        toolkit = null;
    }

}
