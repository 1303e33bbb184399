/*
 * Contract for an undoable edit: bind a document and states with setDocument and setStates, then
 * call undo or redo.
 */
package com.dallator.eop.editor.actions;

import com.dallator.eop.editor.document.DocumentContext;

public interface Undoable {

	public void setDocument(DocumentContext document);
  public com.dallator.eop.editor.document.ItemGroup undo();
  public com.dallator.eop.editor.document.ItemGroup redo();
  public void setStates(Object states);

}
