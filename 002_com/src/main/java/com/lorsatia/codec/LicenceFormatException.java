/*
 * Reports a licence that cannot be read, keeping the reason as both the message and the detail.
 */
package com.lorsatia.codec;

/**
 * The licence cannot be read.
 */
public class LicenceFormatException extends ConfigFailure {

    private final String detail;

    public LicenceFormatException(String detail) {
        super(detail);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
