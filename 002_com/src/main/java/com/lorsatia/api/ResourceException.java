package com.lorsatia.api;

/**
 * Thrown when the machine has more processors than the licence allows.
 */
public class ResourceException extends CategorizedException {

    public ResourceException(int limit, int requested) {
        super(limit + " " + requested);
    }
}
