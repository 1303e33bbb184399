package com.dallator.eop.bean.ui.editor.syntax.token;

import javax.swing.text.Segment;

/**
 * A class that can be used to split lines of text into tokens.<p>
 * <p/>
 * To implement a tokenizer, extend this class and implement the
 * <code>scanState()</code> method.<p>
 * <p/>
 * To use the tokenizer, you must first call <code>insertLines()</code>
 * to initialize the line array.
 */
public abstract class TokenMarker {
    /**
     * Tokenizes a line, starting from the state stored for the
     * previous line, and stores the end state for this line.
     *
     * @param line      The line to tokenize
     * @param lineIndex The index of the line in the document, starting at 0
     * @return The first token of the line
     */
    public Token markTokens(Segment line, int lineIndex) {
        // insertLines must have run first; lineStates stays null until it does.
        if (lineIndex >= lineCount) {
            throw new IllegalArgumentException(
                    "Tokenizing invalid line: "
                            + lineIndex);
        }

        // Resetting lastToken makes addToken overwrite the existing chain from firstToken on,
        // reusing Token objects instead of allocating new ones.
        lastToken = null;

        LineState lineState = lineStates[lineIndex];

        LineState previous;
        if (lineIndex == 0) {
            previous = null;
        } else {
            previous =
                    lineStates[lineIndex - 1];
        }

        byte oldToken = lineState.state;
        // Line 0 always starts in state 0.
        byte newToken = scanState(previous == null ? (byte) 0
                : previous.state, line, lineIndex);
        lineState.state = newToken;
        // For a new line the flag is recomputed; on repeated scans of the same line, once it is
        // true it stays true.
        if (lastTokenizedLine != lineIndex || !linesChanged) {
            linesChanged = (oldToken != newToken);
        }
        lastTokenizedLine = lineIndex;

        // end marker
        addToken(0, (byte) 127);

        // The chain ends at the zero-length token with id 127; any nodes after it hold data from
        // earlier lines and must not be read.
        return firstToken;
    }

    /**
     * Tokenizes a line. When reparsing, the scan starts from the
     * state stored for the line itself; otherwise this is the same as
     * <code>markTokens(line, lineIndex)</code>.
     *
     * @param line       The line to tokenize
     * @param lineIndex  The index of the line in the document, starting at 0
     * @param forReparse Whether the line is reparsed
     * @return The first token of the line
     */
    public Token markTokens(Segment line, int lineIndex, boolean forReparse) {
        if (forReparse) {
            // Reparse
            if (lineIndex >= lineCount) {
                throw new IllegalArgumentException(
                        "Tokenizing invalid line: "
                                + lineIndex);
            }

            lastToken = null;

            LineState lineState = lineStates[lineIndex];

            // On reparse the scan starts from the end state stored for this line itself, not from
            // the previous line's.
            LineState previous = lineStates[lineIndex];

            byte oldToken = lineState.state;
            byte newToken = scanState(previous == null ? (byte) 0
                    : previous.state, line, lineIndex);
            lineState.state = newToken;
            if (lastTokenizedLine != lineIndex || !linesChanged) {
                linesChanged = (oldToken != newToken);
            }
            lastTokenizedLine = lineIndex;

            // end marker
            addToken(0, (byte) 127);

            return firstToken;
        } else {
            return markTokens(line, lineIndex);
        }
    }

    /**
     * An abstract method that splits a line up into tokens. It
     * should parse the line, and call <code>addToken()</code> to
     * add syntax tokens to the token list. Then, it should return
     * the initial token type for the next line.<p>
     * <p/>
     * For example if the current line contains the start of a
     * multiline comment that doesn't end on that line, this method
     * should return the comment token type so that it continues on
     * the next line.
     *
     * @param token     The initial token type for this line
     * @param line      The line to be tokenized
     * @param lineIndex The index of the line in the document,
     *                  starting at 0
     * @return The initial token type for the next line
     */
    protected abstract byte scanState(byte token, Segment line, int lineIndex);

    /**
     * Always returns <code>true</code> here; subclasses may override.
     */
    public boolean canResume() {
        return true;
    }

    /**
     * Informs the tokenizer that lines have been inserted into
     * the document. This inserts a gap in the <code>lineStates</code>
     * array.
     *
     * @param index The first line number
     * @param count The number of inserted lines
     */
    public void insertLines(int index, int count) {
        // A count of zero or less leaves the line states unchanged.
        if (count <= 0) return;

        lineCount += count;
        // Grows the array before shifting, so that lineStates.length is always greater than
        // lineCount and the copy has room.
        ensureCapacity(lineCount);
        int len = index + count;
        // Moves states from index onward up by count: for index 2 and count 3, the entry at 2
        // moves to 5 and slots 2 to 4 are refilled below.
        System.arraycopy(lineStates, index, lineStates, len,
                lineStates.length - len);

        for (int i = index + count - 1; i >= index; i--) {
            // A new LineState has state 0, so each inserted line is treated as ending outside any
            // markup until it is tokenized.
            lineStates[i] = new LineState();
        }
    }

    /**
     * Informs the tokenizer that lines have been deleted from
     * the document. This removes the lines in question from the
     * <code>lineStates</code> array.
     *
     * @param index The first line number
     * @param count The number of deleted lines
     */
    public void deleteLines(int index, int count) {
        if (count <= 0) return;

        int len = index + count;
        lineCount -= count;
        // Moves the states after the deleted range down; slots at or above lineCount keep old
        // references and have no meaning.
        System.arraycopy(lineStates, len, lineStates, index,
                lineStates.length - len);
    }

    /**
     * Returns the number of lines in this tokenizer.
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * Returns whether the last tokenization changed the end state
     * of a line.
     */
    public boolean isNextLineRequested() {
        return linesChanged;
    }

    // protected members
    protected int lineCount;
    protected Token firstToken;
    protected Token lastToken;
    protected LineState[] lineStates;
    protected int lastTokenizedLine;
    protected boolean linesChanged;

    protected TokenMarker() {
        lastTokenizedLine = -1;
    }

    protected void ensureCapacity(int index) {
        if (lineStates == null)
            lineStates = new LineState[index + 1];
        else if (lineStates.length <= index) {
            // Doubles past the requested index: a request for index 10 on a short array gives 22
            // slots.
            LineState[] lineInfoN = new LineState[(index + 1) * 2];
            System.arraycopy(lineStates, 0, lineInfoN, 0,
                    lineStates.length);
            lineStates = lineInfoN;
        }
    }

    protected void addToken(int length, byte id) {
        // ids 100 to 126 are reserved for internal use
        if (id >= 100 && id <= 126) {
            throw new InternalError("Invalid id: " + id);
        }

        // zero-length tokens are only added for the end marker
        if (length == 0 && id != 127)
            return;

        if (firstToken == null) {
            firstToken = new Token(length, id);
            lastToken = firstToken;
        } else if (lastToken == null) {
            lastToken = firstToken;
            firstToken.length = length;
            firstToken.id = id;
        } else if (lastToken.next == null) {
            lastToken.next = new Token(length, id);
            lastToken = lastToken.next;
        } else {
            lastToken = lastToken.next;
            lastToken.length = length;
            lastToken.id = id;
        }
    }

    /**
     * The state stored for a line: the token state at its end
     * and optional extra data.
     */
    public class LineState {
        public LineState() {
        }

        public LineState(byte state, Object data) {
            this.state = state;
            this.data = data;
        }

        public byte state;
        public Object data;
    }
}
