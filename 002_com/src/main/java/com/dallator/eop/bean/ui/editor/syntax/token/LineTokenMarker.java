package com.dallator.eop.bean.ui.editor.syntax.token;

import com.dallator.eop.bean.syntax.SyntaxUtilities;

import javax.swing.text.Segment;

/**
 * HTML tokenizer.
 */
public class LineTokenMarker extends TokenMarker {
    /**
     * Compute the syntax state at the end of the specified line.
     *
     * @param token          The state at the start of the line
     * @param line           The line to tokenize
     * @param lineIndex      The index of the line in the document, starting at 0
     * @return The state at the end of the line
     */
    @Override
    protected byte scanState(byte token, Segment line, int lineIndex) {


        // The scan reads straight from the segment's backing array, so all indices below are
        // absolute array positions, not positions within the line.
        char[] array = line.array;
        int lastOffset = line.offset;
        int offset = line.offset;
        // This is an end offset, not a count: for offset 10 and count 5 the loop covers indices 10
        // to 14.
        int length = line.count + offset;
        // a line that starts inside a tag name continues as tag content
        boolean continueMarkup = token == 6;

        loop:
        for (int i = offset; i < length; i++) {
            int i1 = (i + 1);

            // Stops at the end of the backing array; the look-ahead array[i1] below is checked
            // against the array length where it is read.
            if (i >= array.length) {
                break;
            }
            char c = array[i];
            switch (token) {

                // currently NOT a tag
                case 0:
                    switch (c) {
                        case '&':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            token = 5;
                            break;
                        case '<':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            if (SyntaxUtilities.regionMatches(false, line, i1, "!--")) {
                                // Skips "!--" so that its dashes cannot also end the comment: in
                                // "<!-->" the scan resumes at '>' and the comment stays open.
                                i += 3;
                                token = 1;
                            } else if (i1 < array.length && array[i1] == '!') {
                                // Skips the '!' so the declaration state starts scanning after it.
                                i++;
                                token = 2;
                            } else if (i1 < array.length && array[i1] == '?') {
                                // Skips the '?' so that "<?>" is not closed by its own question
                                // mark.
                                i++;
                                token = 8;
                            } else {
                                token = 6;
                            }
                            break;
                    }
                    break;
                // inside a tag name
                case 6:
                    switch (c) {
                        case ' ':
                        case '\t':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            token = 7;
                            continueMarkup = false;
                            continue loop;
                        case '>':
                            // The '>' belongs to the tag token (length i1 - lastOffset), and the
                            // next token starts right after it.
                            addToken(i1 - lastOffset, token);
                            lastOffset = i1;
                            token = 0;
                            continueMarkup = false;
                            continue loop;
                        default:
                            // On a line that starts inside a tag, the first other character
                            // switches to tag content, so text on a continued line is not coloured
                            // as a tag name.
                            if (continueMarkup) {
                                token = 7;
                                continueMarkup = false;
                            }

                    }
                    break;
                // inside a tag after its name --> DOESNT HANDLE ATTRIBUTE VALUES WITHOUT QUOTES
                case 7:
                    switch (c) {

                        case '/':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            // A '/' goes back to the tag-name state, so the slash and any name
                            // after it form one token.
                            token = 6;
                            break;
                        case '=':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            token = 9;
                            break;
                        case '>':
                            addToken(i1 - lastOffset, token);
                            lastOffset = i1;
                            token = 0;
                            break;
                    }
                    break;
                // in front of a value inside a tag
                case 9:
                    switch (c) {
                        case '"':
                        case '\'':
                            addToken(i - lastOffset, token);
                            lastOffset = i;
                            if (c == '"')
                                token = 3;
                            else
                                token = 4;
                            break;
                    }
                    break;
                // inside a quoted attribute value
                case 3:
                case 4:
                    if (token == 3 && c == '"'
                            || token == 4 && c == '\'') {
                        addToken(i1 - lastOffset, token);
                        lastOffset = i1;
                        // A closing quote returns to the tag-name state, not to tag content; the
                        // next space or tab switches to tag content again.
                        token = 6;
                    }
                    break;
                // inside a <!-- comment
                case 1:
                    if (SyntaxUtilities.regionMatches(false, line, i, "-->")) {
                        // The token includes the whole "-->", and the next token starts after it.
                        addToken((i + 3) - lastOffset, token);
                        token = 0;
                        lastOffset = i + 3;
                    }
                    break;
                // inside a &...; sequence
                case 5:
                    if (c == ';') {
                        addToken(i1 - lastOffset, token);
                        token = 0;
                        lastOffset = i1;
                    }
                    break;
                // inside a <!...> declaration
                case 2:
                    if (SyntaxUtilities.regionMatches(false, line, i, ">")) {
                        addToken(i1 - lastOffset, token);
                        token = 0;
                        lastOffset = i1;
                    }
                    break;
                // inside a <?...?> sequence
                case 8:
                    if (SyntaxUtilities.regionMatches(false, line, i, "?>")) {
                        addToken((i + 2) - lastOffset, token);
                        token = 0;
                        lastOffset = i + 2;
                    }
                    break;

                default:
                    // Only the states handled above may be passed in or stored in the line states.
                    throw new InternalError("Invalid state: " + token);
            }
        }

        switch (token) {
            // an entity still open at the end of the line
            case 5:
                // An entity without a ';' by the end of the line is emitted as id 10 and is not
                // carried over, so the next line starts outside a tag.
                addToken(length - lastOffset, (byte) 10);
                token = 0;
                break;
            default:
                addToken(length - lastOffset, token);
                break;
        }

        // The returned state is stored for this line and becomes the start state of the next line.
        return token;

    }

}
