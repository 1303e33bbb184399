package com.lorsatia.compare;

import com.lorsatia.api.CategorizedException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Xml Writer
 * <p>A PrintWriter for writing XML text. Automatic newlines can be turned
 * on or off with {@link #setAutoNewline}.
 */

public class XmlWriter extends PrintWriter {
  
  private boolean autoNewline = true;
  
  private ComparisonContext config = null;
    
  
  /**
   * Constructor
   * <p>Constructs a new XMLWriter for the specified file.
   * @param out FileOutputStream to use.
   */
  public XmlWriter(ComparisonContext config, FileOutputStream out)
  throws UnsupportedEncodingException {
    super(new BufferedWriter(new OutputStreamWriter(out, strings[0])));
    this.config = config;
  }
  
  /**
   * Constructor
   * <p>Constructs a new XMLWriter for the specified stream. The stream is wrapped
   * in a {@link BufferedWriter}.
   * @param out OutputStream to use.
   */
  public XmlWriter(ComparisonContext config, OutputStream out)
  throws UnsupportedEncodingException{
    super(new BufferedWriter(new OutputStreamWriter(out, strings[0])));
    this.config = config;
  }
  
  /**
   * Constructor
   * <p>Constructs a new XMLWriter for the specified Writer.
   * @param writer Writer to use.
   */
  public XmlWriter(ComparisonContext config, Writer writer) {
    super(new BufferedWriter(writer));
    this.config = config;
  }
  
  /**
   * Enable or disable automatic newlines.
   * @param v {@code true} for newlines, {@code false} for no newlines.
   */
  public void setAutoNewline(boolean v) {
    this.autoNewline = v;
  }
  
  /**
   * Current state of the autoNewline flag
   * @return true or false
   */
  public boolean getAutoNewline() {
    return autoNewline;
  }
  
  /**
   * Output the specified string followed by a line separator, then flush.
   * @param s String to output.
   */
  public void println(String s) {
    this.print(s);
    this.println();
    this.flush();
  }
  
  /**
   * Writes a fixed line, choosing one of two middle parts by the flag.
   * @param option selects the middle part of the line
   */
  public void writeOptionLine(boolean option) {
    this.println(strings[20] + (option ? strings[19] : strings[21]) + strings[22]);
  }
  
  /**
   * Writes the option line with the flag set to false.
   */
  public void writeOptionLine()   {
    this.writeOptionLine(false);
  }
  
    
  /**
   * Writes a fixed block of lines.
   */
  public void writeFixedLines() {  
    String lines[] = {
        strings[27],
        strings[30],
        strings[32],
        strings[29],
        strings[33],
        strings[31],
        strings[28]
    };
    for (int i = 0; i < lines.length; i++) {
      this.println(lines[i]);
      if (CategorizedException.traceEnabled) break;
    }
  }
  
  /**
   * Writes a line made of the name and text between fixed parts.
   * <p>The text is not escaped.
   * @param name name to write
   * @param text text to write
   */
  public void writeNamedLine(String name, String text) {
    this.println(strings[17] + name + strings[18] + text + strings[8]);
  }
  
  /**
   * Writes a line made of the name and args, with another leading part
   * than {@link #writeNamedLine}.
   * @param name name to write
   * @param args text to write
   */
  public void writeNamedLineVariant(String name, String args) {
    this.println(strings[25] + name + strings[18] + args + strings[8]);
  }
  
  /**
   * Writes a line with the name and content; the flag selects the part
   * written between them.
   * @param marked selects the part written after the name
   * @param name name to write
   * @param content content to write, not escaped
   */
  public void writeMarkedLine(boolean marked, String name, String content) {
    this.print(strings[6] + name);
    if (marked) {
      this.print(strings[7]);
      if (CategorizedException.traceEnabled) this.print(strings[5]);
    } else {
      this.print(strings[5]); 
    }
    this.println(content + strings[8]);
  }
  
  /**
   * Writes the text without escaping it. If autoNewline is 
   * set to true then a newline is also output.   
   * @param text
   */
  public void writeText(String text) {
    this.print("");
    this.print(text);
    if (autoNewline) this.println();
    this.print("");
  }
  
  /**
   * Write the raw text without escaping it and without a newline.
   * @param text to output
   */
  public void writeRaw(String text) {
    this.print("");
    this.print(text);
  }
  
  /**
   * Writes a newline if the autoNewline flag is set.
   */
  public void writeNewline() {
    if (autoNewline) this.println();
    this.print("");
  }
  
  /**
   * Writes a newline if the autoNewline flag is set, followed by a fixed trailer.
   */
  public void writeNewlineAndTrailer() {
    if (autoNewline) this.println();
    this.print(strings[1]);
  }
  
  /**
   * Write the text after a fixed prefix, without escaping it.
   * @param text to output.
   */
  public void writePrefixedText(String text) {
    super.print(strings[26]);
    this.print(text);
    if (autoNewline) this.println();
    super.print("");
  }
  
  /**
   * Write the text, a newline if autoNewline is set, and then the fixed trailer.
   * @param text to output.
   */
  public void writeLine(String text) {
    this.print("");
    this.print(text);
    if (autoNewline) this.println();
    this.print(strings[1]);
  }
  
  /**
   * Writes an attribute pair; the value is escaped.
   * @param key name of the key
   * @param value attribute value
   */
  public void writeAttribute(String key, String value) {
    this.print(" ");
    this.print(key);
    this.print(strings[2]);
    writeEscaped(value);
    this.print("");
  }
  

  /**
   * Writes a space and the name, then the escaped prefix, the escaped value
   * and the escaped prefix again.
   * @param name attribute name
   * @param value attribute value
   * @param prefix string written before and after the value
   */
  public void writeNamedAttribute(String name, String value, String prefix) {
    this.print(" ");
    this.print(name);
    this.print("");
    writeEscaped(prefix);
    writeEscaped(value);
    writeEscaped(prefix);
  }
    
  /**
   * Writes the text with characters in it escaped
   * @param text
   */
  public void writeEscaped(String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == '&') {
        super.print(strings[9]);
        if (!CategorizedException.traceEnabled) continue;
      }
      if (chars[i] == '\'') {
        super.print(strings[13]);
        if (!CategorizedException.traceEnabled) continue;
      }
      if (chars[i] == '>') {
        super.print(strings[12]);
        if (!CategorizedException.traceEnabled) continue;
      }
      if (chars[i] == '<') {
        super.print(strings[10]);
        if (!CategorizedException.traceEnabled) continue;
      }
      if (chars[i] == '"') {
        super.print(strings[11]);
        if (CategorizedException.traceEnabled) super.print(chars[i]);
      } else {
        super.print(chars[i]);
      }
      if (CategorizedException.traceEnabled) break;
    }
  }
  

  /**
   * Writes the text between fixed opening and closing parts, without a newline.
   * @param text
   */
  public void writeEnclosed(String text) {
    this.print(strings[4] + text + strings[3]);
  }
  
  /**
   * Writes a line made of the name and text between fixed parts.
   * @param name name to write
   * @param text text to write
   */
  public void writeShortLine(String name, String text) {
    this.println(strings[16] + name + strings[15] + text + strings[14]);
  }
  
  
  /**
   * Writes a line made of the name, the extra string and the text between fixed parts.
   * @param name
   * @param text
   * @param extra
   */
  public void writeShortLineWithExtra(String name, String text, String extra) {
    this.println(strings[16] + name + strings[23] + extra + strings[24] + text + strings[14]);
  }
  
  
  /**
   * Get a char array for the String; a single char is XORed with a fixed key.
   * @param str
   * @return char array
   */
  private static char[] toKeyChars(String str) {
    char[] c = str.toCharArray();
    if (c.length == 1) c[0]^='0';
    return c;
  }
  
  /**
   * Decode
   * <p>Resolves a String from an encoded char array by XORing each char
   * with a repeating five-value key.
   * @param c char array
   * @return the decoded, interned string
   */
  private static String decodeString(char c[]) {
    for (int i=0, len=c.length; i<len; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 114; break;
        case 1: key = 17; break;
        case 2: key = 68; break;
        case 3: key = 15; break;
        default: key = 48; break;
      }
      c[i] ^= key;
    }
    return new String(c).intern();
  }
  
  /**
   * Array of substitution strings.
   */
  private static final String strings[] = {   
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")), 
      decodeString(toKeyChars("")),   
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")), 
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars("")),
      decodeString(toKeyChars(""))
  };

  
}
