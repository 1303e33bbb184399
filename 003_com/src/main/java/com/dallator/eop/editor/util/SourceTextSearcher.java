package com.dallator.eop.editor.util;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

/**
 * Finds text in a JEditorPane. The anchor records where a search cycle began, so a search that
 * wraps past the document end or start stops once it comes back around to that point.
 */
public class SourceTextSearcher implements Finder
{
  // *** ATTRIBUTES
  protected JEditorPane editor = null;
  /**
   * This is a document Position, so its offset shifts with edits made before it. It stays valid
   * across replacements.
   */
  private Position anchor;

  /**
   * Set when a search restarts from the opposite end of the text. It is cleared when the anchor is
   * reached again or on reset.
   */
  private boolean wrapped = false;
  /**
   * While true, searchFrom never wraps. Replace passes therefore end at the document boundary
   * whatever allowWrap says. It stays true until findNext or findPrevious runs.
   */
  private boolean replacing = false;
  /**
   * Lets reset move the anchor lazily, to the selection as it stands when the next search runs.
   */
  private boolean resetPending = false;
  int replaceCount = 0;

  // *** CONSTRUCTOR

  public SourceTextSearcher(JEditorPane editor)
  {
    this.editor = editor;
    updateAnchor();
  }

  // *** PRIVATE

  private boolean doSearch(String t, boolean fullCompare, boolean wholeWord, boolean allowWrap, boolean forward)
  {

    // -- Update anchor if reset requested --

    if (resetPending)
    {
      updateAnchor();
      resetPending = false;
    }

    String s = t;

    // -- Get document text --

    String text = editor.getText();
    // The search starts at the selection start. If the selection is already a match, the start is
    // shifted below.
    int caretPos = editor.getSelectionStart();

    // -- Get selection --

    String selectedText = editor.getSelectedText();

    // -- Without full compare, search case-insensitively --

    if (!fullCompare)
    {
      text = text.toLowerCase();
      s = s.toLowerCase();
    }

    // -- If the search target is already selected, advance the search offset --

    if (s.equalsIgnoreCase(selectedText))
    {
      // Stepping one character off the current match keeps it from being found again. For example,
      // with a match selected at 10, a forward search starts at 11, and a backward search finds
      // only matches starting at 9 or earlier.
      if (forward)
      {
        caretPos++;
      }
      else
      {
        caretPos--;
      }
    }

    // -- Search --

    int index = searchFrom(s, text, caretPos, wholeWord, allowWrap, forward);

    // -- Check if search text was found --

    if (index == -1)
    {
      // -- Reset anchor position to the current position --

      updateAnchor();

      // The next search counts a fresh cycle from the current selection.
      return false;
    }

    // -- Highlight newly found text --

    editor.setSelectionStart(index);
    editor.setSelectionEnd(index + s.length());

    // -- Force text highlighting --

    editor.getCaret().setVisible(true);
    editor.getCaret().setSelectionVisible(true);

    return true;
  }

  /**
   * Returns the offset of the next acceptable match, or -1. It wraps at most once per cycle: on
   * the first miss it restarts from 0 (forward) or from the text length (backward).
   */
  private int searchFrom(String s, String fullText, int pos, boolean wholeWord, boolean allowWrap, boolean forward)
  {
    int startPos;
    int i;

    // - Pick search direction --

    if (forward)
    {
      startPos = 0;
      i = fullText.indexOf(s, pos);
    }
    else
    {
      startPos = fullText.length();
      // lastIndexOf returns -1 for a negative pos. indexOf likewise returns -1 once pos passes the
      // end of the text.
      i = fullText.lastIndexOf(s, pos);
    }

    // If nothing found, pick between resetting or exiting
    if (i == -1)
    {
      if (allowWrap && !replacing && !wrapped)
      {
        wrapped = true;
        return searchFrom(s, fullText, startPos, wholeWord, allowWrap, forward);
      }

      return i;
    }

    // -- After wrapping, stop once the anchor has been passed again --

    if (forward)
    {
      // After a wrap, a hit at or past the anchor means the whole text has been covered. Clearing
      // wrapped lets the next call wrap again. Without a wrap, hits past the anchor are accepted.
      if (allowWrap && (anchor.getOffset() <= i) && wrapped)
      {
        wrapped = false;
        return -1;
      }
    }
    else
    {
      if (allowWrap && (anchor.getOffset() >= i) && wrapped)
      {
        wrapped = false;
        return -1;
      }
    }

    if (wholeWord)
    {
      // -- See if we got entire words --

      if (isWholeWord(fullText, i, s.length()))
      {
        return i;
      }

      // -- If not, continue searching --

      while ((i != -1) && !isWholeWord(fullText, i, s.length()))
      {
        // A hit inside a word is skipped by retrying one character further on. Each retry goes
        // through the wrap and anchor checks again.
        i = searchFrom(s, fullText, forward ? i + 1 : i - 1, false, allowWrap, forward);
      }
      return i;
    }
    return i;
  }

  // -- Remember where search began --

  private void updateAnchor()
  {
    try
    {
      anchor = editor.getDocument().createPosition(editor.getSelectionStart());
    }
    catch (BadLocationException ex)
    {
      System.out.println(ex);
    }
  }

  // -- Check if found text is surrounded by non-alphanumeric chars or the text bounds --

  private boolean isWholeWord(String text, int offset, int length)
  {
    // The characters just outside the match are checked. Offsets outside the text count as
    // boundaries.
    if (isWordBoundary(text, offset - 1) && isWordBoundary(text, offset + length))
    {
      return true;
    }
    return false;
  }

  private boolean isWordBoundary(String s, int offset)
  {
    if ((offset < 0) || (offset >= s.length()))
    {
      return true;
    }
    return !Character.isLetterOrDigit(s.charAt(offset));
  }

  // *** Finder INTERFACE

  public boolean findPrevious(String t, boolean fullCompare, boolean wholeWord, boolean allowWrap)
  {
    replacing = false;
    return doSearch(t, fullCompare, wholeWord, allowWrap, false);
  }

  public boolean findNext(String t, boolean fullCompare, boolean wholeWord, boolean allowWrap)
  {
    replacing = false;
    return doSearch(t, fullCompare, wholeWord, allowWrap, true);
  }

  public boolean replaceNext(String sourceText, String replacement, boolean fullCompare, boolean forward,
      boolean wholeWord, boolean allowWrap)
  {
    replacing = true;

    String t = sourceText;
    String repl = replacement;

    String s = editor.getSelectedText();
    int start = editor.getSelectionStart();
    int countBefore = replaceCount;

    // -- Replace original selection --
    // -- If not case sensitive, do a case insensitive search --

    if (fullCompare)
    {
      // The selection is replaced only if it equals the target. Otherwise the call only moves to
      // the next occurrence.
      if (t.equals(s))
      {
        editor.replaceSelection(repl);
        replaceCount++;
      }
    }
    else
    {
      if (t.equalsIgnoreCase(s))
      {
        editor.replaceSelection(repl);
        replaceCount++;
      }
    }

    // -- Select next occurrence --

    if (!forward && (replaceCount != countBefore))
    {
      // Searching backward continues before the inserted text, so it is never matched again.
      if (start == 0)
      {
        updateAnchor();
        return false;
      }
      editor.setCaretPosition(start - 1);
    }

    return doSearch(t, fullCompare, wholeWord, allowWrap, forward);
  }

  /**
   * An empty target would match at every offset, so it is rejected before any change.
   */
  public int replaceAll(String found, String replacement, boolean fullCompare, boolean forward, boolean wholeWord)
  {
    // -- Don't replace empty strings --

    if (0 == found.length())
    {
      return 0;
    }

    replaceCount = 0;

    // -- Reset search --

    if (forward)
    {
      // Starting at the document boundary lets one pass cover the whole text, since replace passes
      // never wrap.
      editor.setCaretPosition(0);
    }
    else
    {
      editor.setCaretPosition(editor.getText().length());
    }
    // The first call finds no matching selection, so it only selects. Each later call replaces,
    // then selects the next match, until none is left.
    while (replaceNext(found, replacement, fullCompare, forward, wholeWord, !forward))
    {
      // do nothing
    }

    return replaceCount;
  }

  /**
   * Returns false only when nothing is selected. It does not change replaceCount.
   */
  public boolean replaceSelection(String t)
  {
    replacing = true;

    String repl = t;

    // -- Get selection --

    String s = editor.getSelectedText();

    if (s == null)
    {
      return false;
    }

    editor.replaceSelection(repl);
    return true;
  }

  public void reset()
  {
    resetPending = true;
    wrapped = false;
  }
}
