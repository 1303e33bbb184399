package com.lorsatia.api;

/**
 * Reported as a warning when two elements are matched although they differ in class.
 */
public class MatchEvent extends CategorizedException {

    public MatchEvent(Object first, Object second) {
        super(first + " " + second);
    }
}
