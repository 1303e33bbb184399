/*
 * Holds shared text and numeric constants; most text values are produced at class initialization
 * by passing a literal through stringToChars and decodeString. Several values are composed from
 * earlier ones: an optional prefix, kept only when text02 (or text04 for text51) is non-empty,
 * followed by a previously decoded constant. Static fields initialize in declaration order, and
 * Java rejects a forward reference by simple name here, so each composed field must stay below its
 * inputs.
 */
package com.lorsatia.compare;

public class StringConstants {

    public final static String text01=decodeString(stringToChars(""));
    public final static String text02=decodeString(stringToChars(""));
    public final static String text03=decodeString(stringToChars(""));
    public final static String text04=decodeString(stringToChars(""));
    public final static String text05=decodeString(stringToChars(""));
    public final static String text06=decodeString(stringToChars(""));
    public final static String text07=decodeString(stringToChars(""));
    public final static String text08=decodeString(stringToChars(""));
    public final static String text09=decodeString(stringToChars(""));
    public final static String text10=decodeString(stringToChars(""));
    public final static String text11=decodeString(stringToChars(""));
    public final static String text12=decodeString(stringToChars(""));
    public final static String text13=decodeString(stringToChars(""));
    public final static String text14=decodeString(stringToChars(""));
    public final static String text15=decodeString(stringToChars(""));
    public final static String text16=decodeString(stringToChars(""));
    public final static String text17=decodeString(stringToChars(""));
    public final static String text18=decodeString(stringToChars(""));
    public final static String text19=decodeString(stringToChars(""));
    public final static String text20=decodeString(stringToChars(""));
    /**
     * The test is on text02, not text05; when text02 is empty the result is just text05. The same
     * pattern repeats for each odd field from text23 to text49, pairing text23 with text06 and so
     * on.
     */
    public final static String text21=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text05;
    public final static String text22=decodeString(stringToChars(""));
    public final static String text23=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text06;
    public final static String text24=decodeString(stringToChars(""));
    public final static String text25=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text07;
    public final static String text26=decodeString(stringToChars(""));
    public final static String text27=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text08;
    public final static String text28=decodeString(stringToChars(""));
    public final static String text29=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text09;
    public final static String text30=decodeString(stringToChars(""));
    public final static String text31=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text10;
    public final static String text32=decodeString(stringToChars(""));
    public final static String text33=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text11;
    public final static String text34=decodeString(stringToChars(""));
    public final static String text35=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text12;
    public final static String text36=decodeString(stringToChars(""));
    public final static String text37=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text13;
    public final static String text38=decodeString(stringToChars(""));
    public final static String text39=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text14;
    public final static String text40=decodeString(stringToChars(""));
    public final static String text41=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text15;
    public final static String text42=decodeString(stringToChars(""));
    /**
     * The pairing jumps from text15 to text17 here; text16 is composed instead by text51.
     */
    public final static String text43=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text17;
    public final static String text44=decodeString(stringToChars(""));
    public final static String text45=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text18;
    public final static String text46=decodeString(stringToChars(""));
    public final static String text47=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text19;
    public final static String text48=decodeString(stringToChars(""));
    public final static String text49=(text02.equals("") ? "" : decodeString(stringToChars(""))) + text20;
    public final static String text50=decodeString(stringToChars(""));
    /**
     * Unlike its neighbours, this field is gated on text04 rather than text02.
     */
    public final static String text51=(text04.equals("") ? "" : decodeString(stringToChars(""))) + text16;
    public final static String text52=decodeString(stringToChars(""));
    public final static String text53=decodeString(stringToChars(""));
    public final static String text54=decodeString(stringToChars(""));
    public final static String text55=decodeString(stringToChars(""));
    public final static String text56=decodeString(stringToChars(""));
    public final static String text57=decodeString(stringToChars(""));
    public final static String text58=decodeString(stringToChars(""));
    public final static String text59=decodeString(stringToChars(""));
    public final static String text60=decodeString(stringToChars(""));
    public final static String text61=decodeString(stringToChars(""));    
    public final static String text62=decodeString(stringToChars(""));
    public final static String text63=decodeString(stringToChars(""));
    /**
     * Literal final String constants like these are inlined into calling classes at compile time,
     * so changing them requires recompiling every class that uses them.
     */
    public final static String emptyText1="";
    public final static String emptyText2="";
    public final static String text64=decodeString(stringToChars(""));
    public final static String text65=decodeString(stringToChars(""));
    public final static String text66=decodeString(stringToChars(""));
    public final static String text67=decodeString(stringToChars(""));
    public final static String text68=decodeString(stringToChars(""));
    /**
     * The array has zero length, so nothing can be altered through the shared reference even
     * though arrays are mutable.
     */
    public final static char[] emptyChars=new char[] {};

    /**
     * These are compile-time int constants, inlined into callers the same way as emptyText1 and
     * emptyText2.
     */
    public final static int maxCount = 100;
    public final static int defaultCapacity = 16;
    /**
     * Unlike emptyText1, these text constants come from method calls, so they are not inlined and
     * are read from this class at run time.
     */
    public final static String text69=decodeString(stringToChars(""));
    public final static String text70=decodeString(stringToChars(""));

    // single-character strings get an extra XOR before decoding
    private static final char[] stringToChars(String inString) {
        // toCharArray returns a fresh array, so the XOR below and in decodeString never touches
        // the argument string. A one-character input ends up XORed with 0x6c here and then 0xa in
        // decodeString, a net 0x66.
        char[] result = inString.toCharArray();
        if (result.length == 1) {
            result[0] ^= 0x6c;
        }
        return result;
    }
    // XOR each character with a key cycling over five values
    private static final String decodeString(char[] inString) {
        char[] result = inString;
        int len = result.length;
        // The keys by i%5 are 0xa, 0x3, 0x79, 0x70 and 0x6c; for example, index 6 gives 6%5 = 1,
        // so its key is 0x3.
        for (int i = 0; i < len; i++) {
            result[i] ^= i%5==3 ? 0x70 : i%5==0 ? 0xa : i%5==1 ? 0x3 : i%5==2 ? 0x79 : 0x6c;
        }
        // intern returns the pooled instance, so equal decoded constants share one String object.
        return new String(result).intern();
    }
}
