package com.lorsatia.api;

/**
 * Thrown when the key of a keyed node does not match.
 */
public class KeyMismatchException extends CategorizedException {

    public KeyMismatchException(Object node, Object key) {
        super(node + " " + key);
    }
}
