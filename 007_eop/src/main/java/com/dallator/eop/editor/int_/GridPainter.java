/*
 * Draws dashed lines on a caller-supplied AWT Graphics as a series of short drawLine calls
 * separated by equal gaps. Points with the same x give a vertical line. Any other pair is drawn
 * horizontally along p1.y from p1.x to p2.x, in either direction.
 */
package com.dallator.eop.editor.int_;

import java.awt.Graphics;
import java.awt.Point;

public class GridPainter {
    Graphics graphics;
    /**
     * Dash length and gap in pixels; each loop step advances spacing * 2, and a dash covers
     * spacing pixels because drawLine includes both end points.
     */
    private int spacing = 4;

    public GridPainter(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Identical points draw nothing, because the starting value already fails the loop condition.
     */
    public void drawDashedLine(Point p1, Point p2) {
        // vertical
        if (p1.x - p2.x == 0) {
            if (p1.y < p2.y) {
                for (int y = p1.y; y < p2.y; y = y + spacing * 2) {
                    // The last dash is clipped at the end point. Example: from y 0 to 10, dashes
                    // cover 0 to 3 and then 8 to 10, since 8 + 3 exceeds 10.
                    if (y + spacing - 1 > p2.y) {
                        graphics.drawLine(p1.x, y, p1.x, p2.y);
                    } else {
                        graphics.drawLine(p1.x, y, p1.x, y + spacing - 1);
                    }
                }
            } else {
                for (int y = p1.y; y > p2.y; y = y - spacing * 2) {
                    if (y - spacing + 1 < p2.y) {
                        graphics.drawLine(p1.x, y, p1.x, p2.y);
                    } else {
                        graphics.drawLine(p1.x, y, p1.x, y - spacing + 1);
                    }
                }
            }
        }
        // horizontal
        else {
            if (p1.x < p2.x) {
                for (int x = p1.x; x < p2.x; x = x + spacing * 2) {
                    if (x + spacing - 1 > p2.x) {
                        graphics.drawLine(x, p1.y, p2.x, p1.y);
                    } else {
                        graphics.drawLine(x, p1.y, x + spacing - 1, p1.y);
                    }
                }
            } else {
                for (int x = p1.x; x > p2.x; x = x - spacing * 2) {
                    if (x - spacing + 1 < p2.x) {
                        graphics.drawLine(x, p1.y, p2.x, p1.y);
                    } else {
                        graphics.drawLine(x, p1.y, x - spacing + 1, p1.y);
                    }
                }
            }
        }
    }

    public void drawDashedLine(int x1, int y1, int x2, int y2) {
        drawDashedLine(new Point(x1, y1), new Point(x2, y2));
    }
}
