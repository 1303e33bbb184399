package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.EditorView;
import com.wintertree.ssce.WordParser;
import com.wintertree.util.UniCharacter;

import java.util.NoSuchElementException;

/**
 * Exposes the editor's document as a word parser for spell checking.
 */
public class DocumentWordParser implements WordParser {
    //==========================================================================
    // Data-Members
    //==========================================================================
    /**
     * Zero-based position of start of next word in document
     */
    protected int m_nCursor = 0;

    /**
     * Is first word in document?
     */
    protected boolean is1stWord = false;

    protected boolean bHasMoreElements = true;

    /**
     * Number of word replacements made so far
     */
    protected int m_nReplacements = 0;

    /**
     * Number of words checked so far
     */
    protected int m_nWords = 0;

    protected String m_strPrevWord = null;

    /**
     * Nominal number of characters in next word (-1 if unknown)
     */
    protected int subWordLength = 0;

    /**
     * Treat hyphen as word delimiter?
     */
    protected boolean m_bisHyphenDelimiter = false;

    protected DocumentNode3 document = null;
    protected EditorOptions applicationEditor = null;
    protected EditorView view = null;

    //==========================================================================
    // Constructors
    //==========================================================================
    /**
     * Basic constructor.
     *
     * @param view The view showing the document
     * @param m_bisHyphenDelimiter Treat hyphen characters as word delimiters?
     * @param applicationEditor The editor whose document is parsed
     */
    public DocumentWordParser(EditorView view, boolean m_bisHyphenDelimiter, EditorOptions applicationEditor) {
        m_nCursor = 0;
        is1stWord = true;
        this.m_bisHyphenDelimiter = m_bisHyphenDelimiter;
        m_nReplacements = 0;
        m_nWords = 0;
        // -1 means no sub-word length has been set.
        subWordLength = -1;
        this.view = view;
        this.applicationEditor = applicationEditor;
        this.document = applicationEditor.getBuffer();
        // Also moves the editor caret to the start of the document.
        setCursor(0);
    }

    //==========================================================================
    // Public Methods
    //==========================================================================
    /**
     * Delete a range of characters stored in the document
     *
     * @throw NoSuchElementException Thrown to indicate that length is greater than number of characters from current cursor to end of the document
     * @see #setCursor
     * @see #getCursor
     */
    public void deleteText(int length) throws NoSuchElementException {
        // The limit is the number of positions left after the cursor, measured with
        // documentLength.
        if (length > documentLength() - m_nCursor) {
            throw new NoSuchElementException();
        }
        applicationEditor.getDragHandler().delete(m_nCursor, length);
        // The text has changed, so any sub-word length no longer applies.
        subWordLength = -1;
    }

    /**
     * Delete the word at the current cursor position
     *
     * @return the position of the start of the word
     * @throw NoSuchElementException Thrown to indicate that there are no more words in the document
     * @see #setCursor
     * @see #getCursor
     */
    public int deleteWord() throws NoSuchElementException {
        return deleteWord(new StringBuffer());
    }

    /**
     * Delete the word at the current cursor position and copy that word into a StringBuffer
     *
     * @param strBuf String buffer in which to place word
     * @return the position of the start of the word
     * @throw NoSuchElementException Thrown to indicate that there are no more words in the document
     * @see #setCursor
     * @see #getCursor
     */
    public int deleteWord(StringBuffer strBuf) throws NoSuchElementException {
        NodeType leaf;
        char ch;
        int nPos = m_nCursor;

        // Include the whitespace in front of the word
        while (nPos > 0) {
            // Leading whitespace is included only while it belongs to text or anchor nodes. The
            // loop stops at any other node type, such as the space of a CharNode.
            leaf = document.getNodeType(nPos - 1);
            ch = document.charAt(nPos - 1);

            if (((leaf == NodeType.TEXT) || (leaf == NodeType.ANCHOR)) && Character.isWhitespace(ch)) {
                nPos--;
            } else {
                break;
            }
        }

        // getWord may move m_nCursor forward to the word start, so the tail is computed after this
        // call. Example: nPos 3, word at 5, "cat" gives nChars 2 + 3 = 5.
        String word = getWord();
        int nUnselectedTail = m_nCursor - nPos;
        int nChars = nUnselectedTail + word.length();

        strBuf.setLength(0);
        strBuf.append(document.getText(nPos, nChars));

        // deleteText deletes from m_nCursor, so the cursor must be at nPos first.
        m_nCursor = nPos;
        applicationEditor.getCaret().setPosition(m_nCursor, false);

        deleteText(nChars);

        // Skips the whitespace after the deleted word. setCursor then moves the caret and clears
        // the sub-word length.
        while ((m_nCursor < documentLength()) && Character.isWhitespace(document.charAt(m_nCursor))) {
            m_nCursor++;
        }

        setCursor(m_nCursor);

        // The returned start includes the whitespace that was removed.
        return nPos;
    }

    /**
     * Get the position of the cursor
     *
     * @return the zero-base position of this object's cursor in document
     */
    public int getCursor() {
        return m_nCursor;
    }

    /**
     * Get the number of word replacements made so far
     *
     * @return The number of words replaced so far
     * @see #replaceWord
     */
    public int getNumReplacements() {
        return m_nReplacements;
    }

    /**
     * Get the number of words checked so far
     *
     * @return The number of words checked so far
     */
    public int getNumWords() {
        return m_nWords;
    }

    /**
     * Get the current word in the document.
     *
     * @return Word to check
     * @throw NoSuchElementException if a word is not available
     * @see #m_nCursor
     */
    public String getWord() throws NoSuchElementException {
        // Compute start cursor position
        int tempCursor = findWordStart();

        // A sub-word length is kept only if the cursor was already at a word start.
        if (tempCursor != m_nCursor) {
            m_nCursor = tempCursor;
            subWordLength = -1;
        }

        StringBuffer buf = new StringBuffer();
        int HasPeriod = 0;
        int nStart;
        int currWordLength = 0;
        int length = documentLength();
        char before;
        char after;

        // A length set by setWordLength wins over parsing, as long as it ends before
        // documentLength().
        if ((subWordLength > 0) && (m_nCursor + subWordLength < length)) {
            return document.getText(m_nCursor, subWordLength);
        }

        // Compute end cursor position if start cursor position was originally past end of document.
        if (m_nCursor >= length) {
            throw new NoSuchElementException();
        }

        nStart = m_nCursor;

        while (nStart < length) {
            char ch = document.charAt(nStart);
            before = document.charAt(nStart-1);
            after =  document.charAt(nStart+1);

            if (((ch == 'b') && (document.getNode(nStart) instanceof ImageElement))
            || ((ch == ' ') && ((document.getNode(nStart) instanceof ImageElement)
                                || (document.getNode(nStart) instanceof ImageNode)))) {
                // Skip images at the start of the word, stop at later ones
                if (m_nCursor == nStart) {
                    // Image characters at the start move the cursor itself forward, so the
                    // returned word begins after them. A later image ends the word.
                    m_nCursor ++;
                    nStart ++;
                    continue;
                } else {
                    break;
                }
            } else if (ch == '.') {
                // A period stays in the word only between two letters or digits, as in "3.5";
                // anywhere else it ends the word.
                if ((nStart <= 0) || (!Character.isLetterOrDigit(before)) || ((((nStart + 1) >= length) || (!Character.isLetterOrDigit(after))))) {
                    break;
                } else {
                    HasPeriod = 1;
                }
            } else if ((ch == '-' && !m_bisHyphenDelimiter) ? ((((nStart == 0) || (!Character.isLetterOrDigit(before)) || (((nStart + 1) >= length) || (!Character.isLetterOrDigit(after))))))
                : ((!isWordChar(ch)))) {
                // A non-delimiter hyphen follows the same rule as the period. Any other character
                // ends the word unless isWordChar accepts it.
                break;
            }

            buf.append(ch);
            nStart ++;
        }

        // From here on, currWordLength holds the end position, not a length.
        currWordLength = nStart;


        // A period right after the word is appended only when no run of letters or digits in it is
        // longer than two, so "i.e" becomes "i.e.".
        if (HasPeriod != 0) {
            // Abbreviations: keep the final period if no part has more than two letters
            boolean validhasPeriod = true;
            int sinceLetter = 0;
            for (int c = 0; c < buf.length(); c++) {
                if (Character.isLetterOrDigit(buf.charAt(c))) {
                    if (++sinceLetter > 2) {
                        validhasPeriod = false;
                        break;
                    }
                } else {
                    sinceLetter = 0;
                }
            }

            char ch = document.charAt(currWordLength);
            if (validhasPeriod && currWordLength < length && ch == '.') {
                buf.append(ch);
                currWordLength ++;
            }
        }

        // A trailing apostrophe is dropped unless it follows an s, so a form like "dogs'" keeps
        // it.
        if (buf.length()>0 && UniCharacter.isApostrophe(buf.charAt(buf.length()-1)) && buf.length()>=2
                && Character.toLowerCase(buf.charAt(buf.length() - 2)) != 's')
        {
            buf.setLength(buf.length()-1);
        }

        return buf.toString();
    }

    /**
     * @return whether called getWord would succeed
     *
     * @see #getWord
     */
    public boolean hasMoreElements() {
        boolean hasMorElements = true;
        // Any exception from getWord gives false, not only NoSuchElementException. The call also
        // moves the cursor to the next word start.
        try {
            getWord();
        } catch(Exception e) {
            hasMorElements = false;
        }

        return hasMorElements;
    }

    /**
     * Highlight the current word.
     */
    public void highlightWord() {
        String strWord;

        if (hasMoreElements()) {
            strWord = getWord();

            // The selection starts at m_nCursor, which getWord has moved to the word start.
            applicationEditor.getCaret().setSelection(m_nCursor, (m_nCursor + (strWord.length())), true);

            view.refresh(null, false, true, true);
        }
    }

    /**
     * Insert text into the document
     *
     * @param nPos position to insert text
     * @param str text to insert
     */
    public void insertText(int nPos, String str) {
        applicationEditor.getDragHandler().insert(nPos, str, false);
    }

    /**
     * Does the current word match the previous word?
     *
     * @param bMatchCase Compare case-sensitively?
     * @return true if current word matches previous word
     */
    public boolean isDoubledWord(boolean bMatchCase) {
        String strWord = getWord();
        String strPrevWord = getPrevWord();

        if (strPrevWord==null) return false;

        boolean bIsDoubled;
        if (bMatchCase) {
            bIsDoubled = strPrevWord.equals(strWord);
        } else {
            bIsDoubled = strPrevWord.equalsIgnoreCase(strWord);
        }

        if (bIsDoubled) {
            // Only whitespace may lie between the cursor and the previous word's last character.
            // "the the" stays doubled, while "the, the" does not.
            char ch, ch0 = strPrevWord.charAt(strPrevWord.length()-1);
            int i = m_nCursor-1;

            while (i>=0 && bIsDoubled && (ch = document.charAt(i)) != ch0 ) {
                if (!Character.isWhitespace(ch)) bIsDoubled = false;
                i--;
            }
        }

        return bIsDoubled;
    }

    public boolean isFirstWord() {
        return is1stWord;
    }

    /**
     * Get the next word string in the document.
     *
     * @return next element
     * @throw NoSuchElementException if a word is not available
     */
    public Object nextElement() {
        return nextWord();
    }

    /**
     * Get the next word in the document and move the cursor behind it.
     *
     * @return the next word
     * @throw NoSuchElementException if a word is not available
     */
    public String nextWord() throws NoSuchElementException {
        m_nCursor = findWordStart();
        // If we aren't at the end of the document keep going
        if (m_nCursor < documentLength()) {
            String strWord = getWord();
            // After this, the cursor sits on the start of the following word, not just behind the
            // returned one.
            m_nCursor = m_nCursor + strWord.length();
            m_nCursor = findWordStart();
            is1stWord = false;
            m_nWords ++;
            subWordLength = -1;
            setCursor(m_nCursor);
            return strWord;
        }
        // We are at the end of the document
        else {
            throw new NoSuchElementException();
        }
    }

    /**
     * Replace the word at the cursor with the given replacement and reset cursor to start of the replacement
     *
     * @param strReplacement Word to replace current word
     * @see #getCursor
     * @see #m_nReplacements
     * @throw NoSuchElementException Thrown to indicate that there are no more words in the document
     */
    public void replaceWord(String strReplacement) throws NoSuchElementException {
        String strCurrentWord = getWord();
        // nEnd is the last character of the word. Its node type decides how the word is replaced.
        int nEnd = (m_nCursor + strCurrentWord.length()) - 1;
        NodeType leaf = document.getNodeType(nEnd);

        if (leaf == NodeType.TEXT) {
            applicationEditor.getDragHandler().replace(m_nCursor, strCurrentWord.length(), strReplacement);
        } else if (leaf == NodeType.ANCHOR) {
            AnchorNode node = (AnchorNode)document.getNode(nEnd);

            // The word is an anchor of its own: keep the link on the replacement
            if (document.getNode(nEnd).getAttributes() == document.getNode(m_nCursor).getAttributes()
                && document.getNode(nEnd + 1) != null
                && document.getNode(nEnd + 1).getAttributes() != document.getNode(nEnd).getAttributes()
                && document.getNode(m_nCursor - 1) != null
                && document.getNode(m_nCursor - 1).getAttributes() != document.getNode(m_nCursor).getAttributes())
            {
                // Get anchor information
                String strHref = node.getHref();
                // The link is kept only when the word fills exactly one anchor: the same
                // attributes at both ends, and different ones just before and just after.
                String strTarget = node.getTarget();

                applicationEditor.getDragHandler().replaceWithLink(m_nCursor, strCurrentWord.length(), strReplacement, strHref, strTarget);
            } else {
                applicationEditor.getDragHandler().replace(m_nCursor, strCurrentWord.length(), strReplacement);
            }

        } else {
            return;
        }

        subWordLength = -1;
        m_nReplacements ++;
    }

    /**
     * Set the position the cursor will start looking at for the next word
     *
     * @param nPos The position the cursor will start looking at for the next word
     *
     * @see #m_nCursor
     */
    public void setCursor(int nPos) throws StringIndexOutOfBoundsException {
        // nPos may equal documentLength(); anything beyond it throws. The editor caret moves too.
        if ((nPos < 0) || (nPos > documentLength())) {
            throw new StringIndexOutOfBoundsException(nPos);
        }

        m_nCursor = nPos;
        applicationEditor.getDragHandler().setCaretPosition(m_nCursor, false);
        subWordLength = -1;
    }

    /**
     * Set the word length of the current word.<br>
     * Use this method to highlight a subsection of the current word, the word being the longest substring that getWord() will return.
     *
     * @param nLength Number of characters in word
     */
    public void setWordLength(int nLength) {
        // Not validated here. getWord uses it only when it ends before documentLength().
        subWordLength = nLength;
    }

    //==========================================================================
    // Protected Methods
    //==========================================================================
    /**
     * Compute the start of the next word in the document, starting at the current cursor position
     *
     * @return the starting cursor position
     */
    protected int findWordStart() {
        int nStart = m_nCursor;

        // Returns documentLength() when no letter or digit follows, and callers treat that as the
        // end.
        while ((nStart < documentLength()) && is1stWordChar(document.charAt(nStart)) == false) {
            nStart++;
        }

        return nStart;
    }

    protected String getPrevWord() {
        int nStart = m_nCursor - 1;

        while ((nStart >= 0) && Character.isWhitespace(document.charAt(nStart)))
            nStart--;

        // If the previous word ends at position 0 or earlier, or there is none, the result is
        // null.
        if (nStart<=0) return null;

        while ((nStart > 0) && isWordChar(document.charAt(nStart-1)))
            nStart--;

        // getWord moves the cursor and clears the sub-word length, so both are saved here and
        // restored afterwards.
        int currCursor = m_nCursor;
        int currWordLength = subWordLength;

        m_nCursor = nStart;
        subWordLength = -1;
        String strPrev = getWord();
        m_nCursor = currCursor;
        subWordLength = currWordLength;

        return strPrev;
    }

    /**
     * Is the character a word-starting character?
     *
     * @param ch Character to test
     * @return true if character is alphanumeric
     */
    protected boolean is1stWordChar(char ch) {
        // Apostrophes can continue a word but never start one.
        return Character.isLetter(ch) || Character.isDigit(ch);
    }

    /**
     * Is the character a word character?
     *
     * @param ch Character to test
     * @return true if character is a word character
     */
    protected boolean isWordChar(char ch) {
        return is1stWordChar(ch) || UniCharacter.isApostrophe(ch);
    }

    /**
     * Get the document's length
     *
     * @return length of document's text
     */
    protected int documentLength() {
        // One less than the buffer length, so the last buffer position is never parsed.
        return document.getLength()-1;
    }

}
