package com.dallator.eop.editor.document;

import com.wintertree.ssce.WordParser;
import com.dallator.eop.editor.Editor;
import com.dallator.eop.editor.EditorView2;

import java.util.NoSuchElementException;

/**
 * Enumeration of the words in the document.
 * 
 */
public class WordEnumeration implements WordParser {

  /** the character position to start at */
  protected int position = 0;

  /** whether we are at the very beginning of the textual data */
  protected boolean atStart = false;

  /** whether to return separators or not */
  protected boolean returnSpaces = true;

  /** the number of replacements done while visiting words */
  protected int editCount = 0;

  /** the number of words returned so far */
  protected int elementCount = 0;

  /** the most recently read text token */
  protected String current = null;

  /** the length of the token if requested */
  protected int cachedLength = 0;

  /** whether hyphens are significant as part of a word */
  protected boolean allowHyphen = false;

  /** the document to be visited (data contents) */
  protected DocumentModel2 model;

  /** the editor hosting the document */
  protected Editor editor;

  /** the host view for the editor */
  protected EditorView2 host;

  /**
   * builds an instance of the enumeration starting at the beginning
   * 
   * @param host the host view for the editor
   * @param hyphen whether to include hyphens as part of a word
   * @param editor the editor whose document to work on
   */
  public WordEnumeration(EditorView2 host, boolean hyphen, Editor editor) {
    // setPosition(0) throws StringIndexOutOfBoundsException on an empty document, because the last
    // index is then -1.
    position = 0;
    atStart = true;
    allowHyphen = hyphen;
    editCount = 0;
    elementCount = 0;
    cachedLength = -1;
    this.host = host;
    this.editor = editor;
    this.model = editor.getModel();
    setPosition(0);
  }

  /**
   * removes all characters from the current position to the given number of
   * characters from the current position (really removing)
   * 
   * @param i number of characters to remove, starting at cursor position
   * @throws NoSuchElementException no further word to be processed in document
   */
  public void removeUntil(int i) throws NoSuchElementException {
    // i counts from position. With last index 9 and position 4, at most 5 is allowed.
    if (i > getLastIndex() - position) {
      throw new NoSuchElementException();
    }
    editor.getEditController().removeRange(position, i);
    cachedLength = -1;
  }

  /**
   * removes the next word together with the whitespace preceding it
   * 
   * @return the position the removal started at
   * @throws NoSuchElementException no further word to be processed in document or area
   */
  public int removeNext() throws NoSuchElementException {
    return removeWord(new StringBuffer());
  }

  /**
   * removes the next word together with the whitespace preceding it and
   * returns the removed text
   * 
   * @param word a buffer to return the removed text in
   * @return the position the removal started at
   * @throws NoSuchElementException no further word to be processed in document or area
   */
  public int removeWord(StringBuffer word) throws NoSuchElementException {
    // Steps back only over whitespace held in TEXT or ANCHOR characters.
    int start = position;
    while (start > 0) {
      CharType type = model.getMarker(start-1);
      char ch = model.charAt(start-1);
      if ((type == CharType.TEXT || type == CharType.ANCHOR)
          && Character.isWhitespace(ch)) {
        start--;
      }
      else {
        break;
      }
    }
    String peek = peekWord();
    // This is a length covering the leading whitespace plus the word. For position 7, start 5 and
    // "cat", it is 5.
    int end = position - start + peek.length();
    word.setLength(0);
    word.append(model.getText(start, end));
    // Position must move back first because removeUntil removes from the current position.
    this.position = start;
    editor.getSelectionModel().setCaret(position, false);
    this.removeUntil(end);
    // Skips the whitespace left after the removal. setPosition then moves the caret and clears the
    // cache.
    while (position < getLastIndex()
        && Character.isWhitespace(model.charAt(position))) {
      position++;
    }
    this.setPosition(position);
    return start;
  }

  /**
   * get the current caret position
   * 
   * @return the current caret position
   */
  public int getPosition() {
    return position;
  }

  /**
   * get the number of edits done while processing the text
   * 
   * @return the number of edits done while processing the text
   */
  public int getEditCount() {
    return editCount;
  }

  /**
   * get the number of words returned so far
   * 
   * @return the number of words returned so far
   */
  public int getElementCount() {
    return elementCount;
  }

  /**
   * @return the next word, without advancing the position of the caret
   * @throws NoSuchElementException no further word to be processed in document
   */
  public String peekWord() throws NoSuchElementException {
    // Leading non-word characters are skipped, and position stays past them. Only the word itself
    // is not consumed.
    int save = position;
    position = findWordEnd();
    if (position != save) {
      cachedLength = -1;
    }
    int last = getLastIndex();
    // A cached length is used only when it is set and the word ends before the last index.
    if (cachedLength > 0 && position + cachedLength < last) {
      return (model.getText(position, cachedLength));
    }
    if (position >= last) {
      throw new NoSuchElementException();
    }
    StringBuffer running = new StringBuffer();
    char ch;
    char prev, next;
    int i = position;
    boolean followDot = false;
    while (i < last) {
      ch = model.charAt(i);
      prev = model.charAt(i - 1);
      next = model.charAt(i + 1);
      // Image placeholders end a word. At the word start they are stepped over instead.
      if ((ch == 'b' && model.getElementAt(i) instanceof ImageElement2)
          || (ch == ' ' 
            && (model.getElementAt(i) instanceof ImageElement2 || model
              .getElementAt(i) instanceof ImageElement))) {
        if (position == i) {
          position++;
          i++;
          continue;
        }
        break;
      }
      if (ch == '.') {
        // A dot is kept only between letters or digits, as in "3.14".
        if (i > 0 && Character.isLetterOrDigit(prev) && i + 1 < last
            && Character.isLetterOrDigit(next)) {
          followDot = true;
        }
        else {
          break;
        }
      }
      else if (ch == '-' && !allowHyphen) {
        // When hyphens are not allowed, a hyphen stays only between letters or digits. Otherwise
        // it falls to the isWordPart test.
        if (i == 0 || !Character.isLetterOrDigit(prev) || i + 1 >= last
            || !Character.isLetterOrDigit(next)) {
          break;
        }
      }
      else if (!isWordPart(ch)) {
        break;
      }
      running.append(ch);
      i++;
    }
    // With all parts at most two characters, a closing dot is added, so "e.g" becomes "e.g.".
    if (followDot) {
      // a final dot belongs to the word if no part has more than two characters
      boolean isAbbrev = true;
      int count = 0;
      for (int j = 0; j < running.length(); j++) {
        if (Character.isLetterOrDigit(running.charAt(j))) {
          count++;
          if (count > 2) {
            isAbbrev = false;
            break;
          }
        }
        else {
          count = 0;
        }
      }
      ch = model.charAt(i);
      if (isAbbrev && i < last && ch == '.') {
        running.append(ch);
        i++;
      }
    }
    // A trailing word joiner is dropped unless it follows an 's'. A one-character word is left as
    // is.
    if (running.length() > 0 && com.wintertree.util.UniCharacter.isApostrophe(running.charAt(running.length() - 1))
        && running.length() >= 2
        && Character.toLowerCase(running.charAt(running.length() - 2)) != 's') {
      // drop a trailing word joiner unless it follows an 's'
      running.setLength(running.length() - 1);
    }
    return running.toString();
  }

  /**
   * @return whether positioned on another word or not
   */
  public boolean hasMoreElements() {
    // Any exception counts as the end. The call still moves position past non-word characters.
    boolean result = true;
    try {
      peekWord();
    }
    catch (Exception exc) {
      result = false;
    }
    return result;
  }

  /**
   * select the next word
   */
  public void selectNext() {
    if (hasMoreElements()) {
      String current = this.peekWord();
      editor.getSelectionModel().select(position,
          position + current.length(), true);
      // The selected word is then deleted through the host view.
      host.deleteSelection(null, false, true, true);
    }
  }

  /**
   * insert the given text at the given location
   * 
   * @param offset the offset of the insertion
   * @param text the text to be inserted
   */
  public void insertText(int offset, String text) {
    editor.getEditController().insertText(offset, text, false);
  }

  /**
   * is the previous word equal to the current one (case-sensitive or not)
   * 
   * @param caseSensitive whether to consider uppercase and lowercase different
   *          or not
   * @return true if the current word and the previous one are equal
   */
  public boolean matchesPrevious(boolean caseSensitive) {
    String current = this.peekWord();
    String previous = findPreviousWord();
    if (previous == null) {
      return false;
    }
    boolean result = caseSensitive ? previous.equals(current) : previous
        .equalsIgnoreCase(current);
    if (result) { // need to verify that only whitespace between them
      char term = previous.charAt(previous.length() - 1);
      char ch;
      // Scans back from the current word to the previous word's last character. Anything but
      // whitespace in between means no match.
      for (int i = position - 1; i >= 0 && result; i--) {
        if ((ch = model.charAt(i)) == term) {
          break;
        }
        if (!Character.isWhitespace(ch)) {
          result = false;
          break;
        }
      }
    }
    return result;
  }

  /**
   * @return whether the enumeration is positioned at the very beginning (with
   *     
   *         the first word)
   */
  public boolean isAtStart() {
    return atStart;
  }

  /**
   * get the next word 
   * 
   * @return the next word
   * @throws NoSuchElementException no further word to be processed in document
   */
  public Object nextElement() {
    return nextWord();
  }

  /**
   * get the next word 
   * 
   * @return the next word
   * @throws NoSuchElementException no further word to be processed in document
   */
  public String nextWord() throws NoSuchElementException {
    // After this, position sits at the first letter or digit of the following word.
    position = findWordEnd();
    if (position >= getLastIndex()) {
      throw new NoSuchElementException();
    }
    String current = this.peekWord();
    position += current.length();
    // position may still be inside element
    position = findWordEnd();
    atStart = false;
    elementCount++;
    cachedLength = -1;
    this.setPosition(position);
    return current;
  }

  /**
   * replace the current word by a string
   * 
   * @param newWord the word to replace the current one with
   * @throws NoSuchElementException no further word to be processed in document
   */
  public void replaceWord(String newWord) throws NoSuchElementException {
    String current = this.peekWord();
    // Index of the word's last character. Its marker decides between a plain replacement and one
    // that keeps the link.
    int range = position + current.length() - 1;
    CharType type = model.getMarker(range);
    if (type == CharType.TEXT) {
      editor.getEditController().replaceRange(position, current.length(), newWord);
    }
    else if (type == CharType.ANCHOR) {
      AnchorElement init = (AnchorElement) model.getElementAt(range);
      // The link is kept only if the word spans exactly one whole anchor: its first and last
      // characters share attributes and both outside neighbours differ. For other markers nothing
      // is replaced or counted.
      if (model.getElementAt(range).getAttributes() == model.getElementAt(
          position).getAttributes()
          && model.getElementAt(range + 1) != null
          && model.getElementAt(range + 1).getAttributes() != model
              .getElementAt(range).getAttributes()
          && model.getElementAt(position - 1) != null
          && model.getElementAt(position - 1).getAttributes() != model
              .getElementAt(position).getAttributes()) {
        String target = init.getHref();
        String linkTarget = init.getTarget();
        editor.getEditController().replaceWithLink(position, current.length(), newWord, target,
            linkTarget);
      }
      else {
        editor.getEditController().replaceRange(position, current.length(), newWord);
      }
    }
    else {
      return;
    }
    cachedLength = -1;
    editCount++;
  }

  /**
   * set the caret position
   * 
   * @param pos the new caret position
   */
  public void setPosition(int pos) throws StringIndexOutOfBoundsException {
    // Valid positions are 0 up to the last index. A position equal to the length is rejected.
    if (pos < 0 || pos > getLastIndex()) {
      throw new StringIndexOutOfBoundsException(pos);
    }
    this.position = pos;
    editor.getEditController().moveCaret(pos, false);
    this.cachedLength = -1;
  }

  /**
   * set the cached length of the current word (avoiding word breaking
   * heuristics) - the cached length will be lost if the caret position is
   * changed (external setPosition or internal for moving further along while
   * findWordEnd)
   * 
   * @param p the length of the current word
   */
  public void setCachedLength(int p) {
    this.cachedLength = p;
  }

  /**
   * get the position of the next word character at or after the current
   * position
   * 
   * @return the position of the next word character
   */
  public int findWordEnd() {
    int wordEnd = position;
    // Returns the start of the next word, not an end. Without one it returns the last index.
    while (wordEnd < getLastIndex() && !isWordChar(model.charAt(wordEnd))) {
      wordEnd++;
    }
    return wordEnd;
  }

  /**
   * get the previous word (if caret is before start of a word it is returned)
   * 
   * @return the previous word
   */
  protected String findPreviousWord() {
    int wordStart = position - 1;
    while (wordStart >= 0
        && Character.isWhitespace(model.charAt(wordStart))) {
      wordStart--;
    }
    // A scan that reaches index 0 gives null, so a word starting at index 0 is never found as the
    // previous word.
    if (wordStart <= 0) {
      return null;
    }
    while (wordStart > 0 && isWordPart(model.charAt(wordStart - 1))) {
      wordStart--;
    }
    int current = position;
    int cached = cachedLength;
    // peekWord moves position and uses the cache, so both are saved and restored around it.
    position = wordStart;
    cachedLength = -1;
    String word = this.peekWord();
    position = current;
    cachedLength = cached;
    return word;
  }

  /**
   * @param ch a character to be checked for word characters
   * @return whether char is a word character
   */
  protected boolean isWordChar(char ch) {
    boolean word = Character.isLetter(ch) || Character.isDigit(ch);
    return word;
  }

  /**
   * @param ch a character to be checked for word characters including
   *     
   *          word joiners
   * @return whether char is a word character
   */
  protected boolean isWordPart(char ch) {
    boolean word = isWordChar(ch) || com.wintertree.util.UniCharacter.isApostrophe(ch);
    return word;
  }

  protected int getLastIndex() {
    // Every scan stops before this index, so the final character is never part of a word. With
    // length 10, text up to index 8 is read.
    int last = model.getLength() - 1;
    return last;
  }

}
