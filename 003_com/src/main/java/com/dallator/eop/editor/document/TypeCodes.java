/*
 * Byte codes for item types: 0 to 8 name kinds and TYPE_MAX is 15. ListFormatter passes TYPE_MAX
 * to BlockList.createParagraph.
 */
package com.dallator.eop.editor.document;

/**
 * This class is basically just a holder for constants.
 */
public final class TypeCodes {

	public static final byte TYPE_NONE = 0;
	public static final byte TYPE_TEXT = 1;
	public static final byte TYPE_BLOCK = 2;

	public static final byte TYPE_LIST = 3;
	public static final byte TYPE_TABLE = 4;
	public static final byte TYPE_IMAGE = 5;

	public static final byte TYPE_RULE = 6;
	public static final byte TYPE_BREAK = 7;
	public static final byte TYPE_FRAME = 8;
	public static final byte TYPE_MAX = 15;

}
