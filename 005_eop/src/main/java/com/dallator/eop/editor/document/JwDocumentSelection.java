package com.dallator.eop.editor.document;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** 
 *	Class for storing the selected characters and slices.
 *	Implements Transferable to be used by AWT clipboard.
 */
public class JwDocumentSelection implements Transferable{

    /**
     * Shared by all instances and created by the first full constructor, together with the static
     * flavor list. Until then both stay null.
     */
    public static DataFlavor jwDocumentFlavor = null;

	private static java.awt.datatransfer.DataFlavor[] flavors = null;
	private	Token[]			charElements = null;
	private	Segment[] 		paragraphs = null;
	private DataFlavor		htmlFlavor = null;
	private String					htmlContent = null;
	private String					plainText = null;

	/**
	 *	Empty constructor for handling special copy operations, where the whole DocumentSelection
	 *  is currently not needed
	 */
	public JwDocumentSelection() {
	}

	/**
	 *	Constructor
	 *	@param newChars char elements
	 *	@param newParagraphs paragraphs
	 *	@param newPlainText plain text string
	 *	@param newHTML HTML string
	 */
	public JwDocumentSelection(Token[] newChars, Segment[] newParagraphs, String newPlainText, String newHTML) {
		htmlContent = newHTML;
		plainText = newPlainText;
    	// Built again for every instance. Matching in getTransferData relies on DataFlavor.equals,
    	// which compares MIME types, so an equal flavor from elsewhere still matches.
    	htmlFlavor = new java.awt.datatransfer.DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");
        if (jwDocumentFlavor == null) {
        	// A DataFlavor built from a class gets the standard serialized-object MIME type, with
        	// this class as representation.
        	jwDocumentFlavor = new DataFlavor(classForName("com.dallator.eop.editor.document.JwDocumentSelection"),"JwDocument Flavor");
    		flavors = new java.awt.datatransfer.DataFlavor[] {DataFlavor.stringFlavor, htmlFlavor, jwDocumentFlavor};
        }
		charElements = newChars;
		paragraphs = newParagraphs;
	}

    public Object getTransferData(java.awt.datatransfer.DataFlavor flavor) throws java.awt.datatransfer.UnsupportedFlavorException {
    	if (flavor.equals(DataFlavor.stringFlavor)) {
    		return plainText;
    	}
    	else
    	if (flavor.equals(htmlFlavor)) {
    		return htmlContent;
    	}
    	else
    	if ("JwDocument Flavor".equals(flavor.getHumanPresentableName())) {
    		return this;
    	}
    	else
    	throw new UnsupportedFlavorException(flavor);
	}
    public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
    	if (flavors == null) {
    		return new java.awt.datatransfer.DataFlavor[0];
    	}
    	return flavors;
    }
    public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor flavor) {
    	// Answers only for the flavors of the shared list, so until a full constructor has run
    	// once no flavor is supported.
    	if (flavors == null) {
    		return false;
    	}
    	for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }
    

	/**
	 * @return	the selection as HTML string
	 */
	public String getHTMLContent() {
		return htmlContent;
	}
	/**
	 *	@return Array of char elements
	 */
	public Token[] getCharElements() {
		return charElements;
	}
	/**
	 *	@return Array of paragraphs
	 */
	public Segment[] getParagraphs() {
		return paragraphs;
	}
	/**
	 *	@return plain text String
	 */
	public String toString()
	{	return(plainText);
	}
	/**
	 *	@return the characters of the char elements as String
	 */
	protected String getCharText() {
		// Yields one char per token, so the result has exactly charElements.length chars.
		char[] chars = new char[charElements.length];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = charElements[i].getChar();
		}
		return new String(chars);
	}

    /**
     * Turns the checked exception into an error so the lookup fits in an expression. The name
     * passed is this class, so it resolves whenever this code runs.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
