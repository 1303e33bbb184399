/*
 * Declares an image that a document can hold. Its source can be set by URI or directly as an
 * Image, its readiness can be queried, and it paints itself at a given position and reports its
 * outer width and height.
 */
package com.dallator.eop.editor.document;

import java.awt.Graphics;
import java.awt.Image;

public interface Picture {

    public static final int STATE_ONE = 1;

    public static final int STATE_TWO = 2;

    public static final int STATE_THREE = 3;

    public static final int STATE_FOUR = 4;

    public int getKind();

    public void setSource(String uri);

    public Image getImage();

    public void setImage(Image image);

    public boolean isReady();

    public Image getBuffer();

    public void paint(Graphics g, int x, int y);

    public int getOuterWidth();

    public int getOuterHeight();
}
