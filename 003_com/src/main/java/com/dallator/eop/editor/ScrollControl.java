package com.dallator.eop.editor;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Implementors are tied to EditorView2.DocumentCanvas through setHandler. They must provide plain scrollTo
 * as well as variants taking centering and repaint flags, plus start, stop and animation state.
 */
public interface ScrollControl {

    public void setViewport (int x, int y, int columns, int rows);
    
    public void setHandler (EditorView2.DocumentCanvas handler);
    
    public Point getScrollPosition ();
    
    public Rectangle getViewRect ();
    
    public boolean isScrolling ();
    
    public void scrollTo (Rectangle rect);
    
    public void scrollTo (Rectangle rect, boolean center);
    
    public void scrollToWithOptions (Rectangle rect, boolean center, boolean repaintAfterCentering);
    
    public boolean isAnimating ();
    
    public void setAnimating (boolean state);
    
    public void setEnabled (boolean enabled);
    
    public void reset ();
    
    public void setVisible (boolean state);
    
    public void update ();
    
    public void refresh ();
    
    public void start ();
    
    public void setStep (int step);
    
    public void stop ();

    public void shutdown ();

}
