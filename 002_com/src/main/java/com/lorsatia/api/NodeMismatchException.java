package com.lorsatia.api;

/**
 * Thrown when two nodes matched by id differ.
 */
public class NodeMismatchException extends CategorizedException {

    public NodeMismatchException(Object first, Object second) {
        super(first + " " + second);
    }
}
