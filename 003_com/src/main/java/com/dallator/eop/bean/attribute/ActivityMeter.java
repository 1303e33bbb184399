package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.TabbedEditorPane;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.IndexListener;
import com.dallator.eop.editor.ModifierListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Draws an animated busy bar in the tab row of the host pane while there is
 * activity, and a status label when there is none.
 * The animation runs on its own thread which is started on demand and ends
 * when no activity is left.
 */
public class ActivityMeter
  implements
    Runnable,
    ModifierListener,
    IndexListener
{
public static final int DEFAULT_WIDTH = 50;                        // width of the busy bar in pixels
public static final int MAX_LABEL_HEIGHT = 10;                     // font size and maximum height of the bar
public static final int DEFAULT_HEIGHT = 40;                       // default delay in ms between two frames
public static final int MIN_BORDER = 1;
public static final int MIN_SIZE = 1;
public static final int NONE = 0;
public static final int DEFAULT_SWEEP_STEP = 5;
public static final int DEFAULT_LABEL_GAP = 9;
private int scrollPos = 0;                                         // position of the current sweep
private int sweepLength;                                           // length of the sweep in pixels
private int frameDelay;                                            // amount of time which will elapse before the next frame is drawn
private int borderWidth;                                           // width of the sunken border around the bar
private int yOffset = 0;                                           // vertical offset of the bar within the preferred size
private int mode = 1;                                              // which label is shown: 1 = "STEI", 2 = "STEO"
private Dimension preferredSize;                                   // the preferred size of this meter
private Dimension barSize;                                         // the actual size of the busy bar
private boolean running = false;                                   // whether the scroller thread is running
private boolean reversing = false;                                 // true while the sweep runs backwards
private Thread scroller = null;                                    // the thread object
// bunch of colors
private Color darkBlue = new Color(51, 51, 255);
private Color blue = new Color(51, 102, 255);
private Color lightBlue = new Color(153, 153, 255);
private Color background;
private Image buffer = null;                                       // space where the bar is drawn
private String name = null;                                        // bean name
private String label = null;                                       // the status label text
private Font font = null;                                          // font of the label
private boolean bufferReady = false;                               // whether a frame has been drawn into the buffer
private boolean labelErased = true;
private EditorSettings config = null;                              // the current config data
private Graphics bufferGraphics = null;                            // where the scroller thread does its drawings
private TabbedEditorPane host = null;                              // where to draw the bar
private Dimension hostSize = null;                                 // cached size of the host pane
int labelOffset = 0;                                               // vertical position of the meter within the tab row
boolean isMac = false;                                             // whether running on Mac OS
Color cachedBackground = null;                                     // used to cache the component bkg color to not query config each time
private boolean suppressed = false;                                // this one allows us to turn off the animation
private static final int NO_FLAGS = 0;
private static final int NO_ACTIVITY = 0;
// the activities stuff...
private int activeCount = 0;
private long nextStart = Long.MIN_VALUE;
private long idleSince = Long.MIN_VALUE;
private long stopTime = Long.MAX_VALUE;
// whether the animation has begun drawing frames
private boolean painting = false;

/**
 * Construct a busy bar with the default size and delay.
 * @param config the current config data
 * @param name the name of the bean which calls this meter
 * @param host the host pane which is holding this meter
 */
public ActivityMeter(EditorSettings config, String name, TabbedEditorPane host) {
  // just wrapping the real thing ...
  this(config, name, DEFAULT_WIDTH, MAX_LABEL_HEIGHT, DEFAULT_HEIGHT, host);
}

/**
 * Construct a busy bar with a minimum size and the default delay.
 * @param config the current config data
 * @param name the name of the bean which calls this meter
 * @param minWidth width in pixels
 * @param minHeight height in pixels
 * @param host the host pane which is holding this meter
 */
public ActivityMeter(EditorSettings config, String name, int minWidth, int minHeight, TabbedEditorPane host) {
  this (config, name, minWidth, minHeight, DEFAULT_HEIGHT, host);
}

/**
 * Constructor: Build a new activity meter with a minimum size,
 * a frame delay and a host pane.
 * @param config the current config data
 * @param name the name of the bean which calls this meter
 * @param minWidth width in pixels
 * @param minHeight height in pixels
 * @param delay the time in ms between frames drawed
 * @param host the host pane which is holding this meter
 */
public ActivityMeter(EditorSettings config, String name, int minWidth, int minHeight, int delay, TabbedEditorPane host) {
  this.config = config;
  // register as handler...
  config.setUndoManager(this);
  this.name = new String(name);
  this.frameDelay = delay;
  // initialize the spec's
  borderWidth = MIN_BORDER * 2;
  label = config.getLanguage().getString("STEO");
  font = new Font("Helvetica", Font.PLAIN, MAX_LABEL_HEIGHT);
  FontMetrics fm = new Label().getFontMetrics( font );
  preferredSize = new Dimension( fm.stringWidth( label ) + ( borderWidth * 5 ), fm.getHeight() + 1 );
  label = config.getLanguage().getString("STEI");
  Dimension pref2 = new Dimension( fm.stringWidth( label ) + ( borderWidth * 5 ), fm.getHeight() + 1 );
  preferredSize.width = preferredSize.width > pref2.width  ? preferredSize.width : pref2.width;
  preferredSize.height= preferredSize.height> pref2.height ? preferredSize.height: pref2.height;
  this.host = host;
  // adjust sizes
  preferredSize.width = preferredSize.width > minWidth ? preferredSize.width : minWidth;
  preferredSize.height = preferredSize.height > minHeight ? preferredSize.height : minHeight;
  sweepLength = 18;
  scrollPos = -sweepLength;
  barSize = new Dimension();
  int labelHeight = preferredSize.height > MAX_LABEL_HEIGHT ? MAX_LABEL_HEIGHT : preferredSize.height;
  yOffset = ( preferredSize.height - labelHeight ) / 2;
  barSize.setSize( DEFAULT_WIDTH, labelHeight );
  // try to determine whether we are running on a Mac (for reasons see the paint method)
  try {
    isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
  }
  catch (Exception ex) {
  }

}

/**
 * Method to check the preferred size of this busy bar
 * @return Dimension the access size object
 */
public Dimension getPreferredSize() {
  return preferredSize;
}

/**
 * Animation loop: while there is activity a new frame is drawn and
 * painted directly onto the host pane every frameDelay ms.
 */
public void run() {
  painting = false;
  while ((running = shouldRun()) ) {
    try {
      if ( painting || ( painting = System.currentTimeMillis() > nextStart ) ) {
        drawFrame();
        // paint from this (non-Swing) thread
        if ( null != host && host.isShowing() ) {
          Graphics g = host.getGraphics();
          if ( null != g ) {
            paintMeter( g );
            g.dispose();
          }
        }
        Thread.sleep( frameDelay );
      }
    }
    catch (InterruptedException ex) {
    }
  } // end while

  scrollPos = -sweepLength;
  reversing = false;
  painting = false;
  if ( null != host ) {
    // store the size
    hostSize = host.getSize();
    SwingUtilities.invokeLater (
      new Runnable() {
        public void run() {
          if ( null != host ) {
            host.repaint( );
          }
        }
      }
    );
  }
}

/**
 * Checks whether the animation thread should keep running: the stop time
 * has not been reached and there is either pending activity or the idle
 * grace time has not passed yet.
 * @return boolean true to keep running
 */
private final synchronized boolean shouldRun() {
  // get the time now...
  long now = System.currentTimeMillis();
  return (now < stopTime) && (now < idleSince || 0 < activeCount);
}

/**
 * Records another activity and starts the animation thread if it is not running.
 * @param forced Whether drawing should start immediately (True)
 */
private final synchronized void activate( boolean forced ) {
  long now = System.currentTimeMillis();
  // another one wants something: record this
  activeCount = Math.max( ++activeCount, 1 );
  if ( forced ) {
    nextStart = Long.MIN_VALUE;
  }
  else if ( ! running ) {
    nextStart = 0L + now;
  }
  if ( ! running ) {
    running = shouldRun();
    (scroller = new Thread(this)).start();
  }
}

/**
 * Counts down one activity. If forced, or if drawing has not begun yet,
 * all activity is cleared at once.
 * @param forced Whether to clear all activity (True)
 */
private final synchronized void deactivate(boolean forced) {
  if ( forced || ! painting ) {
    // kill all pending and unpending activity...
    idleSince = Long.MIN_VALUE;
    activeCount = NO_ACTIVITY;
  }
  else {
    if ( 1 == activeCount ) {
      idleSince = 0L + System.currentTimeMillis();
    }
    activeCount = Math.max( --activeCount, 0 );
  }
}

/**
 * Moves the sweep one step and draws the new frame into the buffer
 * which is painted by the next call of paintMeter().
 */
protected void drawFrame() {
  // allocate a buffer if none created yet
  if (buffer == null) {
    buffer = host.createImage(DEFAULT_WIDTH, preferredSize.height - 2);
  }
  if (buffer == null) {
    return;
  }
  // we need a hook...
  bufferGraphics = buffer.getGraphics();
  // kill whatever there is...
  clearBuffer();
  // create the actual sweep
  if (running) {
    if (reversing) {
      if ( --scrollPos == -sweepLength ) {
        reversing = false;
      }
    }
    else {
      if ( ++scrollPos == barSize.width ) {
        reversing = true;
      }
    }
    bufferGraphics.setColor( Color.white );
    int offset = 0;
    boolean done = false;
    int [] colRange = {};
    int [] cumRange = cumulate( sweepLength, 9, colRange );
    // fill the active area with colors...
    for ( int x=scrollPos; x<(scrollPos+sweepLength); x++ ) {
      if ( x>(NONE+borderWidth-MIN_SIZE) && x<((barSize.width-NONE-borderWidth-MIN_SIZE )) ) {
        if ( !done && (scrollPos+sweepLength) <= (sweepLength+2) ) {
          offset = (scrollPos+sweepLength) - 2;
          done = true;
        }
        else if ( !done ) {
          offset = sweepLength;
          done = true;
        }
        else {
          offset--;
        }
        if ( cumRange.length < 7 ) {
          // colRange holds no color bands, so the sweep keeps the white set above
        }
        else if ( (NONE<=offset) && (offset<=cumRange[0]) ) bufferGraphics.setColor( lightBlue.brighter() );
        else if ( (cumRange[0]+MIN_SIZE<=offset) && (offset<=cumRange[1]) ) bufferGraphics.setColor( lightBlue );
        else if ( (cumRange[1]+MIN_SIZE<=offset) && (offset<=cumRange[2]) ) bufferGraphics.setColor( blue );
        else if ( (cumRange[2]+MIN_SIZE<=offset) && (offset<=cumRange[3]) ) bufferGraphics.setColor( darkBlue.brighter() );
        else if ( (cumRange[3]+MIN_SIZE<=offset) && (offset<=cumRange[4]) ) bufferGraphics.setColor( blue );
        else if ( (cumRange[4]+MIN_SIZE<=offset) && (offset<=cumRange[5]) ) bufferGraphics.setColor( lightBlue );
        else if ( (cumRange[5]+MIN_SIZE<=offset) && (offset<=cumRange[6]) ) bufferGraphics.setColor( lightBlue.brighter() );
        // the actual draw mechanism...
        bufferGraphics.drawLine( x, ( borderWidth + yOffset), x, ( barSize.height - borderWidth + yOffset) );
      }
    } // end for...
  }
  bufferReady = true;
  bufferGraphics.dispose();
  bufferGraphics = null;
}

/**
 * Trivial little helper to construct a cumulative range of integer
 * numbers. The ranges are used for the color mapping.
 * @param base int
 * @param range1 int
 * @param ranges int[]
 * @return int[]
 */
private int[] cumulate( int base, int range1, int [] ranges ) {
  int m = 0;                        // running sum
  int [] rv = new int[ ranges.length ];
  for ( int x=0; x<ranges.length; x++) {
    m += ( base / range1 ) * ranges[x];
    rv[x] = m;
  }
  return rv;
}

/**
 * Clears the buffer and draws the empty bar with its border.
 */
protected void clearBuffer() {
  // kill whatever there is...
  if (bufferGraphics == null) {
    bufferGraphics = buffer.getGraphics();
  }
  if ( UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf( "Mac" ) != -1 ) {
    bufferGraphics.setColor( new Color(200,200,200) );
  }
  else if ( ColorScheme.DEFAULT_COLOR != config.getSpellView().getPanelColor() ) {
    bufferGraphics.setColor( config.getSpellView().getPanelColor() );
  }
  else {
    bufferGraphics.setColor( background );
  }
  bufferGraphics.fillRect(NONE, NONE, preferredSize.width, (preferredSize.height - 2));
  bufferGraphics.setColor(Color.white);
  bufferGraphics.fillRect(NONE, ( yOffset + MIN_SIZE), (barSize.width- MIN_SIZE), ((barSize.height- 2) + yOffset));
  for ( int x=0; x<borderWidth; x++ ) {
    bufferGraphics.setColor( Color.darkGray);
    // top
    bufferGraphics.drawLine( x, (x + yOffset), (barSize.width - x - MIN_BORDER - MIN_SIZE), (x + yOffset) );
    // left side
    bufferGraphics.drawLine( x, (x + yOffset), x, (barSize.height - x - MIN_SIZE + yOffset) );
    bufferGraphics.setColor( Color.lightGray );
    // bottom
    bufferGraphics.drawLine( x, (barSize.height - x + yOffset), (barSize.width - x - MIN_SIZE), (barSize.height - x + yOffset) );
    // right side
    bufferGraphics.drawLine( (barSize.width - x - MIN_BORDER - MIN_SIZE), (x + yOffset), (barSize.width - x - MIN_BORDER - MIN_SIZE ), (barSize.height - x - MIN_SIZE + yOffset) );
  }
}

/**
 * Paints the meter into the tab row of the host pane: the busy bar
 * while running, otherwise the status label.
 * @param g the graphics to paint on; if null only the position is updated
 */
public void paintMeter(Graphics g) {
  LookAndFeel lnf = UIManager.getLookAndFeel();
  Dimension sz = host.getSize();
  if ( null == cachedBackground ) {
    cachedBackground = config.getSpellView().getPanelColor();
    if ( cachedBackground.equals(lnf.getDefaults().get("Panel.background")) &&
         ( 0 <= lnf.getName().indexOf("Metal") )
    ) {
      if ( !lnf.getDefaults().get("Button.select").equals(host.getBackground()) ) {
        cachedBackground = host.getBackground();
      }
    }
  }
  int labelFontHeight = host.getFontMetrics( UIManager.getFont( "TabbedPane.font" ) ).getHeight();
  Insets insets = UIManager.getInsets( "TabbedPane.tabInsets" );
  // center the meter vertically within the height of a tab
  labelOffset = (labelFontHeight + (insets.top + insets.bottom + 2)) - preferredSize.height > 0 ?
                ((labelFontHeight + (insets.top + insets.bottom + 2)) - preferredSize.height)/2 : 0;
  background = host.getBackground();
  Color fillColor;
  if ( (fillColor=cachedBackground) == ColorScheme.DEFAULT_COLOR || ( lnf != null && 0 <= lnf.getName().indexOf("Mac") ) ) {
    fillColor = background;
  }
  if ( host.syncDemoState() ) {
    labelOffset += preferredSize.height + MIN_BORDER;
  }
  else {
    if ( lnf != null && 0 <= lnf.getName().indexOf("Mac") ) {
      labelOffset--;
    }
    else {
      labelOffset++;
    }
  }
  if ( null == g ) return;
  if ( host.syncDemoState() )
    g.clipRect( MIN_SIZE+sz.width - preferredSize.width - 5,
                MIN_SIZE+sz.height- labelOffset - 2,
                preferredSize.width, preferredSize.height+3
              );
  else
    g.clipRect( MIN_SIZE+sz.width - preferredSize.width - 5,
                labelOffset - MIN_SIZE,
                preferredSize.width, preferredSize.height + 4
              );
  if ( ( ! suppressed && ! isMac ) || running ) {
    if (running) {
      // draw a frame if none has been drawn yet
      if (!bufferReady) {
        drawFrame();
      }
      // now repaint the background (it's erased by some background updates)
      g.setColor( fillColor );
      if ( host.syncDemoState() && labelErased ) {
        g.fillRect( sz.width - preferredSize.width, sz.height-labelOffset, preferredSize.width, preferredSize.height );
        labelErased = false;
      }
      else if ( labelErased ) {
        g.fillRect( sz.width - preferredSize.width, labelOffset, preferredSize.width, preferredSize.height );
        labelErased = false;
      }
      if (buffer != null) {
        if ( host.syncDemoState() ) {
          g.drawImage(buffer, MIN_SIZE+sz.width-55, MIN_SIZE+sz.height-labelOffset, null);
        }
        else {
          g.drawImage(buffer, MIN_SIZE+sz.width-55, labelOffset, null);
        }
      }
    }
    else {
      g.setColor( fillColor );
      g.fillRect( sz.width - preferredSize.width , sz.height - labelOffset + (MIN_SIZE+MIN_BORDER), preferredSize.width, preferredSize.height - MIN_SIZE -MIN_BORDER );
      int stringWidth = g.getFontMetrics( font ).stringWidth( label );
      int boxLeft = preferredSize.width - stringWidth - 10;
      labelErased = true;
      g.setFont(font);
      g.setColor( config.getSpellView().getTextColor() );
      // the status label
      if ( host.syncDemoState() ) {
        g.drawString( label, preferredSize.width - stringWidth - 5 - 3 + sz.width - preferredSize.width, preferredSize.height - g.getFontMetrics().getDescent() + sz.height-labelOffset );
        g.setColor( config.getSpellView().getBorderColor() );
        // around the label
        g.drawRect( boxLeft + sz.width - preferredSize.width, sz.height-labelOffset, preferredSize.width - boxLeft - 5 + 0, preferredSize.height-MIN_BORDER );
        // sunken effect (sides only...)
        g.setColor( config.getSpellView().getShadowColor() );
        // left
        g.drawLine( boxLeft + sz.width - preferredSize.width, preferredSize.height - MIN_BORDER + sz.height-labelOffset, boxLeft + sz.width - preferredSize.width, 0 + sz.height-labelOffset );
        // top
        g.drawLine( boxLeft + sz.width - preferredSize.width, sz.height-labelOffset, preferredSize.width - 5 + sz.width - preferredSize.width, sz.height-labelOffset );
      }
      else {
        g.drawString( label, preferredSize.width - stringWidth - 5 - 3 + sz.width - preferredSize.width, g.getFontMetrics().getAscent() + labelOffset );
        g.setColor( config.getSpellView().getBorderColor() );
        g.drawRect( boxLeft + sz.width - preferredSize.width, labelOffset, preferredSize.width - boxLeft - 5 + 0, preferredSize.height-MIN_BORDER );
        g.setColor( config.getSpellView().getShadowColor() );
        g.drawLine( boxLeft + sz.width - preferredSize.width, preferredSize.height - MIN_BORDER + labelOffset, boxLeft + sz.width - preferredSize.width, labelOffset );
        g.drawLine( boxLeft + sz.width - preferredSize.width, labelOffset, preferredSize.width - 5 + sz.width - preferredSize.width, labelOffset );
      }
    }
  }
}

/**
 * Recomputes the font, the sizes and the current label, e.g. after
 * a change of the language.
 */
public void updateLabels() {
  String label = config.getLanguage().getString("STEO");
  font = new Font("Helvetica", Font.PLAIN, MAX_LABEL_HEIGHT);
  FontMetrics fm = new Label().getFontMetrics( font );
  preferredSize = new Dimension( fm.stringWidth( label ) + 10, fm.getHeight() + MIN_SIZE );
  label = config.getLanguage().getString("STEI");
  Dimension pref2 = new Dimension( fm.stringWidth( label ) + 10, fm.getHeight() + MIN_SIZE );
  preferredSize.width = preferredSize.width > pref2.width ? preferredSize.width : pref2.width;
  preferredSize.height= preferredSize.height> pref2.height ? preferredSize.height : pref2.height;
  if ( mode == 1 ) {
    this.label = config.getLanguage().getString("STEI");
  }
  if ( mode == 2 ) {
    this.label = config.getLanguage().getString("STEO");
  }
  int labelHeight = (preferredSize.height > MAX_LABEL_HEIGHT ) ? MAX_LABEL_HEIGHT : preferredSize.height;
  barSize.setSize( 50, labelHeight);
}

/**
 * @return String the name of the bean which uses this meter
 */
public String getName() {
  return name;
}

/**
 * Turn on (102) or off (103) the animation and repaint the meter.
 * @param style the key
 */
public void indexChanged(int style) {
  if ( style != 0 ) {
    if ( 102 == style ) {
      suppressed = false;
    }
    if ( 103 == style ) {
      suppressed = true;
    }
    hostSize = host.getSize();
    if ( host.syncDemoState() ) {
      host.repaint( hostSize.width - preferredSize.width, hostSize.height - labelOffset, preferredSize.width, preferredSize.height );
    }
    else if ( UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1 ) {
      host.repaint( hostSize.width - preferredSize.width, labelOffset - 2, preferredSize.width, preferredSize.height );
    }
    else {
      host.repaint( hostSize.width - preferredSize.width, labelOffset, preferredSize.width, preferredSize.height );
    }
  }
}

/**
 * Applies a status change: switches the label (flags 1 and 2) or
 * counts activity down (0x80, 0x40 forced) and up (0x200 forced, 0x100).
 * @param newStatus the status flags
 */
public void onFlagsChanged(int newStatus) {
  hostSize = host.getSize();
  if ( newStatus != NO_FLAGS ) {
    try {
      if ( INSERT_MODE == ( INSERT_MODE & newStatus ) ) {
        label = config.getLanguage().getString("STEI");
        // quick redraw...
        if ( host.syncDemoState() ) {
          host.repaint( hostSize.width - preferredSize.width , hostSize.height - labelOffset, preferredSize.width, preferredSize.height );
        }
        else if ( UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1 ) {
          host.repaint( hostSize.width - preferredSize.width , labelOffset - 2, preferredSize.width, preferredSize.height );
        }
        else {
          host.repaint( hostSize.width - preferredSize.width , labelOffset, preferredSize.width, preferredSize.height );
        }
        mode = 1;
      }
      else if ( OVERWRITE_MODE == ( OVERWRITE_MODE & newStatus ) ) {
        label = config.getLanguage().getString("STEO");
        // quick redraw...
        if ( host.syncDemoState() ) {
          host.repaint( hostSize.width - preferredSize.width, hostSize.height - labelOffset, preferredSize.width, preferredSize.height );
        }
        else if ( UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1 ) {
          host.repaint( hostSize.width - preferredSize.width, labelOffset - 2, preferredSize.width, preferredSize.height );
        }
        else {
          host.repaint( hostSize.width - preferredSize.width, labelOffset, preferredSize.width, preferredSize.height );
        }
        mode = 2;
      }
      // some activities wanna change the idleState
      else if ( ACTIVITY_END == ( ACTIVITY_END & newStatus ) ) {
        deactivate( false );
      }
      // enforce the deactivation of this activity...
      else if ( ACTIVITY_RESET == ( ACTIVITY_RESET & newStatus ) ) {
        deactivate( true );
      }
      // whack up the activities...
      else if ( ACTIVITY_START_NOW == ( ACTIVITY_START_NOW & newStatus ) ) {
        activate( true );
      }
      else if ( ACTIVITY_START == ( ACTIVITY_START & newStatus ) ) {
        activate( false );
      }
    }
    catch (Exception ex0) {
      // notification failures are ignored
    }
  }
}

/**
 * Clear the cached background color so that it is fetched again.
 */
public void clearCache() {
  cachedBackground = null;
}

/**
 * Releases the references to the config and the host pane, stops the
 * animation and drops the buffer.
 */
public void dispose() {
  try {
    if ( null != config ) {
      config = null;
    }
    if ( null != host ) {
      host = null;
    }
    nextStart = Long.MAX_VALUE;
    idleSince = Long.MIN_VALUE;
    stopTime = Long.MIN_VALUE;
    activeCount = NO_ACTIVITY;
    buffer = null;
    bufferGraphics = null;
    clearCache();
  }
  catch (Exception ex) {
    ex.printStackTrace();
    config = null;
  }
}

}
