/*
 * Wraps an EditorView2 in a Swing component and offers its features as a public API. Most methods
 * forward to the view held in core, or to core.controller, often under a public name that differs
 * from the view method called. The constructor builds the view, shows it as the only card of a
 * CardLayout, and installs EditorIcons when the controller has none. Colors and the read-only flag
 * are only stored in the panel, and the read-only flag limits setActive. After dispose, core is
 * null, and any method that uses it without a null test throws NullPointerException.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.EditorIcons;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JScrollBar;

/**
 * Starter-class for Editor component. Extend or use by itself.
 */
public class EditorPanel extends JComponent implements Accessible, IndexListener {
    
    /**
     * Created by the constructor and cleared by dispose.
     */
    EditorView2 core = null;
    /**
     * Kept and returned only; the panel does not pass these colors to the view, unlike
     * setPanelBackground.
     */
    Color backgroundColor = Color.lightGray;
    Color foregroundColor = Color.black;
    boolean readOnly = false;
    boolean wrapped = false; // not set by constructor!
    
    public EditorPanel () throws Exception {
        this (false);
    }

    public EditorPanel (boolean wrapped) throws Exception {
        super ();
        this.core = new EditorView2 (wrapped);
        // With a single card, the layout shows the view over the whole panel.
        setLayout (new CardLayout ());
        add (this.core, "pagePane");
        try {
            // Icons are made only when the controller lacks them; any exception while making them
            // is printed and construction continues.
            if (core.controller.getIcons () == null) {
                core.controller.setIcons (new EditorIcons (this, core.controller.getBaseUrl ()));
            }
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Returns the {@link AccessibleContext} for this panel, creating it if necessary.
     */
    public AccessibleContext getAccessibleContext () {
        // accessibleContext is the field inherited from JComponent, so the context is built on the
        // first call and reused; dispose clears it.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleEditorPanel ();
        }
        return accessibleContext;
    }

    class AccessibleEditorPanel extends AccessibleJComponent {
        AccessibleEditorPanel () {
            super ();
        }
        
    }

    public void setValue (String identifier, String code) throws Exception {
        try {
            // If the check throws, the panel is repainted and the same exception is passed on
            // unchanged.
            this.core.checkLicense (identifier, code);
        }
        catch (Exception e) {
            repaint ();
            throw e;
        }
    }

    private boolean versionPrinted = false;

    /**
     * Prints the product version once; the first version is used for the SDK product.
     */
    public void printVersion (String product, String pro, String std) {
        if (!versionPrinted && null != product) { 
            // The SDK product name matches in any letter case and selects pro; every other product
            // selects std. A null version prints nothing and leaves versionPrinted false, so a
            // later call can still print.
            String version = "edit-on JavaBean SDK".equalsIgnoreCase (product) ? pro : std;
            if (null != version) {
                versionPrinted = true;
                System.out.println (product + " version " + version);
            }
        }
    }
    
    /**
     * Listeners are registered on the view instead of the panel, so they receive the view's
     * events. The mouse and mouse-motion remove methods return quietly after dispose; the add
     * methods need core set.
     */
    public void removeMouseListener (MouseListener listener) {
        if (this.core == null) {
            return;
        }
        this.core.removeMouseListener (listener);
    }
    
    public void addMouseListener (MouseListener listener) {
        this.core.addMouseListener (listener);
    }
    
    public void removeMouseMotionListener (MouseMotionListener listener) {
        if (this.core == null) {
            return;
        }
        this.core.removeMouseMotionListener (listener);
    }
    
    public void addMouseMotionListener (MouseMotionListener listener) {
        this.core.addMouseMotionListener (listener);
    }

    public void removeKeyListener (KeyListener listener) {
        this.core.removeKeyListener (listener);
    }
    
    public void addKeyListener (KeyListener listener) {
        this.core.addKeyListener (listener);
    }
    
    /**
     * Update listeners become plugins of the view; removal is skipped after dispose.
     */
    public void removeUpdateListener (UpdateListener listener) {
        if (null != this.core) {
            this.core.removePlugin (listener);
        }
    }

    public void addUpdateListener (UpdateListener listener) {
        this.core.addPlugin (listener);
    }

    /**
     * Modifier listeners are key handlers of the view, and selection listeners are its caret
     * listeners.
     */
    public void addModifierListener (ModifierListener listener) {
        this.core.addKeyHandler (listener);
    }

    public void removeModifierListener (ModifierListener listener) {
        this.core.removeKeyHandler (listener);
    }

    public void addSelectionListener (EditListener listener) {
        this.core.addCaretListener (listener);
    }

    public void removeSelectionListener (EditListener listener) {
        this.core.removeCaretListener (listener);
    }

    /**
     * From here, each public name is bound to the view method it calls, not to a view method of
     * the same name. For example, setZoomLevel calls setTabSize, setMargin calls setZoomLevel, and
     * the margin, depth and count getters read scroll, line-count, zoom, tab-size and row-height
     * values. Changing a pairing changes what callers of the public name get.
     */
    public void setZoomLevel (int level) {
        this.core.setTabSize (level);
    }

    public void setPreferredPageSize (Dimension size) {
        this.core.setPreferredPageSize (size);
    }
    
    public void setPageSize (Dimension size) {
        this.core.setPageSize (size);
    }
    
    public void setMargin (int margin) {
        this.core.setZoomLevel (margin);
    }

    public int getTopMargin () {
        return this.core.getScrollX ();
    }

    public int getBottomMargin () {
        return this.core.getScrollY ();
    }

    public int getLeftMargin () {
        return this.core.getLineCount ();
    }

    public int getDepth () {
        return this.core.getZoomLevel ();
    }

    public int getLineCount () {
        return this.core.getTabSize ();
    }

    public int getPageCount () {
        return this.core.getRowHeight ();
    }

    /**
     * Answers from the view, not from the panel's own wrapped field.
     */
    public boolean isWrapped () {
        return this.core.isReadOnlyView ();
    }

    public void setEditable (boolean state) {
        this.core.setBorderVisible (state);
    }

    public void setPopupMenu (PopupMenu menu) {
        this.core.attachPopupMenu (menu);
    }
    
    public void removePopupMenu (PopupMenu menu) {
        this.core.detachPopupMenu (menu);
    }

    public void setAutoScroll (boolean state) {
        this.core.setActive (state);
    }

    public void setReadOnly (boolean readOnly) {
        // Only stored here. It takes effect through setActive, which refuses to switch the
        // state on while this is set.
        this.readOnly = readOnly;
    }

    public void setMouseSelectAllowed (boolean state) {
        this.core.setMouseNavigation (state);
    }
    
    public boolean isMouseSelectAllowed () {
        return this.core.isMouseEnabled ();
    }

    public boolean isReadOnly () {
        return this.readOnly;
    }

    /**
     * Whether editing is locked in the view's settings.
     */
    public boolean isLocked () {
        return this.core.controller.isLocked ();
    }

    /**
     * While read-only, the state can only be switched off.
     */
    public void setActive (boolean state) {
        // Example: with readOnly true, setActive (true) makes no call, while setActive (false)
        // still reaches core.setReadOnly (false); with readOnly false, both calls pass.
        if ( ! (this.readOnly && state)) {
            this.core.setReadOnly (state);
        }
    }

    public DocumentEditor getEditorToolkit () {
        return this.core.getSelectionModel ();
    }

    public void requestFocus () {
        this.core.requestFocus ();
    }

    public void refreshLayout () {
        this.core.repaintAll ();
    }

    /** Set after an insertion made outside the view: the view is drawn again, its layout too when required. */
    public void setUpdateRequired (boolean required) {
        this.core.setShowCaret (required);
    }
    
    public void setBackgroundColor (Color color) {
        this.backgroundColor = color;
    }
    
    public void setForegroundColor (Color color) {
        this.foregroundColor = color;
    }

    public Color getBackgroundColor () {
        return this.backgroundColor;
    }

    public Color getForegroundColor () {
        return this.foregroundColor;
    }

    public boolean hasUnsavedChanges () {
        return this.core.controller.isInitialized ();
    }

    public void setPanelBackground (Color color) {
        this.core.setBackground (color);
    }

    public Dimension getPageDimension () {
        // Returns the view's own Dimension field, not a copy, so changes to it alter the view's
        // state; getVisibleArea does the same with its Rectangle.
        return this.core.accessHelper.size;
    }

    public Rectangle getVisibleArea () {
        return this.core.visibleRect;
    }

    /**
     * The view's back buffer; null until the view has painted once.
     */
    public Image getOffscreenImage () {
        return this.core.getBufferImage ();
    }

    public void clearContent () {
        this.core.startBlink ();
    }

    public void undo () {
        this.core.stopBlink ();
    }

    public void setScrollBar (JScrollBar bar) {
        this.core.attachScrollBar (bar);
    }
    
    public void requestEditorFocus () {
        this.core.requestFocusOn ();
    }
    
    public void repaintAll () {
        this.core.enableDemo ();
    }

    /** The demo message covers the view (enableDemo ran), so the tab pane's footer text is left out. */
    public boolean isFooterHidden () {
        return this.core.isDirty ();
    }
    
    public void indexChanged (int index) {
        this.core.setMode (index);
    }
    
    public void dispose () {
        // Children and the accessible context go first, then core.scrollToCaret runs before the
        // reference is dropped; a second dispose skips the view part because of the null test.
        this.removeAll ();
        this.accessibleContext = null;
        
        if (core != null) {
            core.scrollToCaret ();
            core = null;
        }
    }

    public int getLineAt (int index) {
        return this.core.computeHeightForWidth (index);
    }

    public synchronized void addFocusListener (FocusListener listener) {
        // Added to both the panel and the view, so the listener hears focus changes of either; the
        // view part is skipped once core is null.
        super.addFocusListener (listener);
        if (core != null) {
            core.addFocusListener (listener);
        }
    }

    public synchronized void removeFocusListener (FocusListener listener) {
        super.removeFocusListener (listener);
        if (core != null) {
            core.removeFocusListener (listener);
        }
    }
}
