/*
 * Keeps a linear undo history of DocumentContext actions in a Vector, with position counting how
 * many of them are currently applied, so entries before position can be undone and those from
 * position on can be redone. addAction first filters out edits the buffer would not allow, then
 * discards the redo tail, stores the new action and drops the oldest entry once the history
 * reaches its limit. undo and redo only move position and hand back the action for the caller to
 * apply, and the description methods turn each entry into a localized label through the editor's
 * language strings.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.document.html.BlockElement;

import java.util.Vector;

public class UndoManager {
    private boolean enabled = false;
    /**
     * Ordered oldest first; an entry is disposed whenever it is dropped from the history.
     */
    private Vector actions;
    /**
     * Maximum history size, consulted only when appending at the end of the Vector.
     */
    private int limit;
    /**
     * Number of applied actions: actions[position - 1] is the next to undo and actions[position]
     * the next to redo.
     */
    private int position;
    private EditorOptions editor;
    /**
     * Set by markMerge to let the next addAction that gets past the first filters skip the
     * editability checks once.
     */
    private boolean merging;

    public UndoManager(EditorOptions editor) {
        this.editor = editor;
        // The limit starts from editor.getIndent() and can be changed with setLimit.
        limit = editor.getIndent();
        actions = new Vector();
        position = 0;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void markMerge() {
        merging = true;
    }

    public void addAction(DocumentContext action) {
        // pos and len are read from getMouseHandler and getVersion and are used below as the
        // offset and length of the affected text in the buffer.
        int pos = action.getMouseHandler();
        int len = action.getVersion();
        boolean remove = action instanceof SpanOperations.RemoveOp;
        boolean removeHr = false;
        // True only for a one-character removal with a non-empty caret whose parent block is an
        // hr; any exception, such as a failed cast or bad offset, leaves it false.
        try {
            removeHr = remove && (len == 1 && !editor.getCaret().isEmpty() &&
                    ((BlockElement) editor.getBuffer().charAt(pos).getParent()).
                    getTagName().equals("hr"));
        } catch (Exception x) {
        }

        DocumentNode3 buffer = editor.getBuffer();
        // An insert at a non-editable offset is still kept when pos starts its paragraph and
        // either lies at or before the buffer's first position or follows an editable character.
        if ((action instanceof SpanOperations.InsertOp) && !buffer.canEditRange(pos, 1, false)) {
            if (buffer.findParagraph(pos).getStartOffset() != pos ||
                    ((buffer.getFirstPosition() < pos) && !buffer.canEditRange(pos - 1, 1, false))) {
                return;
            }
        }

        // do not add events that attempt to remove hidden chars
        if ((len == 1) && (editor.getBuffer().charAt(pos) instanceof CharNode)
                && ((CharNode) editor.getBuffer().charAt(pos)).isHidden()) {
            // A single-character action on a hidden CharNode is dropped unless it is a ListItemOp.
            if (!(action instanceof SpanOperations.ListItemOp)) {
                return;
            }
        }

        // An insert whose isSelectionEmpty code is 1 is checked as one character; a range running
        // past the buffer end, e.g. pos 8 and len 5 in a 10-character buffer, is checked as empty.
        if ((action instanceof SpanOperations.InsertOp) && action.isSelectionEmpty() == 1) {
            len = 1;
        }
        if ((pos + len) > editor.getBuffer().getLength()) {
            len = 0;
        }
        // A merge is consumed here; an action rejected by an earlier filter leaves the flag set
        // for the next call.
        if (merging) {
            merging = false;
        } else {
            // Rejects the action when the range is not strictly editable, when a TryOp or removal
            // cannot join its ends (an hr removal excepted), or when a removal cannot span the
            // range.
            if (!((DocumentEditor) editor.getBuffer()).canEditRangeStrict(pos, len, true, remove) ||
                    ((action instanceof SpanOperations.TryOp) || remove) && !editor.getBuffer().canJoin(pos, pos + len) &&
                            !removeHr || (remove && !editor.getBuffer().canSpan(pos, len))) // it spans something that is not allowed
            {
                return;
            }
        }

        // The redo tail is dropped down to, but not including, index position; that entry is then
        // disposed and overwritten by setElementAt below.
        if (position < actions.size()) {
            // anything beyond must be removed!
            for (int i = actions.size() - 1; i > position; i--) {
                ((DocumentContext) actions.elementAt(i)).dispose();
                actions.removeElementAt(i);
            }
        }

        try {
            if (action != null) {
                if (position < actions.size()) {
                    ((DocumentContext) actions.elementAt(position)).dispose();
                }
                // When position equals the size there is no slot, so setElementAt throws
                // ArrayIndexOutOfBoundsException and the catch appends instead.
                actions.setElementAt(action, position);
            }
        } catch (ArrayIndexOutOfBoundsException x) {
            // history is full: drop the oldest action
            if (!actions.isEmpty() && (actions.indexOf(actions.lastElement()) == limit - 1)) {
                ((DocumentContext) actions.elementAt(0)).dispose();
                // Example with limit 3: [a, b, c] at position 3 plus d drops a, position becomes
                // 2, d is appended and the increment below restores 3, giving [b, c, d].
                actions.removeElementAt(0);
                position--;
            }
            if (action != null) {
                actions.addElement(action);
            }
        }

        position++;

        // Recomputed from the history, overriding any setEnabled value; after an add position is
        // at least 1, so this enables the manager.
        if (!canUndo() && !canRedo()) {
            enabled = false;
        } else {
            enabled = true;
        }
    }

    /**
     * True while at least one applied action remains.
     */
    public boolean canUndo() {
        if ((position - 1) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True while undone actions are waiting to be redone.
     */
    public boolean canRedo() {
        if (position < actions.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Disposes every stored action before emptying the list.
     */
    public void clearHistory() {
        for (int i = 0; i < actions.size(); i++) {
            ((DocumentContext) actions.elementAt(i)).dispose();
        }
        actions.removeAllElements();
        position = 0;
        enabled = false;
    }


    /**
     * Moves position back and returns the action now at it, without applying it; e.g. position 2
     * returns actions[1] and leaves 1. At position 0 elementAt(-1) throws, position is restored
     * and null is returned.
     */
    public DocumentContext undo() {
        try {
            DocumentContext action = null;
            position--;
            action = (DocumentContext) actions.elementAt(position);
            if (!canUndo() && !canRedo()) {
                enabled = false;
            } else {
                enabled = true;
            }
            return action;
        } catch (Exception x) {
            position++;
            return null;
        }
    }

    /**
     * Returns actions[position] and moves past it; at the end of the history the lookup throws,
     * the increment is undone and null is returned.
     */
    public DocumentContext redo() {
        try {
            DocumentContext action = null;
            position++;
            action = (DocumentContext) actions.elementAt(position - 1);
            if (!canUndo() && !canRedo()) {
                enabled = false;
            } else {
                enabled = true;
            }

            return action;
        } catch (Exception x) {
            position--;
            return null;
        }
    }

    /**
     * getPosition
     *
     * @return int
     */
    public int getPosition() {
        return position;
    }

    /**
     * getRemaining
     *
     * @return int
     */
    public int getRemaining() {
        // Number of actions that can still be redone.
        return actions.size() - position;
    }

    /**
     * Chooses a language key from the action's class and its isSelectionEmpty code, taking the
     * first matching branch; InsertOp, TryOp and a few others match on class alone, and an
     * unmatched pair falls back to UNDOREDO_ACTION. Example: a RemoveOp with code 2 gives
     * UNDOREDO_RMV_TXT_DEL.
     */
    private String describeAction(int currpos) {
        DocumentContext action = (DocumentContext) actions.elementAt(currpos);
        if (action instanceof SpanOperations.InsertOp) {
            return editor.getLanguage().getString("UNDOREDO_INS_TXT");
        } else if (action instanceof SpanOperations.TryOp) {
            return editor.getLanguage().getString("UNDOREDO_RPL_TXT");
        } else if ((action instanceof SpanOperations.RemoveOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_RMV_TXT_BKSP");
        } else if ((action instanceof SpanOperations.RemoveOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_RMV_TXT_DEL");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_BLD_TXT");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_ITL_TXT");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 3) {
            return editor.getLanguage().getString("UNDOREDO_UDL_TXT");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 4) {
            return editor.getLanguage().getString("UNDOREDO_COL_TXT");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 5) {
            return editor.getLanguage().getString("UNDOREDO_FNT_FC");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 6) {
            return editor.getLanguage().getString("UNDOREDO_FNT_SZ");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 9) {
            return editor.getLanguage().getString("UNDOREDO_INS_SPAN");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 7) {
            return editor.getLanguage().getString("UNDOREDO_SUB_SCRIPT");
        } else if ((action instanceof SpanOperations.StyleOp) && action.isSelectionEmpty() == 8) {
            return editor.getLanguage().getString("UNDOREDO_SUPER_SCRIPT");
        } else if (action instanceof SpanOperations.ParagraphStyleOp) {
            return editor.getLanguage().getString("UNDOREDO_PARA_STYLE");
        } else if (action instanceof SpanOperations.RunOp) {
            return editor.getLanguage().getString("UNDOREDO_TXT_LIST");
        } else if ((action instanceof SpanOperations.DeleteOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_ALIGN_CTR");
        } else if ((action instanceof SpanOperations.DeleteOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_ALIGN_LFT");
        } else if ((action instanceof SpanOperations.DeleteOp) && action.isSelectionEmpty() == 4) {
            return editor.getLanguage().getString("UNDOREDO_ALIGN_NONE");
        } else if ((action instanceof SpanOperations.DeleteOp) && action.isSelectionEmpty() == 3) {
            return editor.getLanguage().getString("UNDOREDO_ALIGN_RGT");
        } else if ((action instanceof SpanOperations.DeleteOp) && action.isSelectionEmpty() == 5) {
            return editor.getLanguage().getString("UNDOREDO_ALIGN_JTF");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 10) {
            return editor.getLanguage().getString("UNDOREDO_CELL_PROP");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 9) {
            return editor.getLanguage().getString("UNDOREDO_COL_PROP");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 6) {
            return editor.getLanguage().getString("UNDOREDO_DEL_COL");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 5) {
            return editor.getLanguage().getString("UNDOREDO_DEL_ROW");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 4) {
            return editor.getLanguage().getString("UNDOREDO_DEL_TBL");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 3) {
            return editor.getLanguage().getString("UNDOREDO_INS_COL");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_INS_ROW");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_INS_TBL");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 11) {
            return editor.getLanguage().getString("UNDOREDO_MRG_CELL");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 8) {
            return editor.getLanguage().getString("UNDOREDO_ROW_PROP");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 12) {
            return editor.getLanguage().getString("UNDOREDO_SPLT_CELL");
        } else if ((action instanceof SpanOperations.TableOp) && action.isSelectionEmpty() == 7) {
            return editor.getLanguage().getString("UNDOREDO_TBL_PROP");
        } else if ((action instanceof SpanOperations.IndentOp)) {
            return editor.getLanguage().getString("UNDOREDO_TXT_INDENT");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 5) {
            return editor.getLanguage().getString("UNDOREDO_EDIT_BM");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 4) {
            return editor.getLanguage().getString("UNDOREDO_EDIT_HL");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 6) {
            return editor.getLanguage().getString("UNDOREDO_EDIT_LINK");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_INS_BM");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_INS_HL");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 3) {
            return editor.getLanguage().getString("UNDOREDO_INS_LINK");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 8) {
            return editor.getLanguage().getString("UNDOREDO_RMV_BM");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 7) {
            return editor.getLanguage().getString("UNDOREDO_RMV_HL");
        } else if ((action instanceof SpanOperations.AnnotationOp) && action.isSelectionEmpty() == 9) {
            return editor.getLanguage().getString("UNDOREDO_RMV_LINK");
        } else if ((action instanceof SpanOperations.ApplyStyleOp)) {
            return editor.getLanguage().getString("UNDOREDO_APP_STYLE");
        } else if ((action instanceof SpanOperations.ListItemOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_INS_HR");
        } else if ((action instanceof SpanOperations.ListItemOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_EDIT_HR");
        } else if ((action instanceof SpanOperations.ImageOp) && action.isSelectionEmpty() == 1) {
            return editor.getLanguage().getString("UNDOREDO_INS_IMG");
        } else if ((action instanceof SpanOperations.ImageOp) && action.isSelectionEmpty() == 2) {
            return editor.getLanguage().getString("UNDOREDO_EDIT_IMG");
        } else if ((action instanceof SpanOperations.SpanEdit)) {
            return editor.getLanguage().getString("UNDOREDO_CLEAN");
        } else {
            return editor.getLanguage().getString("UNDOREDO_ACTION");
        }
    }

    /**
     * Lists labels newest first, from the next undo back to the oldest entry.
     */
    public Vector getUndoDescriptions() {
        Vector result = new Vector();
        for (int i = position - 1; i >= 0; i--) {
            result.addElement(describeAction(i));
        }
        return result;
    }

    /**
     * Lists labels in redo order, starting with the action at position.
     */
    public Vector getRedoDescriptions() {
        Vector result = new Vector();
        for (int i = position; i < actions.size(); i++) {
            result.addElement(describeAction(i));
        }
        return result;
    }

    /**
     * Drops the editor reference; addAction and the description methods read it, so they must not
     * be called afterwards.
     */
    public void release() {
        editor = null;
    }
}
