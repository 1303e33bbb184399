package com.lorsatia.codec;

import java.util.Date;

/**
 * The licence is used before its first valid date.
 */
public class LicenceNotYetValidException extends ConfigFailure {

    private final Date startDate;

    public LicenceNotYetValidException(Date startDate) {
        super(String.valueOf(startDate));
        this.startDate = startDate;
    }

    public String getDetail() {
        return String.valueOf(startDate);
    }
}
