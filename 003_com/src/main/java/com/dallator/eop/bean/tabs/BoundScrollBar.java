/*
 * Keeps a horizontal JScrollBar in step with an EditorPanel and sends user scrolling back to it.
 * refresh reads the model's line count as the visible extent, its left margin as the total range
 * and its top margin as the position. It hides the bar when everything fits and otherwise updates
 * range and value, and clampPosition then keeps the position inside the range. A move of the bar
 * reaches adjustmentValueChanged, which writes the value to the model through setMargin, so
 * attachModel must run before refresh or any adjustment.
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

public class BoundScrollBar
extends JScrollBar
implements AdjustmentListener, UpdateListener, IndexListener {
    
    protected EditorPanel model = null;
    protected int modelOffset = 0;
    private int totalExtent = 0;
    private int visibleExtent = 0;
    
    /**
     * Registers with the panel both as its update listener and as its scroll bar.
     */
    public BoundScrollBar(EditorPanel panel, int unit, int block) {
        this();
        this.attachModel(panel);
        panel.setScrollBar(this);
    }
    
    public BoundScrollBar() {
        super(
            Adjustable.HORIZONTAL,
            0,
            0,
            0,
            0);
        setVisible(false);
        addAdjustmentListener(this);
        setUnitIncrement(10);
    }
    
    /**
     * Unregisters from the previous model first, so only one model sends updates; newModel must
     * not be null, since it is subscribed at once.
     */
    public void attachModel(EditorPanel newModel) {
        if ( model != null ) {
            model.removeUpdateListener(this);
        }
        model = newModel;
        model.addUpdateListener(this);
    }
    
    public void indexChanged(int index) {
        // Only index 102 causes a refresh; every other index is ignored.
        if ( index == 102 ) {
            refresh();
        }
    }
    
    synchronized public void refresh() {
        if ( false == model.hasUnsavedChanges() ) {
            return;
        }
        
        visibleExtent = model.getLineCount();
        totalExtent = model.getLeftMargin();
        modelOffset = model.getTopMargin();
        // Example: 40 visible against a total of 30 hides the bar and reports a zero page size to
        // the model.
        if ( totalExtent <= visibleExtent ) {            
            if ( isVisible() ) {
                setVisible(false);
                revalidate();
                pushSize( new Dimension(0, 0) );
                clampPosition();
            }
            return;
        }
        
        if ( !isVisible() ) {
            // Nine tenths of a page, e.g. 40 visible gives a jump of 36.
            setBlockIncrement(visibleExtent * 9/10);
            setVisible(true);
            revalidate();
            pushSize( getSize() );
        }
        
        // When extent and maximum already match the model, only the value is synced and setValues
        // is skipped.
        if (  getVisibleAmount() == visibleExtent ) {
            if ( getMaximum() == totalExtent ) {
                if ( getValue() != modelOffset ) {
                    setValue(modelOffset);
                    clampPosition();
                }
                return;
            }
        } else {
            /* 9/10 page jumps */
            setBlockIncrement(visibleExtent * 9/10);
        }
        
        setValues(
            modelOffset, // value
            visibleExtent, // extent
            0, // min
            totalExtent ); // max==limit
        
        clampPosition();
    }
    
    private void clampPosition() {
        // Example: total 100, visible 40 and offset 70 move the offset to 60, the last position
        // showing a full page, and write it to the model; a zero offset is left alone.
        if ( modelOffset != 0
           && modelOffset > (totalExtent - visibleExtent)) {
            modelOffset = totalExtent - visibleExtent;
            setValue(modelOffset);
            pushValue();
        }
    }
    
    synchronized public void adjustmentValueChanged(AdjustmentEvent e) {        
        // setValue calls from refresh and clampPosition land here too; skipping when the model
        // already holds the value avoids writing the same position back.
        if ( model.getTopMargin() == getValue() ) {
            return;
        }
        pushValue();
    }
    
    private void pushValue() {
        try {
            model.setMargin( getValue() );
        } catch ( Exception ex ) {
        }
    }
    
    private void pushSize(Dimension size) {
        try {
            model.setPageSize(size);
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
