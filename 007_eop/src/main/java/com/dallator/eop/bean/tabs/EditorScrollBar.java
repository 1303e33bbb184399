package com.dallator.eop.bean.tabs;

import com.dallator.eop.editor.DisplayChangedListener;
import com.dallator.eop.editor.EditorSwitchedListener;
import com.dallator.eop.editor.PagePanel;

import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * A vertical scrollbar that is connected with the main editor
 *
 */
public class EditorScrollBar
        extends JScrollBar
        implements AdjustmentListener, DisplayChangedListener, EditorSwitchedListener {

    /**
     * @param editor Editor for which this scrollbar takes over the
     * vertical handling.
     * @param startMargin Space allowed before the start of the content.
     * @param trailingMargin Space added after the end of the content.
     */
    public EditorScrollBar(PagePanel editor, int startMargin, int trailingMargin) {
        // The editor must not be null, because setEditor registers with it at once.
        this(startMargin, trailingMargin);
        setEditor(editor);
    }

    /**
     * @param startMargin Space allowed before the start of the content.
     * @param trailingMargin Space added after the end of the content.
     */
    public EditorScrollBar(int startMargin, int trailingMargin) {
        // Starts hidden with an empty range. Unit increment 10 matches the wheel step of the
        // tabbed pane.
        super(JScrollBar.VERTICAL, 0, 0, 0, 0);
        addAdjustmentListener(this);
        setVisible(false);
        setUnitIncrement(10);
        this.startMargin = startMargin;
        this.trailingMargin = trailingMargin;
    }

    /**
     * Sets the editor and registers this scrollbar as its display listener.
     *
     * @param editor Editor for which this scrollbar takes over the
     * vertical handling.
     */
    public void setEditor(PagePanel editor) {
        // Unregisters from the previous editor first, so only one editor drives this bar.
        if (this.editor != null) {
            this.editor.removeDisplayChangedListener(this);
        }
        this.editor = editor;
        this.editor.addDisplayChangedListener(this);
    }

    public void editorSwitched(int state) {
        if (102 == state) {
            displayChanged();
        }
    }

    /**
     * Updates all parameters of the scroll bar according to the current
     * status of associated editor.
     */
    public synchronized void displayChanged() {
        // The flag blocks re-entry from display callbacks triggered by the setters below.
        // synchronized alone would let the same thread back in.
        if (!updating) {
            updating = true;
            contentLength = editor.getViewWidth();
            maxOffset = editor.getScrollY();
            maxOffset += trailingMargin;
            currentOffset = editor.getScrollX();
            // Everything fits when maxOffset does not exceed contentLength - startMargin. With
            // view 500, start 20, scrollY 450 and trailing 30, maxOffset is 480 <= 480, so the bar
            // hides.
            if (maxOffset <= (contentLength - startMargin)) {

                if (isVisible()) {
                    // Visibility changes only on the AWT event thread or when os.name lacks "Mac".
                    // Otherwise the bar keeps its visibility, but the size is still applied.
                    if (Thread.currentThread().getName().indexOf("AWT-Event") != -1
                            || System.getProperty("os.name").indexOf("Mac") == -1) {
                        setVisible(false);
                        getParent().validate();
                    }
                    // A width of 0 marks the hidden state; SizeSyncThread relies on it.
                    applySize(new Dimension(0, getSize().height));
                    clampValue();
                }
                updating = false;
                return;
            }
            if (!isVisible()) {
                // A block step is 90 % of the view: 500 gives 450.
                setBlockIncrement(contentLength * 9 / 10);
                if (Thread.currentThread().getName().indexOf("AWT-Event") != -1
                        || System.getProperty("os.name").indexOf("Mac") == -1) {
                    setVisible(true);
                    getParent().validate();
                }
                applySize(getSize());
            }

            // When extent and maximum are unchanged, only the value is synced.
            if (getVisibleAmount() == contentLength) {
                if (getMaximum() == maxOffset) {
                    if (getValue() != currentOffset) {
                        setValue(currentOffset);
                        clampValue();
                    }
                    updating = false;
                    return;
                }
            } else {
                setBlockIncrement(contentLength * 9 / 10);
            }
            // The minimum is -startMargin, so the value can run that far before the content start.
            setValues(currentOffset, contentLength, -1 * startMargin, maxOffset);
            clampValue();
            updating = false;
        }
    }

    /**
     * The largest allowed value is maxOffset - contentLength, floored at -startMargin: max 800,
     * view 500, offset 350 becomes 300. An offset exactly at -startMargin is left alone. A clamped
     * value is pushed to the editor with retry.
     */
    private synchronized void clampValue() {
        if (currentOffset != (-1 * startMargin) &&
                currentOffset > (maxOffset - contentLength)) {
            currentOffset = maxOffset - contentLength;
            if (currentOffset < (-1 * startMargin)) {
                currentOffset = -1 * startMargin;
            }
            setValue(currentOffset);
            applyValue(true);
        } else {
            syncPending = false;
        }
    }

    /**
     * Updates the current offset in the editor.
     *
     * @param event Adjustment event generated from JScrollBar.
     */
    public synchronized void adjustmentValueChanged(AdjustmentEvent event) {
        // Nothing to do when the editor already shows this value.
        if (editor.getScrollX() == this.getValue()) {
            syncPending = false;
            return;
        }
        // updating stays set while the editor changes, so displayChanged calls triggered by that
        // change are ignored.
        updating = true;
        applyValue(false);
        updating = false;
    }

    /**
     * On failure, a user change (rollbackOnFail false) moves the bar back to the editor's offset.
     * A clamp instead starts one retry thread, and none while one is pending.
     */
    private synchronized void applyValue(boolean rollbackOnFail) {
        try {
            editor.setZoom(this.getValue());
            syncPending = false;
        } catch (Exception e) {
            if (!rollbackOnFail) {
                this.setValue(editor.getScrollX());
            } else if (!syncPending) {
                syncPending = true;
                new ValueSyncThread(this).start();
            }
        }
    }

    /**
     * Only one retry thread runs at a time. While it is pending, later sizes are not stored and
     * the first requested size keeps being retried.
     */
    public synchronized void applySize(Dimension size) {
        try {
            editor.setPageSize(size);
            sizePending = false;
        } catch (Exception e) {
            if (!sizePending) {
                sizePending = true;
                requestedSize = size;
                new SizeSyncThread(this).start();
            }
        }
    }

    public void detachEditor() {
        if (this.editor != null) {
            this.editor.removeDisplayChangedListener(this);
        }
        this.editor = null;
    }

    protected int extent;
    protected PagePanel editor = null;
    protected int currentOffset = 0;
    protected int contentLength = 0;
    protected int maxOffset = 0;
    protected Dimension requestedSize = new Dimension();
    protected boolean updating = false;
    protected int startMargin = 0;
    protected int trailingMargin = 0;
    protected boolean syncPending = false;
    protected boolean sizePending = false;
}
