package com.dallator.eop.bean.attribute.editor;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.ImageTools;

/**
 * Image button with a bevel on hover, an optional tinted image, and hover passed on to linked
 * buttons.
 */
public class ImageButton extends Component implements MouseListener {

  protected WindowSettings theme = null;
  protected Vector listeners;

  protected String text;
  protected Image image;

  protected int border;

  protected boolean pressed = false;
  protected boolean idle = true;
  protected boolean useAltImage = false;
  protected boolean active = true;

  // color used to tint the alternative image
  protected Color tint = null;

  protected Dimension preferredSize = null;

  // tinted copy of the image, drawn when useAltImage is set
  Image hoverImage = null;

  Graphics cachedGraphics;

/**
  link together several ImageButtons
    for them to highlight themselves in any connected buttons
*/
  ImageButton next = null;
  /**
   * True only while this button is passing an event on to next. This stops linked buttons that
   * form a cycle from looping.
   */
  boolean propagating = false;

/**
  creates a new ImageButton
*/
  public ImageButton(WindowSettings th, Image anImage, String text, boolean themeBG) {
    super();
    theme = th;
    image = anImage;
    this.text = text;
    // th must not be null. Its colors are read here and by drawBevel.
    tint = th.getTintColor();

    if (themeBG) {
     setBackground(th.getBackgroundColor());
    }

    // The size is the image plus a 3 px border on each side: a 16x16 image gives 22x22. If the
    // image is not loaded yet, getWidth and getHeight return -1, giving 5x5.
    border = 3;
    int width = anImage.getWidth(null) + border * 2;
    int height = anImage.getHeight(null) + border * 2;
    preferredSize = new Dimension(width, height);
    setSize(width, height);

    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
    enableEvents(AWTEvent.KEY_EVENT_MASK);

    addMouseListener(this);
    addMouseMotionListener(new HoverMotionHandler(this));

    hoverImage = ImageTools.createTintedImage(this, anImage, tint);
  }

/**
  same as above, but with the theme background
*/
  public ImageButton(WindowSettings th, Image anImage, String text) {
    this(th, anImage, text, true);
  }

/**
  returns the size computed from the image and the border
*/
  public Dimension getPreferredSize() {
    return preferredSize;
  }

/**
  clears the image area
*/
  private void clearArea(Graphics graphics) {
    Dimension d = getSize();
    graphics.clearRect(0, 0, d.width, d.height);
  }

/**
  draws the image with a border around it
*/
  public void paint(Graphics g) {
    super.paint(g);
    Dimension d = getSize();

    // Recreates the tint when hoverImage was cleared, for example by release.
    if (useAltImage && hoverImage == null) {
      hoverImage = ImageTools.createTintedImage(this, image, tint);
    }

    // When pressed, the image is shifted 1 px right and down to look pushed in.
    if (pressed) {
      if (useAltImage) {
        g.setPaintMode();
        g.drawImage(hoverImage, border + 1, border + 1, null);
      } else {
       g.drawImage(image, border + 1, border + 1, this);
        drawBevel(g, d, true);
      }
    } else {
      if (useAltImage) {
        g.setPaintMode();
        g.drawImage(hoverImage, (int)border, (int)border, this);
      } else {
       g.drawImage(image, border, border, this);
      }
      // The raised bevel shows only while hovered and only for the plain image.
      if (!idle && !useAltImage)
        drawBevel(g, d, false);
    }
  }

/**
  component and value accessors
    setValue and getValue do nothing
*/
  public Component asComponent() {
    return this;
  }

  public String getText() {
    return text;
  }

  public void setValue(Object v) {}

  public Object getValue() {
    return null;
  }

/**
  draws a border around the image
    and passes the event on to the linked button
*/
  public void mouseEntered(MouseEvent e) {
    if (!isEnabled()) return;
    // Draws the bevel at once through getGraphics instead of waiting for repaint.
    Graphics bevelGraphics = getGraphics();
    drawBevel(bevelGraphics, getSize(), false);
    bevelGraphics.dispose();
    idle = false;
    ImageButton next = getNext();
    if (next == null) return;
    propagating = true;
    // don't get highlighted if one caused the following
    if (! next.propagating) next.mouseEntered(e);
    propagating = false;
  }

/**
  remove the highlighting
*/
  public void mouseExited(MouseEvent e) {
    if (!isEnabled()) return;
    ImageButton next;
    if ((next = getNext()) != null) {
      propagating = true;
      // The linked button is cleared before this one becomes idle.
      if (! next.propagating) next.mouseExited(e);
      propagating = false;
    }
    idle = true;
    repaint();
  }

/**
  NOP
*/
  public void mouseClicked(MouseEvent e) { }

/**
  signal the click
*/
  public void mousePressed(MouseEvent e) {
    if (!isEnabled()) return;
    pressed = true;
    repaint();
  }

/**
  removes the shift of the image
*/
  public void mouseReleased(MouseEvent e) {
    if (!isEnabled()) return;
    Dimension d = getSize();
    Graphics g = getGraphics();
    pressed = false;
    // Clears and repaints at once, then adds the raised bevel back if the mouse is still over the
    // button.
    clearArea(g);
    paint(g);
    if (! idle) {
      drawBevel(g, d, false);
    }
    g.dispose();

    // the theme is only asked when the mouse was released over the button
    Point location = e.getPoint();
    // Bounds start at 0,0 in the button's own coordinates, matching e.getPoint().
    Rectangle bounds = new Rectangle(d.width, d.height);
    if (bounds.contains(location) && !theme.isClickAccepted(e.getWhen())) {
      return;
    }
  }

/**
  set a neigbbour which will also react
*/
  public void setNext(ImageButton next) {
    this.next = next;
  }

  public ImageButton getNext() {
    return next;
  }

/**
  use background colors to draw a simple bevel
*/
  protected void drawBevel(Graphics g, Dimension d, boolean depressed) {
    if (!depressed) {
      g.setColor(theme.getHighlightColor());
      g.drawLine(0, d.height - 1, 0, 0);
      g.drawLine(0, 0, d.width - 1, 0);
      g.setColor(theme.getShadowColor());
      g.drawLine(d.width - 1, 1, d.width - 1, d.height - 1);
      g.drawLine(d.width - 1, d.height - 1, 1, d.height - 1);
    } else {
      g.setColor(theme.getShadowColor());
      g.drawLine(0, d.height - 1, 0, 0);
      g.drawLine(0, 0, d.width - 1, 0);
      g.setColor(theme.getHighlightColor());
      g.drawLine(d.width - 1, 1, d.width - 1, d.height - 1);
      g.drawLine(d.width - 1, d.height - 1, 1, d.height - 1);
    }
  }

  public void setActive(boolean a) {
    // setValue does nothing here, so deactivating only changes the active flag.
    if (!useAltImage && !a) {
      setValue("DISABLE");
    }
    active = a;
  }

  public boolean isActive() {
    return active;
  }

/**
  for cleaning up
*/
  public void release() {
    // After this, theme is null, so drawBevel and mouseReleased must not run again.
    image.flush();
    theme = null;
    listeners = null;
    text = null;
    hoverImage = null;
    cachedGraphics = null;
  }


/**
  mouse-motion listener that ignores mouse moves
*/
  static class HoverMotionHandler extends MouseMotionAdapter {
    private final ImageButton owner;
    HoverMotionHandler(ImageButton owner) {
      this.owner = owner;
    }

    /**
     * Mouse moves are ignored. Hover is handled by mouseEntered and mouseExited.
     */
    public void mouseMoved(MouseEvent e) {
    }
  }

}
