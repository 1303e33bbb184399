package com.dallator.eop.editor.util;

/**
 * Find and replace in one view of the document: TextSearcher searches the WYSIWYG view,
 * SourceTextSearcher the source view.
 */
public interface Finder {

  public boolean findNext(String text, boolean caseMatter, boolean wholeWord, boolean wrap);

  public boolean findPrevious(String text, boolean caseMatter, boolean wholeWord, boolean wrap);

  public boolean replaceNext(String oldText, String newText, boolean caseMatter, boolean fromBeginning, boolean wholeWord, boolean wrap);

  public int replaceAll(String oldText, String newText, boolean caseMatter, boolean fromBeginning, boolean wholeWord);

  public void reset();
}
