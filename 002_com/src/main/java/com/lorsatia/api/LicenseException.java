package com.lorsatia.api;

/**
 * Thrown when the licence has expired.
 */
public class LicenseException extends CategorizedException {

    public LicenseException(java.util.Date expiryDate) {
        super(String.valueOf(expiryDate));
    }
}
