package com.lorsatia.codec;

/**
 * The edition of the licence may not be used from where the licence was found.
 */
public class LicenceTypeException extends Exception {

    private final String requiredType;
    private final String licenceType;

    public LicenceTypeException(String requiredType, String licenceType) {
        super(requiredType);
        this.requiredType = requiredType;
        this.licenceType = licenceType;
    }

    public String getRequiredType() {
        return requiredType;
    }

    public String getLicenceType() {
        return licenceType;
    }
}
