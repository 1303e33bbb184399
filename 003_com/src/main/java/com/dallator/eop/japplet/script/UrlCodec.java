package com.dallator.eop.japplet.script;

import java.util.BitSet;

/**
 * This class provides a translation between unsafe char's
 * and the percent codings used to transport them, in the manner of
 * JavaScript's escape and unescape, including %uXXXX unicode escapes.
 */
public class UrlCodec {

    /**
     * The code of the blank character.
     */
    static final int SPACE = (int) ' ';

    /**
     * These are the characters we don't want to escape
     */
    static BitSet safeChars = new BitSet(256);

    //ensure safe characters are safe
    static {
        // The bits cover 0 to 255 only. BitSet reads false above its set bits, so characters above
        // 255 are always escaped.
        int i;
        //all letters and digits are safe
        for (i = 'a'; i <= 'z'; i++) {
            safeChars.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            safeChars.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            safeChars.set(i);
        }

        //other valid characters
        safeChars.set('@');
        // Together with '@' these match the characters JavaScript's escape leaves as they are.
        safeChars.set('*');
        safeChars.set('_');
        safeChars.set('+');
        safeChars.set('-');
        safeChars.set('.');
        safeChars.set('/');
    }

    /**
     * A replacement for the old escape command.
     * <br> ie UrlCodec.escape("\"real Jawa\"");
     * <br> returns    "%22real%20Jawa%22"
     *
     * @param s A string to be escaped.
     * @return the escaped string.
     */
    public static String escape(String s) {
        int i;
        char c;
        StringBuffer sb = new StringBuffer(0);
        StringBuffer sbb = new StringBuffer(0);
        // A null s throws NullPointerException. An empty string returns "".
        int length = s.length();

        for (i = 0; i <= length; i++) {
            if (i == length) {
                return sb.toString();
            } // end of if ()

            c = s.charAt(i);
            //shall we leave it as it is ?
            if (safeChars.get((int) s.charAt(i))) {
                sb.append(c);
            } else {
                //get the hex representation of the character
                c = s.charAt(i);
                sbb = new StringBuffer(new String(""));

                // Converting each char to upper case hex
                if (c > 0xFF) {
                    sbb.append("u");

                    int a = (int) c;
                    a = a & 0xFF00;
                    a = a >> 8;

                    // convert int to hex string
                    int j = a >> 4;
                    j &= 0xF;
                    sbb.append(Character.toUpperCase(Character.forDigit(j, 16)));

                    j = a & 0x0F;
                    sbb.append(Character.toUpperCase(Character.forDigit(j, 16)));

                    a = c & 0x00FF;

                    // convert int to hex string
                    j = a >> 4;
                    j &= 0xF;
                    sbb.append(Character.toUpperCase(Character.forDigit(j, 16)));

                    j = a & 0x0F;
                    sbb.append(Character.toUpperCase(Character.forDigit(j, 16)));
                } else {
                    // convert int to hex string
                    int a = (int) c;
                    int j = a >> 4;
                    j &= 0xF;
                    sbb = new StringBuffer(new String(""));
                    sbb.append(Character.toUpperCase(Character.forDigit(j, 16)));

                    j = a & 0x0F;
                    sbb.append(Character.toUpperCase(Character.forDigit(j, 16)));
                }
                sb.append(new StringBuffer(new String("%")).append(sbb));
            } // end of else ()
        } // end of for ()

        return sb.toString();
    } // end of escape ()

    /**
     * An unescape substition.
     * <br> It will translate unicodes too.
     * <br> ie UrlCodec.unescape("%22real%20Jawa%22");
     * <br> returns    "\"real Jawa\""
     *
     * @param s A string containing codes. May contain normal characters
     * and unicodes set off as %uXXYY
     * @return the unescaped string.
     */
    public static String unescape(String s) throws Exception {
        //the resulting buffer;  at most as large as original string
        StringBuffer resBuff = new StringBuffer();

        //the currently read character position
        int ptr = 0;

        //buffer for a converted unicode sequence
        Character charBuff;

        //the current input character value
        char input;

        //for each character not in an escaped state (unicode or hex escape)
        //we move the character to the escaped buffer
        while (ptr < s.length()) {
            //the character value of the string at the current index
            input = s.charAt(ptr);

            //check unicode escape
            switch (input) {
                // A trailing '%' or a short sequence is kept as it is.
                case '%':
                    //unicode sequence
                    if (ptr + 5 < s.length() && s.charAt(ptr + 1) == 'u') {
                        //convert and translate to the unicode representation
                        //of the character within the unicode range
                        try {
                            charBuff = new Character(
                                    (char) Integer.parseInt(s.substring(ptr + 2, ptr + 6), 16));
                            resBuff.append(charBuff.charValue());
                            // Together with ptr++ below, this consumes the six characters of "%uXXXX".
                            ptr += 5;
                        } catch (NumberFormatException e) {
                            // Malformed digits are reported, and the '%' is kept as it is.
                            System.err.println("couldn't unescape " + s.substring(ptr + 1, ptr + 5));
                            resBuff.append(input);
                        }
                    }
                    //translate normal character escapes
                    else if (ptr + 2 < s.length())
                    {
                        try {
                            resBuff.append((char) Integer.parseInt(s.substring(ptr + 1, ptr + 3), 16));
                            // Together with ptr++ below, this consumes the three characters of "%XX".
                            ptr += 2;
                        } catch (NumberFormatException e) {
                            System.err.println("couldn't unescape " + s.substring(ptr + 1, ptr + 3));
                            resBuff.append(input);
                        }
                    }
                    else
                    {
                        resBuff.append(input);
                    }
                    break;

                default:

                    resBuff.append(input);
            } // end of switch ()
            ptr++;
        }

        //return the instance of the translated string
        return resBuff.toString();
    } // end of unescape ()
}
