package com.dallator.eop.editor.actions;

import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ItemGroup;

import java.util.Map;

/**
 * Undoes and redoes by applying whole stored document states rather than replaying edits.
 * setDocument and setStates must both be called before undo or redo.
 */
public class UndoRedoAction implements Undoable {

  DocumentContext targetDocument;
  Map undoState;
  Map redoState;

  public ItemGroup undo() {
    targetDocument.setPageAttributes(undoState);
    // Always returns null.
    return null;
  }

  public ItemGroup redo() {
    targetDocument.setPageAttributes(redoState);
    return null;
  }

  // states is a Map[] holding the undo state at index 0 and the redo state at index 1
  public void setStates(Object states) {
    // Throws ClassCastException unless states is a Map array. Throws
    // ArrayIndexOutOfBoundsException if the array has fewer than two elements.
    undoState = ((Map[])states)[0];
    redoState = ((Map[])states)[1];
  }

  public void setDocument(DocumentContext document) {
    targetDocument = document;
  }

}
