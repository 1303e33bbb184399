/*
 * Finds word boundaries in an editor text buffer around a position and returns them as offset
 * arrays. Whitespace means space, no-break space (char 160), newline or carriage return; a ROOT
 * node, and in wordSpan a BLOCK, ATTRIBUTE or CHAR node, also ends a word. wordRangeAt scans left
 * itself or hands a rightward scan to endOfWord, while wordSpan scans both ways and also measures
 * the spaces after the word.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorOptions;
import com.dallator.eop.editor.document.TextBuffer;
import com.dallator.eop.editor.document.NodeType;
import com.dallator.eop.editor.document.TextNode;

public class WordBoundaries {
   /**
    * Returns {start, end}; backward mode keeps end at position and moves start left while it stays
    * above buf.getLength(), stopping before whitespace or at a ROOT node.
    */
   public static int[] wordRangeAt(EditorOptions opt, int position,
                                   boolean directionForward) {
      TextBuffer buf = opt.getBuffer();
      int length = buf.getLength();
      int[] result = new int[2];

      if (directionForward == false) {
         result[1] = position;
         result[0] = position;

         while (result[0] > length) {
            char c = buf.charAt(result[0]);

            if (c == ' ' || c == (char) 160 || c == '\n' || c == '\r') {
               if (result[0] < position) {
                  if (result[0] + 1 != result[1]) {
                     result[0]++;
             /*
              * Stop after the whitespace so that it is not
              * included in the selected word.
              */
                     break;
                  }
               }
            }

            result[0]--;

            // At a ROOT node left of position the start steps back past it, unless the range would
            // then be empty, in which case the node is kept.
            if ((buf.nodeAt(result[0])).getNodeType() == NodeType.ROOT) {
               if (result[0] < position) {
                  if (result[1] - result[0] > 1) {
                     result[0]++;
                  }

                  break;
               }
            }
         }

         return result;
      } else {
         result = endOfWord(buf, position);

         return result;
      }
   }

   /**
    * Walks right from position up to getEnd(); a whitespace char is taken into the range and ends
    * it, and a ROOT node ends it too, taken in only if nothing else was. Example: "ab c" from 0
    * gives {0, 3}.
    */
   private static int[] endOfWord(TextBuffer buffer, int position) {
      int length = buffer.getEnd();
      final int[] result = new int[2];
      result[0] = position;
      result[1] = position;

      while (result[1] < length) {
         TextNode node = buffer.nodeAt(result[1]);
         char c = node.getChar();

         if (node.getNodeType() == NodeType.ROOT) {
            if (result[0] == result[1]) {
               result[1]++;
            }

            break;
         }

         if (c == ' ' || c == (char) 160 || c == '\n' || c == '\r') {
            result[1]++;

            break;
         }

         result[1]++;
      }

      return result;
   }

   /**
    * Returns {word start, word end, end after trailing spaces}. The left scan sets spaceFound on
    * the first char that is neither whitespace nor a boundary node and marks result[1] there;
    * whitespace met after that, or a line break left of position, ends the scan one place to the
    * right.
    */
   public static int[] wordSpan(TextBuffer buffer, int position) {
      int length = buffer.getLength();
      int end = buffer.getEnd();
      final int[] result = new int[3];
      result[0] = position;
      result[1] = position;

      boolean spaceFound = false;

      while (result[0] > length) {
         NodeType type = buffer.nodeTypeAt(result[0]);
         char c = buffer.charAt(result[0]);

         if ((c == ' ' || c == (char) 160) && (type != NodeType.BLOCK
             && type != NodeType.ATTRIBUTE && type != NodeType.CHAR)
             || c == '\n' || c == '\r') {
            if (spaceFound == true) {
               result[0]++;
               break;
            } else if (result[0] != position && (c == '\n' || c == '\r')) {
               result[0]++;
               break;
            }
         } else if (type == NodeType.BLOCK || type == NodeType.ATTRIBUTE
             || type == NodeType.CHAR) {
            if (spaceFound == true) {
               result[0]++;
            }

            result[1] = result[0];

            break;
         } else if (spaceFound == false) {
            spaceFound = true;
            result[1] = result[0];
         }

         result[0]--;
      }

      // Extends the word end until whitespace, char 0, or a boundary node other than one at the
      // start.
      while (result[1] < end) {
         char c = buffer.charAt(result[1]);
         NodeType type = buffer.nodeTypeAt(result[1]);

         if ((c == ' ' || c == (char) 160 || c == '\n' || c == '\r'
             || c == (char) 0)
             || (type == NodeType.BLOCK || type == NodeType.ATTRIBUTE
             || type == NodeType.CHAR) && result[1] != result[0]) {
            break;
         }

         result[1]++;
      }

      result[2] = result[1];

      // Takes spaces and no-break spaces after the word into result[2], but not line breaks; a
      // boundary node stops it unless it is at the start.
      while (result[2] < end) {
         char c = buffer.charAt(result[2]);
         NodeType type = buffer.nodeTypeAt(result[2]);

         if ((c == ' ' || c == (char) 160)
             && ((type != NodeType.BLOCK && type != NodeType.ATTRIBUTE
             && type != NodeType.CHAR) || result[2] == result[0])) {
            result[2]++;
         } else {
            break;
         }
      }

      return result;
   }
}
