package com.lorsatia.api;

/**
 * Thrown when the structure of two matched sequences differs.
 */
public class StructureException extends CategorizedException {
    public static final int PAIR_MISMATCH = 0, LEFT_UNMATCHED = 1, RIGHT_UNMATCHED = 2;

    public StructureException(int kind, Object first, Object second) {
        super(kind + " " + first + " " + second);
    }
}
