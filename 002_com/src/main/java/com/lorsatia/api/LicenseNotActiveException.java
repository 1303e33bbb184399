package com.lorsatia.api;

/**
 * Thrown when the licence is not valid yet.
 */
public class LicenseNotActiveException extends CategorizedException {

    public LicenseNotActiveException(String startDate) {
        super(startDate);
    }
}
