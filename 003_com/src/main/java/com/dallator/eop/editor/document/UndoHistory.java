/*
 * Keeps the editor's undo history as a list of Selectable edits plus a cursor, position. Entries
 * before the cursor can be undone, and entries at or after it can be redone. addEdit first filters
 * an edit against the document's editability checks. It then drops the redo tail and either stores
 * the edit at the cursor or chains it onto the previous entry, and when capacity is reached it
 * evicts the oldest entry. undo and redo only move the cursor and return the entry for the caller
 * to apply. Every change increases version, and modified tracks whether anything remains to undo
 * or redo.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.EditOps.CharRangeCommand;
import com.dallator.eop.editor.document.EditOps.DeferredInsertCommand;
import com.dallator.eop.editor.document.EditOps.DivCommand;
import com.dallator.eop.editor.document.EditOps.EmphasisCommand;
import com.dallator.eop.editor.document.EditOps.FormatCommand;
import com.dallator.eop.editor.document.EditOps.FrameCommand;
import com.dallator.eop.editor.document.EditOps.ImageCommand;
import com.dallator.eop.editor.document.EditOps.ImageRefCommand;
import com.dallator.eop.editor.document.EditOps.LinkCommand;
import com.dallator.eop.editor.document.EditOps.ListCommand;
import com.dallator.eop.editor.document.EditOps.RangeDeleteCommand;
import com.dallator.eop.editor.document.EditOps.RangeMoveCommand;
import com.dallator.eop.editor.document.EditOps.RangeSelectCommand;
import com.dallator.eop.editor.document.EditOps.RowCommand;
import com.dallator.eop.editor.document.EditOps.SizeAttrCommand;
import com.dallator.eop.editor.document.EditOps.StyleCommand;
import com.dallator.eop.editor.document.EditOps.TableCellCommand;
import com.dallator.eop.editor.document.EditOps.TableEditCommand;
import com.dallator.eop.editor.document.EditOps.TypingCommand;
import com.dallator.eop.editor.document.nodes.StyledElement;

import java.util.Vector;

public class UndoHistory {

  private EditorSettings editor;

  /**
   * Maximum number of entries, taken from the editor settings and changeable with setCapacity; it
   * is enforced only when an append overflows.
   */
  private int capacity;

  /**
   * Count of entries that can be undone: entries.elementAt(position - 1) is the newest undoable
   * edit, and position equals entries.size() when there is nothing to redo.
   */
  private int position;

  private boolean batching = false;

  /**
   * Set after the first edit added while batching, so later edits in the same batch chain onto
   * that entry instead of creating new ones.
   */
  private boolean batchChanged = false;

  /**
   * Increases on each add, undo, redo and clear, so callers can detect any change to the history
   * by comparing values.
   */
  private long version;

  private Vector entries;

  private boolean modified = false;

  /**
   * One-shot flag: the next addEdit that gets past the early returns clears it and skips its
   * modify and merge checks.
   */
  private boolean merging;

  public UndoHistory(EditorSettings editor) {
    this.editor = editor;
    capacity = editor.getHistoryCapacity();
    entries = new Vector();
    position = 0;
  }

  public UndoHistory withMerge() {
    // Also bypasses the typing filter in addEdit, and stays set if that edit returns early.
    merging = true;
    return this;
  }

  public void setCapacity(int value) {
    capacity = value;
  }

  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public boolean isModified() {
    return modified;
  }

  public void requestMerge() {
    merging = true;
  }

  public void add(Selectable edit) {
    addEdit(edit, false);
  }

  public void addEdit(Selectable edit, boolean merge) {
    // merge chains this edit onto the previous undoable entry so that both undo as one step.
    int start = edit.getOffset();
    int len = edit.getLength();
    boolean isRule = edit instanceof DivCommand;
    boolean mergeRule = false;

    try {
      // True only for a one-character DivCommand over a char whose parent tag is "hr". Any
      // exception, such as an empty context, leaves it false.
      mergeRule = isRule && 1 == len && !this.editor.getModel().isEmpty() && ((StyledElement)this.editor.getContext().getChar(start).getParent()).getTagName().equals("hr");
    } catch (Exception ignored) { }

    DocumentContext contx = editor.getContext();

    // Unless merging, a typing edit is ignored when start cannot be changed and either start is not
    // the end of its line, or the document starts before start and start-1 cannot be changed.
    if(( edit instanceof TypingCommand) && !merging 
                                        && !((DocumentEditor)contx).canRemove(start, 1, false) 
                                        && (   contx.getCellAt(start).getEnd() != start 
                                            || (  contx.getFirstIndex() < start 
                                               && !((DocumentEditor)contx).canRemove(start-1, 1, false)))) {
      return;
    }
    else
    if( len == 1 &&   editor.getContext().getSize() > start
                   && editor.getContext().getChar(start) instanceof ElementItem
                   && ((ElementItem)editor.getContext().getChar(start)).isAllowed()
        && !(edit instanceof EmphasisCommand)) {
            // A one-character edit over an allowed ElementItem is dropped, unless it is an
            // EmphasisCommand.
            return;
    }

    // A typing edit of mode 1 is checked with a length of 1.
    if(edit instanceof TypingCommand && edit.getMode() == 1) {
      // Mode 1 typing edits are checked as a single character whatever length they report.
      len = 1;
    }

    if(start + len > editor.getContext().getSize()) {
      // An edit that reaches past the document end is checked with length zero.
      len = 0;
    }

    if (merging) {
      merging = false;
      // prevent check if we are merging
    } else {
        // Rejects the edit when the range cannot be modified, a RowCommand or rule cannot merge
        // its range (unless mergeRule), or a rule's range is not free.
        if (! ((DocumentEditor)editor.getContext()).canModify(start, len, true, isRule) ) {
         return;
        } else if (((edit instanceof RowCommand) || isRule) && !editor.getContext().canMerge(start, start + len) && !mergeRule) {
          return;
        } else if (isRule && !((DocumentEditor)editor.getContext()).isFreeRange(start, len)) {
          return;
        }
    }
    // Entries after position are released and removed. The entry at position is released below,
    // where setElementAt overwrites it in place or the merge path removes it.
    if (position < entries.size()) {
      // delete all ahead the redo-mark ...
      for (int pos = entries.size() - 1; pos > position; pos--) {
        ((Selectable)entries.elementAt(pos)).clear(); // release
        // Releases each redo entry before removing it, from the end back to position + 1.
        entries.removeElementAt(pos);
      }
    }

    try {
      // position is the index to set element
      if ( merge || (batching && batchChanged) ) {
        if(canUndo()) {
          // The edit joins the end of the previous entry's chain: undo walks getNext to the
          // end and reverts back along getParent.
          Selectable last = previousEdit();
          while (null != last.getNext()) {
            last = last.getNext();
          }
          // The new edit becomes the tail of the previous entry's chain, so one undo step covers
          // both.
          edit.linkAfter(last);
          if (position < entries.size()) {
            ((Selectable)entries.elementAt(position)).clear(); // release
            // Drops the entry at position, which is the one left redoable after the trim above.
            entries.removeElementAt(position);
          }
          // Cancels the position++ below, since merging adds no new entry: with [a,b] and position
          // 2, chaining e onto b leaves position at 2.
          position--;
        } else if (edit != null) {
          if (position < entries.size()) ((Selectable)entries.elementAt(position)).clear(); // release
          // When entries is empty, setElementAt(edit, 0) throws and the catch appends instead.
          entries.setElementAt(edit, position);
        }
      } else {
        if (edit != null && position < entries.size()) ((Selectable)entries.elementAt(position)).clear(); // release
        // When position equals entries.size(), as after any trim, setElementAt throws
        // ArrayIndexOutOfBoundsException, and the catch performs the normal append.
        if( edit != null ) entries.setElementAt(edit, position);
      }
    } catch (ArrayIndexOutOfBoundsException x) {
      // Evicts only when the last element sits at index capacity - 1. Example: capacity 3, [a,b,c]
      // at position 3; adding d drops a, sets position to 2 and appends d, and position++ gives
      // [b,c,d] at 3.
      if (!entries.isEmpty()
        && entries.indexOf(entries.lastElement()) == capacity - 1) {
        // all possible entries exist, so the oldest one is
        // thrown away to make room for the new entry
        ((Selectable)entries.elementAt(0)).clear(); // release
        entries.removeElementAt(0);
        position--;
      }
      if(edit != null) entries.addElement(edit);
    }

    // Moves the cursor past the entry just stored.
    position++;

    version++;
    
    if (batching) {
      // Marks the batch as started, so the next edit in it takes the chaining branch.
      batchChanged = true;
    }
    
    // modified is false only when nothing is left to undo or redo.
    if (canUndo() || canRedo()) {
      modified = true;
    } else {
      modified = false;
    }
  }

  /**
   * Puts the undo history into or out of batching mode. Additions to the history while in batching
   * mode will be vacuumed into a single added item.
   */
  public void setBatching(boolean batching) {
    this.batching = batching;
    // Resetting batchChanged makes the first edit of a new batch a separate entry.
    this.batchChanged = false;
  }

  public boolean isBatching() {
    return batching;
  }

  public boolean canUndo() {
    if (position > 0) {
      return true;
    } else {
      return false;
    }
  }

  public boolean canRedo() {
    if (position < entries.size()) {
      return true;
    } else {
      return false;
    }
  }

  public void clear() {
    setBatching(false);
    for (int pos = 0; pos < entries.size(); pos++) {
      ((Selectable)entries.elementAt(pos)).clear();
    }
    entries.removeAllElements();
    position = 0;
    version++;
    modified = false;
  }

  public long getVersion() {
    return version;
  }

  public void bumpVersion(int n) {
    // Lets callers raise version by n to signal changes made outside this history.
    version += n;
  }

  private Selectable previousEdit() {
    try {
      // Returns null when there is no undoable entry.
      if (0 >= getPosition()) {
        return null;
      } else {
        return  (Selectable) entries.elementAt(position - 1);
      }
    } catch (Exception x) {
      return null;
    }
  }

  public Selectable undo() {
    // Ends any batch, so edits after an undo are not chained onto it.
    setBatching(false);
    boolean wasModified = modified;

    try {
      position--;
      version++;
      if (canUndo() || canRedo()) {
        modified = true;
      } else {
        modified = false;
      }
      // Returns the entry now at position, which the caller reverts. At position 0, elementAt(-1)
      // throws, and the catch restores position, version and modified.
      return (Selectable) entries.elementAt(position);
    } catch (Exception x) {
      position++;
      version--;
      modified = wasModified;
      return null;
    }
  }

  public Selectable redo() {
    setBatching(false);
    boolean wasModified = modified;

    try {
      position++;
      version++;
      if (canUndo() || canRedo()) {
        modified = true;
      } else {
        modified = false;
      }
      // Returns the entry just passed. When there is no redo entry, elementAt throws and the catch
      // rolls the state back.
      return (Selectable) entries.elementAt(position - 1);
    } catch (Exception x) {
      position--;
      version--;
      modified = wasModified;
      return null;
    }
  }

  public int getPosition() {
    return  position;
  }

  public int getRedoCount() {
    // Entries from position to the end are redoable.
    return  entries.size() - position;
  }

  /**
   * A label on the entry takes precedence over the rest. Otherwise the resource key is chosen by
   * command type and its getMode sub-code, and "URA" is the fallback.
   */
  private String describeEdit(int index) {
    // Checks run in order and the first match wins, so a command type whose mode is not listed
    // falls through to "URA". For example, a SizeAttrCommand with a mode other than 1 ends there.
    Selectable entry = (Selectable)entries.elementAt(index);

    String label = entry.getLabel();
    if (null != label) {
      return editor.getLangBase().getString(label);
    }

    if (entry instanceof TypingCommand) {
      return editor.getLangBase().getString("URIT");
    }

    if (entry instanceof RowCommand ) {
      return editor.getLangBase().getString("URRT");
    }

    if (entry instanceof DivCommand && entry.getMode() == DivCommand.DELETE_BACKWARD) {
      return editor.getLangBase().getString("URRTB");
    }

    if (entry instanceof DivCommand && entry.getMode() == DivCommand.DELETE_FORWARD) {
      return editor.getLangBase().getString("URRTD");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 1) {
      return editor.getLangBase().getString("URBLDT");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 2) {
      return editor.getLangBase().getString("URITLT");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 3) {
      return editor.getLangBase().getString("URUDLT");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 4) {
      return editor.getLangBase().getString("URCT");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 5) {
      return editor.getLangBase().getString("URFF");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 6) {
      return editor.getLangBase().getString("URFS");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 9) {
      return editor.getLangBase().getString("URIS");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 7) {
      return editor.getLangBase().getString("URSBS");
    }

    if (entry instanceof FormatCommand && entry.getMode() == 8) {
      return editor.getLangBase().getString("URSPS");
    }

    if (entry instanceof RangeMoveCommand ) {
      return editor.getLangBase().getString("URPS");
    }
    if (entry instanceof ListCommand ) {
      return editor.getLangBase().getString("URTL");
    }
    if (entry instanceof RangeSelectCommand && entry.getMode() == RangeSelectCommand.ALIGN_CENTER) {
      return editor.getLangBase().getString("URAC");
    }
    if (entry instanceof RangeSelectCommand && entry.getMode() == RangeSelectCommand.ALIGN_LEFT) {
      return editor.getLangBase().getString("URAL");
    }
    if (entry instanceof RangeSelectCommand && entry.getMode() == RangeSelectCommand.ALIGN_NONE) {
      return editor.getLangBase().getString("URAN");
    }
    if (entry instanceof RangeSelectCommand && entry.getMode() == RangeSelectCommand.ALIGN_RIGHT) {
      return editor.getLangBase().getString("URAR");
    }
    if (entry instanceof RangeSelectCommand && entry.getMode() == RangeSelectCommand.ALIGN_JUSTIFY) {
      return editor.getLangBase().getString("URAJ");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.CELL_PROPERTIES) {
      return editor.getLangBase().getString("URCEP");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.COLUMN_PROPERTIES) {
      return editor.getLangBase().getString("URCOP");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.DELETE_COLUMN) {
      return editor.getLangBase().getString("URDC");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.DELETE_ROW) {
      return editor.getLangBase().getString("URDR");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.DELETE_TABLE) {
      return editor.getLangBase().getString("URDT");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.INSERT_COLUMN) {
      return editor.getLangBase().getString("URIC");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.INSERT_ROW) {
      return editor.getLangBase().getString("URIR");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.INSERT_TABLE) {
      return editor.getLangBase().getString("URITBL");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.MERGE_CELLS) {
      return editor.getLangBase().getString("URMC");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.ROW_PROPERTIES) {
      return editor.getLangBase().getString("URRP");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.SPLIT_CELL) {
      return editor.getLangBase().getString("URSC");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == TableEditCommand.TABLE_PROPERTIES) {
      return editor.getLangBase().getString("URTP");
    }
    if (entry instanceof TableEditCommand && entry.getMode() == 13) {
      return editor.getLangBase().getString("URCR");
    }
    if (entry instanceof RangeDeleteCommand) {
      return editor.getLangBase().getString("URTI");
    }

    if (entry instanceof TableCellCommand && entry.getMode() == TableCellCommand.EDIT_BOOKMARK) {
      return editor.getLangBase().getString("UREB");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == TableCellCommand.EDIT_LINK) {
      return editor.getLangBase().getString("UREH");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == 6) {
      return editor.getLangBase().getString("UREL");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == TableCellCommand.INSERT_BOOKMARK) {
      return editor.getLangBase().getString("URIB");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == TableCellCommand.INSERT_LINK) {
      return editor.getLangBase().getString("URIH");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == 3) {
      return editor.getLangBase().getString("URIL");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == TableCellCommand.REMOVE_BOOKMARK) {
      return editor.getLangBase().getString("URRB");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == TableCellCommand.REMOVE_LINK) {
      return editor.getLangBase().getString("URRL");
    }
    if (entry instanceof TableCellCommand && entry.getMode() == 9) {
      // Both this mode and REMOVE_LINK produce the "URRL" text.
      return editor.getLangBase().getString("URRL");
    }
    if (entry instanceof LinkCommand) {
      return editor.getLangBase().getString("URAS");
    }

    if (entry instanceof EmphasisCommand && entry.getMode() == 1 ) {
      return editor.getLangBase().getString("URIHR");
    }
    if (entry instanceof EmphasisCommand && entry.getMode() == 2) {
      return editor.getLangBase().getString("UREHR");
    }
    if (entry instanceof ImageCommand && entry.getMode() == 1 ) {
      return editor.getLangBase().getString("URII");
    }
    if (entry instanceof ImageCommand && entry.getMode() == 2) {
      return editor.getLangBase().getString("UREI");
    }
    if (entry instanceof ImageCommand && entry.getMode() == 3) {
      return editor.getLangBase().getString("URIRZ");
    }
    if (entry instanceof FrameCommand ) {
      return editor.getLangBase().getString("URCLN");
    }
    if (entry instanceof CharRangeCommand ) {
      return editor.getLangBase().getString("URCC");
    }
    if (entry instanceof SizeAttrCommand && entry.getMode() == 1) {
      return editor.getLangBase().getString("UROAR");
    }
    if (entry instanceof StyleCommand ) {
      return editor.getLangBase().getString("UREA");
    }
    if (entry instanceof ImageRefCommand ) {
      return editor.getLangBase().getString("PAGEPROPERTIES");
    }
    if (entry instanceof DeferredInsertCommand ) {
      return editor.getLangBase().getString("URRMTAG");
    }

    return  editor.getLangBase().getString("URA");
  }

  public Vector getUndoDescriptions() {
    Vector elist = new Vector();

    // Lists the newest undoable edit first, walking from position - 1 down to 0.
    for (int pos = position - 1; pos >= 0; pos--)
      elist.addElement(describeEdit(pos));

    return  elist;
  }

  public Vector getRedoDescriptions() {
    Vector elist = new Vector();

    // Lists the next redo first, in the order redo would apply the entries.
    for (int pos = position; pos < entries.size(); pos++)
      elist.addElement(describeEdit(pos));

    return  elist;
  }

  public void detach() {
    // addEdit and the description methods dereference editor, so they fail with
    // NullPointerException after this call.
    editor = null;
  }
}
