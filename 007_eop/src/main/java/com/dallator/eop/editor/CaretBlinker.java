/*
 * Blinks a two-pixel vertical text caret by drawing it in XOR mode on the mode component's
 * graphics from a background thread. Each drawLine call toggles the caret, `visible` records
 * whether it is on screen, and `running` records whether the thread keeps toggling. The scroll
 * methods move the caret point and height, setBlink stops blinking with the caret left shown or
 * hidden, and reset or wakeUp restart it by notifying the thread parked on `lock`. setMode must be
 * called before any draw, and setBounds supplies the clip.
 */
package com.dallator.eop.editor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class CaretBlinker extends Thread implements Viewport {
	protected Toolkit toolkit = Toolkit.getDefaultToolkit();
	protected boolean visible = false;
	protected boolean enabled = false;
	protected Point point = new Point();
	protected int height;
	protected EditorPanel.Mode mode;
	protected int clipX = 0;
	protected int clipY = 0;
	protected int clipWidth = 0;
	protected int clipHeight = 0;
	protected boolean running = false;
	protected Object lock = new Object();
	/**
	 * Set before each sleep and cleared by setBlink, so a tick that spans a stop and a restart
	 * skips its toggle. The caret drawn by reset then stays shown for a full 500 ms.
	 */
	protected boolean pendingDraw;
	protected int offset;
	Graphics graphics = null;

	public CaretBlinker() {
	}

	public CaretBlinker(EditorPanel.Mode mode) {
		setMode(mode);
	}

	public void setMode(EditorPanel.Mode mode) {
		this.mode = mode;
	}

	public void setBounds(int cx, int cy, int cw, int ch) {
		clipX = cx;
		clipY = cy;
		clipWidth = cw;
		clipHeight = ch;
	}

	public Point getPosition() {
		return point;
	}

	public Rectangle getVisibleArea() {
		return new Rectangle(point.x, point.y, 0, height);
	}

	public boolean isVisible() {
		return running;
	}

	public synchronized void scrollTo(Rectangle area) {
		repaint();
		point.setLocation(area.x, area.y);
		height = area.height;
		drawLine();
	}

	public synchronized void scrollToAnimated(Rectangle area, boolean blink) {
		repaint();
		point.setLocation(area.x, area.y);
		height = area.height;
		drawLine();
		if (blink && !running) {
			reset();
		}
	}

	/**
	 * The caret is erased at the old position, then left drawn or hidden at the new one according
	 * to blinkFrom.
	 */
	public synchronized void scrollToWithOptions(Rectangle area,
			boolean blinkTo, boolean blinkFrom) {
		setBlink(blinkFrom);
		if (visible) {
			drawLine();
		}
		point.setLocation(area.x, area.y);
		height = area.height;
		if (blinkFrom) {
			drawLine();
		}
		if (blinkTo && !running) {
			reset();
		}
	}

	public boolean isActive() {
		return visible;
	}

	public void setAutoScroll(boolean visible) {
		this.visible = visible;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// Toggles the caret every 500 ms while blinking; otherwise waits until woken.
	public void run() {
		try {
			while (true) {
				pendingDraw = true;
				sleep(500);
				if (!running) {
					synchronized (lock) {
						if (!running) {
							// Checked again under the lock so that a reset made just before this
							// point is seen rather than waited through. Interrupting the thread
							// ends run.
							lock.wait();
						}
					}
				} else {
					if (pendingDraw) {
						drawLine();
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public void repaint() {
		setBlink(false);
	}

	public void setBlink(boolean enabled) {
		// Does nothing unless the caret is blinking. Otherwise it stops blinking and draws once,
		// but only when the on-screen state differs from the one requested.
		if (!running) {
			return;
		}
		running = false;
		pendingDraw = false;
		if (enabled) {
			if (!visible) {
				drawLine();
			}
		} else {
			if (visible) {
				drawLine();
			}
		}
	}

	public void reset() {
		running = true;
		if (!visible) {
			drawLine();
		}
		synchronized (lock) {
			// notify needs the lock's monitor, and it wakes the run thread parked in lock.wait.
			lock.notify();
		}
	}

	public void wakeUp() {
		running = true;
		synchronized (lock) {
			lock.notify();
		}
	}

	// Draws the two-pixel caret in XOR mode, so each call toggles its visibility.
	protected synchronized void drawLine() {
		if (mode.isShowing()) {
			graphics = mode.getGraphics();
			if (graphics != null) {
				try {
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.setXORMode(Color.white);
					graphics.setColor(Color.black);
					graphics.drawLine(point.x, point.y + offset, point.x,
							point.y + height + offset);
					graphics.drawLine(point.x + 1, point.y + offset,
							point.x + 1, point.y + height + offset);
				} catch (Exception e) {
				} finally {
					graphics.dispose();
				}
			}
			toolkit.sync();
			// Flipped only after a draw. When the component is not showing, nothing is drawn and
			// the caret counts as hidden.
			visible = !visible;
		} else {
			visible = false;
		}
	}

	public void setSpeed(int offset) {
		this.offset = offset;
	}
}
