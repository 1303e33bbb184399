/*
 * Reports a licence used after its last valid date, and keeps that date for callers.
 */
package com.lorsatia.codec;

import java.util.Date;

/**
 * The licence is used after its last valid date.
 */
public class LicenceExpiredException extends ConfigFailure {

    private final Date expiryDate;

    public LicenceExpiredException(Date expiryDate) {
        // String.valueOf turns a null date into the text "null" instead of failing.
        super(String.valueOf(expiryDate));
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getDetail() {
        return String.valueOf(expiryDate);
    }
}
