/*
 * Holds named byte constants for the values 0 through 8 and 15, each constant's name ending in its
 * own value.
 */
package com.dallator.eop.editor.document;

public final class ElementTypes {

    public static final byte TYPE_0 = 0;
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;
    public static final byte TYPE_6 = 6;
    public static final byte TYPE_7 = 7;
    public static final byte TYPE_8 = 8;
    public static final byte TYPE_15 = 15;

}
