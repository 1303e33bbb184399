/*
 * Draws a small edit-mode indicator into the lower-right corner of a tabbed pane. When stopped, it
 * shows the insert or overwrite text in a bordered box. While running, a background thread
 * animates a striped sweep bar in an off-screen buffer under bufferLock and paints it straight
 * onto the component. Flag-change events choose the mode and start or stop the animation, and
 * editor-switch events toggle whether the static text is hidden. The size is taken from the wider
 * of the two localized mode strings, but never smaller than the requested width and height.
 */
package com.dallator.eop.bean.for_.popup;

import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.bean.tabs.EditorTabbedPane;
import com.dallator.eop.editor.EditorSwitchedListener;
import com.dallator.eop.editor.FlagChangedListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;

import javax.swing.UIManager;

public class EditModeIndicator implements Runnable, FlagChangedListener, EditorSwitchedListener {
  public static final int DEFAULT_WIDTH = 50;
  public static final int DEFAULT_HEIGHT = 10;
  /**
   * Milliseconds the animator sleeps between frames.
   */
  public static final int DEFAULT_BLINK_DELAY = 40;

  public static final int MODE_OVERWRITE = 2;
  public static final int MODE_INSERT = 1;
  public static final int MODE_NONE = 0;

  public static final int CURSOR_MARGIN = 5;

  /**
   * A third of the indicator width, set once in the constructor.
   */
  private int sweepWidth;
  private int blinkDelay;
  private int borderWidth;
  /**
   * Left edge of the sweep in buffer coordinates; it moves one pixel per frame between -sweepWidth
   * and innerSize.width.
   */
  private int sweepX = 0;
  /**
   * Top gap that centres the inner bar vertically inside indicatorSize.
   */
  private int verticalOffset = 0;

  private int mode = MODE_INSERT;

  private Dimension indicatorSize;
  private Dimension innerSize;
  /**
   * Volatile because the animator thread reads it while start, stop and release write it from
   * other threads.
   */
  private volatile boolean running = false;
  private boolean sweepReverse = false;

  // The animator thread.
  private volatile Thread animator = null;

  private Color sweepColor = new Color(Color.blue.getRGB());
  private Image buffer = null;
  private String name = null;
  private String modeText = null;
  private Font font = null;
  /**
   * Set after the first drawn frame; until then paintIndicator draws a frame itself.
   */
  private boolean bufferReady = false;
  private EditorState editor = null;
	private Graphics bufferGraphics = null;
	/**
	 * Guards buffer drawing shared by the animator thread, paintIndicator and stop.
	 */
	private final Object bufferLock = new Object();
	private EditorTabbedPane component = null;
	private Dimension componentSize;
	/**
	 * Distance from the component's bottom to the indicator's top, recomputed by each
	 * paintIndicator call; before the first paint, stop and the listeners repaint using zero.
	 */
	int bottomOffset = 0;
	/**
	 * Suppresses only the static text; a running animation is still painted.
	 */
	private boolean hidden = false;

	public EditModeIndicator(EditorState editor, String name, EditorTabbedPane component) {
		this(editor, name, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_BLINK_DELAY, component);
	}

	public EditModeIndicator(EditorState editor, String name, int width, int height, EditorTabbedPane component) {
		this(editor, name, width, height, DEFAULT_BLINK_DELAY, component);
	}

  public EditModeIndicator(EditorState editor, String name, int width, int height, int blinkDelay, EditorTabbedPane component) {
    Dimension size;

    this.editor = editor;
    editor.setDocumentHandler(this);

    this.name = new String(name);

    this.blinkDelay = blinkDelay;
    borderWidth = 2;

    // modeText holds the overwrite string only long enough to measure it; it ends as the insert
    // string, matching the initial MODE_INSERT.
    modeText = editor.getLangBase().getString("STATUS_EDIT_OVERWRITE");
    font = new Font("Helvetica", Font.PLAIN, 10);
    // A throwaway AWT Label supplies FontMetrics without needing a displayed component.
    Label tempComponent = new Label();
    FontMetrics fontMetrics = tempComponent.getFontMetrics(font);
    // A 40-pixel-wide string at a 12-pixel font height gives 50 by 13.
    indicatorSize = new Dimension(fontMetrics.stringWidth(modeText) + 10, fontMetrics.getHeight() + 1);

    modeText = editor.getLangBase().getString("STATUS_EDIT_INSERT");
    size = new Dimension(fontMetrics.stringWidth(modeText) + 10, fontMetrics.getHeight() + 1);
    // Sizing for the wider string means switching modes never needs a resize.
    indicatorSize.width = indicatorSize.width > size.width ? indicatorSize.width : size.width;
    indicatorSize.height = indicatorSize.height > size.height ? indicatorSize.height : size.height;

    this.component = component;

    // first, check if the indicatorSize is allowed
    indicatorSize.width = indicatorSize.width > width ? indicatorSize.width : width;
    // For example, a measured height of 13 against the default 10 keeps 13.
    indicatorSize.height = indicatorSize.height > height ? indicatorSize.height : height;

    // set the width of the sweep with this.
    sweepWidth = indicatorSize.width / 3;
    // The sweep starts fully left of the bar, so it slides in from the left edge.
    sweepX = -sweepWidth;
    // indicatorSize contains the outer bound of the component
    innerSize = new Dimension();

    // The inner bar height is capped at DEFAULT_HEIGHT; an indicator 13 high gives an inner height
    // of 10 and a verticalOffset of (13-10)/2 = 1.
    int innerHeight = (indicatorSize.height > DEFAULT_HEIGHT) ? DEFAULT_HEIGHT : indicatorSize.height;
    verticalOffset = (indicatorSize.height - innerHeight) / 2;
    innerSize.setSize(indicatorSize.width - (2 * borderWidth) + 1, innerHeight);
  }

  protected boolean isRunning() {
    return running;
  }

  /**
   * The loop ends when running is cleared, or when a later start has made another thread the
   * animator. An interrupt only cuts the sleep short, and the loop then rechecks its condition.
   */
  public synchronized void run() {
    while (running && animator == Thread.currentThread()) {
      try {
        synchronized (bufferLock) {
          advanceAnimation();
        }
        Thread.sleep(blinkDelay);
      }
      catch (InterruptedException interrupt) {}
			// Paints outside the normal repaint cycle, straight onto the component; getGraphics
			// yields null while the component is not displayable, so that frame is skipped.
			Graphics g = component.getGraphics();
			if(g != null) {
				paintIndicator(g);
				g.dispose();
			}
    }
  }

  protected void start() {
    // Calling start again while running does nothing; each start makes a new Thread because a
    // finished thread cannot be restarted.
    if (!running) {
      animator = new Thread(this);
      // running is set before the thread starts so run's loop condition holds on entry.
      running = true;
      animator.start();
    }
  }

  protected void stop() {
    running = false;
    synchronized (bufferLock) {
      // Resetting under the lock makes the next start sweep from the left again; the run loop
      // exits after its current frame.
      sweepX = -sweepWidth;
      sweepReverse = false;
      componentSize = component.getSize();
      // Asks for the indicator area to repaint so the static text branch replaces the last
      // animation frame.
      component.repaint(componentSize.width - indicatorSize.width, componentSize.height - bottomOffset, indicatorSize.width, indicatorSize.height);
      if (buffer != null) {
        paintBackground();
        bufferGraphics.dispose();
        bufferGraphics = null;
      }
    }
  }

  protected void advanceAnimation() {
    if (buffer == null) {
      // createImage returns null while the component is not displayable; the frame is then skipped
      // and retried on the next call.
      buffer = component.createImage(indicatorSize.width, indicatorSize.height);
    }
    if (buffer == null) {
      return;
    }
    // A fresh Graphics is made per frame and disposed at the end; paintBackground reuses it
    // instead of making its own.
    bufferGraphics = buffer.getGraphics();

    paintBackground();
    // If not running... skip animation.
    if (!running) {
    }
    else {
      // Animation running...
      if (sweepReverse) {
        // The sweep bounces: with sweepWidth 20 and innerSize.width 49 it climbs from -20 to 49,
        // then falls back to -20.
        --sweepX;
        if (sweepX == -sweepWidth) {
          sweepReverse = false;
        }
      }
      else {
        ++sweepX;
        if (sweepX == innerSize.width) {
          sweepReverse = true;
        }
      }
      bufferGraphics.setColor(sweepColor);
      // Only every second column of the sweep is drawn, giving a striped bar.
      for (int x = sweepX; x < sweepX + sweepWidth; x += 2) {
        // Columns on or beyond the border are skipped, so the sweep never draws over the border.
        if (x > (borderWidth - 1) && x < (innerSize.width - borderWidth - 1)) {
          bufferGraphics.drawLine(x, borderWidth + verticalOffset, x, innerSize.height - borderWidth + verticalOffset);
        }
      }
    }
    bufferReady = true;
    bufferGraphics.dispose();
    bufferGraphics = null;
  }

  protected void paintBackground() {
    // stop calls this with no Graphics open, so one is created here and stop disposes it
    // afterwards.
    if (bufferGraphics == null) {
			bufferGraphics = buffer.getGraphics();
	  }
    bufferGraphics.clearRect(0, 0, innerSize.width, innerSize.height);
    bufferGraphics.setColor(Color.white);
    bufferGraphics.fillRect(0, verticalOffset + 1, innerSize.width - 1, innerSize.height - 2 + verticalOffset);

    // draw the border.
    for (int i = 0; i < borderWidth; i++) {
      // Each pass draws one ring, dark on the top and left and light on the bottom and right, one
      // pixel further inside, giving a sunken border borderWidth pixels thick.
      bufferGraphics.setColor(Color.darkGray);
      bufferGraphics.drawLine(i, i + verticalOffset, innerSize.width - i - 2, i + verticalOffset);
      bufferGraphics.drawLine(i, i + verticalOffset, i, innerSize.height - i - 1 + verticalOffset);

      bufferGraphics.setColor(Color.lightGray);
      bufferGraphics.drawLine(i, innerSize.height - i + verticalOffset, innerSize.width - i - 1, innerSize.height - i + verticalOffset);
      bufferGraphics.drawLine(innerSize.width - i - 2, i + verticalOffset, innerSize.width - i - 2, innerSize.height - i - 1 + verticalOffset);
    }
  }

  public void paintIndicator(Graphics g) {
    Dimension size = component.getSize();
    Font tabFont = UIManager.getFont("TabbedPane.font");
    int height = component.getFontMetrics(tabFont).getHeight();
    Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");
    // With a tab font height of 15 and tab insets of 3 and 2, tabHeight is 22; an indicator 13
    // high then gives (22-13)/2 + 14 = 18 pixels above the bottom.
    int tabHeight = 2 + tabInsets.top + height + tabInsets.bottom;
    bottomOffset = (tabHeight - indicatorSize.height > 0) ? ((tabHeight - indicatorSize.height) / 2) : 0;
    bottomOffset += (indicatorSize.height + 1);
    // The offset is computed before these early returns, so later repaint requests use a current
    // value even when nothing is drawn.
    if(g == null || editor == null) return;
    if(hidden && !running) {
    	return;
    }
// paint the mode string
    if (running) {
      // Covers the first paint after start, before the animator has produced a frame.
      if (!bufferReady) {
        synchronized (bufferLock) {
          advanceAnimation();
        }
      }
      g.setColor(UIManager.getLookAndFeelDefaults().getColor("Button.background"));
      g.fillRect(size.width - indicatorSize.width, size.height - bottomOffset, indicatorSize.width, indicatorSize.height - 1);
      if(buffer != null) {
      	g.drawImage(buffer, 1 + size.width - indicatorSize.width - 5, 1 + size.height - bottomOffset, null);
      }
    }
    else {
      // The text ends rightMargin + textMargin pixels before the right edge. With width 50 and
      // text 30 wide, boxWidth is 50-30-10 = 10, the box spans 35 pixels, and the text starts at
      // 12.
      int textWidth = g.getFontMetrics(font).stringWidth(modeText);
      int rightMargin = 5;
      int textMargin = 3;
      int boxWidth = indicatorSize.width - textWidth - (2 * rightMargin);
      g.setFont(font);
      // The text, border and shadow colours all come from the find handler.
      g.setColor(editor.getFindHandler().getTextColor());
      g.drawString(modeText, indicatorSize.width - textWidth - rightMargin - textMargin + (size.width - indicatorSize.width), indicatorSize.height - g.getFontMetrics().getDescent() + (size.height - bottomOffset));
      g.setColor(editor.getFindHandler().getBorderColor());
      // right bottom border
      g.drawRect(boxWidth + (size.width - indicatorSize.width), size.height - bottomOffset, indicatorSize.width - boxWidth - rightMargin + 0, indicatorSize.height - 1);
      g.setColor(editor.getFindHandler().getShadowColor());
      // inner left top border
      g.drawLine(boxWidth + (size.width - indicatorSize.width), indicatorSize.height - 1 + (size.height - bottomOffset), boxWidth + (size.width - indicatorSize.width), 0 + (size.height - bottomOffset));
      g.drawLine(boxWidth + (size.width - indicatorSize.width), size.height - bottomOffset, indicatorSize.width - rightMargin + (size.width - indicatorSize.width), size.height - bottomOffset);
    }
  }

  /**
   * Recomputes only indicatorSize and modeText; the requested minimum size, sweepWidth and
   * innerSize are left as the constructor set them.
   */
  public void updateLayout() {
    String text = editor.getLangBase().getString("STATUS_EDIT_OVERWRITE");
    font = new Font("Helvetica", Font.PLAIN, 10);
    Label component = new Label();
    FontMetrics fontMetrics = component.getFontMetrics(font);
    indicatorSize = new Dimension(fontMetrics.stringWidth(text) + 10, fontMetrics.getHeight() + 1);

    text = editor.getLangBase().getString("STATUS_EDIT_INSERT");
    Dimension size = new Dimension(fontMetrics.stringWidth(text) + 10, fontMetrics.getHeight() + 1);
    indicatorSize.width = indicatorSize.width > size.width ? indicatorSize.width : size.width;
    indicatorSize.height = indicatorSize.height > size.height ? indicatorSize.height : size.height;

    if(mode == EditModeIndicator.MODE_INSERT) {
      modeText = editor.getLangBase().getString("STATUS_EDIT_INSERT");
    }
    if(mode == EditModeIndicator.MODE_OVERWRITE) {
      modeText = editor.getLangBase().getString("STATUS_EDIT_OVERWRITE");
    }
  }

  public String getName() {
    return name;
  }

  // editor 102 shows the indicator, editor 103 hides it
  public void editorSwitched(int activeEditor) {
  	// Zero is ignored, and any other value apart from the two shown only causes a repaint.
  	if(activeEditor != 0) {
	  	if(102 == activeEditor) {
				hidden = false;
			}
			if(103 == activeEditor) {
				hidden = true;
			}
    	componentSize = component.getSize();
			component.repaint(componentSize.width - indicatorSize.width, componentSize.height - bottomOffset, indicatorSize.width, indicatorSize.height);
  	}
  }

  // flags: 1 insert, 2 overwrite, 4 stop blinking, 8 start blinking
  public void modifiersChanged(int modifiers) {
    componentSize = component.getSize();
    // Each bit is tested on its own. Modifiers 9 sets insert mode and starts the animation; if
    // bits 1 and 2 are both set, overwrite wins because it is tested second.
    if(modifiers != 0) {
    	try{
		      if(1 == (1 & modifiers)) {
		        modeText = editor.getLangBase().getString("STATUS_EDIT_INSERT");
		        component.repaint(componentSize.width - indicatorSize.width, componentSize.height - bottomOffset, indicatorSize.width, indicatorSize.height);
					  mode = EditModeIndicator.MODE_INSERT;
		      }
		      if(2 == (2 & modifiers)) {
		        modeText = editor.getLangBase().getString("STATUS_EDIT_OVERWRITE");
		        component.repaint(componentSize.width - indicatorSize.width, componentSize.height - bottomOffset, indicatorSize.width, indicatorSize.height);
					  mode = EditModeIndicator.MODE_OVERWRITE;
		      }
		      if(4 == (4 & modifiers)) {
		        stop();
		      }
		      if(8 == (8 & modifiers)) {
		        start();
		      }
    	} catch (Exception exc) {
    	}
    }
  }

  /**
   * Clearing running makes the animator loop exit; unlike stop, this requests no repaint.
   */
  public void release() {
  	try{
			if(editor != null) {
  			editor = null;
  		}
  		running = false;
  		buffer = null;
  		bufferGraphics = null;
  	} catch (Exception exc) {
	  	exc.printStackTrace();
  		editor = null;
  	}
  }

}
