/*
 * Keeps a vertical JScrollBar in step with an EditorPanel over a range widened by fixed leading
 * and trailing pads. refresh reads the page count as the visible extent, the depth plus
 * trailingPad as the maximum and the bottom margin as the position, with -leadingPad as the
 * minimum, and disables the bar instead of hiding it when everything fits. clampPosition keeps the
 * position in range, and user moves reach the model through setZoomLevel. The refreshing flag
 * blocks nested refreshes; attachModel must run first, since every path reads the model.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.editor.EditorPanel;
import com.dallator.eop.editor.IndexListener;
import com.dallator.eop.editor.UpdateListener;

import java.awt.Adjustable;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class OffsetScrollBar
extends JScrollBar
implements AdjustmentListener, UpdateListener, IndexListener {
  
  protected int extent;
  protected EditorPanel model = null;
  protected int modelPosition = 0;
  protected int maxExtent = 0;
  protected int limit = 0;
  protected boolean refreshing = false;
  protected int leadingPad = 0;
  protected int trailingPad = 0;
  protected boolean suppressed = false;
  protected boolean pendingSize = false;
  
  /**
   * Registers as the panel's update listener and scroll bar.
   */
  public OffsetScrollBar(EditorPanel panel, int leading, int trailing) {
    this(leading, trailing);
    attachModel(panel);
    panel.setScrollBar(this);
  }
  
  /**
   * Starts disabled until a refresh finds more content than fits.
   */
  public OffsetScrollBar(int leading, int trailing) {
    super(
      Adjustable.VERTICAL,
      0,
      0,
      0,
      0);
    addAdjustmentListener(this);
    setEnabled(false);
    setUnitIncrement(10);
    leadingPad = leading;
    trailingPad = trailing;
  }
  
  public void attachModel(EditorPanel newModel) {
    if ( model != null ) {
      model.removeUpdateListener(this);
    }
    model = newModel;
    model.addUpdateListener(this);
  }
  
  public void indexChanged(int index) {
    // Only index 102 triggers a refresh.
    if ( 102 == index ) {
      refresh();
    }
  }
  
  synchronized public void refresh() {
    // A refresh requested while one is in progress returns at once.
    if ( false == refreshing ) {
      refreshing = true;
    } else {
      return;
    }
    
    maxExtent = model.getPageCount();
    limit = model.getDepth() + trailingPad;
    modelPosition = model.getBottomMargin();
    
    // Example: leadingPad 5, 50 pages, depth 30 and trailingPad 10 give limit 40, at most 45, so
    // the bar is disabled and the model gets zero width with the current height.
    if ( limit <= maxExtent - leadingPad ) {
      if ( isEnabled() ) {
        setEnabled(false);
        revalidate();
        pushSize( new Dimension(0, getSize().height) );
        clampPosition();
      }
      refreshing = false;
      return;
    }
    
    if ( !isEnabled() ) {
      // Nine tenths of a page, e.g. 50 pages gives a jump of 45.
      setBlockIncrement(maxExtent * 9/10);
      setEnabled(true);
      revalidate();
      pushSize( getSize() );
    }
    
    if (  getVisibleAmount() == maxExtent ) {
      if ( getMaximum() == limit ) {
        if ( getValue() != modelPosition ) {
          setValue(modelPosition);
          clampPosition();
        }
        refreshing = false;
        return;
      }
    } else {
      /* 9/10 page jumps */
      setBlockIncrement(maxExtent * 9/10);
    }
    
    int position = modelPosition;
    // Example: leadingPad 5, trailingPad 10, depth 200 and 50 pages give limit 210 and range -5 to
    // 210; a position of 190 drops to 160, i.e. 210 - 50, and never below -5.
    if ( position != -leadingPad
    && position > (limit - maxExtent) ) {
      position = (limit - maxExtent);
      if ( position < -leadingPad ) {
        position = -leadingPad;
      }
    }
    setValues(
      position, // value
      maxExtent, // extent
      -leadingPad, // min
      limit ); // max==limit
    
    clampPosition();
    refreshing = false;
  }
  
  private void clampPosition() {
    // Same bound as in refresh, but also stores the clamped position and sends it to the model.
    if ( modelPosition != -leadingPad
    && modelPosition > (limit - maxExtent) ) {
      modelPosition = (limit - maxExtent);      
      if ( modelPosition < -leadingPad ) {
        modelPosition = -leadingPad;
      }
      setValue(modelPosition);
      fireValue(true);
    } else {
      suppressed = false;
    }
  }
  
  synchronized public void adjustmentValueChanged(AdjustmentEvent e) {
    // Nothing to send when the model already holds this value; otherwise refreshing is set around
    // the write, so a refresh requested meanwhile returns at once.
    if ( model.getBottomMargin() == getValue() ) {
      suppressed = false;
      return;
    }
    
    refreshing = true;
    fireValue(false);
    refreshing = false;
  }
  
  private void fireValue(boolean set) {
    try {
      model.setZoomLevel( getValue() );
      suppressed = false;
    } catch ( Exception ex ) {
    }
  }
  
  private void pushSize(Dimension size) {
    try {
      model.setPreferredPageSize(size);
      pendingSize = false;
    } catch ( Exception ex ) {
    }
  }
  
  public void detach() {
    if ( model != null ) {
      model.removeUpdateListener(this);
    }
    model = null;
  }
}
