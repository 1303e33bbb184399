package com.lorsatia.codec;

/**
 * Holds a prefix and a label. The qualified name is the prefix
 * followed by a fixed suffix.
 */
public class TaggedKey extends ConfigFailure {

    private static final String DEFAULT_LABEL = new KeyMaterial(new long[]{}).toString();
    private static final String SUFFIX = xorDecode(toXorChars(""));

    private String prefix;
    private String label;

    public TaggedKey(String prefix, String label) {
        super(DEFAULT_LABEL);
        this.prefix = prefix;
        this.label = label;
    }

    /** 
     * Returns the qualified name for this key. This consists of the prefix with a
     * fixed suffix appended.
     */
    public String getQualifiedName() {
        return new StringBuffer().append(prefix).append(SUFFIX).toString();
    }
    
    /** Returns the label given at construction. */
    public String getLabel() {
        return label;
    }
    
    private static char[] toXorChars(String s){
      char[] chars = s.toCharArray();
      if (chars.length == 1) chars[0] = (char)(chars[0]^7);
      return chars;
    }
    
    private static String xorDecode(char[] chars){
      // reverses the XOR masking of the stored string
      int xor = 7;
      for (int i=0;i<chars.length;i++){
       switch (i%5){
         case 2: xor = 4; break;
         case 3: xor = 70; break;
         case 4: xor = 7; break;
         case 1: xor = 108; break;
         case 0: xor = 21; break;
       }
       chars[i] = (char)((int)chars[i]^xor);
      }
      return new String(chars).intern();
    }

}
