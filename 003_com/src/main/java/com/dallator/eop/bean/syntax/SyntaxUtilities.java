package com.dallator.eop.bean.syntax;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

import com.dallator.eop.bean.ui.editor.syntax.token.Token;

/**
 * Various utilities for syntax highlighting.
 */
public class SyntaxUtilities {
	/**
	 * Checks if a subregion of a Segment is equal to a string.
	 * @param ignoreCase True if case should be ignored, false otherwise
	 * @param text The segment
	 * @param offset The offset into the segment
	 * @param match The string to match
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text,
			int offset, String match) {
		int length = offset + match.length();
		char[] textArray = text.array;
		// offset indexes text.array directly, not relative to text.offset, so the match must end
		// by text.offset + text.count. Example: text.offset 10, count 5, offset 12 and a 3-char
		// match ends at 15, which still fits.
		if (length > text.offset + text.count)
			return false;
		// i walks the segment's backing array and j walks the match, in step.
		for (int i = offset, j = 0; i < length; i++, j++) {
			char c1 = textArray[i];
			char c2 = match.charAt(j);
			if (ignoreCase) {
				// Both sides are upper-cased, so the comparison ignores case character by
				// character.
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
			}
			if (c1 != c2)
				return false;
		}
		return true;
	}

	/**
	 * Checks if a subregion of a Segment is equal to a character array.
	 * @param ignoreCase True if case should be ignored, false otherwise
	 * @param text The segment
	 * @param offset The offset into the segment
	 * @param match The character array to match
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text,
			int offset, char[] match) {
		int length = offset + match.length;
		char[] textArray = text.array;
		if (length > text.offset + text.count)
			return false;
		for (int i = offset, j = 0; i < length; i++, j++) {
			char c1 = textArray[i];
			char c2 = match[j];
			if (ignoreCase) {
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
			}
			if (c1 != c2)
				return false;
		}
		return true;
	}

	/**
	 * Returns the default styles, indexed by token id.
	 */
	public static Style[] getStyles() {
		// Slot 0 stays null. Token id 0 is drawn with the caller's own colour and font, and
		// callers check for it before indexing.
		int NUM_STYLES = 11;
		Style[] styles = new Style[NUM_STYLES];
		styles[1] = new Style(Color.darkGray, true, false);
		styles[2] = new Style(new Color(0x990033), true, false);
		styles[6] = new Style(new Color(0x840084), false, true);
		styles[7] = new Style(Color.red, false, false);
		styles[8] = new Style(new Color(0x009600), false, false);
		styles[3] = new Style(Color.blue, false, false);
		styles[4] = new Style(Color.blue, false, true);
		styles[5] = new Style(new Color(0x990033), false, true);
		styles[9] = new Style(Color.black, false, true);
		styles[10] = new Style(Color.red, false, true);
		return styles;
	}

	/**
	 * Draws the tokens one after another and returns the x position after the last one. The
	 * segment is changed: text.offset moves past every token drawn, and text.count ends up as the
	 * last token's length.
	 */
	public static int drawParsedText(Segment text, Token tokens, Style[] styles, TabExpander tabExpander, Graphics gfx, int x, int y) {
		Font font = gfx.getFont();
		Color bg_color = gfx.getColor();
		int text_offset = 0;
		// a token id of 127 ends the token list
		for (Token token = tokens; token.id != 127; token = token.next) {
			int token_length = token.length;
			byte id = token.id;
			// Id 0 puts back the colour and font the graphics had on entry, so any earlier style
			// does not carry over.
			if (id == 0) {
				if (!bg_color.equals(gfx.getColor()))
					gfx.setColor(bg_color);
				if (!font.equals(gfx.getFont()))
					gfx.setFont(font);
			} else
				styles[id].setGraphicsFlags(gfx, font);
			// Narrowing count to this token makes drawTabbedText draw only its characters.
			text.count = token_length;
			x = Utilities.drawTabbedText(text, x, y, gfx, tabExpander, 0);;
			text.offset += token_length;
			text_offset += token_length;
		}
		return x;
	}
	
	
	/**
	 * Private constructor because this is a utility class.
	 */
	private SyntaxUtilities() {
	}

}
