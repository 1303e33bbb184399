package com.dallator.eop.bean.tabs;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Special TabbedPane UI, which does not paint any tabs.
 */
public class PlainTabbedPaneUI extends BasicTabbedPaneUI {

    public PlainTabbedPaneUI() {
    }


    /**
     * Swing obtains UI delegates through this static factory; each call returns a new instance, so
     * no delegate state is shared between panes.
     */
    public static ComponentUI createUI(JComponent c) {
        return new PlainTabbedPaneUI();
    }

    @Override
    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect) {
        //just don't paint the tab header
    }

    @Override
    protected void paintContentBorderBottomEdge(Graphics g, int tabPlacement, int selectedIndex, int x, int y, int w, int h) {
        //draw the bottom edge of the content border
        g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
        // The inner line above uses whatever color the Graphics already holds; only the outer line
        // is drawn in darkShadow.
        g.setColor(darkShadow);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

    }


}
