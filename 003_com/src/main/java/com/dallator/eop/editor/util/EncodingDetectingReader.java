package com.dallator.eop.editor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/** Reads characters from an InputStream, detecting file encoding from
 * within the file if possible. If no encoding can be detected, then
 * the default encoding passed to the constructor is used. If that is
 * null, UTF-8 is used as a fall-back.
 *
 * <p>The encoding determination reads the first four bytes to match
 * a byte order mark or the start of an XML declaration.</p>
 */
public class EncodingDetectingReader extends Reader {
  /** Constructor that takes an InputStream and detects from the stream
   * @param in the InputStream from which to read bytes
   * @param defaultEnc the default encoding to use if no encoding can
   *                 be detected in the stream data.
   */
  public EncodingDetectingReader(InputStream in, String defaultEnc) {
    super();
    // The pushback capacity equals the most bytes read during detection, so all of them can be
    // returned.
    pushback = new PushbackInputStream(in, MAX_BOM_LENGTH);
    defaultEncoding = defaultEnc;
  }
  
  /** Returns the default encoding used
   * @return the default encoding
   */
  public String getDefaultEncoding() {
    return defaultEncoding;
  }

  /** Returns the encoding actually used by the InputStreamReader
   * @return name of the encoding used
   */
  public String getEncoding() {
    if (reader == null) return null;
    return reader.getEncoding();
  }

  /** Indicates whether the stream started without a byte order mark
   * @return true if no byte order mark was found
   */
  public boolean isDetected() {
    return detected;
  }

  // private buffer attribute
  PushbackInputStream pushback;

  // encapsulated InputStreamReader
  InputStreamReader reader = null;

  // encoding specified as fall-back or as a hint
  String defaultEncoding;

  // set when no byte order mark was found
  boolean detected = false;

  // constants reused in the detection algorithm
  private static final int MAX_BOM_LENGTH = 4;

  // determines the encoding and creates the underlying reader
  protected void detectEncoding() throws IOException {
      // Runs on the first read or close. The reader is set only at the end, so later calls return
      // here.
      if (reader != null) return; //detectEncoding was already called once.

      byte [] bom = new byte[MAX_BOM_LENGTH];
      String encoding = defaultEncoding;
      // The read may return fewer than four bytes, or -1 at end of stream. A negative result
      // leaves nothing to push back. Slots not filled stay zero.
      int bytesRead = pushback.read(bom, 0, bom.length);

      int unread = 0;
      if ((bom[0] == (byte)0xEF) && (bom[1] == (byte)0xBB) && (bom[2] == (byte)0xBF)) {
          encoding = "UTF-8";
          // The byte order mark is consumed, and the bytes read after it are pushed back. For
          // example, with four bytes read and a three-byte mark, one byte is returned.
          unread = bytesRead - 3;
      } else if ((bom[0] == (byte)0xFE) && (bom[1] == (byte)0xFF)) {
          encoding = "UTF-16BE";
          unread = bytesRead - 2;
      } else if ((bom[0] == (byte)0xFF) && (bom[1] == (byte)0xFE) &&
                 !((bom[2] == (byte)0x00) && (bom[3] == (byte)0x00))) {
          encoding =  "UTF-16LE";
          unread = bytesRead - 2;
      } else if ((bom[0] == (byte)0x00) && (bom[1] == (byte)0x00) &&
                 (bom[2] == (byte)0xFE) && (bom[3] == (byte)0xFF)) {
          encoding =  "UTF-32BE";
          unread = bytesRead - 4;
      } else if ((bom[0] == (byte)0xFF) && (bom[1] == (byte)0xFE) &&
                 (bom[2] == (byte)0x00) && (bom[3] == (byte)0x00)) {
          encoding =  "UTF-32LE";
          unread = bytesRead - 4;
      } else if ((bom[0] == (byte)0x00) && (bom[1] == (byte)0x00) &&
                 (bom[2] == (byte)0x00) && (bom[3] == (byte)0x3C)) {
          encoding =  "ISO-10646-UCS-4";
          // These patterns are the start of the markup itself rather than a mark, so every byte
          // read goes back for the decoder.
          detected = true;
          unread = bytesRead;
      } else if ((bom[0] == (byte)0x3C) && (bom[1] == (byte)0x00) &&
                 (bom[2] == (byte)0x00) && (bom[3] == (byte)0x00)) {
          encoding =  "ISO-10646-UCS-4";
          detected = true;
          unread = bytesRead;
      } else if ((bom[0] == (byte)0x00) && (bom[1] == (byte)0x3C) &&
                 (bom[2] == (byte)0x00) && (bom[3] == (byte)0x00)) {
          encoding =  "ISO-10646-UCS-4";
          detected = true;
          unread = bytesRead;
      } else if ((bom[0] == (byte)0x00) && (bom[1] == (byte)0x00) &&
                 (bom[2] == (byte)0x3C) && (bom[3] == (byte)0x00)) {
          encoding =  "ISO-10646-UCS-4";
          detected = true;
          unread = bytesRead;
      } else if ((bom[0] == (byte)0x3C) && (bom[1] == (byte)0x00) &&
                 (bom[2] == (byte)0x3F) && (bom[3] == (byte)0x00)) {
          encoding =  "UTF-16LE";
          detected = true;
          unread = bytesRead;
      } else if ((bom[0] == (byte)0x00) && (bom[1] == (byte)0x3C) &&
                 (bom[2] == (byte)0x00) && (bom[3] == (byte)0x3F)) {
          encoding =  "UTF-16BE";
          detected = true;
          unread = bytesRead;
      } else {
          encoding = defaultEncoding;
          detected = true;
          unread = bytesRead;
      }

      // Returns the last unread bytes of the buffer, the ones after any mark.
      if (unread > 0) pushback.unread(bom, (bytesRead - unread), unread);

      if (encoding == null) {
          // Without a detected encoding or a default, UTF-8 is used.
          reader = new InputStreamReader(pushback, "UTF-8");
      } else {
          reader = new InputStreamReader(pushback, encoding);
      }
  }

  /** 
   * Close the stream.
   */
  public void close() throws IOException {
      // Detection runs here too; if it fails, the stream is still closed. This can read from the
      // stream even when it is only being closed.
      try {
          detectEncoding(); //in case this wasn't called yet
      } finally {
          if (reader != null) reader.close(); else pushback.close();
      }
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
      detectEncoding(); //in case this wasn't called yet
      return reader.read(cbuf, off, len);
  }
}
