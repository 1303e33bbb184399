package com.lorsatia.api;

/**
 * A specialized sub-class of CategorizedException that points to the location
 * within the document of the error, the error line and column number and also
 * the context (to indicate the nature of the error).
 */
public class LocatedException extends CategorizedException { 
	
	private int line;
    private int column;
    private String name;
    
    private static final int DEFAULT_CODE = 7;
	
    /**
     * Create a new instance of a LocatedException
     * @param line      indicates which line of the document the error occurred on
     * @param column    indicates which column of the document the error occurred on
     * @param name      name of the context (document) 
     */
    public LocatedException(int line, int column, String name ){
        super((messages[ 0 ] + name + messages[ 3 ] + column + messages[ 2 ] + line  + messages[ 1 ] ),
                DEFAULT_CODE,
                ErrorCategory.DOCUMENT);
        this.line = line;
        this.column = column;
        this.name = name;
    }

    /**
     * Get the line on which the error occured
     * @return line the line on which the error occurred in the given context 
     */
    public int getLine() { return line; }

    /**
     * Get the column on which the error occurred
     * @return column column in the given context on which the error occurred.
     */
    public int getColumn() { return column; }

    /**
     * get the name of the document/context in which the error occurred.
     * @return name name of the context in which the error occurred
     */
    public String getName() { return name; }
    private static final String[] messages;
    // Decodes an entry of the message table.
    private static String decodeString(char[] s) {
    	for (int i=0,l=s.length;i<l;i++) {
    		s[i]^=(new int[]{119, 125, 23, 49, 45})[i%5];
    	}
    	return new String(s).intern();
    }
    private static char[] decodeChars(String s) {
    	char[] chars=s.toCharArray();
    	if (chars.length == 1) chars[0]^=45;
    	return chars;
    }
    static {
    	String[] strings=new String[4];
    	for (int i=0,l=strings.length;i<l;i++) {
    		switch(i) {
    		case 0:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 1:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 2:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		case 3:
    			strings[i]=decodeString(decodeChars(""));
    			break;
    		}
    	}
    	messages=strings;
    }
}
