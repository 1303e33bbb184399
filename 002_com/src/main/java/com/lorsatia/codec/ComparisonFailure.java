package com.lorsatia.codec;

/**
 * No licence was found in any of the places the licence manager searches.
 */
public class ComparisonFailure extends Exception {

    public ComparisonFailure() {
        super();
    }
}
