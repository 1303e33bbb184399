package com.lorsatia.codec;

/**
 * A class for the Base64 encoding/decoding
 * algorithm. The methods are static, and there
 * is no instantiation of the class. It is just
 * a collection of static methods.
 *
 */
public class Base64 {
    static byte[] ENCODE_TABLE = new byte[64];
    static byte[] DECODE_TABLE = new byte[128];
    private static final String[] MESSAGES = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};
    
    static {
        int i;
        for (i=0; i<26; i++) { ENCODE_TABLE[i] = (byte)('A'+i); }
        for (i=0; i<26; i++) { ENCODE_TABLE[26+i] = (byte)('a'+i); }
        for (i=0; i<10; i++) { ENCODE_TABLE[52+i] = (byte)('0'+i); }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
        for (i=0; i<128; i++) { DECODE_TABLE[i] = -1; }
        for (i=0; i<64; i++) { DECODE_TABLE[ENCODE_TABLE[i]] = (byte)i; }
    }
    
 
    /**
     * Returns Base64 encoding for the given byte array. The result contains a line break
     * after every linelen chars.
     *
     * @param in byte[] the byte array to run this operation on.
     * @param linelen int the number of chars on each line. The last line may have less.
     * @return byte[] the Base64 encoded version of the input byte array.
     */
    public static byte[] encodeWithLineBreaks(byte[] in, int linelen) {
        byte[] base64 = encode(in);
        if (linelen < 1) { throw new IllegalArgumentException(MESSAGES[6]); }
        int numlines = (base64.length-1)/linelen;
        if (base64 == null || base64.length == 0) { return new byte[]{}; }
        byte[] out = new byte[base64.length + numlines];
        
        int i = 0;
        int l = 0;
        int breaks = 0;
        
        while(i < base64.length) {
            if (((l-breaks) % linelen == 0) && l != 0) { out[l++] = '\n'; breaks++; }
            out[l++] = base64[i++];
        }        
        return out;
    } 

    
    /**
     * Returns Base64 encoding for the given byte array.
     * Notice that this Base64 encoding scheme doesn't support line breaks.
     *
     * @param in byte[] the byte array to run this operation on. 
     * @return byte[] the Base64 encoded version of the input byte array.
     */
    public static byte[] encode(final byte[] in) {
        if(in == null || in.length == 0) { return new byte[]{}; }
        byte[] out = new byte[(((in.length +2)/3) * 4)];
        int i = 0, len = (in.length / 3) * 3;
        int count = 0;
        
        while (i < len) {                      
            out[count++] = ENCODE_TABLE[(in[i] >>> 2) & 63];
            out[count++] = ENCODE_TABLE[(in[i] & 3) << 4 | (in[i+1] >>> 4) & 15];
            out[count++] = ENCODE_TABLE[(in[i+1] & 15) << 2 | (in[i+2] >>> 6) & 3];
            out[count++] = ENCODE_TABLE[in[i+2] & 63];
            i=i+3;         
        }
        if (in.length % 3 == 1) {
            out[count++] = ENCODE_TABLE[(in[i] >>> 2) & 63];
            out[count++] = ENCODE_TABLE[(in[i] & 3) << 4];
            out[count++] = '=';
            out[count++] = '=';
        }
        if (in.length % 3 == 2) {
            out[count++] = ENCODE_TABLE[(in[i] >>> 2) & 63];
            out[count++] = ENCODE_TABLE[(in[i] & 3) << 4 | (in[i+1] >>> 4) & 15];
            out[count++] = ENCODE_TABLE[(in[i+1] & 15) << 2];
            out[count++] = '=';
        }        
        return out;
    }
    
    /**
     * Decodes the specified byte array from Base64 representation.
     *
     * @param buf byte[] the byte array to run this operation on. 
     * @return byte[] the decoded version of the encoded byte array.
     */
    public static byte[] decode(final byte[] buf) {
        if (buf == null || buf.length == 0) { return new byte[]{}; }
        byte[] in = stripWhitespace(buf);
        if (in.length % 4 != 0) {
            throw new IllegalArgumentException(MESSAGES[4] + new String(in));
        }
        int status = 0;
        if (in[in.length-2] == '=') { status = 2; }
        else if (in[in.length-1] == '=') { status = 1; }
        byte[] out = new byte[(in.length/4*3) - status];
        int count = 0;
        int i = 0;
        
        while (i < in.length - 4) {
            if (in[i] < 0 || DECODE_TABLE[in[i]] == -1) {
                throw new IllegalArgumentException(MESSAGES[5] + (char)in[i] +"");
            }
            if (in[i+1] < 0 || DECODE_TABLE[in[i+1]] == -1) {
                throw new IllegalArgumentException(MESSAGES[5] + (char)in[i+1] +"");
            }
            if (in[i+2] < 0 || DECODE_TABLE[in[i+2]] == -1) {
                throw new IllegalArgumentException(MESSAGES[5]  + (char)in[i+2] + "");
            }
           out[count++] = (byte)(DECODE_TABLE[in[i]] << 2 | DECODE_TABLE[in[i+1]] >>> 4);
           out[count++] = (byte)(DECODE_TABLE[in[i+1]] << 4 | DECODE_TABLE[in[i+2]] >>> 2);
           out[count++] = (byte)(DECODE_TABLE[in[i+2]] << 6 | DECODE_TABLE[in[i+3]]);
            i += 4;
        }
        
        switch (status) {
            case 0:
                if (in[i] < 0 || DECODE_TABLE[in[i]] == -1) {
                    throw new IllegalArgumentException(MESSAGES[5] + (char)in[i] + "");
                }
                if (in[i+1] < 0 || DECODE_TABLE[in[i+1]] == -1) {
                    throw new IllegalArgumentException(MESSAGES[5] + (char)in[i+1] + "");
                }
                if (in[i+2] < 0 || DECODE_TABLE[in[i+2]] == -1) {
                    throw new IllegalArgumentException(MESSAGES[5] + (char)in[i+2] + "");
                }
                out[count++] = (byte)(DECODE_TABLE[in[i]] << 2 | DECODE_TABLE[in[i+1]] >>> 4);
                out[count++] = (byte)(DECODE_TABLE[in[i+1]] << 4 | DECODE_TABLE[in[i+2]] >>> 2);
                out[count++] = (byte)(DECODE_TABLE[in[i+2]] << 6 | DECODE_TABLE[in[i+3]]);
                break;
            case 1:
                if (in[i] < 0 || DECODE_TABLE[in[i]] == -1) {
                    throw new IllegalArgumentException(MESSAGES[5] + (char)in[i] + "");
                }
                if (in[i+1] < 0 || DECODE_TABLE[in[i+1]] == -1) {
                    throw new IllegalArgumentException(MESSAGES[5] + (char)in[i+1]+ "");
                }
                out[count++] = (byte)(DECODE_TABLE[in[i]] << 2 | DECODE_TABLE[in[i+1]] >>> 4);
                out[count++] = (byte)(DECODE_TABLE[in[i+1]] << 4 | DECODE_TABLE[in[i+2]] >>> 2);
                break;
            case 2:
                if (in[i] < 0 || DECODE_TABLE[in[i]] == -1) {
                    throw new IllegalArgumentException(MESSAGES[5] + (char)in[i] + "");
                }
                out[count++] = (byte)(DECODE_TABLE[in[i]] << 2 | DECODE_TABLE[in[i+1]] >>> 4);
                break;
        }        
        return out;
    }
    
    
    private static byte[] stripWhitespace(final byte[] in) {
        int numspace = 0;
        for (int i=0; i<in.length;i++) {
            if (in[i] == (byte)'\n' || in[i] == (byte)' ' || in[i] == (byte)'\r' || in[i] == (byte)'\t') { numspace++; }
        }
        byte[] out = new byte[in.length-numspace];
        int count = 0;
        for (int i=0; i<in.length; i++) {
            if (in[i] != (byte)'\n' && in[i] != (byte)' ' && in[i] != (byte)'\r' && in[i] != (byte)'\t') {
                out[count++] = in[i];
            }
        }
        return out;
    }
    
    
    /**
     * Decodes and encodes from the command line
     *
     * @param args String[] the command token array.
     */
    public static final void main(String[] args) {
        if (args.length < 1) {
            System.err.println(MESSAGES[1]);
            System.exit(1);
        }
        if (args.length == 2 && args[0].equals(MESSAGES[2])) {
            System.out.println(args[1] + MESSAGES[0] + new String(decode(args[1].getBytes())));
            return;
        }
        if (args.length == 2 && args[0].equals(MESSAGES[3])) {
            byte[] encoded = encode(args[1].getBytes());
            System.out.println(args[1] + MESSAGES[0] + new String(encoded) +  MESSAGES[0] + new String(decode(encoded)));
            return;
        }
        System.out.println(args[0] + MESSAGES[0] + new String(encode(args[0].getBytes())));
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 0x78);
        return chars;
    }

    // reverses the XOR masking of the stored strings
    private static String xorDecode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int xor;
            switch (i % 5) {
                case 0: xor = 66; break;
                case 1: xor = 93; break;
                case 2: xor = 10; break;
                case 3: xor = 11; break;
                default: xor = 120; break;
            }
            chars[i] = (char) (chars[i] ^ xor);
        }
        return new String(chars).intern();
    }
}
