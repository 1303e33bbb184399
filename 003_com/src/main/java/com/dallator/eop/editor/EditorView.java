/*
 * Contract for an editor view component: read-only and mouse behaviour, document replacement,
 * listener registration, zoom and tab settings, caret display and blinking, rendered images and
 * line geometry. SpellCheckThread drives it through setDocumentFull from the event dispatch thread
 * to push its marks back into the view.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.diff.TrackedChangeListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollBar;

public interface EditorView {

    // behavior
    void setReadOnly(boolean state);

    /**
     * The parameter is named readOnly though the method sets mouse navigation.
     */
    void setMouseNavigation(boolean readOnly);

    boolean isActive();

    boolean isEmpty();

    boolean hasSelection();

    // functional components

    Component getComponent();

    void setBackground(Color c);

    /**
     * Returns the caret controller; CaretBlinker and CaretFlasher both implement ScrollControl.
     */
    ScrollControl getCaretPainter();

    public void repaintAll();

    /**
     * Repaints the whole view; with clear set the layout is updated as well.
     */
    void setShowCaret(boolean clear);

    // mutators

    void setDocument(ItemGroup doc);

    void setDocumentAndReset(ItemGroup doc, boolean undoable);

    /**
     * SpellCheckThread calls this with clear false, keepUndoManager true and fireModeChanged true,
     * wrapping its marked ranges in an ItemGroup of kind DETAIL.
     */
    void setDocumentFull(ItemGroup doc, boolean clear, boolean keepUndoManager, boolean fireModeChanged);

    void setTracking(boolean trackChanges);

    void removeMouseListener(MouseListener l);

    void addMouseListener(MouseListener l);

    void removeMouseMotionListener(MouseMotionListener l);

    void addMouseMotionListener(MouseMotionListener l);

    void removeKeyListener(KeyListener l);

    void addKeyListener(KeyListener l);

    void addPlugin(UpdateListener listener);

    void removePlugin(UpdateListener listener);

    void removeKeyHandler(ModifierListener h);

    void addKeyHandler(ModifierListener h);

    void addSelectionListener(StateListener l);

    void removeSelectionListener(StateListener l);

    void addChangeListener(TrackedChangeListener l);

    void removeChangeListener(TrackedChangeListener l);

    void removeCaretListener(EditListener l);

    void addCaretListener(EditListener l);

    void setZoomLevel(int p);

    void setTabSize(int w);

    void setPreferredSize(Dimension d);

    void setMinimumSize(Dimension d);

    void attachScrollBar(JScrollBar sb);

    // accessors

    int getScrollX();

    int getScrollY();

    int getLineCount();

    int getZoomLevel();

    int getTabSize();

    int getRowHeight();

    boolean isReadOnlyView();


    void setBorderVisible(boolean stat);

    void attachPopupMenu(PopupMenu menu);

    void detachPopupMenu(PopupMenu menu);

    /**
     * Paired with stopBlink; blinking also depends on the caret controller returned by
     * getCaretPainter.
     */
    void startBlink();

    void stopBlink();

    Image getBackgroundImage();

    Image getOverlayImage();

    Image getBufferImage();

    void setAntialias(boolean stat);

    boolean isCaretVisible();

    boolean isDirty();

    void scrollToCaret();

    DocumentEditor getSelectionModel();


    Rectangle getLineBounds(int line);

    boolean isFocusable();

    void setActive(boolean active);

    /**
     * Selects from start to end as document offsets.
     */
    void selectRange(int start,int end);

}
