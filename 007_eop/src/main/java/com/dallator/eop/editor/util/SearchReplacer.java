/*
 * Finds and replaces text in the editor's document, starting from the caret. findForward and
 * findBackward scan the document character by character. They compare case-insensitively by
 * upper-casing both sides and can require word boundaries. On a hit they move position and the
 * caret to the match and select it. replaceNext first replaces a selection that already equals the
 * query and then looks for the next match, while replaceAll runs findForward from 0 and replaces
 * each hit. With wrap-around a forward search runs to the end, restarts at 0 and stops at limit,
 * using the wrapped flag across calls to track the cycle, and setLimit starts a new cycle.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.EditorView;
import com.dallator.eop.editor.document.AnchorNode;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.Model;
import com.dallator.eop.editor.document.NodeType;

import java.util.NoSuchElementException;

/**
 * Keeps search state between calls, so one instance serves a sequence of find and replace requests
 * on the same document and caret.
 */
public class SearchReplacer
{
  /**
   * Result of the latest replaceNext; replaceAll resets it, while findForward and findBackward
   * work with a local variable of the same name.
   */
  private boolean found = false;
  /**
   * The start index for the next query.
   */
  private int position = 0;
  /**
   * The document that is edited.
   */
  private Model document;
  /**
   * The associated editor.
   */
  private EditorOptions editor;
  /**
   * The associated editor controller.
   */
  private EditorView controller;
  /**
   * The currently matched text.
   */
  private String matchedText;
  /**
   * The start index for this query.
   */
  private int limit;
  /**
   * Set once a wrap-around forward scan has passed the end and restarted at 0; it stays set across
   * calls until the cycle ends at limit or setLimit clears it.
   */
  boolean wrapped = false;

  /**
   * Both position and limit start at the caret, so a wrap-around cycle ends where the user began.
   */
  public SearchReplacer (EditorView controller, EditorOptions editor)
  {
    this.controller = controller;
    this.editor = editor;
    this.document = editor.getBuffer();
    position = editor.getCaret().getPosition();
    limit = position;
  }

  public void replaceAll (String searchText, String replacementText, boolean matchCase, boolean searchForward, boolean matchWholeWord)
  {
    try
    {
      // setPosition also moves the caret to 0; on an empty document getLastIndex() is -1, so this
      // throws and nothing is replaced.
      setPosition(0);
      found = false;
      // findForward leaves position at each match's start, where replaceAt rewrites it; the loop
      // ends at getLastIndex() or when no further match exists.
      while (position < getLastIndex() && findForward(searchText, matchCase, matchWholeWord, false))
      {
        replaceAt(searchText, replacementText, position);
        // "jump" over the replaced text, so we do not replace the
        // replacement
        position += replacementText.length();
      }
    }
    catch (Exception e)
    {
      // Any failure ends the loop and is only printed; replacements already made remain.
      e.printStackTrace();
    }
  }

  /**
   * @return true, if the next match was found.
   */
  public boolean replaceNext (String searchText, String replacementText, boolean matchCase, boolean searchForward,
      boolean matchWholeWord, boolean wrapAround)
  {
    // A selection is replaced only when it equals the query, compared with or without case
    // according to matchCase; otherwise the method just searches.
    if (editor.getCaret().hasSelection()) // we have a selected word
    {
      matchedText = document.getText(editor.getCaret().getSelectionStart(), editor.getCaret().getSelectionEnd());
      if (matchCase && matchedText.equals(searchText) || !matchCase && matchedText.equalsIgnoreCase(searchText))
      {
        // position is set to the start of the selection, so the selected text is replaced at that
        // offset.
        position = editor.getCaret().getSelectionStart();
        replaceAt(searchText, replacementText, position);
        // Text replaced before limit shifts the wrap stop point by the length difference, so limit
        // still marks the same place: replacing "cat" with "tiger" at 10 moves a limit of 50 to
        // 52.
        if (wrapAround && position < limit && (searchText.length() != replacementText.length()))
        {
          limit += replacementText.length() - searchText.length();
        }
        // advance past the replacement when searching forward
        if (searchForward || wrapAround)
        {
          position += replacementText.length();
        }
      }
    }
    // With wrapAround the next search always runs forward, whatever searchForward says.
    if (wrapAround)
    {
      found = findForward(searchText, matchCase, matchWholeWord, true);
    }
    else
    {
      if (searchForward)
      {
        found = findForward(searchText, matchCase, matchWholeWord, false);
      }
      else
      {
        found = findBackward(searchText, matchCase, matchWholeWord);
      }
    }
    return found;
  }

  /**
   * Starts a new wrap cycle ending at newLimit; clearing wrapped makes the next findForward treat
   * it as fresh.
   */
  public void setLimit (int newLimit)
  {
    limit = newLimit;
    wrapped = false;
  }

  /**
   * Scans from position for the first occurrence of searchText and, on success, selects it and
   * returns true. With wrapAround it continues from 0 up to limit and returns false once the cycle
   * reaches limit again.
   */
  public boolean findForward (String searchText, boolean matchCase, boolean matchWholeWord, boolean wrapAround)
  {
    int index = 0;
    int lastIndex = getLastIndex();
    int startingIndex = getLastIndex();
    boolean found = false;
    boolean lastTry = false;
    // The cycle is over when position sits just before limit, or lies past limit after wrapping;
    // the caret returns to limit and the next call starts fresh. With limit 20, a position of 19
    // ends here.
    if (wrapAround && ((position + 1) == limit || (position > limit && wrapped)))
    {
      setPosition(limit);
      wrapped = false;
      return false;
    }
    // While a match is still selected, start one character later so the same match is not found
    // again; the step is undone if nothing is found.
    if (editor.getCaret().hasSelection())
    {
      position++;
    }
    if (position >= 0)
    {
      // Reaching or passing the last index with wrapAround restarts the scan at 0.
      if (!wrapped && wrapAround && position >= lastIndex)
      {
        // The search stands at the end of the text, so the cycle goes on at 0 up to limit.
        position = 0;
        wrapped = true;
      }
      // index runs from position to getLastIndex() - 1; for a document of length 10 the last start
      // examined is 8.
      for (index = position; index < lastIndex; index++)
      {
        char nextCharFirst;
        char nextCharSecond;
        // either upper or lower character based on matchCase
        if (!matchCase)
        {
          nextCharFirst = Character.toUpperCase(this.document.charAt(index));
          nextCharSecond = Character.toUpperCase(searchText.charAt(0));
        }
        else
        {
          nextCharFirst = this.document.charAt(index);
          nextCharSecond = searchText.charAt(0);
        }
        // Characters at image nodes are never matched: a 'b' in either case at an ImageElement, or
        // a space at an ImageElement or ImageNode. Such characters also bypass the wrap checks
        // below, which sit in the else branch.
        if ((Character.toUpperCase(nextCharFirst) == 'B')
            && ((this.document.getNodeAt(index) instanceof ImageElement)))
        {
          // skip BR Node
        }
        else if ((nextCharFirst == ' ')
            && ((this.document.getNodeAt(index) instanceof ImageElement) || (this.document.getNodeAt(index) instanceof com.dallator.eop.editor.document.ImageNode)))
        {
          // skip image nodes
        }
        else
        {
          // check the query for the next character
          if (nextCharFirst == nextCharSecond)
          {
            found = true;
            int nextIndex = index + 1;
            // check remainder of the search string
            for (int i = 1; i < searchText.length(); i++)
            {
              if (!matchCase)
              {
                nextCharFirst = Character.toUpperCase(this.document.charAt(nextIndex));
                nextCharSecond = Character.toUpperCase(searchText.charAt(i));
              }
              else
              {
                nextCharFirst = this.document.charAt(nextIndex);
                nextCharSecond = searchText.charAt(i);
              }
              if (nextCharFirst != nextCharSecond)
              {
                found = false;
                break;
              }
              nextIndex++;
            }
          }
          if (found)
          {
            // Whole-word mode accepts a match only if it starts at 0 or follows a space, '.', ',',
            // ';' or newline, and is followed by one of these or ends at lastIndex. In "a cat."
            // the match of "cat" at 2 passes: index 1 is a space and index 5 is '.'.
            if (!matchWholeWord
                || ((index == 0 || document.charAt(index - 1) == ' '
                    || document.charAt(index - 1) == '.' || document.charAt(index - 1) == ',' || document.charAt(index - 1) == ';' || document.charAt(index - 1) == '\n') && (index + searchText.length() == lastIndex
                    || this.document.charAt(index + searchText.length()) == ' '
                    || this.document.charAt(index + searchText.length()) == '.'
                    || this.document.charAt(index + searchText.length()) == ',' || this.document.charAt(index + searchText.length()) == ';' || this.document.charAt(index + searchText.length()) == '\n')))
            {
              break;
            }
            else
            {
              found = false;
            }
          }
          // check if the end of text is reached and we should wrap around
          if (wrapAround && (index == startingIndex - 1))
          {
            // Setting index to -1 lets the loop's increment restart at 0. If limit is at or past
            // startingIndex there is nothing to wrap to and this is the last try; otherwise the
            // scan continues from 0 with limit as the upper bound.
            index = -1;
            if (startingIndex == limit || (limit > startingIndex))
            {
              lastTry = true;
            }
            else
            {
              lastIndex = limit;
              wrapped = true;
            }
          }
          // Reaching the character just before limit also ends the cycle.
          if (wrapAround && (index + 1) == limit)
          {
            lastTry = true;
          }
          // found is false here, because a match leaves the loop before these checks; the caret
          // returns to limit and the cycle state is cleared.
          if (lastTry)
          {
            setPosition(limit);
            wrapped = false;
            break;
          }
        }
      }
    }
    // A match moves position and the caret to its start, selects it and refreshes the view.
    if (found)
    {
      setPosition(index);
      editor.getCaret().select(index, index + searchText.length(), true);
      controller.updateView(null, false, true, true);
    }
    else
    {
      // Undo the one-character step taken for an existing selection.
      if (editor.getCaret().hasSelection())
      {
        position--;
        wrapped = false;
      }
    }
    return found;
  }

  /**
   * @return true, when found.
   */
  public boolean findBackward (String searchText, boolean matchCase, boolean matchWholeWord)
  {
    // Scans from one before position down to 0, so the match nearest before the caret is found
    // first; at position 0 the start becomes -1, nothing is scanned and position is restored
    // below.
    int index = 0;
    int lastIndex = getLastIndex();
    boolean found = false;
    // start one character before the current position
    position--;
    // The scan runs only when the start lies before the last index.
    if (position < lastIndex)
    {
      for (index = position; index >= 0; index--)
      {
        char nextCharFirst;
        char nextCharSecond;
        // either upper or lower character based on matchCase
        if (!matchCase)
        {
          nextCharFirst = Character.toUpperCase(this.document.charAt(index));
          nextCharSecond = Character.toUpperCase(searchText.charAt(0));
        }
        else
        {
          nextCharFirst = this.document.charAt(index);
          nextCharSecond = searchText.charAt(0);
        }
        // check the query for the next character
        if (nextCharFirst == nextCharSecond)
        {
          found = true;
          int nextIndex = index + 1;
          // check remainder of the search string
          for (int i = 1; i < searchText.length(); i++)
          {
            if (!matchCase)
            {
              nextCharFirst = Character.toUpperCase(this.document.charAt(nextIndex));
              nextCharSecond = Character.toUpperCase(searchText.charAt(i));
            }
            else
            {
              nextCharFirst = this.document.charAt(nextIndex);
              nextCharSecond = searchText.charAt(i);
            }
            // Here the image checks use the node at the match start, and a skipped character
            // advances i but not nextIndex.
            if ((Character.toUpperCase(nextCharFirst) == 'B')
                && ((this.document.getNodeAt(index) instanceof ImageElement)))
            {
              // skip BR Node
            }
            else if ((nextCharFirst == ' ')
                && ((this.document.getNodeAt(index) instanceof ImageElement) || (this.document.getNodeAt(index) instanceof com.dallator.eop.editor.document.ImageNode)))
            {
              // skip image nodes
            }
            else
            {
              if (nextCharFirst != nextCharSecond)
              {
                found = false;
                break;
              }
              nextIndex++;
            }
          }
        }
        if (found)
        {
          // Same word-boundary test as in findForward, applied to the match at index.
          if (!matchWholeWord
              || ((index == 0 || document.charAt(index - 1) == ' '
                  || document.charAt(index - 1) == '.' || document.charAt(index - 1) == ',' || document.charAt(index - 1) == ';' || document.charAt(index - 1) == '\n') && (index + searchText.length() == lastIndex
                  || this.document.charAt(index + searchText.length()) == ' '
                  || this.document.charAt(index + searchText.length()) == '.'
                  || this.document.charAt(index + searchText.length()) == ',' || this.document.charAt(index + searchText.length()) == ';' || this.document.charAt(index + searchText.length()) == '\n')))
          {
            break;
          }
          else
          {
            found = false;
          }
        }
      }
    }
    if (found)
    {
      // On success position, caret and selection move to the match as in findForward.
      setPosition(index);
      editor.getCaret().select(index, index + searchText.length(), true);
      controller.updateView(null, false, true, true);
    }
    else
    {
      // reset position to old value
      position++;
    }
    return found;
  }

  /**
   * replaces a specific word at a specific position.
   * 
   * @param start start position
   */
  private void replaceAt (String toReplace, String replaceTo, int start) throws NoSuchElementException
  {
    // end is the index of the match's last character, so replacing "abc" at 4 gives 6; the node
    // type there decides how the text is replaced, and types other than TEXT and ANCHOR are left
    // unchanged.
    int end = start + toReplace.length() - 1;
    NodeType nodeType = document.getNodeType(end);
    if (nodeType == NodeType.TEXT)
    {
      editor.getDragHandler().replaceText(start, toReplace.length(), replaceTo);
    }
    else if (nodeType == NodeType.ANCHOR)
    {
      AnchorNode anchorNode = ((AnchorNode) document.getNodeAt(end));
      // Link text keeps its href and target only when the match covers the anchor's whole text:
      // start and end share a parent, the character after end has another parent or end is the
      // document's end offset, and the character before start has another parent or start is 0. A
      // partial match inside a link is replaced as plain text.
      if (document.getNodeAt(end).getParent() == document.getNodeAt(start).getParent() &&
          (end == document.getEndOffset() || end < document.getEndOffset() && document.getNodeAt(end + 1) != null && document.getNodeAt(end + 1).getParent() != document.getNodeAt(end).getParent()) &&
          (start == 0 || start > 0 && document.getNodeAt(start - 1) != null && document.getNodeAt(start - 1).getParent() != document.getNodeAt(start).getParent()))
      {
        String href = anchorNode.getHref();
        String target = anchorNode.getTarget();
        editor.getDragHandler().replaceLinkText(start, toReplace.length(), replaceTo, href, target);
      }
      else
      {
        editor.getDragHandler().replaceText(start, toReplace.length(), replaceTo);
      }
    }
  }

  /**
   * Accepts 0 through getLastIndex() and moves the caret as well, keeping search and caret in
   * step; any other value throws before either changes.
   */
  private void setPosition (int position) throws StringIndexOutOfBoundsException
  {
    if (position < 0 || position > getLastIndex())
    {
      throw new StringIndexOutOfBoundsException(position);
    }
    this.position = position;
    editor.getDragHandler().setCaretPosition(position, false);
  }

  /**
   * Index of the last character, length minus one; -1 for an empty document.
   */
  protected int getLastIndex ()
  {
    return document.getLength() - 1;
  }
}
