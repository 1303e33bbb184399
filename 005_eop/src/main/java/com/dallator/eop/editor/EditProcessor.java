package com.dallator.eop.editor;

import com.dallator.eop.editor.document.CharacterList;

/**
 * A part of the document that is told of an edit of the document's characters.
 */
public interface EditProcessor {

    public boolean processEdit(int pos, int len, CharacterList buffer);

}
