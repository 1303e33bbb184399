/*
 * Contract for elements the editor paints and hit-tests: painting in layers for background,
 * foreground and overlay or at an offset, bounds and visible area, lookups from a point to a node
 * or index, plus per-character kind codes shared with the spell-checking thread.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.view.DashedLinePainter;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface ElementPainter {
    /**
     * SpellCheckThread stores SPELL_UNCHECKED, SPELL_MISSPELLED and SPELL_CORRECT per character through setLength.
     * resetMarks leaves characters of kind 4 untouched.
     */
    public static final int KIND_NONE = -1;
    public static final int KIND_0 = 0;
    /**
     * SpellCheckThread starts a word check only at characters still marked 1, so marking a word 2
     * or 3 stops it being checked again until resetMarks.
     */
    public static final int SPELL_UNCHECKED = 1;
    public static final int SPELL_MISSPELLED = 2;
    public static final int SPELL_CORRECT = 3;
    /**
     * A character marked 4 never starts a word check, since the word pass begins only at kind 1.
     */
    public static final int SPELL_IGNORED = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int WIDTH_DEFAULT = 5;
    public static final int HEIGHT_DEFAULT = 5;
    public static final int PADDING = 16;
    public static final int MARGIN = 16;

    void paintRegion(int type,
                     int args,
                     Rectangle subset,
                     DashedLinePainter context,
                     EditorSettings view);

    void paintBackground(Graphics canvasContext);

    void setBounds(Rectangle bounds);

    Rectangle getBounds();

    void paintForeground(Graphics canvasContext);

    void paintAt(Graphics canvasContext, Point offset);

    void paintOverlay(Graphics canvasContext);

    Rectangle getVisibleArea();

    void setAlignment(int alignment);

    /**
     * Takes the view and handler component so the node at the point can be resolved against the
     * current layout.
     */
    ItemGroup findNodeAt(Graphics canvasContext, Point offset, JComponent handler, EditorSettings view);

    boolean isHovered();

    boolean containsPoint(Point location);

    int indexAt(Point location);

    int getOffset(int boundType);

    boolean isSelected();

    String getLabel();
}
