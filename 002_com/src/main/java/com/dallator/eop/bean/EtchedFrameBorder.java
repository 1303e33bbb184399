/*
 * Paints an etched two-tone frame around the owning bean's panel, using the shadow, highlight,
 * dark-shadow and light colors from the bean's editor. Line lengths come from the panel's size,
 * not from the width and height arguments. The bottom edge is drawn only when the editor's status
 * bar is hidden.
 */
package com.dallator.eop.bean;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EtchedBorder;

class EtchedFrameBorder extends EtchedBorder {
    
    private final AttributeBean attributeBean;
    
    
    EtchedFrameBorder(final AttributeBean attributeBean) {
        this.attributeBean = attributeBean;
    }
    
    /**
     * Both overloads report 2 pixels on top, left and right and none at the bottom; the second
     * returns a new object and does not fill in the one passed to it.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(2, 2, 0, 2);
    }
    
    public Insets getBorderInsets(Component c, Insets insets) {
        return new Insets(2, 2, 0, 2);
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width,
    int height) {
        final Dimension dim = attributeBean.panel.getSize();
        // The origin is moved to the border's corner, and the matching translate at the end
        // restores it for later painting on the same Graphics.
        g.translate(x, y);
        g.setColor(attributeBean.editor.getColors().getShadowColor());
        g.drawLine(0, 0, 0, dim.height - 2);
        g.drawLine(0, 0, dim.width - 1, 0);
        g.setColor(attributeBean.editor.getColors().getHighlightColor());
        g.drawLine(dim.width - 1, 0, dim.width - 1, dim.height);
        g.setColor(attributeBean.editor.getColors().getDarkShadowColor());
        g.drawLine(1, 1, 1, dim.height - 2);
        g.drawLine(1, 1, dim.width - 2, 1);
        g.setColor(attributeBean.editor.getColors().getLightColor());
        g.drawLine(dim.width - 2, 1, dim.width - 2, dim.height);
        // When the status bar is hidden, a light line and a highlight line close the bottom edge;
        // when it is visible, the bottom is left open.
        if (!attributeBean.editor.isStatusBarVisible()) {
            g.drawLine(0, dim.height - 2, dim.width - 2, dim.height - 2);
            g.setColor(attributeBean.editor.getColors().getHighlightColor());
            g.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);
        }
        g.translate(-x, -y);
    }
    
}
