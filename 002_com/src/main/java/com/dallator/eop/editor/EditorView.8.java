package com.dallator.eop.editor;

import com.dallator.eop.editor.document.BlockElement;
import com.dallator.eop.editor.document.DocumentElement;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.EditCommand;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.EditorContext;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.LineBreakElement;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.Page;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.TagElement;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.scope.Scope;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.util.TextUtil;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.Popup;

public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {
    private final String fontName = "SansSerif";
    private final int defaultSize = 32;
    private int lastX;
    private int anchorOffset = Integer.MAX_VALUE;
    int selectedIndex = -1;

    protected boolean modified = false;

    protected boolean dirty = false;

    /**
     * Maps document positions to view rectangles.
     */
    protected CharacterLocator locator = null;

    protected TextDocument document = null;

    protected Image overlayImage = null;

    protected Image backBuffer = null;

    private Image offscreenImage = null;

    private boolean ready = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    protected KeyInputHandler accessHelper = new KeyInputHandler();

    protected int defaultHeight = 102;

    /**
     * Handles caret movement and key-driven deletion.
     */
    protected class InputHandler implements EditorListener, MouseListener, MouseMotionListener, KeyListener, CaretPosition {
        Collection highlights;
        protected int anchorIndex;
        protected int anchor;
        protected Vector handlers;
        protected int caretX;
        boolean armed;
        boolean dragging;
        Popup popup;
        DragActionItem actionHandler;
        boolean busy;

        /**
         * Deletes the word or unit at the caret, backwards or forwards.
         * @param keyCode the key that triggered the deletion
         * @param forward whether the deletion goes forward
         */
        protected void deleteText(int keyCode, boolean forward) {
            int pos = EditorView.this.selection.minRow();

            // An existing selection is collapsed to its lower end first, so word bounds are
            // measured from there.
            if (EditorView.this.selection.hasChanges()) {
                int selLen = EditorView.this.selection.selectionLength();
                EditorView.this.selection.selectRange(pos, (selLen + pos));
                EditorView.this.selection.reset(pos);
            }

            Page page = EditorView.this.document.getPage(pos);

            int[] bounds = new int[2];

            // On pages of kind 1 no word bounds are computed. The range is empty at the caret, so
            // only the unit at the caret is deleted.
            if (page.getKind() == 1) {
                bounds[0] = pos;
                bounds[1] = pos;
            } else {
                bounds = TextUtil.getWordBounds(EditorView.this.document, pos, forward);
            }

            int startIndex = bounds[0];
            int endIndex = bounds[1];

            if ((startIndex == -1) && (endIndex == -1)) {
                // nothing to delete at the caret
                return;
            }

            EditorView.this.selection.setRange(startIndex, endIndex);

            EditorView.this.updateSegmentParts(null, false, false, true);

            // Direction alone picks the key here: forward always maps to Delete and backward
            // always maps to Backspace.
            deleteCharacter(forward ? KeyEvent.VK_DELETE : KeyEvent.VK_BACK_SPACE);

            // After a forward delete the caret stays where it was. After a backward delete it
            // moves to the start of the removed range.
            EditorView.this.selection.selectRow(forward ? pos : startIndex, true);

            EditorView.this.updateSegmentParts(null, false, false, true);

            EditorView.this.selection.updateSelection(true);
        }

        protected void deleteCharacter(int keyCode) {
            EditActions.TextEdit action = null;
            // In element mode the element range is deleted instead of characters.
            if (EditorView.this.controller.isElementMode()) {
                deleteRange(keyCode);
                return;
            }
            if (EditorView.this.selection.hasSelection()) {
                EditActions.TextEdit handled = EditorView.this.createDeleteAction(keyCode);
                if (handled != null) {
                    // The edit is registered with the undo manager before it runs.
                    EditorView.this.controller.getEditSupport().getUndoManager().addEdit(handled);
                    handled.perform((Object) null);
                }
                return;
            }
            if (!EditorView.this.selection.hasChanges()) {
                if (keyCode == KeyEvent.VK_BACK_SPACE) {
                    // Backspace at position 0 creates no action. Otherwise one unit before minRow
                    // is removed.
                    if (EditorView.this.selection.getCursor() > 0) {
                        action = (EditActions.TextEdit) EditActions.create(4,
                                1, EditorView.this.controller, EditorView.this.selection.minRow() - 1, 1,
                                Collections.singletonMap("preserve_div", Boolean.FALSE));
                    }
                } else {
                    // The last position cannot be removed with Delete. With a length of 10, a
                    // cursor at 9 creates no action.
                    if (EditorView.this.selection.getCursor() < EditorView.this.controller.getDocument().getLength() - 1) {
                        action = (EditActions.TextEdit) EditActions.create(4,
                                2, EditorView.this.controller, EditorView.this.selection.minRow(), 1,
                                Collections.singletonMap("preserve_div", Boolean.FALSE));
                    }
                }
            } else {
                // With pending changes, the whole selection length is removed from its lower end.
                action = (EditActions.TextEdit) EditActions.create(4,
                        2, EditorView.this.controller, EditorView.this.selection.minRow(), EditorView.this.selection.selectionLength(),
                        Collections.singletonMap("preserve_div", Boolean.FALSE));
            }
            if (null != action) {
                EditorView.this.performKeyDelete(keyCode, action);
            }
        }

        protected void deleteRange(int keyCode) {
            int start = EditorView.this.elementSelection.minRow();
            int end = EditorView.this.elementSelection.maxRow();
            if (end == start) {
                // empty range: take the element before or after the caret
                if ((keyCode == KeyEvent.VK_BACK_SPACE) && (start > 0)) {
                    start--;
                }
                // The increment of end runs only for Delete, because the key test short-circuits
                // first. With start = end = 5 and an end offset of 6, Delete makes end 6, then
                // steps it back to 5, and the start >= end check returns without deleting
                // anything. Backspace at 5 gives the range 4 to 5.
                if ((keyCode == KeyEvent.VK_DELETE) && (EditorView.this.document.getEndOffset() <= ++end)) {
                    end--;
                }
                if (start >= end) {
                    return;
                }
            }
            // A range that crosses into a later page is cut to end one before the end of the page
            // holding end. Past the document end it is left unchanged.
            if ((end < EditorView.this.document.getEndOffset()) && (end >= EditorView.this.document.getPage(start).getEndOffset())) {
                end = EditorView.this.document.getPage(end).getEndOffset();
                end--;
            }
            // A text selection takes precedence over the element range computed above.
            if (EditorView.this.selection.hasSelection()) {
                EditActions.TextEdit action = EditorView.this.createDeleteAction(keyCode);
                if (action != null) {
                    EditorView.this.controller.getEditSupport().getUndoManager().addEdit(action);
                    action.perform((Object) null);
                }
                return;
            }
            Object unusedObject = null;

            EditActions.ElementEdit rangeAction = (EditActions.ElementEdit) EditActions.create(3,
                    1, EditorView.this.controller, start, end - start, null);
            if (null != rangeAction) {
                removeWithCommand(keyCode, rangeAction);
            }
        }

        /**
         * Removes the text at the caret and records the given command.
         * @param keyCode the key that triggered the removal
         * @param command the command to record, may be null
         * @return whether the key was handled
         */
        private boolean removeWithCommand(int keyCode, EditCommand command) {
            int pos = EditorView.this.selection.minRow();
            int unused = 0;
            switch (keyCode) {
                case KeyEvent.VK_BACK_SPACE:
                    if (!EditorView.this.selection.hasChanges()) {
                        // Backspace at the document start removes nothing, sets modified and
                        // reports the key as unhandled. Anywhere else, it steps back so the
                        // character before the caret is removed.
                        if (pos == EditorView.this.controller.getDocument().getStartOffset()) {
                            EditorView.this.modified = true;
                            return false;
                        }
                        --pos;
                    }
                    break;
                case KeyEvent.VK_DELETE:
                    break;
                default:
                    return false;
            }
            int len = 1;
            int end = !EditorView.this.selection.hasChanges() ? (pos + 1) : (pos + EditorView.this.selection.selectionLength());

            // A single line break may be removed even where the range is not editable.
            if (EditorView.this.controller.getDocument().isEditable(pos, end)
                    || ((end - pos == 1) && (EditorView.this.controller.getDocument().getElement(pos) instanceof LineBreakElement))) {
                // The last position (end offset - 1) is never removed, but the method still
                // reports the key as handled.
                if (pos != EditorView.this.controller.getDocument().getEndOffset() - 1) {
                    int collapsed = 0;

                    // collapsed records that a selection was narrowed to pos, so a failed removal
                    // can repaint the caret.
                    if (EditorView.this.selection.hasChanges()) {
                        collapsed = 1;
                        len = EditorView.this.selection.selectionLength();
                        EditorView.this.selection.selectRange(pos, (len + pos));
                        EditorView.this.selection.reset(pos);
                    }
                    int origin = pos;
                    // The boundary after the caret is taken before pos may be moved back over
                    // hidden tags, so it still measures from the original caret.
                    int afterPos = EditorView.this.selection.findBoundary(pos, true);

                    if (!EditorView.this.controller.getLocator().isShowingTags()) {
                        // widen the range over tags that cannot be entered
                        DocumentElement elem = EditorView.this.controller.getDocument().getElement(pos);
                        ElementType type = elem.getType();
                        if (type == ElementType.UNSUPPORTED_TAG
                                || ((type == ElementType.CUSTOM_TAG)
                                        && !((BlockElement) elem).isEditable())) {
                            int prevPos = EditorView.this.selection.findBoundary(pos, false);

                            // Moving pos back to prevPos adds the skipped distance to len, so the
                            // removed span still ends where it did before.
                            len += (pos - prevPos);
                            pos = prevPos;
                        }
                        if (afterPos != pos) {
                            // When the boundary after the caret is further away than len, len
                            // grows by that distance. With pos 10, len 1 and afterPos 13, len
                            // becomes 3 + 1 = 4, so the hidden run after the caret goes along with
                            // the unit.
                            len = (afterPos - pos > len ? afterPos - pos + len : len);
                        }
                    }

                    // The length is read before removal so the check further down can tell whether
                    // anything was actually taken out.
                    int oldLength = EditorView.this.controller.getDocument().getLength();

                    ScrollTarget target = EditorView.this.controller.getDocument().remove(pos, len);
                    // A null target means the document removed nothing. If a selection was
                    // collapsed above, the caret is nudged forward and back to repaint it, and the
                    // key counts as unhandled.
                    if (target == null) {
                        if (collapsed != 0) {
                            EditorView.this.updateSegmentParts(null, false, false, true);
                            EditorView.this.selection.selectRow(EditorView.this.selection.minRow() + 1, true);
                            EditorView.this.selection.selectRow(EditorView.this.selection.minRow() - 1, true);
                            EditorView.this.updateSegmentParts(target, false, true, true);
                        }
                        return false;
                    }
                    // The command is registered with the undo manager before it is performed.
                    if (null != command) {
                        EditorView.this.controller.getEditSupport().getUndoManager().addEdit(command);
                        command.perform((Object) null);
                    }

                    EditorView.this.updateSegmentParts(target, true, false, false);

                    CaretAnimator animator = EditorView.this.getCaretAnimator();

                    if (animator != null) {
                        animator.setVisible(true);
                    }

                    // After removal pos may be past the shortened document. It is clamped to the
                    // last index.
                    if (pos >= EditorView.this.document.getLength()) {
                        pos = EditorView.this.document.getLength() - 1;
                    }
                    // An atomic object just before the caret must not be entered, so the caret
                    // moves to the boundary before the hidden run.
                    if (!EditorView.this.controller.getLocator().isShowingTags() && pos != 0) {
                        DocumentElement elem = EditorView.this.controller.getDocument().getElement(pos - 1);
                        if ((elem instanceof ObjectElement)
                                && ((ObjectElement) elem).isAtomic()) {
                            pos = EditorView.this.selection.findBoundary(pos - 1, false);
                        }
                    }
                    // This cast requires the document to be an EditableTextModel; any other
                    // document type throws ClassCastException here.
                    if (((EditableTextModel) EditorView.this.document).pendingChange) {
                        ((EditableTextModel) EditorView.this.document).pendingChange = false;
                    }
                    // If a single forward delete left the document length unchanged, nothing was
                    // taken out at pos, so the caret moves one past it instead of staying put.
                    if ((len == 1) && (keyCode == KeyEvent.VK_DELETE) && (oldLength == EditorView.this.controller.getDocument().getLength())) {
                        EditorView.this.selection.selectRow(pos + 1, true);
                        EditorView.this.updateSegmentParts(target, false, true, true);
                        EditorView.this.selection.updateSelection(true);
                    } else {
                        EditorView.this.selection.selectRow(pos, true);
                        EditorView.this.updateSegmentParts(target, false, true, true);
                        EditorView.this.selection.updateSelection(true);
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Moves the caret in response to a navigation key.
         * @param key the key code
         * @param extend whether the selection is extended
         * @param toDocEdge whether the caret moves by a larger unit
         */
        protected void moveCaret(int key, boolean extend, boolean toDocEdge) {
            int target = anchor;
            // This is a copy of the visible area, compared later to find out whether the move
            // scrolled the view.
            Rectangle oldBounds = new Rectangle(EditorView.this.visibleRect);
            Point point = null;
            // origin keeps the starting offset. The snapping steps below only accept a candidate
            // on the correct side of it.
            int origin = anchor;
            switch (key) {
                case KeyEvent.VK_PAGE_UP: {
                    int[] span = EditorView.this.locator.getPageRange(target);
                    point = EditorView.this.toViewPoint(EditorView.this.caret.getPosition());
                    point.x = caretX;
                    point.y -= EditorView.this.visibleRect.height;
                    target = EditorView.this.locator.viewToModel(point, EditorView.this.document);

                    // If a page-sized jump stays within the current page range [span[0], span[1]),
                    // the caret moves one line up instead. -1 means there is no line above, and
                    // the caret stays at the anchor.
                    if (target >= span[0] && target < span[1]) {
                        // still on the same page: go one line up instead
                        point.y = EditorView.this.locator.modelToView(target).y;
                        point.x = caretX;
                        target = EditorView.this.locator.getPositionAbove(point);
                        if (target == -1) {
                            target = anchor;
                        }
                    }
                    // While tags are hidden, the target is snapped off hidden positions, moving
                    // forward at the document start. MIN_VALUE from findPosition means no
                    // candidate was found.
                    if (!EditorView.this.locator.isShowingTags()) {
                        int none = Integer.MIN_VALUE;
                        target = findBoundary(target, false);

                        if (target == EditorView.this.document.getStartOffset()) {
                            target = findBoundary(target, true);
                            none = findPosition(target, false, true);
                        } else {
                            none = findPosition(target, true, true);
                        }

                        if (Integer.MIN_VALUE != none && origin > none) {
                            target = none;
                        }
                    }
                    break;
                }

                case KeyEvent.VK_PAGE_DOWN:
                    point = EditorView.this.toViewPoint(EditorView.this.caret.getPosition());
                    point.x = caretX;
                    point.y += EditorView.this.visibleRect.height;
                    target = EditorView.this.locator.viewToModel(point, EditorView.this.document);
                    // The one-line fallback applies only when the jump returned the anchor itself.
                    if (target == anchor) {
                        point.y = EditorView.this.locator.modelToView(target).y;
                        point.x = caretX;
                        target = EditorView.this.locator.getPositionBelow(point);
                        if (target == -1) {
                            target = anchor;
                        }
                    }
                    if (!EditorView.this.locator.isShowingTags()) {
                        int none = Integer.MIN_VALUE;
                        target = findBoundary(target, false);

                        if (target == EditorView.this.document.getStartOffset()) {
                            target = findBoundary(target, true);
                            none = findPosition(target, false, true);
                        } else {
                            none = findPosition(target, true, true);
                        }

                        // Paging down only adopts a candidate that lies after the start position.
                        if (Integer.MIN_VALUE != none && origin < none) {
                            target = none;
                        }
                    }
                    break;

                case KeyEvent.VK_END: {
                    Rectangle caretRect;

                    if (toDocEdge) {
                        target = EditorView.this.document.getEndOffset() - 1;
                    } else {
                        target = EditorView.this.locator.getLineRange(EditorView.this.toViewPoint(EditorView.this.caret.getPosition()))[1];
                    }

                    DocumentElement element;
                    // A DUMMY element gets its own rectangle. Otherwise a preceding newline,
                    // carriage return or line break pulls the target back onto it, so the caret
                    // stays on this line.
                    if (ElementType.DUMMY == EditorView.this.document.getElementType(target)) {
                        caretRect = new Rectangle(EditorView.this.locator.modelToView(target));
                    } else {
                        element = EditorView.this.document.getElement(target - 1);
                        if ('\n' == element.getChar() || '\r' == element.getChar()
                                || element instanceof LineBreakElement) {
                            caretRect = new Rectangle(EditorView.this.locator.modelToView(--target));
                        } else {
                            // place the caret after the last character of the line
                            caretRect = new Rectangle(EditorView.this.locator.modelToView(target - 1));
                            caretRect.translate(caretRect.width, 0);
                            caretRect.width = 0;
                        }
                    }
                    if (!EditorView.this.locator.isShowingTags()) {
                        int none = findPosition(target, false, true);
                        if (Integer.MIN_VALUE != none && target > none) {
                            target = none;
                        }
                    }
                    caretX = caretRect.x;

                    // The view scrolls right so the caret's right edge is visible. A caret edge at
                    // 700 with a visible width of 500 sets x to 200.
                    if ((caretRect.x + caretRect.width) > (EditorView.this.visibleRect.x + EditorView.this.visibleRect.width)) {
                        int overflow = (caretRect.x + caretRect.width) - EditorView.this.visibleRect.width;
                        if (overflow < 0) {
                            EditorView.this.visibleRect.x = EditorView.this.visibleRect.width;
                        } else {
                            EditorView.this.visibleRect.x = overflow;
                        }
                    }
                    break;
                }

                case KeyEvent.VK_HOME: {
                    if (!toDocEdge) {
                        target = EditorView.this.locator.getLineRange(EditorView.this.toViewPoint(EditorView.this.caret.getPosition()))[0];
                    } else {
                        target = EditorView.this.document.getStartOffset();
                    }
                    if (!EditorView.this.locator.isShowingTags()) {
                        int none = findPosition(target, true, true);
                        // Home never lands before the first visible position found by
                        // findPosition.
                        if (target < none) {
                            target = none;
                        }
                    }
                    Rectangle caretRect = new Rectangle(EditorView.this.locator.modelToView(target));
                    if (caretRect.x < EditorView.this.visibleRect.x) {
                        EditorView.this.visibleRect.x = caretRect.x;
                    }
                    break;
                }

                case KeyEvent.VK_LEFT:
                    // Without extend, an existing selection collapses to its lower end, unless
                    // elements are selected.
                    if (hasChanges() && !extend) {
                        if (!EditorView.this.elementSelection.hasSelection()) {
                            target = minRow();
                        }
                    } else {
                        if (!EditorView.this.locator.isShowingTags()) {
                            int none = findPosition(target, false, false);
                            if (Integer.MIN_VALUE != none && target > none) {
                                target = none;
                            }
                        }
                        if (target <= EditorView.this.document.getStartOffset()) {
                            target = EditorView.this.document.getStartOffset();
                        } else if (toDocEdge) {
                            target = TextUtil.getWordRange(EditorView.this.controller, target, false)[0];
                        } else {
                            --target;
                        }
                        // Don't allow to move cursor to the left of the start position
                        if (target <= EditorView.this.document.getStartOffset()) {
                            target = EditorView.this.document.getStartOffset();
                        }
                        if (!EditorView.this.locator.isShowingTags()) {
                            int none = Integer.MIN_VALUE;
                            int original = target = findBoundary(target, false);

                            if (target == EditorView.this.document.getStartOffset()) {
                                target = findBoundary(target, true);
                                none = findPosition(target, false, true);
                            } else {
                                none = findPosition(target, true, true);
                            }
                            // Because MIN_VALUE is below every offset, this test is false when no
                            // candidate exists.
                            if (original <= none) {
                                target = none;
                            }
                        }
                    }
                    break;

                case KeyEvent.VK_UP:
                    if (hasChanges() && !extend) {
                        target = minRow();
                    } else {
                        point = EditorView.this.toViewPoint(EditorView.this.caret.getPosition());
                        target = EditorView.this.locator.getPositionAbove(point);
                        // -1 means there is no line above. This return comes before beginUpdate,
                        // so no update has to be ended.
                        if (target == -1) {
                            return;
                        }
                        // The end offset is not a caret position, so the target steps back one.
                        if (target == EditorView.this.document.getEndOffset()) {
                            --target;
                        }
                        if (!EditorView.this.locator.isShowingTags()) {
                            int none = Integer.MIN_VALUE;
                            int original = target;
                            target = findBoundary(target, false);

                            // Inside a custom tag that is neither a start tag nor an end tag, and
                            // at the document start, the search runs forward instead of backward.
                            if (target != EditorView.this.document.getStartOffset()
                                    && ((EditorView.this.document.getElement(target).getType() != ElementType.CUSTOM_TAG)
                                            || ((TagElement) EditorView.this.document.getElement(target)).isStartTag()
                                            || ((TagElement) EditorView.this.document.getElement(target)).isEndTag())) {
                                none = findPosition(target, true, true);
                            } else {
                                target = findBoundary(target, true);
                                none = findPosition(target, false, true);
                            }
                            if (Integer.MIN_VALUE != none && origin > none) {
                                target = none;
                            }
                            // If the original target was the last offset of its page and snapping
                            // moved it back, it steps forward again and is limited by the next
                            // visible candidate.
                            if (((EditorView.this.document.getPage(original).getEndOffset() - 1) == original) && (target < original)) {
                                ++target;
                                int endCand;
                                if ((Integer.MIN_VALUE != (endCand = findPosition(target, false, true))) && (target > endCand)) {
                                    target = endCand;
                                }
                            }
                        }
                    }
                    break;

                case KeyEvent.VK_RIGHT:
                    if (hasChanges() && !extend) {
                        if (!EditorView.this.elementSelection.hasSelection()) {
                            target = maxRow();
                        }
                    } else {
                        if (!EditorView.this.locator.isShowingTags()) {
                            DocumentElement elem = EditorView.this.document.getElement(target);
                            ElementType type = elem.getType();
                            // Unsupported tags, non-editable custom tags and atomic objects are
                            // skipped as a whole.
                            if (type == ElementType.UNSUPPORTED_TAG
                                    || (type == ElementType.CUSTOM_TAG
                                            && !((BlockElement) elem).isEditable())
                                    || elem instanceof ObjectElement
                                            && ((ObjectElement) elem).isAtomic()) {
                                target = findBoundary(target, true);
                            }
                        }
                        if (toDocEdge) {
                            int[] span = TextUtil.getWordRange(EditorView.this.controller, target, true);
                            int end;
                            if (span[1] < EditorView.this.document.getEndOffset()) {
                                end = span[1];
                            } else {
                                // A word range reaching the end offset is cut to one before it.
                                span[1] = end = span[1] - 1;
                            }
                            target = end;
                            DocumentElement elem = EditorView.this.document.getElement(target);
                            ElementType type = elem.getType();
                            if (type == ElementType.UNSUPPORTED_TAG
                                    || (type == ElementType.CUSTOM_TAG
                                            && !((BlockElement) elem).isEditable())
                                    || elem instanceof ObjectElement
                                            && ((ObjectElement) elem).isAtomic()) {
                                target = findBoundary(target, false);
                            }
                        } else {
                            ++target;
                        }
                        // The caret never goes past the end offset - 1. In a one-character
                        // document this clamp is kept without snapping.
                        if ((target >= EditorView.this.document.getEndOffset() - 1)) {
                            target = EditorView.this.document.getEndOffset() - 1;
                            if (EditorView.this.document.getLength() != 1 && !EditorView.this.locator.isShowingTags()) {
                                target = findBoundary(target, false);
                            }
                        }
                        if (!EditorView.this.locator.isShowingTags()) {
                            int none = findPosition(target, true, true);
                            if (target < none) {
                                target = none;
                            }
                        }
                    }
                    break;

                case KeyEvent.VK_DOWN:
                    if (hasChanges() && !extend) {
                        target = maxRow();
                    } else {
                        point = EditorView.this.toViewPoint(EditorView.this.caret.getPosition());
                        target = EditorView.this.locator.getPositionBelow(point);

                        // If the line below resolves to the anchor, the lookup is repeated from
                        // the caret line's own y position.
                        if (target == anchor) {
                            point.y = EditorView.this.locator.modelToView(target).y;
                            target = EditorView.this.locator.getPositionBelow(point);
                        }
                        // -1 means there is no line below. Returning here needs no endUpdate,
                        // because beginUpdate has not run yet.
                        if (target == -1) {
                            return;
                        }
                        if (target == EditorView.this.document.getEndOffset()) {
                            --target;
                        }
                        if (!EditorView.this.locator.isShowingTags()) {
                            int none = Integer.MIN_VALUE;
                            int original = target;
                            target = findBoundary(target, false);

                            if ((target != EditorView.this.document.getStartOffset()) && (target != origin)
                                    && ((EditorView.this.document.getElement(target).getType() != ElementType.CUSTOM_TAG)
                                            || ((TagElement) EditorView.this.document.getElement(target)).isStartTag()
                                            || ((TagElement) EditorView.this.document.getElement(target)).isEndTag())) {
                                none = findPosition(target, true, true);
                            } else {
                                target = findBoundary(target, true);
                                none = findPosition(target, false, true);
                            }
                            if (Integer.MIN_VALUE != none && origin < none) {
                                target = none;
                            }
                            if (((EditorView.this.document.getPage(original).getEndOffset() - 1) == original) && (target < original)) {
                                ++target;
                                int endCand;
                                if ((Integer.MIN_VALUE != (endCand = findPosition(target, false, true))) && (target > endCand)) {
                                    target = endCand;
                                }
                            }
                        }
                    }
                    break;
                default:
                    return;
            }

            if (target != anchor) {
                EditorView.this.caret.beginUpdate();
                if (extend) {
                    // An extended selection may only cross into a context that equals the starting
                    // context or whose scope contains it or the anchor's context. Every early
                    // return must end the caret update begun above.
                    if (needsContextCheck(EditorView.this.elementSelection.anchorIndex, Math.max(target, EditorView.this.elementSelection.anchor))) {
                        // the selection may only grow within compatible contexts
                        EditorContext contextFrom = EditorView.this.document.getContext(anchor);
                        EditorContext contextTo = EditorView.this.document.getContext(target);
                        if (contextFrom == null || contextTo == null) {
                            EditorView.this.caret.endUpdate();
                            return;
                        }
                        if (contextFrom != contextTo
                                && !contextTo.getScope().contains((Scope) contextFrom.getScope())) {
                            EditorContext anchorContext = EditorView.this.document.getContext(this.anchorIndex);
                            if (!contextTo.getScope().contains((Scope) anchorContext.getScope())
                                    && contextTo != anchorContext) {
                                EditorView.this.caret.endUpdate();
                                return;
                            }
                        }
                    }

                    int savedOffset = anchor;
                    int savedAnchor = this.anchorIndex;

                    int lowEnd = anchor < target ? anchor : target;
                    int highEnd = anchor < target ? target : anchor;

                    // anchorIndex is put back after selectRow, so the fixed end of the selection
                    // stays where extension began.
                    if (this.anchorIndex == anchor) {
                        selectRow(target, false);
                        this.anchorIndex = savedAnchor;
                    } else {
                        selectRow(target, false);
                    }
                    // If the move scrolled the view, the old area is repainted with the anchor
                    // temporarily at its previous offset.
                    if (!oldBounds.equals(EditorView.this.visibleRect)) {
                        anchor = savedOffset;
                        EditorView.this.paintSegment(oldBounds, null, false, true, false);
                        anchor = target;
                    }

                    EditorContext contextAnchor = EditorView.this.document.getContext(this.anchorIndex);

                    // Drawing in XOR mode with the same colours reverses itself, so painting the
                    // old highlight again erases it before the new range is painted. This only
                    // happens when both selection ends share a region and there is more than one
                    // segment.
                    if (contextAnchor != null && contextAnchor.getRegion(this.anchorIndex) == contextAnchor.getRegion(anchor)
                            && actionHandler.getSegmentCount() > 1) {
                        Graphics graphics = EditorView.this.overlayImage.getGraphics();
                        graphics.setXORMode(Color.white);
                        graphics.setColor(Color.black);
                        actionHandler.paintHighlight(graphics, savedAnchor, savedOffset);
                        actionHandler.clearHighlight();
                        lowEnd = anchor < this.anchorIndex ? anchor : this.anchorIndex;
                        highEnd = anchor < this.anchorIndex ? this.anchorIndex : anchor;
                    }
                    paintSelection(lowEnd, highEnd, savedOffset);
                    EditorView.this.canvas.paint(EditorView.this.canvas.getGraphics());
                } else {
                    if (!EditorView.this.elementSelection.hasChanges()) {
                        selectRow(target, false);
                        if (!oldBounds.equals(EditorView.this.visibleRect)) {
                            EditorView.this.paintSegment(oldBounds, null, false, true, true);
                        }
                    }
                }
                EditorView.this.fireAction();
            }

            // With elements selected and no extend, the range between the saved ends is repainted
            // and erased. After that, both anchors collapse onto the target.
            if (EditorView.this.elementSelection.hasChanges() && !extend) {

                int savedAnchor = this.anchorIndex;
                int savedOffset = anchor;

                selectRow(target, false);
                this.anchorIndex = savedAnchor;
                anchor = savedOffset;

                if (!oldBounds.equals(EditorView.this.visibleRect)) {
                    EditorView.this.paintSegment(oldBounds, null, false, true, true);
                }
                selectRange(savedAnchor < savedOffset ? savedAnchor : savedOffset,
                        savedAnchor < savedOffset ? savedOffset : savedAnchor);
                Graphics graphics = EditorView.this.canvas.getGraphics();
                graphics.setXORMode(Color.white);
                graphics.setColor(Color.black);
                actionHandler.paintHighlight(graphics, savedAnchor, savedOffset);
                actionHandler.clearHighlight();
                EditorView.this.canvas.paint(EditorView.this.canvas.getGraphics());
                anchor = target;
                this.anchorIndex = target;
                EditorView.this.fireAction();
            }
            // remember the x location for the next vertical move
            if (point != null) {
                caretX = point.x;
            }
            // Every path that reaches here has called beginUpdate or returned before it, so update
            // calls stay balanced.
            EditorView.this.caret.endUpdate();
        }

        /**
         * Skips hidden positions from the given index in the given direction.
         */
        public int findBoundary(int index, boolean forward) {
            Object unusedFirst = null;
            Object unusedSecond = null;

            if (forward) {
                while (index < EditorView.this.document.getEndOffset() && isHidden(index, true)) {
                    ++index;
                }
            } else {
                while (index > EditorView.this.document.getStartOffset() && isHidden(index - 1, true)) {
                    --index;
                }
            }
            return index;
        }

    }
}
