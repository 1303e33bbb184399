package com.dallator.eop.editor.util;

/**
 * String tests shared by the document model.
 */
public class TextUtil {

    /**
     * Returns true for null or a string of length 0.
     */
    public static boolean isEmpty(String text) {
        return null == text || 0 == text.length();
    }
}
