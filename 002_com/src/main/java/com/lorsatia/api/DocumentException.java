/*
 * Exception for a problem with one piece of document content, always created with code 122 and
 * category DOCUMENT. Its message joins message table entries with the document name and the
 * content's value, and it keeps both the content and the name for callers.
 */
package com.lorsatia.api;

import com.lorsatia.compare.Content;

public class DocumentException extends CategorizedException {
	private Content document;
	private String documentName;
	
    private static final int DEFAULT_CODE = 122;
	
    public DocumentException(Content document, String documentName){
        // Message order is entry 3, the name, a space, entry 2, the content value, then entries 1
        // and 0; a null document throws NullPointerException before any field is set.
        super(messages[3]+ documentName + " "+messages[2]+ document.getValue()+messages[1]+messages[0], DEFAULT_CODE, ErrorCategory.DOCUMENT);
        this.document = document;
        this.documentName = documentName;
    }
    
    public Content getDocument() {
		return document;
	}
    

    public String getDocumentName() { return documentName; }
    /**
     * Filled by the static initializer below, using the same XOR table scheme as the other
     * exception classes.
     */
    private static final String[] messages;
    // Decodes an entry of the message table.
    private static String decodeString(char[] s) {
    	for (int i=0,l=s.length;i<l;i++) {
    		s[i]^=(new int[]{28, 38, 10, 50, 92})[i%5];
    	}
    	return new String(s).intern();
    }
    private static char[] decodeChars(String s) {
    	char[] chars=s.toCharArray();
    	if (chars.length == 1) chars[0]^=92;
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
