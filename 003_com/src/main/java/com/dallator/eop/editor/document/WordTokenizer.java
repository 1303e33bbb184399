package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView;
import com.wintertree.ssce.WordParser;

import java.util.NoSuchElementException;

/**
 * A word tokenizer. It tokenizes words as complete and unbreakable units.
 */

public class WordTokenizer implements WordParser {
    protected DocumentContext text;
    protected EditorSettings editor;
    protected EditorView view;
    protected int position = 0;
    protected boolean atStart = false, ready = true;
    protected int replacementCount = 0, wordCount = 0;
    protected String cachedWord = null;
    /**
     * -1 means unknown. Every move or edit resets it to -1.
     */
    protected int cachedLength = 0;
    protected boolean hyphenated = false;


    public WordTokenizer(EditorView view, boolean hyphenated, EditorSettings editor) {
        position = 0;
        atStart = true;

        this.hyphenated = hyphenated;
        replacementCount = 0;
        wordCount = 0;
        cachedLength = -1;

        this.view = view;
        this.editor = editor;
        text = editor.getContext();
    }

    /**
     * Delete a given number of characters at the current position. The position is not changed.
     */
    public void deleteChars(int count) throws NoSuchElementException {
        // lastIndex() is length - 1, so the final text character is never deleted. With length 10
        // and position 5, at most 4 characters can go.
        if (count > lastIndex() - position) {
            throw new NoSuchElementException();
        }

        if (editor.getEditor().isChangeTracking()) {
            editor.getEditor().markDeleted(position, count, true);
        } else {
            editor.getEditor().removeChars(position, count, false);
        }

        cachedLength = -1;
    }

    /**
     * Delete the next word together with the whitespace before the current position.
     */
    public int deletePreviousWord() throws NoSuchElementException {
        return deleteWord(new StringBuffer());
    }

    /**
     * Delete the next word together with the whitespace before the current position. Put the deleted text in a given
     * StringBuffer and return the start of the deleted range.
     */
    public int deleteWord(StringBuffer buffer) throws NoSuchElementException {
        int start = position;
        NodeKind nk;
        char ch; 

        // Only whitespace inside text or link text is taken along. Any other node kind stops the
        // walk.
        while (start > 0) {
			nk = text.getKind(start - 1);
			ch = text.charAt(start - 1);

            if ((nk == NodeKind.TEXT || nk == NodeKind.LINK_TEXT) && Character.isWhitespace(ch)) {
                start--;
            } else {
                break;
            }
        }

        // The length is taken after getWord, because getWord may advance position. With "ab  cd"
        // and position 4, start is 2 and 4 - 2 + 2 = 4 characters, "  cd", are removed.
        String str = getWord();
        int length = position - start + str.length();

        buffer.setLength(0);
        buffer.append(text.getText(start, length));

        // deleteChars removes from position, so position is set to start first.
        position = start;
        editor.getModel().setSelected(position, false);
        deleteChars(length);

        // Position skips the whitespace after the deleted range to land on the next word. moveTo
        // then updates the caret and clears the cache.
        while (position < lastIndex() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }

        moveTo(position);

        return start;
    }

    /**
     * Returns the current document position.
     */
    public int getCursor() {
        return position;
    }

    /**
     * Returns the number of replaced words.
     */
    public int getNumReplacements() {
        return replacementCount;
    }

    /**
     * Returns the number of words read with nextWord().
     */
    public int getNumWords() {
        return wordCount;
    }

    /**
     * Returns the next complete and unbreakable word from the current position.
     */
    public String getWord() throws NoSuchElementException {
        // find start of word
        int start = skipToWordStart();
        // getWord changes state: position moves to the word start here, and past leading images
        // below. previousWord saves and restores position around its call for this reason. A move
        // also makes a length cached for the old position stale.
        if (start != position) {
            position = start;
            cachedLength = -1;
        }

        // parse complete word
        int i = 0, end = lastIndex();

        // use the cached word length, if one is set
        if (cachedLength > 0 && position + cachedLength < end) {
            return text.getText(position, cachedLength);
        } else if (position >= end) {
            throw new NoSuchElementException();
        } else {
            StringBuffer sb = new StringBuffer();
            boolean seenDot = false;
            char c, p, n;

            for (i = position;i < end;i++) {
    			c = text.charAt(i);
    			p = text.charAt(i - 1);
    			n = text.charAt(i + 1);

                // Characters of image nodes are stepped over at the word start by advancing
                // position. Any later one ends the word.
                if ((c == 'b' && text.getChar(i) instanceof LinkedImageElement) || (c == ' ' && (text.getChar(i) instanceof LinkedImageElement || text.getChar(i) instanceof ImageElement))) {
                    // skip an image at the start of the word
                    if (position == i) {
                        position++;
                        continue;
                    } else {
                        break;
                    }
                } else if (c == '.') {
                    // don't break word for single dots between letters
                    if (i > 0 && Character.isLetterOrDigit(p) && i + 1 < end && Character.isLetterOrDigit(n)) {
                        seenDot = true;
                    } else {
                        break;
                    }
                } else if (!hyphenated && c == '-' ? (i == 0 || !Character.isLetterOrDigit(p) || i + 1 >= end || !Character.isLetterOrDigit(n)) : !isWordPartChar(c)) {
                    break;
                }

                sb.append(c);
            }

            if (seenDot) {
                // if this is an abbreviation, tie the last dot to the word
                boolean isAbbreviation = true;
                int letterCount = 0;

                for (int k = 0;k < sb.length();k++) {
                    if (Character.isLetterOrDigit(sb.charAt(k))) {
                        letterCount++;

                        if (letterCount > 2) {
                            isAbbreviation = false;
                            break;
                        }
                    } else {
                        letterCount = 0;
                    }
                }

				c = text.charAt(i);

                if (isAbbreviation && i < end && c == '.') {
                    sb.append(c);
                    i++;
                }
            }

            // drop a trailing apostrophe unless it follows an 's'
            if (sb.length() > 0 && com.wintertree.util.UniCharacter.isApostrophe(sb.charAt(sb.length() - 1)) && sb.length() >= 2 && Character.toLowerCase(sb.charAt(sb.length() - 2)) != 's') {
                sb.setLength(sb.length() - 1);
            }

            return sb.toString();
        }
    }

    /**
     * Returns the bounds of the word located at the given character index.
     */
    public int[] wordBounds(int index) {
        int start = findWordStart(index);
        // result holds [start, end) of the word. result[1] grows with each appended character,
        // including a tied abbreviation dot.
        int result[] = new int[] { start, start };
        int i = 0, end = lastIndex();
        char c, p, n;

        if (start >= end) {
            throw new NoSuchElementException();
        } else {
            StringBuffer sb = new StringBuffer();
            boolean seenDot = false;

            for (i = start;i < end;i++) {
    			c = text.charAt(i);
    			p = text.charAt(i - 1);
    			n = text.charAt(i + 1);

                if ((c == 'b' && text.getChar(i) instanceof LinkedImageElement) || (c == ' ' && (text.getChar(i) instanceof LinkedImageElement || text.getChar(i) instanceof ImageElement))) {
                    // skip an image at the start of the word
                    if (start == i) {
                        start++;
                        result[0] = start;
                        result[1] = start;
                        continue;
                    } else {
                        break;
                    }
                } else if (c == '.') {
                    // don't break word for single dots between letters
                    if (i > 0 && Character.isLetterOrDigit(p) && i + 1 < end && Character.isLetterOrDigit(n)) {
                        seenDot = true;
                    } else {
                        break;
                    }
                } else if (!hyphenated && c == '-' ? (i == 0 || !Character.isLetterOrDigit(p) || i + 1 >= end || !Character.isLetterOrDigit(n)) : !isWordPartChar(c)) {
                    break;
                }

                sb.append(c);
                result[1]++;
            }

            if (seenDot) {
                // if this is an abbreviation, tie the last dot to the word
                boolean isAbbreviation = true;
                int letterCount = 0;

                for (int k = 0;k < sb.length();k++) {
                    if (Character.isLetterOrDigit(sb.charAt(k))) {
                        letterCount++;

                        if (letterCount > 2) {
                            isAbbreviation = false;
                            break;
                        }
                    } else {
                        letterCount = 0;
                    }
                }

    			c = text.charAt(i);

                if (isAbbreviation && i < end && c == '.') {
                    sb.append(c);
                    result[1]++;
                    i++;
                }
            }

            // drop a trailing apostrophe unless it follows an 's'
            if (sb.length() > 0 && com.wintertree.util.UniCharacter.isApostrophe(sb.charAt(sb.length() - 1)) && sb.length() >= 2 && Character.toLowerCase(sb.charAt(sb.length() - 2)) != 's') {
                sb.setLength(sb.length() - 1);
            }
        }

        return result;
    }

    /**
     * Returns true if another word can be read.
     */
    public boolean hasMoreElements() {
        boolean result = true;

        try {
            // Any failure counts as no more words. As a side effect, position may move to the next
            // word start.
            getWord();
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    /**
     * Selects the next word.
     */
    public void highlightWord() {
        if (hasMoreElements()) {
            String word = getWord();

            editor.getModel().replaceRange(position, position + word.length(), true);
            view.setDocumentFull(null, false, true, true);
        }
    }

    /**
     * Inserts a word at a given position.
     */
    public void replaceWordAt(int pos, String word) {
        editor.getEditor().insertTextAt(pos, word, false);
    }

    /**
     * Returns true if the word is identical to the previous word.
     */
    public boolean isDoubledWord(boolean sensitive) {
        char c;
        String prev, word = getWord();

        // With no preceding word, the result is false.
        if ((prev = previousWord()) == null) {
            return false;
        } else {
            boolean result = sensitive ? prev.equals(word) : prev.equalsIgnoreCase(word);

            if (result) {
                // Only whitespace may stand between the current word and the last character of the
                // previous one. "the the" matches; in "the, the" the comma makes the result false.
                char ch = prev.charAt(prev.length() - 1);

                for (int k = position - 1;k >= 0 && result;k--) {
					c = text.charAt(k);

                    if (c == ch) {
                        break;
                    } else if (!Character.isWhitespace(c)) {
                        result = false;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns true if no word has been read yet.
     */
    public boolean isAtStart() {
        return atStart;
    }

    /**
     * Returns the next word.
     */
    public Object nextElement() {
        return nextWord();
    }

    /**
     * Returns the next word and moves the position beyond it.
     */
    public String nextWord() throws NoSuchElementException {
        position = skipToWordStart();

        if (position >= lastIndex()) {
            throw new NoSuchElementException();
        } else {
            String word = getWord();

            // Position then skips to the next word start, so the following getWord begins there.
            position += word.length();
            position = skipToWordStart();

            atStart = false;
            wordCount++;
            cachedLength = -1;

            moveTo(position);
            return word;
        }
    }

    /**
     * Replace the word at the current position with a new string.
     */
    public void replaceWord(String word) throws NoSuchElementException {
        String original = getWord();
        int last = position + original.length() - 1;
        NodeKind nk = text.getKind(last);

        // The node kind at the word's last character decides how it is replaced. Only text and
        // link text are edited.
        if (nk == NodeKind.TEXT) {
            editor.getEditor().insertText(position, original.length(), word);
        } else if (nk == NodeKind.LINK_TEXT) {
            AnchorNode anchor = (AnchorNode) text.getChar(last);

            // keep the link if the word makes up the whole linked text
            if (text.getChar(last).getParent() == text.getChar(position).getParent() && text.getChar(last + 1) != null && text.getChar(last + 1).getParent() != text.getChar(last).getParent() && text.getChar(position - 1) != null && text.getChar(position - 1).getParent() != text.getChar(position).getParent()) {
                String url = anchor.getHref();
                String target = anchor.getTarget();

                editor.getEditor().replaceWithAttributes(position, original.length(), word, url, target);
            } else {
                editor.getEditor().insertText(position, original.length(), word);
            }
        } else {
            return;
        }

        cachedLength = -1;
        replacementCount++;
    }

    /**
     * Move in the document.
     */
    public void moveTo(int i) throws StringIndexOutOfBoundsException {
        // Valid positions run from 0 to lastIndex() inclusive.
        if (i >= 0 && i <= lastIndex()) {
            position = i;
            editor.getEditor().moveCaret(i, false);

            cachedLength = -1;
        } else {
            throw new StringIndexOutOfBoundsException(i);
        }
    }

    /**
     * Set the cached text length.
     */
    public void setCachedLength(int i) {
        cachedLength = i;
    }

    /**
     * Returns the index of the first word character at or after the current position.
     */
    public int skipToWordStart() {
        int i = position;

        // Returns lastIndex() when no letter or digit remains. Position itself is not changed.
        while (i < lastIndex() && !isWordChar(text.charAt(i))) {
            i++;
        }

        return i;
    }

    /**
     * Identify word start.
     */
    public int findWordStart(int start) {
        // discover word start
        int bottom = text.getFirstIndex();
        int i;

        // This walks back over letters and digits and returns the index after the first other
        // character. For "ab cd" and index 4 the result is 3. text.getStart() itself is never
        // tested, so it is returned when everything above it is a word character.
        for (i = start;i > bottom;i--) {
			if (!isWordChar(text.charAt(i))) {
                return i + 1;
            }
        }

        return i;
    }

    /**
     * Returns the word before the current position, or null if there is none.
     */
    protected String previousWord() {
        int pos = position - 1;

        while (pos >= 0 && Character.isWhitespace(text.charAt(pos))) {
            pos--;
        }

        // Reaching index 0 counts as having no previous word, even when index 0 holds a character.
        if (pos <= 0) {
            return null;
        } else {
            while (pos > 0) {
                if (!isWordPartChar(text.charAt(pos - 1))) {
                    break;
                }

                pos--;
            }

            // Position and cached length are restored after the lookahead, so the tokenizer stays
            // where it was.
            int save_pos = position, save_length = cachedLength;

            position = pos;
            cachedLength = -1;

            String word = getWord();

            position = save_pos;
            cachedLength = save_length;

            return word;
        }
    }

    /**
     * Returns true if the given char is a letter or a digit.
     */
    protected boolean isWordChar(char ch) {
        // Apostrophes are excluded, so skipToWordStart never stops on one. isWordPartChar admits
        // them inside words.
        return Character.isLetter(ch) || Character.isDigit(ch);
    }

    /**
     * Returns true for word characters and apostrophes.
     */
    protected boolean isWordPartChar(char ch) {
        return isWordChar(ch) || com.wintertree.util.UniCharacter.isApostrophe(ch);
    }

    /**
     * All scans stop before this index, so the last text character is never part of a word.
     */
    protected int lastIndex() {
        return text.getSize() - 1;
    }
}
