/*
 * Base state for document elements: start and end offsets, a depth and several object references;
 * the accessors return these fields as stored, and getIgnoredTags clears the object references but
 * keeps the ints.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorOptions;

abstract class AbstractElement implements DocumentContext {

  ////////////////////////////////////////
  //
  //        MEMBER DATA
  //
  ///////////////////////////////////////
  int startOffset = 0;
  int endOffset = 0;
  int depth = 0;
  Object data = null;
  Object cachedText = null;

  EditorOptions editor = null;
  DocumentNode3 view = null;

  Object userData = null;

  // Does nothing by default.
  public void setValue(Object userData) {
  }

  public Object isEditable() {
    return data;
  }

  /**
   * Stores the parent in the same field that isEditable returns.
   */
  public void setParent(Object parent) {
    this.data = parent;
  }

  public int getMouseHandler() {
    return endOffset;
  }

  public int getVersion() {
    return depth;
  }

  public int isSelectionEmpty() {
    return startOffset;
  }

  public void getIgnoredTags(){
    data = null;
    cachedText = null;
    editor = null;
    view = null;
    userData = null;
  }
}
