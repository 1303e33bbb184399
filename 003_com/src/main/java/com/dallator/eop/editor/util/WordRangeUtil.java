/*
 * Computes word ranges in a DocumentContext for caret placement and double-click selection. Each
 * method walks offsets backward, forward or both, reading characters and node kinds from the
 * context. The walks stop at whitespace or at non-text nodes such as images, custom tags and hard
 * rulers. editorWordRange and wordRange return [start, end], and wordRange returns [-1, -1] for an
 * offset it cannot use. wordAt returns [start, end, start of next word]. No state is kept between
 * calls.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.NodeKind;

public class WordRangeUtil {

    /**
     * A single click keeps the caret as the end and walks backward to find the start; a double
     * click delegates to forwardWordEnd. On "ab cd" (a=0 … d=4), caret 4 gives [3, 4] and caret 3
     * gives [0, 3].
     */
    public static int[] editorWordRange(EditorSettings settings, int caretOffset, boolean isDoubleClick) {
        DocumentContext documentContext = settings.getContext();
        int start = documentContext.getFirstIndex();
        int[] cells = new int[2];

        if(!isDoubleClick) {
            cells[0] = cells[1] = caretOffset;

            while(cells[0] > start) {
                char char1 = documentContext.charAt(cells[0]);
                // Whitespace directly before the caret does not stop the walk, which is why caret
                // 3 reaches back to 0. Whitespace two or more positions back stops it, and the
                // start moves just past that whitespace.
                if((char1 == ' ' || char1 == '\u00a0' || char1 == '\n' || char1 == '\r') && cells[0] < caretOffset && cells[0] + 1 != cells[1]) {
                    cells[0]++;
                    break;
                }
                cells[0]--;
                CharacterNode node = documentContext.getChar(cells[0]);
                // A hard ruler ends the word. The start steps past it unless doing so would leave
                // an empty range.
                if(node.getNodeKind() == NodeKind.HARD_RULER && cells[0] < caretOffset) {
                    if(cells[1] - cells[0] > 1) {
                        cells[0]++;
                    }
                    break;
                }
            }
        }
        else {
            cells = forwardWordEnd(documentContext, caretOffset);
        }
        return cells;
    }

    public static int[] wordRange(DocumentContext documentContext, int offset, boolean isDoubleClick) {
        int[] cells = new int[2];
        cells[0] = cells[1] = -1;
        // The bounds are the cell that lookupRange finds at the offset, or the whole document when
        // no cell is found.
        int start = null != documentContext.lookupRange(offset) ? documentContext.lookupRange(offset).getCellAt(offset).getStartPosition() : documentContext.getFirstIndex();
        int end = null != documentContext.lookupRange(offset) ? documentContext.lookupRange(offset).getCellAt(offset).getEndPosition() : documentContext.getSize();
        if((offset < start) || (offset >= end))
            return cells;

        boolean nonSeparatorExists = false;
        boolean whitespaceExists = false;

        // Both directions use the same two flags. The scan first sees word characters, then
        // whitespace, and it stops at the next word character or at any separator. The range
        // therefore covers one word plus the whitespace beside it.
        if(isDoubleClick)
        {
            if (isSeparator(documentContext.getChar(offset))) {
                return cells;
            }

            // forward search
            cells[0] = offset;
            // Trace on "ab cd" from 0: 'a' sets nonSeparatorExists, the space at 2 sets
            // whitespaceExists, and 'c' at 3 stops the scan with cells[1] = 3, giving [0, 3].
            for(int pos=offset; pos<end; pos++) {
                CharacterNode charNode = documentContext.getChar(pos);
                cells[1] = pos;
                if(!nonSeparatorExists && !isSeparator(charNode) && !isWhitespaceChar(charNode))
                {
                    nonSeparatorExists = true;
                }
                else if(nonSeparatorExists && !whitespaceExists && !isSeparator(charNode) && isWhitespaceChar(charNode)) {
                    whitespaceExists = true;
                }
                else if((nonSeparatorExists && whitespaceExists && (!isWhitespaceChar(charNode) && !isSeparator(charNode))) || isSeparator(charNode)) {
                    break;
                }
            }
        } else {
            if (isSeparator(documentContext.getChar(offset))) {
                return cells;
            }

            // backward search
            int startPos = offset;
            if(startPos < 0) --startPos;
            cells[1] = startPos;
            // Trace on "ab cd" from 4: the space at 2 sets whitespaceExists, 'b' at 1 stops the
            // scan, and the increment gives [2, 4]. If nothing stops the scan, cells[0] stays at
            // start.
            for(int pos=startPos; pos>=start; pos--) {
                CharacterNode charNode = documentContext.getChar(pos);
                cells[0] = pos;
                if(!nonSeparatorExists && !isSeparator(charNode) && !isWhitespaceChar(charNode))
                {
                    nonSeparatorExists = true;
                }
                else if(nonSeparatorExists && !whitespaceExists && !isSeparator(charNode) && isWhitespaceChar(charNode)) {
                    whitespaceExists = true;
                }
                else if((nonSeparatorExists && whitespaceExists && (!isWhitespaceChar(charNode) && !isSeparator(charNode)))) {
                    cells[0]++;
                    break;
                }
                else if(isSeparator(charNode)) {
                    cells[0]++;
                    break;
                }
            }
        }

        return cells;
    }

    /**
     * These node kinds break a word whatever character they carry.
     */
    private static boolean isSeparator (CharacterNode charNode) {
        NodeKind kind = charNode.getNodeKind();
        if (kind == NodeKind.CUSTOM_TAG ||
            kind == NodeKind.HARD_RULER ||
            kind == NodeKind.LINK_IMAGE ||
            kind == NodeKind.PLUGIN_ENTITY ||
            kind == NodeKind.UNSUPPORTED_TAG ||
            kind == NodeKind.IMAGE) {
            return true;
        }
        return false;
    }

    private static boolean isWhitespaceChar(CharacterNode charNode) {
        char ch = charNode.getChar();
        return Character.isWhitespace(ch);
    }

    /**
     * Whitespace is included in the range. A hard ruler is included only when the range would
     * otherwise be empty. Example: "ab cd" from 0 gives [0, 3].
     */
    private static int[] forwardWordEnd(DocumentContext documentContext, int offset) {
        int len = documentContext.getSize();
        int[] cells = new int[2];

        cells[0] = cells[1] = offset;

        while(true) {
            if(cells[1] >= len)
                return cells;
            CharacterNode character = documentContext.getChar(cells[1]);
            char c = character.getChar();
            if(character.getNodeKind() == NodeKind.HARD_RULER) {
                if(cells[0] == cells[1]) {
                    cells[1]++;
                }
                return cells;
            }
            else if(c == ' ' || c == '\u00a0' || c == '\n' || c == '\r') {
                cells[1]++;
                return cells;
            }
            cells[1]++;
        }
    }

    // Returns the word start, the word end and the start of the following word.
    public static int[] wordAt(DocumentContext documentContext, int offset)
    {
        int start = documentContext.getFirstIndex();
        int contentLength = documentContext.getSize();
        int[] word = new int[3];

        boolean lookForward = false;
        word[0] = offset;
        word[1] = offset;

        // Search backwards from the offset to find the beginning of this word.
        while(word[0] > start) {
            NodeKind kind = documentContext.getKind(word[0]);
            char c = documentContext.charAt(word[0]);
            // A space seen before any word character is passed over, so an offset on a space is
            // assigned to the word before it.
            if(((c == ' ') || (c == '\u00a0')) && kind != NodeKind.IMAGE && kind != NodeKind.LINK_IMAGE && kind != NodeKind.CUSTOM_TAG) {
                if(lookForward) {
                    word[0]++;
                    break;
                }
            }
            else if(c == '\n' || c == '\r') {
                // A line break ends the walk once a word character has been seen or once the walk
                // has left the offset. A line break at the offset itself is stepped over.
                if(lookForward || (word[0] != offset && (c == '\n' || c == '\r'))) {
                    word[0]++;
                    break;
                }
            }
            else if(kind == NodeKind.IMAGE || kind == NodeKind.LINK_IMAGE || kind == NodeKind.CUSTOM_TAG) {
                // if the offset was not exactly on the image, we actually looked back one character, so advance one character to
                // get back to the image
                if(lookForward) {
                    word[0]++;
                }
                // an image or custom tag forms a word of its own
                word[1] = word[0];
                break;
            }
            else if(!lookForward) {
                // The first word character found sets the provisional end; the walk continues
                // backward to find the start.
                lookForward = true;
                word[1] = word[0];
            }
            // The loop never examines start itself, so a word that reaches the first index starts
            // there. Example: "ab cd" at offset 2 gives [0, 2, 3].
            word[0]--;
        }

        // Going forward set the end to the end of the word.
        while(word[1] < contentLength) {
            char c = documentContext.charAt(word[1]);
            NodeKind kind = documentContext.getKind(word[1]);
            // An image-like node stops the end only when it is not the word's own start.
            if(c == ' ' || c == '\u00a0' || c == '\n' || c == '\r' || c == '\0'	||
                    ((kind == NodeKind.IMAGE || kind == NodeKind.LINK_IMAGE || kind == NodeKind.CUSTOM_TAG) && (word[1] != word[0]))) {
                break;
            }
            word[1]++;
        }

        word[2] = word[1];
        // Skip any trailing whitespace to get to the real beginning of the next word.
        while(word[2] < contentLength) {
            char c = documentContext.charAt(word[2]);
            NodeKind kind = documentContext.getKind(word[2]);
            if((c == ' ' || c == '\u00a0') && (kind != NodeKind.IMAGE && kind != NodeKind.LINK_IMAGE && kind != NodeKind.CUSTOM_TAG || (word[2] == word[0])))
            {
                word[2]++;
            }
            else {
                break;
            }
        }
        return word;
    }

}
