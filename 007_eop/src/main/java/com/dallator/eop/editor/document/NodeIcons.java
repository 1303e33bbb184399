package com.dallator.eop.editor.document;

import com.dallator.eop.editor.util.IconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

/**
 * Holds the small images drawn for element, processing-instruction, CDATA and comment nodes, plus
 * a generated 16x16 canvas.
 */
public class NodeIcons {

    private Image canvas                = null;

    private Image eIcon                 = null;
    private Image piIcon                = null;
    private Image cdataIcon             = null;
    private Image commentIcon           = null;

    /**
     * The canvas is painted from c itself; the four icons are loaded through IconLoader relative
     * to codeBase.
     */
    public NodeIcons(Component c, URL codeBase) {
        paintCanvas(c);
        eIcon =                 IconLoader.loadImage(c, "icons/eb.gif", codeBase);
        piIcon =                IconLoader.loadImage(c, "icons/pi.gif", codeBase);
        cdataIcon =             IconLoader.loadImage(c, "icons/cdata.gif", codeBase);
        commentIcon =           IconLoader.loadImage(c, "icons/comment.gif", codeBase);
    }

    public Image getCanvas() {
        return canvas;
    }

    public Image getElementIcon() {
        return eIcon;
    }

    public Image getCdataIcon() {
        return cdataIcon;
    }

    public Image getPiIcon() {
        return piIcon;
    }

    public Image getCommentIcon() {
        return commentIcon;
    }

    /**
     * c must be displayable, because Component.createImage returns null otherwise and getGraphics
     * would then throw.
     */
    public void paintCanvas(Component c) {

        Dimension d = new Dimension(16,16);
        canvas = c.createImage(d.width,d.height);
        Graphics g = canvas.getGraphics();

        // make a white canvas of canvasSize and draw a black outline around it
        g.setColor(Color.white);
        // The fill stops one pixel short on the right and bottom; drawRect with the same size
        // covers pixels 0 to 15, so the outline closes that edge.
        g.fillRect(0, 0, d.width - 1, d.height - 1);
        g.setColor(Color.black);
        g.drawRect(0, 0, d.width - 1, d.height - 1);
        g.setColor(Color.blue);
      // draw the rectangle portion of the icon
        int w = 6;              // width of the rectangle.
        int h = 7;             // height of the rectangle
        int bottomMargin = 2; // number of pixels from bottom of canvas to bottom of rect.
        // With a 16-pixel canvas: x = (16 - 6) / 2 = 5 and y = 16 - 2 - 7 - 1 = 6.
        int x = (d.width - w) / 2; // position rectangle on x-axis
        int y = d.height - bottomMargin - h - 1; // position rectangle on y-axis
        g.fillRect(x, y, w, h);
        // draw the circle portion of the icon
        int l = 1;  // distance from top  of rectangle to bottom of circle
        // For w = 6: 2 * (3 - 1) = 4.
        int s = (2 * (((w / 2) - (w % 2 == 0 ? 1 : 0)))); // diameter of the circle (to nearest even number)
        // With the values above, the oval is drawn at (8, 2) with size 4 by 4.
        g.fillOval(x + (w / 2), y - l - (w/2), s, s);
    }
}
