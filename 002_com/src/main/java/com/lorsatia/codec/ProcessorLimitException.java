/*
 * Reports more processors than the licence allows; the count is read from the running machine when
 * the exception is built.
 */
package com.lorsatia.codec;

/**
 * The machine has more processors than the licence allows.
 */
public class ProcessorLimitException extends ConfigFailure {

    private final int limit;
    private final int count;

    public ProcessorLimitException(int limit) {
        super(String.valueOf(limit));
        this.limit = limit;
        this.count = Runtime.getRuntime().availableProcessors();
    }

    public int getLimit() {
        return limit;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the same machine count as getCount.
     */
    public int getRequested() {
        return count;
    }
}
