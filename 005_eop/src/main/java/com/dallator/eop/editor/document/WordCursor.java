/*
 * Walks the words of the editor's DocumentModel for the WordParser interface, keeping a character
 * position and a cached word length as shared state. peekWord reads the word at or after position
 * without passing it, and nextWordString returns it and advances to the next word start.
 * extractWord, selectAhead and replaceWord select or rewrite the current word through the
 * EditorContext's editor. moveTo also puts the editor caret at position, and most moves reset
 * cachedLength to -1 so the next peekWord rescans the text.
 */
package com.dallator.eop.editor.document;

import com.wintertree.ssce.WordParser;
import com.wintertree.util.UniCharacter;
import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.EditorView;

import java.util.NoSuchElementException;

/**
 * WordCursor, enumerates words in a document.
 */

public class WordCursor implements WordParser
{
   /**
    * Index of the current word or of the scan point before it; peekWord may move it forward to the
    * word start.
    */
   protected int position = 0;
   /**
    * Stays true until the first nextWordString call.
    */
   protected boolean atStart = false;
   protected boolean ready = true;
   protected int replaceCount = 0;
   protected int readCount = 0;
   protected String lastToken = null;
   /**
    * Length of the current word when known; a value of 0 or less makes peekWord scan the text
    * again.
    */
   protected int cachedLength = 0;
   /**
    * When true, a hyphen between two letters or digits stays inside a word.
    */
   protected boolean allowHyphen = false;
   protected DocumentModel doc;
   protected EditorContext context;
   protected EditorView view;

   public WordCursor(EditorView view,
                     boolean allowHyphen,
                     EditorContext context)
   {
      // moveTo(0) needs context and doc set first, since it reads the document length and moves
      // the editor caret; an empty document makes lastIndex -1, so it throws.
      this.position = 0;
      this.atStart = true;
      this.allowHyphen = allowHyphen;
      this.replaceCount = 0;
      this.readCount = 0;
      this.cachedLength = -1;
      this.view = view;
      this.context = context;
      doc = context.getDocument();
      moveTo(0);
   }

   public void selectAhead(int wordLength)
           throws NoSuchElementException
   {
      // Lengths reaching past lastIndex throw: with lastIndex 20 and position 15, a length of 5
      // passes and 6 throws.
      if(wordLength > lastIndex() - position)
      {
         throw new NoSuchElementException();
      }
      context.getEditor().selectRange(position, wordLength);
      cachedLength = -1;
   }

   public int extractWord()
           throws NoSuchElementException
   {
      return extractWord(new StringBuffer());
   }

   public int extractWord(StringBuffer buf)
           throws NoSuchElementException
   {
      int i;

      // extract word by moving back to the previous space
      i = position;
      // Backs i over whitespace in text or link text before position, so the extracted range takes
      // in the leading spaces; any other node kind or non-space stops it.
      while(i > 0)
      {
         NodeKind kind = doc.kindAt(i - 1);
         char c = doc.charAt(i - 1);

         if((kind != NodeKind.TEXT &&
             kind != NodeKind.LINK_TEXT) ||
            !Character.isWhitespace(c))
         {
            break;
         }
         i -= 1;
      }
      String tok = peekWord();
      // peekWord may have moved position to the word start, so len covers the whitespace from i
      // plus the word: with i 8, position 10 and word "cat", len is 5.
      int len = position - i + tok.length();
      buf.setLength(0);
      buf.append(doc.textBetween(i, len));
      position = i;
      context.getSelectionModel().setCaret(position, false);
      selectAhead(len);
      // Move to next word
      while(position < lastIndex() && Character.isWhitespace(doc.charAt(position)))
      {
         position += 1;
      }
      moveTo(position);

      return i;
   }

   public int getPosition()
   {
      return position;
   }

   public int getReplaceCount()
   {
      return replaceCount;
   }

   public int getReadCount()
   {
      return readCount;
   }

   public String peekWord()
           throws NoSuchElementException
   {
      int start;

      start = skipToWordStart();
      if(start != position)
      {
         this.position = start;
         cachedLength = -1;
      }
      int last = lastIndex();

      // A cached length is used only while the word ends before lastIndex; otherwise the text is
      // scanned from position.
      if((cachedLength > 0) && (position + cachedLength < last))
      {

         return doc.textBetween(position, cachedLength);
      }
      else if(position >= last)
      {
         throw new NoSuchElementException();
      }
      StringBuffer buf = new StringBuffer();
      int i = position;
      boolean dotsw = false;

      while(i < last)
      {
         char chr = doc.charAt(i);
         char prev = doc.charAt(i - 1);
         char next = doc.charAt(i + 1);

         // A 'b' or space token that is an AnchorChar, or a space that is an ImageElement, splits
         // words; at the word start it is skipped and position moves past it.
         if((chr == 'b' &&
             doc.tokenAt(i) instanceof AnchorChar) ||
            (chr == ' ' &&
             (doc.tokenAt(i) instanceof AnchorChar ||
              doc.tokenAt(i) instanceof ImageElement)))
         {
            // Word separator
            if(position == i)
            {
               // Skip a leading separator
               position += 1;
               i += 1;
               continue;
            }
            break;
         }
         else if(chr == '.')
         {
            // Word separator
            if(i > 0 && Character.isLetterOrDigit(prev) &&
               (i + 1 < last) && Character.isLetterOrDigit(next))
            {
               dotsw = true;
            }
            else
            {
               break;
            }
         }
         else if((chr == '-') &&
                 (allowHyphen))
         {
            // With allowHyphen a hyphen is kept only between two letters or digits, as in
            // "well-known"; anywhere else it ends the word.
            if((i == 0) ||
               !Character.isLetterOrDigit(prev) ||
               !(i + 1 < last) ||
               !Character.isLetterOrDigit(next))
            {
               break;
            }
         }
         else if(!allowHyphen && !isWordPart(chr))
         {
            // Word separator
            break;
         }
         else if(allowHyphen && !isWordPart(chr))
         {
            break;
         }
         buf.append(chr);
         i += 1;
      }
      if(dotsw)
      {
         // Handle short words followed by a dot, eg. N.Y. and M.L.K.
         boolean words = true;
         // The word counts as an abbreviation when no run of letters or digits in it is longer
         // than two; then a dot right after it is taken too, so "N.Y" becomes "N.Y.", while
         // "Mr.Smith" keeps the dot out.
         int count = 0;

         for(int c = 0; c < buf.length(); c++)
         {
            if(Character.isLetterOrDigit(buf.charAt(c)))
            {
               count += 1;
               if(count > 2)
               {
                  words = false;
                  break;
               }
            }
            else
            {
               count = 0;
            }
         }
         char chr = doc.charAt(i);

         if(words && (i < last) && (chr == '.'))
         {
            buf.append(chr);
            i += 1;
         }
      }
      // A lone apostrophe is kept because the check needs two characters; "dogs'" keeps its
      // apostrophe while "rock'" becomes "rock".
      if(buf.length() > 0 && UniCharacter.isApostrophe(buf.charAt(buf.length() - 1)))
      {
         if(buf.length() >= 2 &&
            Character.toLowerCase(buf.charAt(buf.length() - 2)) != 's')
         {
            // Drop a trailing apostrophe unless it follows an s
            buf.setLength(buf.length() - 1);
         }
      }

      return buf.toString();
   }

   public boolean hasMoreElements()
   {
      // Answers by trying peekWord, which may also move position to the next word start; any
      // exception counts as no more words.
      boolean result = true;

      try
      {
         peekWord();
      }
      catch(Exception e)
      {
         result = false;
      }

      return result;
   }

   public void selectCurrentWord()
   {
      if(hasMoreElements())
      {
         // peekWord has just left position at the word start, so the selection covers exactly the
         // word before the view is refreshed.
         String word = peekWord();

         context.getSelectionModel()
                 .select(position, position + word.length(), true);
         view.refresh(null, false, true, true);
      }
   }

   public void replaceAt(int offset, String word)
   {
      context.getEditor().replaceText(offset, word, false);
   }

   public boolean matchesPrecedingWord(boolean casesens)
   {
      char ch;
      // Detects a repeated word such as "the the": the current word must equal the previous one,
      // exactly or ignoring case. The backward scan stops at the first character equal to the
      // previous word's last letter, and any non-space met before it returns false.
      String word = peekWord();
      boolean tst;
      String prev = previousWord();

      if(prev == null)
      {
         return false;
      }
      if(casesens)
      {
         tst = prev.equals(word);
      }
      else
      {
         tst = prev.equalsIgnoreCase(word);
      }
      if(tst)
      {
         // Ensure only whitespace separates the words
         char last = prev.charAt(prev.length() - 1);

         for(int i = position - 1;
             (i >= 0) && tst && ((ch = doc.charAt(i)) != last);
             i--)
         {
            if(!Character.isWhitespace(ch))
            {
               return false;
            }
         }
      }

      return tst;
   }

   public boolean isAtStart()
   {
      return atStart;
   }

   public Object nextElement()
   {
      return nextWordString();
   }

   public String nextWordString()
           throws NoSuchElementException
   {
      String word;

      position = skipToWordStart();
      if(position>=lastIndex())
      {
         throw new NoSuchElementException();
      }
      word = peekWord();
      position += word.length();
      position = skipToWordStart();
      atStart = false;
      readCount += 1;
      cachedLength = -1;

      moveTo(position);
      return word;
   }

   public void replaceWord(String replacement)
           throws NoSuchElementException
   {
      String word = peekWord();
      // The node kind of the word's last character chooses between plain and link replacement.
      int idx = position + word.length() - 1;
      NodeKind kind = doc.kindAt(idx);

      if(kind == NodeKind.TEXT)
      {
         context.getEditor().replaceText(position, word.length(), replacement);
      }
      else if(kind == NodeKind.LINK_TEXT)
      {
         ElementNode link = (ElementNode)doc.tokenAt(idx);

         // Link text is replaced together with the link's open and close tags only when the word
         // fills one link exactly: first and last characters share a parent and the characters
         // just outside have other parents.
         if(doc.tokenAt(idx).getParent() ==
            doc.tokenAt(position).getParent() &&
            doc.tokenAt(idx + 1) != null &&
            doc.tokenAt(idx + 1).getParent() !=
            doc.tokenAt(idx).getParent() &&
            doc.tokenAt(position - 1) != null &&
            doc.tokenAt(position - 1).getParent() !=
            doc.tokenAt(position).getParent())
         {
            String open = link.getOpenTag();
            String close = link.getCloseTag();

            context.getEditor().replaceLinkText(position, word.length(), replacement,
                                                open, close);
         }
         else
         {
            context.getEditor().replaceText(position, word.length(), replacement);
         }
      }
      cachedLength = -1;
      replaceCount += 1;
   }

   public void moveTo(int pos)
           throws StringIndexOutOfBoundsException
   {
      // Accepts 0 through lastIndex inclusive, moves the editor caret there and discards the
      // cached length.
      if(pos<0 || pos>lastIndex())
      {
         throw new StringIndexOutOfBoundsException(pos);
      }
      position = pos;
      context.getEditor().setCaret(position, false);
      cachedLength = -1;
   }

   public void setCachedLength(int len)
   {
      cachedLength = len;
   }

   public int skipToWordStart()
   {
      // Returns the first letter or digit at or after position, or lastIndex if none; position is
      // left unchanged, and an apostrophe does not start a word here.
      int i = position;

      while(i < this.lastIndex() && !isWordChar(doc.charAt(i)))
      {
         i += 1;
      }

      return i;
   }

   protected String previousWord()
   {
      // Steps back over whitespace and then over word characters, then borrows peekWord from that
      // start, restoring position and cachedLength afterwards. Returns null when only whitespace,
      // or a single character at index 0, precedes position.
      int i = position - 1;

      while(i >= 0 && Character.isWhitespace(doc.charAt(i)))
      {
         i -= 1;
      }
      if(i <= 0)
      {
         return null;
      }
      while(i > 0 && isWordPart(doc.charAt(i - 1)))
      {
         i -= 1;
      }
      int pos = position;
      int len = cachedLength;

      this.position = i;
      cachedLength = -1;
      String result = peekWord();

      this.position = pos;
      cachedLength = len;

      return result;
   }

   protected boolean isWordChar(char chr)
   {
      return (Character.isLetter(chr) ||
              Character.isDigit(chr));
   }

   protected boolean isWordPart(char chr)
   {
      return (isWordChar(chr) ||
              UniCharacter.isApostrophe(chr));
   }

   protected int lastIndex()
   {
      // Scans in peekWord and skipToWordStart stop before this index, while moveTo still accepts
      // it as an end position.
      return doc.length() - 1;
   }
}
