package com.dallator.eop.editor.undo;

import com.dallator.eop.editor.actions.UndoRedoAction;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.ItemGroup;

import java.util.Map;

/**
 * A change of the page's style map (the page properties) as one undoable edit. The controller's
 * applyStyles puts the new map on the page through undo(), and the history's wrapper edit runs
 * redo() for an undo and undo() for a redo; so undo() sets the new map, redo() the old one, and
 * each hands back the group to repaint.
 */
public class StyleMapAction extends UndoRedoAction {

  DocumentContext targetDocument;
  Map oldState;
  Map newState;

  public ItemGroup undo() {
    return targetDocument.setPageAttributes(newState);
  }

  public ItemGroup redo() {
    return targetDocument.setPageAttributes(oldState);
  }

  // states is a Map[] holding the old map at index 0 and the new map at index 1
  public void setStates(Object states) {
    oldState = ((Map[])states)[0];
    newState = ((Map[])states)[1];
  }

  public void setDocument(DocumentContext document) {
    targetDocument = document;
  }

}
