package com.lorsatia.api;

/**
 * Reported when two data nodes that are compared differ in kind.
 */
public class DataNodeMismatchWarning extends CategorizedException {

    public DataNodeMismatchWarning(Object first, Object second) {
        super(first + " " + second);
    }
}
